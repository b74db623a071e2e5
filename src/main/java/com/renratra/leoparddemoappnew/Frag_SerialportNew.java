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

/**
 * Shows two serial ports as expandable groups, each with write and read children. Child clicks are
 * consumed without any action.
 */
public class Frag_SerialportNew extends Fragment implements ExpandableListView.OnChildClickListener{
	InputStream inputStream;
	OutputStream outputStream; 

	ArrayList<String> groupItem = new ArrayList<String>();
	ArrayList<Object> childItem = new ArrayList<Object>(); 

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View smatView = inflater.inflate(R.layout.frag_serial1, container, false);
		final ExpandableListView expandlist_serial;
		expandlist_serial = (ExpandableListView)smatView.findViewById(R.id.explist_serial);

		expandlist_serial.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			// Keeps at most one group open by collapsing the previously expanded group. It starts
			// at -1, so the first expansion has no real group to collapse.
			int previousGroup = -1;
			@Override
			public void onGroupExpand(int groupPosition) {
				if (groupPosition != previousGroup) {
					expandlist_serial.collapseGroup(previousGroup);
					previousGroup = groupPosition;
				}
			}
		});

		expandlist_serial.setDividerHeight(2);
		expandlist_serial.setGroupIndicator(null);

		// The two lists must stay index-aligned: childItem.get(i) holds the children of
		// groupItem.get(i), so the order of the add calls sets the pairing.
		// The fragment keeps its lists when its view is made again, so they are refilled from empty.
		groupItem.clear();
		childItem.clear();
		setGroupData();
		setChildGroupData();

		Adapter_SerialPort serialAdapter = new Adapter_SerialPort(groupItem, childItem);
		// Activity_Main.LAYOUT_INFLATER_SERVICE is Context's inherited constant, so this gets the
		// activity's standard inflater.
		serialAdapter.setInflater((LayoutInflater) getActivity()
				.getSystemService(Activity_Main.LAYOUT_INFLATER_SERVICE),getActivity());
		expandlist_serial.setAdapter(serialAdapter);
		expandlist_serial.setOnChildClickListener(this);
		return smatView;
	}

	//Initialize Parent textView  
	public void setGroupData() { 
		groupItem.add("[1]  Serial Port One"); 
		groupItem.add("[2]  Serial Port Two");

	} 
	//Initialize Child textView  
	public void setChildGroupData() {

		ArrayList<String> Chile = new ArrayList<String>();
		Chile.add("[1]Write Data(Port One)");
		Chile.add("[2]Read Data(Port One)");	
		childItem.add(Chile); 

		ArrayList<String> Child1 = new ArrayList<String>();
			
		Child1.add("[1]Write Data(Port Two)");
		Child1.add("[2]Read Data(Port Two)");	
		childItem.add(Child1);  

	} 

	//call when the child item clicked
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
			int childPosition, long id) {
		// Returning true marks the click as handled, so the list does no default processing.
		return true;
	}
}
