/*
 * Builds page 0 as a plain ListView of the news_Sites string array without its first element. A
 * tap moves the main activity's static viewPager. Because element 0 is skipped, list row n shows
 * array element n + 1 and opens pager page n + 1, so the array's order must match the pager's
 * pages.
 */
package com.renratra.leoparddemoappnew;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.Arrays;

/**
 * Page 0: the names of the peripherals the other pages drive; tapping one shows its page.
 */
public class Frag_SelectPeripherels extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		String[] pages = getResources().getStringArray(R.array.news_Sites);
		ListView peripherals = new ListView(getActivity());
		// copyOfRange from 1 to length copies every element except the first. A one-element array
		// gives an empty list.
		peripherals.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1,
				Arrays.copyOfRange(pages, 1, pages.length)));
		peripherals.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Row 0 is page 1; the tab and the title follow the pager.
				Activity_Main.viewPager.setCurrentItem(position + 1);
			}
		});
		// The ListView is built in code rather than inflated, so container and inflater go unused.
		return peripherals;
	}
}
