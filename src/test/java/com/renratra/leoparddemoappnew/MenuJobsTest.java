/*
 * Runs each options-menu job through App, from an app that is started or already connected, and
 * checks the dialog text it ends in. For BT Config, Scan, Information, exit and baud rate it also
 * checks the intents, activity results, finishing state and device rates behind that text. Every
 * test uses one App and its HandheldDevice, and the device is switched off after each test.
 */
package com.renratra.leoparddemoappnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.renratra.bluetooth.BluetoothComm;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Host;

/** The menu's jobs, driven as a user drives them. */
@RunWith(RobolectricTestRunner.class)
public class MenuJobsTest {
	private final App app = new App();

	@After
	public void switchOff() {
		app.device.switchOff();
	}

	@Test
	public void btConfigWithAnEmptyNameComesBack() throws Exception {
		app.start();
		// Startup opens BT Config because no device name has been saved in this test.
		Dialog config = app.await("BT Config");
		((EditText) config.findViewById(R.id.edt_btconfig)).setText("");
		config.findViewById(R.id.btn_OK).performClick();
		Dialog again = app.await("BT Config");
		// An empty name does not keep the same dialog open: a new BT Config dialog takes its
		// place, so the two must differ and the first must no longer show.
		assertTrue(again != config && !config.isShowing());
	}

	@Test
	public void scanListsTheDeviceAndItsNameFillsTheDialog() throws Exception {
		app.start();
		Dialog config = app.await("BT Config");
		config.findViewById(R.id.btn_Scan).performClick();
		// The Scan button starts Act_BTDiscovery through an intent that Robolectric records but
		// does not run, so the test builds that activity itself from the same intent.
		Intent scan = shadowOf(app.main).getNextStartedActivity();
		assertEquals(Act_BTDiscovery.class.getName(), scan.getComponent().getClassName());

		Act_BTDiscovery discovery = Robolectric.buildActivity(Act_BTDiscovery.class, scan).setup().get();
		Host.settle(50);
		// The discovery list is found as the first child of android.R.id.content, and only the
		// App's device is within reach, so it has one row.
		ListView devices = (ListView) ((ViewGroup) discovery.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(1, devices.getAdapter().getCount());
		assertEquals("HANDHELD-01", devices.getAdapter().getItem(0));
		devices.performItemClick(devices.getAdapter().getView(0, null, devices), 0, 0);
		assertTrue(discovery.isFinishing());

		// Pausing, stopping and restarting before receiveResult, and resuming after it, follows
		// the order an activity goes through when a result comes back. The loop below then checks
		// that the result fills a single BT Config dialog with the chosen name instead of adding
		// another.
		app.controller.pause().stop().restart();
		shadowOf(app.main).receiveResult(scan, shadowOf(discovery).getResultCode(), shadowOf(discovery).getResultIntent());
		app.controller.resume();
		Host.settle(200);
		int configDialogs = 0;
		for (Dialog shown : Host.dialogs()) {
			if (shown.findViewById(R.id.edt_btconfig) != null) {
				configDialogs++;
				assertEquals("HANDHELD-01", ((EditText) shown.findViewById(R.id.edt_btconfig)).getText().toString());
			}
		}
		assertEquals(1, configDialogs);
	}

	@Test
	public void connectWhenConnectedSaysSo() throws Exception {
		// connected() returns the App, so the menu press chains on it; R.id.action_settings is the
		// Connect item, as ScreenTest also checks.
		app.connected().menu(R.id.action_settings);
		app.await("Bluetooth already connected to another device");
	}

	@Test
	public void disconnectThenDisconnectAgain() throws Exception {
		app.connected().menu(R.id.dissconnect);
		// The first dialog is closed before the flag check and the second press, so the later
		// await looks for the new message.
		app.ok(app.await("Bluetooth disconnected successfully"));
		// The static flag must drop after the first disconnect; the second press must then report
		// that no device is connected.
		assertTrue(!BluetoothComm.BTconnected);
		app.menu(R.id.dissconnect);
		app.await("Device not connected");
	}

	@Test
	public void batteryShowsTheLicenceRefusal() throws Exception {
		app.connected().menu(R.id.battery);
		app.await("Library is in demo version");
	}

	@Test
	public void informationOpensAnEmailForm() throws Exception {
		app.start();
		// Information needs no device, so the app is only started and not connected.
		app.menu(R.id.action_information);
		Dialog information = app.await("Support team");
		information.findViewById(R.id.supportteam_tv).performClick();
		Dialog form = app.await("support@vendor.example");
		((EditText) form.findViewById(R.id.editTextSubject)).setText("Printer");
		((EditText) form.findViewById(R.id.editTextMessage)).setText("It prints.");
		form.findViewById(R.id.buttonSend).performClick();
		// The send button starts a chooser, and the email itself is the intent the chooser carries
		// in EXTRA_INTENT.
		Intent chooser = shadowOf(app.main).getNextStartedActivity();
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("support@vendor.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Printer", email.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("It prints.", email.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void backAsksToExitConfirmFinishesAndNoReturnsToPageZero() throws Exception {
		app.start();
		app.tab(3);
		// A full back press, key down then key up, must bring up the exit question and must not
		// finish the activity yet.
		app.main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		app.main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		Host.settle(20);
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(exit.isShowing() && !app.main.isFinishing());
		// The negative answer keeps the activity running and moves the pager from page 3 back to
		// page 0.
		exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.settle(20);
		assertEquals(0, Activity_Main.viewPager.getCurrentItem());
		assertTrue(!app.main.isFinishing());

		app.menu(R.id.action_exit);
		// The exit menu item asks the same kind of question, and here the positive answer must
		// finish the activity.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle(20);
		assertTrue(app.main.isFinishing());
	}

	@Test
	public void baudRateSwitchesTo115200AndResetsTo9600() throws Exception {
		// A serial link that keeps its rate fails the switch and leaves the Bluetooth side as it was.
		app.device.serialBaudFixed = true;
		app.connected().menu(R.id.selectbardrate);
		Host.dialogs().get(Host.dialogs().size() - 1).findViewById(R.id.radio11520).performClick();
		app.ok(app.await("Unable to connect to the device"));
		assertEquals(9600, app.device.bluetoothBaud);
		app.device.serialBaudFixed = false;

		app.menu(R.id.selectbardrate);
		// The baud chooser is taken as the newest dialog right after the menu press.
		Dialog baud = Host.dialogs().get(Host.dialogs().size() - 1);
		baud.findViewById(R.id.radio11520).performClick();
		app.ok(app.await("Baud Change Successful"));
		// Connection counts: 1 after connected(), none added by the failed switch, 2 after this
		// switch reconnects at 115200 on both sides, and 3 after the reset to 9600 reconnects
		// again.
		assertEquals(115200, app.device.serialBaud);
		assertEquals(115200, app.device.bluetoothBaud);
		assertEquals(2, app.device.connections);
		assertTrue(BluetoothComm.BTconnected);

		app.menu(R.id.selectbardrate);
		baud = Host.dialogs().get(Host.dialogs().size() - 1);
		baud.findViewById(R.id.radio9600).performClick();
		app.await("Reset Successful");
		assertEquals(9600, app.device.serialBaud);
		assertEquals(9600, app.device.bluetoothBaud);
		assertEquals(3, app.device.connections);
	}
}
