/*
 * Shows an expandable list with two smartcard groups, each holding three power and status child
 * rows. `groupItem` and `childItem` are rebuilt on each view creation and handed to
 * `Adapter_SmartCard`. An expand listener keeps at most one group open, and child clicks are
 * consumed without further action here.
 */
package com.renratra.leoparddemoappnew;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class Frag_Smart  extends Fragment implements ExpandableListView.OnChildClickListener {
	
	InputStream inputStream;
	OutputStream outputStream; 

	ArrayList<String> groupItem = new ArrayList<String>();
	ArrayList<Object> childItem = new ArrayList<Object>();


	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View smatView = inflater.inflate(R.layout.frag_smart1, container, false);
		final ExpandableListView expandlist_smat;
		expandlist_smat = (ExpandableListView)smatView.findViewById(R.id.explist_smart);

		expandlist_smat.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			// Remembers the last expanded group; expanding a different one collapses that group
			// first, so only one stays open.
			int previousGroup = -1;
			@Override
			public void onGroupExpand(int groupPosition) {
				if (groupPosition != previousGroup) {
					expandlist_smat.collapseGroup(previousGroup);
					previousGroup = groupPosition;
				}
			}
		});

		expandlist_smat.setDividerHeight(2);
		expandlist_smat.setGroupIndicator(null);

		// Groups must be added before children in matching order, because the adapter pairs
		// groupItem.get(i) with childItem.get(i).
		// The fragment keeps its lists when its view is made again, so they are refilled from empty.
		groupItem.clear();
		childItem.clear();
		setGroupData();
		setChildGroupData();

		// The adapter receives these same list objects, so they must be fully filled before this
		// line.
		Adapter_SmartCard smartAdapter = new Adapter_SmartCard(groupItem, childItem);
		smartAdapter.setInflater((LayoutInflater) getActivity()
				.getSystemService(Activity_Main.LAYOUT_INFLATER_SERVICE),getActivity());
		expandlist_smat.setAdapter(smartAdapter);
		expandlist_smat.setOnChildClickListener(this);
		return smatView;

	}


	public void setGroupData() { 
		groupItem.add("[1]  Primary Smartcard"); 
		groupItem.add("[2]  Secondary Smartcard");

	} 
	//Initialize Child textView 
	public void setChildGroupData() {

		/** Add Data For PrimarySmartCard */
		ArrayList<String> Chile = new ArrayList<String>();
		Chile.add("[i]Primary Power up");
		Chile.add("[ii]Primary Card status");
		Chile.add("[iii]Primary Power down");	
		childItem.add(Chile); 

		/** Add Data For SeconadrySmartCard */
		ArrayList<String> Child1 = new ArrayList<String>();

		Child1.add("[i]Seconday Power up");
		Child1.add("[ii]Seconday Card status");
		Child1.add("[iii]Seconday Power down");	
		childItem.add(Child1);  

	} 

	//call when the child item clicked
	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
			int childPosition, long id) {
		// Returning true marks the click as handled, so the list does no default handling for it.
		return true; 
	}
}
