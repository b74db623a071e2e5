package com.renratra.textimage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.evdetra.api.Printer;
import com.evdetra.api.Setup;
import com.renratra.qrimage.QRCodeGenerator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;

/** Text and QR codes as BMP files the printer takes. */
@RunWith(RobolectricTestRunner.class)
public class GeneratorsTest {

	private static boolean printerAccepts(byte[] bmp) throws Exception {
		Printer printer = new Printer(new Setup(), new ByteArrayOutputStream(), new ByteArrayInputStream(new byte[0]));
		Method check = Printer.class.getDeclaredMethod("loadBmpHeader", File.class, java.io.InputStream.class);
		check.setAccessible(true);
		return (Boolean) check.invoke(printer, null, new ByteArrayInputStream(bmp));
	}

	private static void assertPrintableBmp(byte[] bmp) throws Exception {
		assertEquals("BM", new String(bmp, 0, 2));
		assertEquals(384, (bmp[18] & 0xFF) | (bmp[19] & 0xFF) << 8);
		assertEquals(24, bmp[28]);
		assertTrue(printerAccepts(bmp));
	}

	@Test
	public void textAndQrCodesBecomePrintableBmpFilesOfTheirText() throws Exception {
		byte[] hello = TextGenerator.bGetBmpFileData(TextGenerator.bmpConvertTo_24Bit(
				TextGenerator.bmpDrawText(TextGenerator.ImageWidth.Inch_2, "Hello", 30, TextGenerator.Justify.Left)));
		byte[] world = TextGenerator.bGetBmpFileData(TextGenerator.bmpConvertTo_24Bit(
				TextGenerator.bmpDrawText(TextGenerator.ImageWidth.Inch_2, "World", 30, TextGenerator.Justify.Left)));
		assertPrintableBmp(hello);
		assertPrintableBmp(world);
		assertFalse(Arrays.equals(hello, world));

		byte[] qrOne = TextGenerator.bGetBmpFileData(QRCodeGenerator.bmpDrawQRCode(TextGenerator.ImageWidth.Inch_2, "first text"));
		byte[] qrTwo = TextGenerator.bGetBmpFileData(QRCodeGenerator.bmpDrawQRCode("second text"));
		assertPrintableBmp(qrOne);
		assertPrintableBmp(qrTwo);
		assertFalse(Arrays.equals(qrOne, qrTwo));
	}

	private static int firstInkColumn(Bitmap image) {
		for (int x = 0; x < image.getWidth(); x++) {
			for (int y = 0; y < image.getHeight(); y++) {
				if (image.getPixel(x, y) != Color.WHITE) {
					return x;
				}
			}
		}
		return -1;
	}

	@Test
	public void justifyMovesTheText() {
		int left = firstInkColumn(TextGenerator.bmpDrawText(TextGenerator.ImageWidth.Inch_2, "Text", 30, TextGenerator.Justify.Left));
		int center = firstInkColumn(TextGenerator.bmpDrawText(TextGenerator.ImageWidth.Inch_2, "Text", 30, TextGenerator.Justify.Center));
		int right = firstInkColumn(TextGenerator.bmpDrawText(TextGenerator.ImageWidth.Inch_2, "Text", 30, TextGenerator.Justify.Right));
		assertTrue(left >= 0 && left < 10);
		assertTrue(center > left + 100);
		assertTrue(right > center + 100);
	}
}
