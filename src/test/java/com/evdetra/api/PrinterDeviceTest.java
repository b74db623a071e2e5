/*
 * Runs Printer's private print paths against the simulated device after mode 1 is set, and checks
 * what the device records: text lines tagged with their font code, barcodes, 48-byte bitmap rows,
 * commands and frame counts. Text goes through a job queue filled by reflection and drained by
 * processJobs. Images go through printImage, or through loadBmpHeader, convertImage and
 * printGraphicsPackets in that order. Device fields such as printerStatus, printerSilent and
 * batteryLevel set up what the printer answers.
 */
package com.evdetra.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renratra.leoparddemoappnew.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Vector;

/**
 * The printer's jobs on the stand-in device, each through the code its public call runs after
 * the licence check, in mode 1.
 */
@RunWith(RobolectricTestRunner.class)
public class PrinterDeviceTest {
	private Link link;
	private Printer printer;

	@Before
	public void connect() throws Exception {
		link = new Link();
		printer = new Printer(link.setup, link.out, link.in);
		link.mode(1);
	}

	@After
	public void close() {
		link.close();
	}

	/** What iPrinterAddData and iPrinterAddLine queue after their gate. */
	@SuppressWarnings("unchecked")
	private void queue(int fontCode, String text, boolean wide) throws Exception {
		// PrintJob is an inner class, so its constructor takes the owning Printer.
		Constructor<?> make = Class.forName("com.evdetra.api.Printer$PrintJob").getDeclaredConstructor(Printer.class);
		make.setAccessible(true);
		Object job = make.newInstance(printer);
		Link.set(job, "fontCode", (byte) fontCode);
		Link.set(job, "text", text);
		// The flag goes into the job's field named done, and a true value makes the lines print in
		// reverse order below.
		Link.set(job, "done", wide);
		Field queue = Printer.class.getDeclaredField("jobQueue");
		queue.setAccessible(true);
		((Vector<Object>) queue.get(null)).add(job);
	}

	private int print() throws Exception {
		return (Integer) Link.call(printer, "processJobs", 1);
	}

	@Test
	public void printsQueuedTextInANormalAndARotatedFont() throws Exception {
		queue(0x90, "FIRST LINE\nSECOND LINE", false);
		assertEquals(0, print());
		// Newlines split the text into separate printed lines, each tagged with the font code.
		assertEquals(Arrays.asList("90:FIRST LINE", "90:SECOND LINE"), link.device.printout.lines);

		link.device.printout.clear();
		printer = new Printer(link.setup, link.out, link.in);
		queue(0xD2, "UPSIDE ONE\nUPSIDE TWO", true);
		assertEquals(0, print());
		// With the flag set, the lines print last first.
		assertEquals(Arrays.asList("D2:UPSIDE TWO", "D2:UPSIDE ONE"), link.device.printout.lines);
	}

	@Test
	public void printsALineOfOneSymbol() throws Exception {
		queue(0x92, "******************************************", true);
		assertEquals(0, print());
		assertEquals(Arrays.asList("92:******************************************"), link.device.printout.lines);
	}

	@Test
	public void printsEachBarcodeType() throws Exception {
		String[] data = { "1234567890", "123456789012", "CODE 39-$", "ABC123", "590123412345" };
		for (int type = 1; type <= 5; type++) {
			// Types 1 to 5 each take their matching sample, and the printout tags each barcode
			// with a different code byte.
			assertEquals(0, Link.call(printer, "printBarcode", link.out, link.in, (byte) type, data[type - 1]));
		}
		assertEquals(Arrays.asList("92:1234567890", "93:123456789012", "90:CODE 39-$", "91:ABC123", "94:590123412345"),
				link.device.printout.barcodes);
	}

	@Test
	public void printsABmpImage() throws Exception {
		byte[] bmp = Link.bmp(384, 100, 24, new Link.Dots() {
			public boolean at(int x, int y) {
				return x < 8 || y < 2;
			}
		});
		assertEquals(0, Link.call(printer, "printImage", link.out, new File(""), new ByteArrayInputStream(bmp), false));
		// One printed row per image row: 384 dots packed 8 to a byte give 48 bytes, and dark
		// pixels become set bits.
		assertEquals(100, link.device.printout.rows.size());
		byte[] top = new byte[48];
		Arrays.fill(top, (byte) 0xFF);
		byte[] side = new byte[48];
		side[0] = (byte) 0xFF;
		// Row 0 is fully dark, so all 48 bytes are 0xFF; row 99 is dark only for x 0 to 7, which
		// fills the first byte alone.
		assertArrayEquals(top, link.device.printout.rows.get(0));
		assertArrayEquals(side, link.device.printout.rows.get(99));
	}

