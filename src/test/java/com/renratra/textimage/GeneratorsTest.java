/*
 * Draws the same text at ImageWidth.Inch_2 with each justification and compares the first column
 * holding a non-white pixel. Left text must start within 10 pixels of the edge, center must start
 * more than 100 pixels after left, and right more than 100 pixels after center.
 */
package com.renratra.textimage;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Text drawn for the printer, placed as justified. */
@RunWith(RobolectricTestRunner.class)
public class GeneratorsTest {

	/**
	 * Scans the columns from left to right, and each column from top to bottom, and returns the
	 * first x that has any pixel other than white. A blank image gives -1, which fails the left
	 * check.
	 */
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
