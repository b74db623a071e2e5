/*
 * Runs Printer's checks with a ByteArrayOutputStream as output and an empty input, so a test can
 * read the return code and also confirm through sent.size() that nothing was written. Covers text
 * splitting, barcode data checks, BMP shape checks, and the mapping of status bytes to return
 * codes.
 */
package com.evdetra.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

/** The printer's own rules, checked before anything reaches a device. */
@RunWith(RobolectricTestRunner.class)
public class PrinterRulesTest {
	private final ByteArrayOutputStream sent = new ByteArrayOutputStream();
	private Printer printer;

	@Before
	public void build() throws Exception {
		// The empty input means any read for a device answer returns end of stream at once.
		printer = new Printer(new Setup(), sent, new ByteArrayInputStream(new byte[0]));
	}

	@Test
	public void textIsCutIntoColumnChunksAndTheLastPadded() throws Exception {
		String text = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789abcdefghijklmnop";
		// 52 characters at 42 columns give one full chunk, then 10 characters padded with spaces
		// to 42.
		assertArrayEquals(new String[] { "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789abcdef", "ghijklmnop                                " },
				(String[]) Link.call(Printer.class, "splitIntoChunks", text, 42));
		assertArrayEquals(new String[] { "ABCDEFGHIJKLMNOPQRSTUVWX", "YZ0123456789abcdefghijkl", "mnop                    " },
				(String[]) Link.call(Printer.class, "splitIntoChunks", text, 24));
		// Empty text still gives one chunk, made entirely of spaces.
		assertArrayEquals(new String[] { "                        " }, (String[]) Link.call(Printer.class, "splitIntoChunks", "", 24));
	}

	@Test
	public void barcodeDataIsCheckedByType() throws Exception {
		// Data too long for its type gives -13, characters the type does not allow give -14, and a
		// type outside 1 to 5 gives -10.
		assertEquals(-13, Link.call(printer, "printBarcode", sent, new ByteArrayInputStream(new byte[0]), (byte) 1, "12345678901234567890123456"));
		assertEquals(-13, Link.call(printer, "printBarcode", sent, new ByteArrayInputStream(new byte[0]), (byte) 4, "ABCDEFGHIJKLM"));
		assertEquals(-14, Link.call(printer, "printBarcode", sent, new ByteArrayInputStream(new byte[0]), (byte) 2, "12A4"));
		assertEquals(-14, Link.call(printer, "printBarcode", sent, new ByteArrayInputStream(new byte[0]), (byte) 3, "lower"));
		assertEquals(-10, Link.call(printer, "printBarcode", sent, new ByteArrayInputStream(new byte[0]), (byte) 6, "123"));
		assertEquals(-10, Link.call(printer, "printBarcode", sent, new ByteArrayInputStream(new byte[0]), (byte) 0, "123"));
		assertEquals(0, sent.size());
	}

	@Test
	public void bmpOfTheWrongShapeIsRefusedBeforeAnythingIsSent() throws Exception {
		Link.Dots blank = new Link.Dots() {
			public boolean at(int x, int y) {
				return false;
			}
		};
		// A top-down image gives its height as a negative number.
		byte[] topDown = Link.bmp(384, 10, 24, blank);
		// Bytes 22 to 25 hold the height little-endian, and F6 FF FF FF reads as -10.
		topDown[22] = -10;
		topDown[23] = topDown[24] = topDown[25] = -1;
		// Width 383, heights 11 and 6, and the top-down file are each refused with -9.
		byte[][] refused = { Link.bmp(383, 10, 24, blank), Link.bmp(384, 11, 24, blank), Link.bmp(384, 6, 24, blank), topDown };
		for (byte[] bmp : refused) {
			assertEquals(-9, Link.call(printer, "printImage", sent, new File(""), new ByteArrayInputStream(bmp), false));
		}
		byte[] sixteenBits = Link.bmp(384, 10, 24, blank);
		// Byte 28 holds bits per pixel, and 16 is refused in greyscale mode too.
		sixteenBits[28] = 16;
		assertEquals(-9, Link.call(printer, "printImage", sent, new File(""), new ByteArrayInputStream(sixteenBits), true));
		assertEquals(0, sent.size());
	}

	@Test
	public void statusBytesMapToReturnCodes() throws Exception {
		byte[] status = { (byte) 0x80, 0x41, 0x42, 0x48, 0x44, 0x50, 0x33 };
		int[] code = { 0, -2, -3, -4, -5, -7, -1 };
		for (int i = 0; i < status.length; i++) {
			// Each status byte pairs with the code at the same index, and 0x33 gives -1.
			assertEquals(code[i], Link.call(printer, "decodeStatus", status[i]));
		}
	}
}
