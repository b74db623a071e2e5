/*
 * Checks that Setup.changeMode records the new mode only when the device gives the accepted
 * answer, and that an unlicensed Setup makes the public Printer and SmartCard calls refuse. The
 * first test uses a real link, then an empty input, then a pipe that answers with a different
 * byte; the second loads the shipped licence resource in an activity.
 */
package com.evdetra.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.AlertDialog;

import com.renratra.leoparddemoappnew.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SetupTest {

	@Test
	public void changeModeSwitchesOnTheDevicesAnswerOnly() throws Exception {
		Link link = new Link();
		try {
			assertEquals(10, link.setup.changeMode(7, link.out, link.in));
			// The device reports the new mode itself, and getModeIndex agrees.
			assertEquals(7, link.device.mode);
			assertEquals(7, link.setup.getModeIndex());
			assertEquals(10, link.setup.changeMode(2, link.out, link.in));
			assertEquals(2, link.setup.getModeIndex());
		} finally {
			link.close();
		}

		Setup setup = new Setup();
		// No answer at all gives -1, and the index stays at its starting value of 0.
		assertEquals(-1, setup.changeMode(3, new ByteArrayOutputStream(), new ByteArrayInputStream(new byte[0])));
		assertEquals(0, setup.getModeIndex());

		PipedInputStream in = new PipedInputStream();
		final PipedOutputStream answer = new PipedOutputStream(in);
		// Writes go nowhere except that 0x04 puts 0x41 into the pipe, which buffers it so the same
		// thread can read it back without blocking.
		OutputStream out = new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				if (b == 0x04) {
					answer.write(0x41);
				}
			}
		};
		// That answer is not the accepted one, so the mode is still refused.
		assertEquals(-1, setup.changeMode(3, out, in));
		assertEquals(0, setup.getModeIndex());
	}

	@Test
	public void shippedLicenceActivatesNothingAndPublicCallsRefuse() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Setup setup = new Setup();
		assertFalse(setup.blActivateLibrary(activity, R.raw.licence));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The failed activation is also shown as an alert dialog.
		assertEquals("Library Not Activated", Shadows.shadowOf(dialog).getMessage().toString());

		Link link = new Link();
		try {
			// The two classes refuse with different codes: -51 for the printer and -50 for the
			// smart card.
			assertEquals(-51, new Printer(setup, link.out, link.in).iGetBatteryStatus());
			assertEquals(-50, new SmartCard(setup, link.out, link.in).iSCPowerUpCommand((byte) 0x27, new byte[300]));
		} finally {
			link.close();
		}
	}
}