	@Test
	public void printsTheShippedLogos() throws Exception {
		for (int logo : new int[] { R.drawable.logo1, R.drawable.logo3 }) {
			InputStream bmp = RuntimeEnvironment.getApplication().getResources().openRawResource(logo);
			assertEquals(0, Link.call(printer, "printImage", link.out, new File(""), bmp, false));
		}
		// logo1 gives 64 rows and logo3 gives 48, so logo3 starts at row 64.
		assertEquals(64 + 48, link.device.printout.rows.size());
		// logo1 is a bar, inset 32 dots; logo3 a disc at the middle of its 48 rows.
		String bar = "00000000" + new String(new char[80]).replace('\0', 'F') + "00000000";
		// Eight zero hex digits make 4 bytes, or 32 blank dots on each side, and the 80 F digits
		// make 40 bytes, or 320 dark dots.
		assertEquals(bar, HexString.bufferToHex(link.device.printout.rows.get(32)));
		assertEquals(0, link.device.printout.rows.get(64)[24]);
		// Byte 24 covers dots 192 to 199, the middle of the row: it is blank in logo3's first row
		// and dark in its row 24, whose left edge stays blank.
		assertEquals((byte) 0xFF, link.device.printout.rows.get(64 + 24)[24]);
		assertEquals(0, link.device.printout.rows.get(64 + 24)[0]);
	}

	@Test
	public void printsAGreyscaleImage() throws Exception {
		byte[] bmp = Link.bmp(384, 30, 32, new Link.Dots() {
			public boolean at(int x, int y) {
				return x < 192;
			}
		});
		// The final true selects greyscale handling for the 32-bit file, and the dark left half
		// gives 24 bytes of 0xFF followed by 24 zeros in every row.
		assertEquals(0, Link.call(printer, "printImage", link.out, new File(""), new ByteArrayInputStream(bmp), true));
		assertEquals(30, link.device.printout.rows.size());
		for (byte[] row : link.device.printout.rows) {
			assertEquals("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF000000000000000000000000000000000000000000000000",
					HexString.bufferToHex(row));
		}
	}

	@Test
	public void buildsLogoPacketsFromABmpAndPrintsThem() throws Exception {
		final byte[] bmp = Link.bmp(384, 40, 24, new Link.Dots() {
			public boolean at(int x, int y) {
				return (x / 16 + y / 10) % 2 == 0;
			}
		});
		ByteArrayInputStream image = new ByteArrayInputStream(bmp);
		// loadBmpHeader consumes the header and leaves the stream at the pixels that convertImage
		// reads next, so the calls must keep this order on one stream.
		assertTrue((Boolean) Link.call(printer, "loadBmpHeader", null, image));
		byte[][] packets = (byte[][]) Link.call(printer, "convertImage", null, image);
		assertEquals(0, Link.call(printer, "printGraphicsPackets", link.out, link.in, packets));
		assertEquals(40, link.device.printout.rows.size());
		for (int y = 0; y < 40; y++) {
			byte[] row = link.device.printout.rows.get(y);
			assertEquals(48, row.length);
			// Byte 0 covers x 0 to 7 (x / 16 = 0) and byte 2 covers x 16 to 23 (x / 16 = 1), so
			// they are always opposite: for y = 5, byte 0 is dark and byte 2 is blank.
			assertEquals("row " + y, y / 10 % 2 == 0 ? (byte) 0xFF : 0, row[0]);
			assertEquals("row " + y, y / 10 % 2 == 0 ? 0 : (byte) 0xFF, row[2]);
		}
	}

	@Test
	public void feedsPaperRunsDiagnosticsAndATestPrint() throws Exception {
		assertEquals(0, Link.call(printer, "paperFeed", link.out, link.in));
		assertEquals(0, Link.call(printer, "diagnose", link.out, link.in));
		assertEquals(0, Link.call(printer, "testPrint", link.out, link.in));
		// Each call leaves one named command in the device log, in call order.
		assertEquals(Arrays.asList("paper feed", "diagnostics", "test print"), link.device.printout.commands);
	}

	@Test
	public void readsBatterySerialNumberFirmwareAndIdentity() throws Exception {
		link.device.batteryLevel = 60;
		assertEquals(60, Link.call(printer, "getBatteryStatus", link.out, link.in));
		link.device.batteryLevel = 100;
		assertEquals(100, Link.call(printer, "getBatteryStatus", link.out, link.in));
		link.device.batteryAcknowledged = true;
		// Setting batteryAcknowledged leaves the reported level at 100.
		assertEquals(100, Link.call(printer, "getBatteryStatus", link.out, link.in));
		assertEquals(link.device.serialNumber, Link.call(printer, "getSerialNumber", link.out, link.in));
		assertEquals(link.device.firmwareVersion, Link.call(printer, "getFirmwareVersion", link.out, link.in));
		link.device.identity = 0x2A;
		assertEquals(0x2A, Link.call(printer, "queryIdentity", link.out, link.in));
	}

	@Test
	public void paperOutStopsAMultiFramePrintAndSilenceTimesOut() throws Exception {
		queue(0x90, "1\n2\n3\n4\n5\n6\n7\n8\n9", false);
		link.device.printerStatus = 0x41;
		// Status 0x41 stops the job with -2 after its first frame, so the nine lines are never all
		// sent.
		assertEquals(-2, print());
		assertEquals(1, link.device.printout.frames);

		link.device.printerSilent = true;
		// A shorter timeout keeps the test fast; with no answer, getBatteryStatus returns -11.
		Link.set(printer, "timeoutMs", 500L);
		assertEquals(-11, Link.call(printer, "getBatteryStatus", link.out, link.in));
	}
}
