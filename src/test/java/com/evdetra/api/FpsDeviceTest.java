/*
 * Drives FPS's private fingerprint methods by reflection through Link.call, with the device
 * switched to mode 2 before each test and the link closed after it. Each test places a finger on
 * the scanner, calls one capture, verify or match method, and then checks the returned bytes,
 * fps.iGetReturnCode(), or a private field read by field(). Fields such as imageBuffer and
 * fpTemplate hold what the last capture left, so a test reads them only after the call that fills
 * them.
 */
package com.evdetra.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Arrays;

import standin.FingerprintScanner.Finger;

/**
 * The fingerprint scanner's jobs on the stand-in device, each through the code its public call
 * runs after the licence check, in mode 2.
 */
@RunWith(RobolectricTestRunner.class)
public class FpsDeviceTest {
	private final FpsConfig config = new FpsConfig(0, (byte) 15);
	private Link link;
	private FPS fps;

	@Before
	public void connect() throws Exception {
		link = new Link();
		// FPS must share the link's Setup, because link.mode changes the mode held there.
		fps = new FPS(link.setup, link.out, link.in);
		link.mode(2);
	}

	@After
	public void close() {
		link.close();
	}

	/**
	 * Finds only fields declared on FPS itself, not on its superclasses.
	 */
	private Object field(String name) throws Exception {
		Field field = FPS.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(fps);
	}

	/**
	 * The finger must be placed before the call, because the capture reads whatever finger the
	 * device holds at that moment.
	 */
	private byte[] captureTemplate(Finger finger) throws Exception {
		link.device.fps.put(finger);
		return (byte[]) Link.call(fps, "captureTemplate", link.out, link.in, config);
	}

	/** A template as the SDK hands it out: 12 header bytes, the length at 10 and 11. */
	private static byte[] withHeader(byte[] template) {
		// A 7-byte template gives 19 bytes with 7 at index 10, and byte 11 is left at zero.
		byte[] data = new byte[12 + template.length];
		data[10] = (byte) template.length;
		System.arraycopy(template, 0, data, 12, template.length);
		return data;
	}

	@Test
	public void capturesTemplateAndMinutiaeOfTwoFingers() throws Exception {
		for (Finger finger : new Finger[] { new Finger(3), new Finger(8) }) {
			byte[] template = captureTemplate(finger);
			// A successful capture is expected to leave -5 as the return code, and the bytes after
			// the 12-byte header must be the finger's own template.
			assertEquals(-5, fps.iGetReturnCode());
			assertArrayEquals(finger.template, Arrays.copyOfRange(template, 12, template.length));
		}
		// A refused command gives no template, not the one before it.
		link.device.fps.refuseNext = true;
		assertNull(captureTemplate(new Finger(9)));
		assertEquals(-1, fps.iGetReturnCode());
	}

	@Test
	public void verifiesALiveFingerAgainstATemplate() throws Exception {
		Finger finger = new Finger(5);
		link.device.fps.put(finger);
		// The template goes in with its header, as a capture returns it: the same finger gives -5,
		// and another finger gives -1.
		assertEquals(-5, Link.call(fps, "verifyFingerTemplate", link.out, link.in, withHeader(finger.template), config));
		link.device.fps.put(new Finger(6));
		assertEquals(-1, Link.call(fps, "verifyFingerTemplate", link.out, link.in, withHeader(finger.template), config));
	}

	@Test
	public void matchesAProbeAgainstTemplates() throws Exception {
		byte[][] references = { new Finger(1).template, new Finger(2).template, new Finger(3).template };
		// The result is the 1-based position of the matching reference, so probe 3 against
		// templates 1, 2 and 3 gives 3; a probe that matches none gives -7.
		assertEquals(3, Link.call(fps, "verifyMatch", new Finger(3).template, references, link.out, link.in));
		assertEquals(-7, Link.call(fps, "verifyMatch", new Finger(9).template, references, link.out, link.in));
	}

	/** Twenty references: the match command goes out in 1024-byte chunks. */
	@Test
	public void verifiesManyByCaptureThenMatch() throws Exception {
		byte[][] references = new byte[20][];
		for (int i = 0; i < references.length; i++) {
			// extractTemplate strips the 12-byte header, so the references are bare templates for
			// fingers 20 to 39.
			references[i] = (byte[]) Link.call(fps, "extractTemplate", withHeader(new Finger(20 + i).template));
		}
		link.device.fps.put(new Finger(24));
		byte[] captured = (byte[]) Link.call(fps, "sendEnrollCommand", link.out, link.in, 0);
		// Finger 24 sits at index 4 of the references, so the expected 1-based answer is 5.
		assertEquals(5, Link.call(fps, "sendVerifyMatch", Link.call(fps, "extractTemplate", captured), references, 20, link.out, link.in));
	}

