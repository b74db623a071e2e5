/*
 * Binds a list of DrawingRowItem to the platform's one-line row layout. ArrayAdapter writes each
 * item's toString into the row's text view, and toString returns the stored title.
 */
package com.renratra.leoparddemoappnew;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * The drawer's rows, each showing its title.
 */
public class Adapter_ListView extends ArrayAdapter<DrawingRowItem> {

	public Adapter_ListView(Context context, List<DrawingRowItem> rowItems) {
		super(context, android.R.layout.simple_list_item_1, rowItems);
	}
}
