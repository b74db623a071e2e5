/*
 * Exercises MagCard.readCard by reflection after link.mode(1), against swipes made on the
 * simulated device, and also the public vReadMagCardData with no licence. Each read waits up to
 * the given number of milliseconds for a swipe, then sets the return code and the three track
 * strings read back through the getters.
 */
package com.evdetra.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** The magnetic card reader behind its licence check, on the stand-in device. */
@RunWith(RobolectricTestRunner.class)
public class MagCardTest {
	private Link link;

	@Before
	public void connect() {
		link = new Link();
	}

	@After
	public void close() {
		link.close();
	}

	@Test
	public void readsTheTracksOfTwoCards() throws Exception {
		MagCard reader = new MagCard(link.setup, link.out, link.in);
		link.mode(1);
		// The read waits, then the card is swiped.
		Executors.newSingleThreadScheduledExecutor().schedule(new Runnable() {
			public void run() {
				link.device.swipe("%B4000123412341234^DOE/JOHN^2812?", ";4000123412341234=2812?", ";0123456789?");
			}
		}, 700, TimeUnit.MILLISECONDS);
		Link.call(reader, "readCard", 4000L);
		assertEquals(0, reader.iGetReturnCode());
		assertEquals("%B4000123412341234^DOE/JOHN^2812?", reader.sGetTrack1Data());
		assertEquals(";4000123412341234=2812?", reader.sGetTrack2Data());
		assertEquals(";0123456789?", reader.sGetTrack3Data());

		// This swipe happens before the read starts and is still picked up; its empty third track
		// gives -9 while track 2 is still read.
		link.device.swipe("%B5500999988887777^ROE/JANE^3001?", ";5500999988887777=3001?", "");
		Link.call(reader, "readCard", 2000L);
		assertEquals(-9, reader.iGetReturnCode());
		assertEquals(";5500999988887777=3001?", reader.sGetTrack2Data());
	}

	@Test
	public void reportsAMissingTrackAFaultAndNoSwipe() throws Exception {
		MagCard reader = new MagCard(link.setup, link.out, link.in);
		link.mode(1);
		// An empty second track gives -8.
		link.device.swipe("%B4000123412341234^DOE/JOHN^2812?", "", ";0123456789?");
		Link.call(reader, "readCard", 2000L);
		assertEquals(-8, reader.iGetReturnCode());

		// Each fault byte maps to its own code: 0x4C gives -4 and 0x53 gives -5.
		link.device.badSwipe((byte) 0x4C);
		Link.call(reader, "readCard", 2000L);
		assertEquals(-4, reader.iGetReturnCode());
		link.device.badSwipe((byte) 0x53);
		Link.call(reader, "readCard", 2000L);
		assertEquals(-5, reader.iGetReturnCode());

		// With no swipe, the 300 ms read ends with -6.
		Link.call(reader, "readCard", 300L);
		assertEquals(-6, reader.iGetReturnCode());
	}

	@Test
	public void publicReadIsRefusedWithoutALicence() throws Exception {
		MagCard reader = new MagCard(link.setup, link.out, link.in);
		// Without a mode change or a licence, the call sets -51 and leaves the tracks null.
		reader.vReadMagCardData(10000);
		assertEquals(-51, reader.iGetReturnCode());
		assertNull(reader.sGetTrack1Data());
	}
}
