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
		assertArrayEquals(new byte[] { 0x01, 0x23 }, HexString.hexToBuffer("123"));
		assertArrayEquals(new byte[] { (byte) 0xAB, (byte) 0xCD }, HexString.hexToBuffer("aBcD"));
		for (String notHex : new String[] { "ZZ", "+1", "0x12" }) {
			try {
				HexString.hexToBuffer(notHex);
				fail(notHex);
			} catch (NumberFormatException expected) {
			}
		}
		assertEquals("414231", HexString.stringToHex("AB1"));
		assertEquals("AB", HexString.hexToString("4142000000").trim());
		assertEquals(5, HexString.hexToString("4142000000").length());
	}

	@Test
	public void byteBufferAppendsNothingForLengthZeroOrLess() {
		ByteBuffer buffer = new ByteBuffer();
		assertEquals(0, buffer.getBuffer().length);
		buffer.appendBytes(new byte[] { 1, 2, 3 }, 0);
		buffer.appendBytes(new byte[] { 1, 2, 3 }, -1);
		buffer.appendBytes(new byte[] { 1, 2, 3 }, 2);
		buffer.appendByte((byte) 9);
		byte[] copy = buffer.getBuffer();
		copy[0] = 7;
		assertArrayEquals(new byte[] { 1, 2, 9 }, buffer.getBuffer());
	}

	/** A raw image as the scanner gives it: 12-byte header (rows at 2, columns at 4, depth at 11). */
	private static byte[] raw(int rows, int cols) {
		byte[] raw = new byte[12 + rows * cols];
		raw[1] = 0x0A;
		raw[2] = (byte) rows;
		raw[3] = (byte) (rows >> 8);
		raw[4] = (byte) cols;
		raw[5] = (byte) (cols >> 8);
		raw[11] = 8;
		for (int i = 12; i < raw.length; i++) {
			raw[i] = (byte) (i * 7);
		}
		return raw;
	}

	private static int int32(byte[] b, int at) {
		return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8 | (b[at + 2] & 0xFF) << 16 | (b[at + 3] & 0xFF) << 24;
	}

	@Test
	public void rawImageBecomesAnEightBitBmp() {
		byte[] raw = raw(400, 256);
		byte[] bmp = FpsImageAPI.bConvertRaw2bmp(raw);
		assertEquals("BM", new String(bmp, 0, 2));
		assertEquals(1078, int32(bmp, 10));
		assertEquals(256, int32(bmp, 18));
		assertEquals(400, int32(bmp, 22));
		assertEquals(8, bmp[28]);
		assertEquals(0x7F, bmp[54 + 4 * 0x7F] & 0xFF);
		assertArrayEquals(Arrays.copyOfRange(raw, 12, raw.length), Arrays.copyOfRange(bmp, 1078, 1078 + 256 * 400));
	}

	@Test
	public void rawImageBecomesAnIsoFingerImageRecord() {
		byte[] raw = raw(400, 256);
		byte[] fir = FpsImageAPI.bConvertRaw2ISOFIR(raw);
		assertEquals("FIR\0" + "010\0", new String(fir, 0, 8));
		assertEquals(46 + 256 * 400, fir.length);
		assertArrayEquals(Arrays.copyOfRange(raw, 12, raw.length), Arrays.copyOfRange(fir, 46, fir.length));
	}

	/**
	 * The scanner's compressed form at its plainest: two sub-bands, the first with a table in
	 * which one symbol has all the frequency, so the decoder reads no code bits beyond its first
	 * 16; the delta-coded band then rises by that symbol from one 2x2 block to the next. The
	 * second band is empty.
	 */
	@Test
	public void compressedImageIsDecodedToRaw() {
		byte[] compressed = new byte[12 + 2 + 2 * (256 + 2)];
		System.arraycopy(raw(32, 32), 0, compressed, 0, 12);
		compressed[12] = 0x11;
		compressed[13] = 0x00;
		compressed[14 + 3] = 0x05;
		byte[] decoded = FpsImageAPI.bGetUncompressedRawData(compressed);
		assertEquals(12 + 32 * 32, decoded.length);
		assertEquals(0x0A, decoded[1]);
		for (int y = 0; y < 32; y++) {
			for (int x = 0; x < 32; x++) {
				assertEquals("pixel " + x + "," + y, 3 * (1 + y / 2 * 16 + x / 2) & 0xFF, decoded[12 + y * 32 + x] & 0xFF);
			}
		}
		assertNull(FpsImageAPI.bGetUncompressedRawData(new byte[] { 1, 2, 3 }));
	}

	@Test
	public void fingerBitmapBecomesAPrintableBmpFile() {
		Bitmap finger = Bitmap.createBitmap(256, 400, Bitmap.Config.ARGB_8888);
		finger.eraseColor(Color.BLACK);
		byte[] bmp = FpsImageAPI.bGetFpsImageBmpData(finger);
		assertEquals("BM", new String(bmp, 0, 2));
		assertEquals(384, int32(bmp, 18));
		assertEquals(400, int32(bmp, 22));
		assertEquals(24, bmp[28]);
		assertEquals(54 + 384 * 3 * 400, bmp.length);
		int row = 54 + 384 * 3 * 200;
		assertEquals(0xFF, bmp[row] & 0xFF);
		assertEquals(0x00, bmp[row + 3 * 100] & 0xFF);
		assertEquals(0xFF, bmp[row + 3 * 383] & 0xFF);
		assertNull(FpsImageAPI.bGetBmpFileData(Bitmap.createBitmap(200, 10, Bitmap.Config.ARGB_8888)));
	}
}
