/*
 * Checks the pure helpers: HexString conversions in both directions, and FpsImageAPI turning a raw
 * scanner image into an ISO record and an Android Bitmap into a 24-bit BMP file. raw() and int32()
 * build and read the byte layouts these conversions use.
 */
package com.evdetra.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

	@Test
	public void hexStringRules() {
		assertEquals("00FF7F0A", HexString.bufferToHex(new byte[] { 0, (byte) 0xFF, 0x7F, 0x0A }));
		assertEquals("FF7F", HexString.bufferToHex(new byte[] { 0, (byte) 0xFF, 0x7F, 0x0A }, 1, 2));
		assertArrayEquals(new byte[] { 0x01 }, HexString.hexToBuffer("1"));
		// An odd-length string is padded with a leading zero, so "123" is read as "0123".
		assertArrayEquals(new byte[] { 0x01, 0x23 }, HexString.hexToBuffer("123"));
		assertArrayEquals(new byte[] { (byte) 0xAB, (byte) 0xCD }, HexString.hexToBuffer("aBcD"));
		// Non-hex letters, signs and prefixes each throw NumberFormatException.
		for (String notHex : new String[] { "ZZ", "+1", "0x12" }) {
			try {
				HexString.hexToBuffer(notHex);
				fail(notHex);
			} catch (NumberFormatException expected) {
			}
		}
		assertEquals("414231", HexString.stringToHex("AB1"));
		// Zero bytes become NUL characters, so the string keeps all 5 characters and only trim
		// reduces it to "AB".
		assertEquals("AB", HexString.hexToString("4142000000").trim());
		assertEquals(5, HexString.hexToString("4142000000").length());
	}

	/** A raw image as the scanner gives it: 12-byte header (rows at 2, columns at 4, depth at 11). */
	private static byte[] raw(int rows, int cols) {
		byte[] raw = new byte[12 + rows * cols];
		// Rows and columns are stored little-endian, so 400 rows gives 0x90 at index 2 and 0x01 at
		// index 3.
		raw[1] = 0x0A;
		raw[2] = (byte) rows;
		raw[3] = (byte) (rows >> 8);
		raw[4] = (byte) cols;
		raw[5] = (byte) (cols >> 8);
		raw[11] = 8;
		for (int i = 12; i < raw.length; i++) {
			// The values i * 7 wrap modulo 256 when cast, so a misplaced byte would show up.
			raw[i] = (byte) (i * 7);
		}
		return raw;
	}

	private static int int32(byte[] b, int at) {
		// Reads a little-endian 32-bit value, the byte order BMP headers use.
		return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8 | (b[at + 2] & 0xFF) << 16 | (b[at + 3] & 0xFF) << 24;
	}

	@Test
	public void rawImageBecomesAnIsoFingerImageRecord() {
		byte[] raw = raw(400, 256);
		byte[] fir = FpsImageAPI.bConvertRaw2ISOFIR(raw);
		assertEquals("FIR\0" + "010\0", new String(fir, 0, 8));
		// The record is a 46-byte header followed by the pixels unchanged.
		assertEquals(46 + 256 * 400, fir.length);
		assertArrayEquals(Arrays.copyOfRange(raw, 12, raw.length), Arrays.copyOfRange(fir, 46, fir.length));
	}

	@Test
	public void fingerBitmapBecomesAPrintableBmpFile() {
		Bitmap finger = Bitmap.createBitmap(256, 400, Bitmap.Config.ARGB_8888);
		finger.eraseColor(Color.BLACK);
		byte[] bmp = FpsImageAPI.bGetFpsImageBmpData(finger);
		assertEquals("BM", new String(bmp, 0, 2));
		// A 256-wide bitmap comes out 384 wide, and each row takes 384 * 3 = 1152 bytes, a
		// multiple of 4, so rows need no padding.
		assertEquals(384, int32(bmp, 18));
		assertEquals(400, int32(bmp, 22));
		assertEquals(24, bmp[28]);
		assertEquals(54 + 384 * 3 * 400, bmp.length);
		int row = 54 + 384 * 3 * 200;
		// In row 200, columns 0 and 383 are white and column 100 is black, so the black image sits
		// inside a white margin.
		assertEquals(0xFF, bmp[row] & 0xFF);
		assertEquals(0x00, bmp[row + 3 * 100] & 0xFF);
		assertEquals(0xFF, bmp[row + 3 * 383] & 0xFF);
		// A 200 by 10 bitmap is expected to give null.
		assertNull(FpsImageAPI.bGetBmpFileData(Bitmap.createBitmap(200, 10, Bitmap.Config.ARGB_8888)));
	}
}
