/*
 * Holds a decoded image for reading only. The pixel array is stored and returned as given, without
 * a copy, so changes made by the caller show through getPixelData. The size is width by height,
 * one byte per pixel.
 */
package com.evdetra.api;

/**
 * A grey image in the fields of the WSQ format: 8-bit pixels, row by row.
 */
class WsqImage {

	private final byte[] pixels;
	private final int width;
	private final int height;

	/**
	 * ppi, depth and lossy are the WSQ header's fields; nothing here reads them back.
	 */
	WsqImage(byte[] pixels, int width, int height, int ppi, int depth, int lossy) {
		this.pixels = pixels;
		this.width = width;
		this.height = height;
	}

	int getWidth() {
		return width;
	}

	int getHeight() {
		return height;
	}

	byte[] getPixelData() {
		return pixels;
	}
}
