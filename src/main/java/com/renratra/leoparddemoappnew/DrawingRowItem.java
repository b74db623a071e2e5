/*
 * Holds one drawer title, which toString returns so ArrayAdapter rows display it.
 */
package com.renratra.leoparddemoappnew;

/**
 * One row of the navigation drawer: a page title.
 */
public class DrawingRowItem {

	private String sTitle;

	public DrawingRowItem(String title) {
		sTitle = title;
	}

	@Override
	public String toString() {
		return sTitle;
	}
}
