/*
 * Binds a list of GenRowItem1 to the platform's single-text row layout. ArrayAdapter writes each
 * item's toString into that row's only text view.
 */
package com.renratra.leoparddemoappnew;

import android.app.Activity;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * The action rows of a peripheral page, each showing its title. The pages handle clicks by
 * position.
 */
public class Adapter_MagBase extends ArrayAdapter<GenRowItem1> {

	public Adapter_MagBase(Activity activity, List<GenRowItem1> rowItems) {
		super(activity, android.R.layout.simple_list_item_1, rowItems);
	}
}
