/*
 * Checks the first-run path from startup to connection. With no name saved, startup shows the BT
 * Config dialog. Entering a name saves it, and the app must then connect to the matching
 * HandheldDevice, not to the second device that is also within reach. After the connection, each
 * SDK object in a static field of Activity_Main must hold BluetoothComm.mosOut as its
 * outputStream.
 */
package com.renratra.leoparddemoappnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;

import com.renratra.bluetooth.BluetoothComm;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import standin.HandheldDevice;
import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
	private final HandheldDevice device = HandheldDevice.inReach("HANDHELD-01", "00:11:22:33:44:55");
	/**
	 * This device differs only in the last character of its name and the last byte of its MAC, and
	 * it must see no connection.
	 */
	private final HandheldDevice other = HandheldDevice.inReach("HANDHELD-02", "00:11:22:33:44:66");

	/**
	 * JUnit runs this after every test, failed or not, so neither device stays on for the next
	 * test.
	 */
	@After
	public void switchOff() {
		device.switchOff();
		other.switchOff();
	}

	@Test
	public void configuredNameIsFoundAndConnected() throws Exception {
		Robolectric.buildActivity(Activity_Main.class).setup();
		Host.settle(200);
		// The BT Config dialog that startup opened is taken as the last one in Host.dialogs().
		Dialog config = Host.dialogs().get(Host.dialogs().size() - 1);
		((EditText) config.findViewById(R.id.edt_btconfig)).setText("HANDHELD-01");
		config.findViewById(R.id.btn_OK).performClick();
		assertEquals("BTname saved successfully!", ShadowToast.getTextOfLatestToast());

		assertTrue(Host.until(new Callable<Boolean>() {
			public Boolean call() {
				return Host.topDialog().contains("Device connected successfully");
			}
		}, 20000));
		assertEquals("00:11:22:33:44:55", Activity_Main.DEVICE_MAC);
		assertEquals(1, device.connections);
		assertEquals(0, other.connections);
		// Each name is read by reflection as a public static field of Activity_Main, so a renamed
		// field fails here with NoSuchFieldException.
		for (String name : new String[] { "insPrinter", "intFps", "insMagcard", "insSmartcard", "insSerialPort1", "insSerialPort2", "clscr", "sam" }) {
			Object sdkObject = Activity_Main.class.getField(name).get(null);
			assertNotNull(name, sdkObject);
			// assertSame checks identity, so each object must hold BluetoothComm.mosOut itself and
			// not merely an equal stream.
			assertSame(name, BluetoothComm.mosOut, streamOf(sdkObject, "outputStream"));
		}
	}

	private static Object streamOf(Object sdkObject, String name) throws Exception {
		// getDeclaredField looks only at the object's own class and not its superclasses;
		// setAccessible lets a private field be read.
		Field field = sdkObject.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(sdkObject);
	}
}
