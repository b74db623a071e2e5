/*
 * Wraps a ByteArrayOutputStream, so appends grow the array as needed and nothing is ever removed.
 * Bytes are added singly, whole or as a prefix, and getBuffer copies them out.
 */
package com.evdetra.api;

import java.io.ByteArrayOutputStream;

/**
 * A growing byte array that commands and replies are assembled in.
 */
class ByteBuffer {

	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

	void appendByte(byte b) {
		bytes.write(b);
	}

	void appendBytes(byte[] b) {
		bytes.write(b, 0, b.length);
	}

	/**
	 * The first len bytes of b; a len of 0 or less appends nothing.
	 */
	void appendBytes(byte[] b, int len) {
		if (len > 0) {
			bytes.write(b, 0, len);
		}
	}

	/**
	 * A copy of everything appended so far, never null.
	 */
	byte[] getBuffer() {
		return bytes.toByteArray();
	}
}
