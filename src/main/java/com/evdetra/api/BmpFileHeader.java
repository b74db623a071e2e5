/*
 * Holds the BMP file header's fields as plain ints, with no logic of its own.
 */
package com.evdetra.api;

/**
 * The 14-byte file header of a BMP.
 */
class BmpFileHeader {
	int signature1;
	int signature2;
	int fileSize;
	int reserved;
	int dataOffset;
}