	@Test
	public void capturesAnUncompressedImageAndMakesItABmp() throws Exception {
		Finger finger = new Finger(4);
		link.device.fps.put(finger);
		Link.call(fps, "captureUncompressedImage", link.out, link.in, new byte[3500], config);
		// The capture leaves the raw image in the private imageBuffer, not in the 3500-byte array
		// passed in.
		byte[] raw = ((ByteBuffer) field("imageBuffer")).getBuffer();
		byte[] bmp = FpsImageAPI.bConvertRaw2bmp(raw);
		// The BMP width and height are read little-endian from offsets 18 and 22, giving 256 by
		// 400.
		assertEquals(256, bmp[18] & 0xFF | (bmp[19] & 0xFF) << 8);
		assertEquals(400, bmp[22] & 0xFF | (bmp[23] & 0xFF) << 8);
		// Palette entries are 4 bytes each from offset 54, and entry 0x7F must start with 0x7F;
		// pixels begin after the 256-entry palette, at 54 + 1024 = 1078.
		assertEquals(0x7F, bmp[54 + 4 * 0x7F] & 0xFF);
		assertArrayEquals(finger.image, Arrays.copyOfRange(bmp, 1078, 1078 + 256 * 400));
		assertArrayEquals(finger.template, (byte[]) field("fpTemplate"));
	}

	@Test
	public void capturesACompressedImageAndDecodesIt() throws Exception {
		Finger finger = new Finger(7);
		link.device.fps.put(finger);
		Link.call(fps, "captureCompressedImage", link.out, link.in, new byte[3500], config);
		byte[] compressed = ((ByteBuffer) field("imageBuffer")).getBuffer();
		// An image cut short, or with a sub-band layout that cannot be, fails, and the next image
		// still decodes whole.
		assertNull(FpsImageAPI.bGetUncompressedRawData(Arrays.copyOf(compressed, compressed.length / 2)));
		// Only a copy is altered, so compressed stays intact for the full decode below.
		byte[] badBands = compressed.clone();
		badBands[12] = 0x10;
		assertNull(FpsImageAPI.bGetUncompressedRawData(badBands));
		byte[] raw = FpsImageAPI.bGetUncompressedRawData(compressed);
		// The decoded data carries the same 12-byte header as a raw capture, followed by the
		// finger's pixels.
		assertArrayEquals(finger.image, Arrays.copyOfRange(raw, 12, raw.length));
		assertNull(FpsImageAPI.bGetUncompressedRawData(new byte[] { 1, 2, 3 }));
	}

	@Test
	public void capturesAWsqImage() throws Exception {
		link.device.fps.put(new Finger(2));
		Link.call(fps, "captureWsqImage", link.out, link.in, new byte[3500], config, 0, false);
		byte[] wsq = ((ByteBuffer) field("imageBuffer")).getBuffer();
		// The capture is expected to give 600 bytes beginning with 0xFFA0, the marker that starts
		// WSQ data.
		assertEquals(600, wsq.length);
		assertEquals("FFA0", HexString.bufferToHex(wsq, 0, 2));
	}

	@Test
	public void reportsFingerPositionAndQuality() throws Exception {
		Finger finger = new Finger(6);
		captureTemplate(finger);
		// fingerPosition comes back as a boxed Byte, so the expected value is cast to byte for the
		// equality to hold.
		assertEquals((byte) finger.position, field("fingerPosition"));
		assertEquals(finger.quality, field("quality"));
	}

	@Test
	public void noFingerTimesOutBadCrcIsRetriedSmallBufferRefused() throws Exception {
		// With no finger placed, the capture returns null and sets code -2.
		link.device.fps.lift();
		assertNull(Link.call(fps, "captureTemplate", link.out, link.in, config));
		assertEquals(-2, fps.iGetReturnCode());

		Finger finger = new Finger(11);
		link.device.fps.put(finger);
		// Frame 5 of the reply is corrupted, yet the image still arrives whole, so that frame must
		// have been fetched again.
		link.device.fps.corruptFrame = 5;
		Link.call(fps, "captureUncompressedImage", link.out, link.in, new byte[3500], config);
		byte[] raw = ((ByteBuffer) field("imageBuffer")).getBuffer();
		assertArrayEquals(finger.image, Arrays.copyOfRange(raw, 12, raw.length));

		// A 10-byte buffer is too small for the image, and the capture returns -3 instead.
		assertEquals(-3, Link.call(fps, "captureUncompressedImage", link.out, link.in, new byte[10], config));
	}
}
