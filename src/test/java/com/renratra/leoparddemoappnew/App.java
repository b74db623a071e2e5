/*
 * Drives Activity_Main the way a user would, for the test classes. start builds and sets up the
 * activity. connected first writes the HandheldDevice name into mytextfile.txt, so startup
 * connects by itself, and then closes the success dialog. The other methods press dialog buttons,
 * menu items, tabs and list rows, and each ends with Host.settle before the caller's next step;
 * await is the only step that waits on a condition.
 */
package com.renratra.leoparddemoappnew;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import standin.HandheldDevice;
import standin.Host;

/** The app as a user drives it, with the stand-in device within reach. */
class App {
	/**
	 * The test classes reach this device through app.device and switch it off after each test; its
	 * name is what connected() saves, so startup finds this device.
	 */
	final HandheldDevice device = HandheldDevice.inReach("HANDHELD-01", "00:11:22:33:44:55");
	ActivityController<Activity_Main> controller;
	Activity_Main main;

	/** Starts the app with the device name saved by an earlier BT Config; it connects by itself. */
	App connected() throws Exception {
		// Mode 0 is Context.MODE_PRIVATE, which replaces any earlier contents, so the file holds
		// only this name.
		FileOutputStream name = RuntimeEnvironment.getApplication().openFileOutput("mytextfile.txt", 0);
		name.write(device.name.getBytes());
		name.close();
		start();
		// Fails the test if the success dialog never shows, then closes it with ok so it is out of
		// the way of the caller's next await.
		ok(await("Device connected successfully"));
		return this;
	}

	App start() throws Exception {
		controller = Robolectric.buildActivity(Activity_Main.class).setup();
		main = controller.get();
		Host.settle(50);
		return this;
	}

	/** Waits until the newest dialog shows the text, and returns that dialog. */
	Dialog await(final String text) throws Exception {
		// The message names the text sought and the dialog on top, so a timeout shows what was
		// showing instead.
		assertTrue("no dialog showing \"" + text + "\"; top: " + Host.topDialog(), Host.until(new Callable<Boolean>() {
			public Boolean call() {
				return Host.topDialog().contains(text);
			}
		}, 30000));
		// The dialog returned is the last entry of Host.dialogs(), taken as the newest.
		return Host.dialogs().get(Host.dialogs().size() - 1);
	}

	/** Presses the button of a message or result dialog. */
	void ok(Dialog dialog) throws Exception {
		// btn_Yes is tried before btnOk: the first one present and visible is clicked and the
		// method returns, and a dialog with neither is dismissed instead.
		for (int id : new int[] { R.id.btn_Yes, R.id.btnOk }) {
			View button = dialog.findViewById(id);
			if (button != null && button.getVisibility() == View.VISIBLE) {
				button.performClick();
				Host.settle(20);
				return;
			}
		}
		dialog.dismiss();
		Host.settle(20);
	}

	void menu(int id) throws Exception {
		shadowOf(main).clickMenuItem(id);
		Host.settle(20);
	}

	void tab(int position) throws Exception {
		main.getSupportActionBar().selectTab(main.getSupportActionBar().getTabAt(position));
		Host.settle(50);
	}

	/** Taps a row of a page's list. */
	void row(int listId, int position) throws Exception {
		ListView list = (ListView) main.findViewById(listId);
		// A fresh row view from the adapter is enough here, since performItemClick hands it to the
		// list's item listener with position used as both position and id.
		View row = list.getAdapter().getView(position, null, list);
		list.performItemClick(row, position, position);
		Host.settle(20);
	}

	/** Taps a child row of a page's expandable list. */
	void child(int listId, int group, int child) throws Exception {
		ExpandableListView list = (ExpandableListView) main.findViewById(listId);
		// The group is expanded first; the child view is then built anew from the adapter and
		// clicked itself, so the child view's own click listener runs rather than the list's.
		list.expandGroup(group);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		adapter.getChildView(group, child, false, null, list).performClick();
		Host.settle(20);
	}
}
