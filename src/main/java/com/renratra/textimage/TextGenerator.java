/*
 * Renders text into a white ARGB bitmap sized for printing, and serialises any bitmap into the
 * bytes of an uncompressed 24-bit BMP. bmpConvertTo_24Bit matters before bGetBmpFileData: the BMP
 * writer keeps only red, green and blue, so a transparent pixel would otherwise be written as its
 * raw colour channels.
 */
package com.renratra.textimage;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * Text drawn as a printable image, and the bytes of a 24-bit BMP file of an image.
 */
public class TextGenerator {

	/**
	 * Image widths in printer dots.
	 */
	public enum ImageWidth {
		Inch_2(384);

		public final int dots;

		ImageWidth(int dots) {
			this.dots = dots;
		}
	}

	public enum Justify {
		Left, Center, Right
	}

	/**
	 * Black text on a white image of the given width, as many lines tall as the text has and
	 * of even height; no justification is left.
	 */
	public static Bitmap bmpDrawText(ImageWidth width, String text, int size, Justify justify) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLACK);
		paint.setTextSize(size);
		Paint.FontMetrics metrics = paint.getFontMetrics();
		// Ascent is negative, so descent minus ascent is the full line span. It is rounded up to
		// whole pixels.
		int lineHeight = (int) Math.ceil(metrics.descent - metrics.ascent);
		// split drops trailing empty strings, so a final newline adds no line. An empty text still
		// gives one empty line.
		String[] lines = text.split("\n");
		int height = lineHeight * lines.length;
		// An odd height gets one extra row. For example, a line height of 25 with three lines
		// gives 75, which becomes 76.
		Bitmap bitmap = Bitmap.createBitmap(width.dots, height + height % 2, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		for (int i = 0; i < lines.length; i++) {
			float x = 0;
			if (justify == Justify.Center) {
				x = (width.dots - paint.measureText(lines[i])) / 2;
			} else if (justify == Justify.Right) {
				x = width.dots - paint.measureText(lines[i]);
			}
			// The baseline sits minus-ascent below each line's top, so line i starts exactly at i
			// * lineHeight.
			canvas.drawText(lines[i], x, i * lineHeight - metrics.ascent, paint);
		}
		return bitmap;
	}

	/**
	 * An opaque copy: transparent parts become white.
	 */
	public static Bitmap bmpConvertTo_24Bit(Bitmap bitmap) {
		Bitmap opaque = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(opaque);
		canvas.drawColor(Color.WHITE);
		canvas.drawBitmap(bitmap, 0, 0, null);
		return opaque;
	}

	/**
	 * The bytes of a 24-bit BMP file of the image: 54 header bytes, then the rows bottom-up,
	 * each padded to four bytes.
	 */
	public static byte[] bGetBmpFileData(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// Each row takes three bytes per pixel, rounded up to a multiple of four. Width 384 gives
		// 1152, and width 5 gives 15, rounded up to 16.
		int rowSize = (width * 3 + 3) / 4 * 4;
		int fileSize = 54 + rowSize * height;
		byte[] bmp = new byte[fileSize];
		bmp[0] = 'B';
		bmp[1] = 'M';
		// Following the BMP layout, this writes the file size at 2, the pixel offset at 10, and a
		// 40-byte info header from 14. That header holds the width, the height, one plane at 26,
		// 24 bits per pixel at 28, and the image size at 34.
		putInt(bmp, 2, fileSize);
		putInt(bmp, 10, 54);
		putInt(bmp, 14, 40);
		putInt(bmp, 18, width);
		// A positive height marks rows stored bottom-up, which is why the loop reads source row
		// height - 1 - y for output row y.
		putInt(bmp, 22, height);
		bmp[26] = 1;
		bmp[28] = 24;
		putInt(bmp, 34, rowSize * height);
		int[] row = new int[width];
		for (int y = 0; y < height; y++) {
			bitmap.getPixels(row, 0, width, 0, height - 1 - y, width, 1);
			int offset = 54 + y * rowSize;
			for (int x = 0; x < width; x++) {
				// Bytes go blue, green, red. Padding bytes at the end of each row stay 0 from
				// array creation.
				bmp[offset + 3 * x] = (byte) Color.blue(row[x]);
				bmp[offset + 3 * x + 1] = (byte) Color.green(row[x]);
				bmp[offset + 3 * x + 2] = (byte) Color.red(row[x]);
			}
		}
		return bmp;
	}

	private static void putInt(byte[] buffer, int offset, int value) {
		for (int i = 0; i < 4; i++) {
			// Low byte first, so 54 is written as 36 00 00 00 in hex.
			buffer[offset + i] = (byte) (value >> (8 * i));
		}
	}
}
