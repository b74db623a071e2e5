/*
 * Holds the BMP info header's fields as plain ints; every field starts at 0 until a caller fills
 * it.
 */
package com.evdetra.api;

/**
 * The 40-byte info header of a BMP.
 */
class BmpInfoHeader {
	int headerSize;
	int width;
	int height;
	int planes;
	int bitCount;
	int compression;
	int imageSize;
	int xPixelsPerMeter;
	int yPixelsPerMeter;
	int colorsUsed;
	int colorsImportant;
}
