/*
 * Encodes text with ZXing's QRCodeWriter into a square BitMatrix and copies it pixel by pixel into
 * an ARGB bitmap, black where a module is set and white elsewhere. The one-argument form uses the
 * 384-dot Inch_2 width, giving a 384 by 384 image.
 */
package com.renratra.qrimage;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.renratra.textimage.TextGenerator;

/**
 * The QR code of a text as a square image of the printer's width.
 */
public class QRCodeGenerator {

	public static Bitmap bmpDrawQRCode(String text) throws WriterException {
		return bmpDrawQRCode(TextGenerator.ImageWidth.Inch_2, text);
	}

	public static Bitmap bmpDrawQRCode(TextGenerator.ImageWidth width, String text) throws WriterException {
		BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width.dots, width.dots);
		int[] pixels = new int[width.dots * width.dots];
		for (int y = 0; y < width.dots; y++) {
			for (int x = 0; x < width.dots; x++) {
				// Pixels are stored row after row, so (x, y) sits at y * dots + x. With 384 dots,
				// (2, 1) is index 386.
				pixels[y * width.dots + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
			}
		}
		return Bitmap.createBitmap(pixels, width.dots, width.dots, Bitmap.Config.ARGB_8888);
	}
}
