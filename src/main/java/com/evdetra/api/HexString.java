/*
 * Converts between bytes and upper-case hex text, and between text and hex, with static helpers
 * only. Each byte becomes two digits, high nibble first, looked up in DIGITS.
 */
package com.evdetra.api;

/**
 * Hex text and bytes: upper case, two digits a byte, no separators.
 */
public class HexString {

	private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

	public static String bufferToHex(byte[] buffer) {
		return bufferToHex(buffer, 0, buffer.length);
	}

	/**
	 * length bytes from offset; a null buffer throws NullPointerException.
	 */
	public static String bufferToHex(byte[] buffer, int offset, int length) {
		StringBuilder hex = new StringBuilder(length * 2);
		for (int i = offset; i < offset + length; i++) {
			// The mask is needed because bytes are signed. For 0xAB, buffer[i] >> 4 is -6, and -6
			// & 0x0F is 10, which gives 'A'.
			hex.append(DIGITS[(buffer[i] >> 4) & 0x0F]).append(DIGITS[buffer[i] & 0x0F]);
		}
		return hex.toString();
	}

	/**
	 * Either case; an odd-length string is read with a leading 0 ("1" gives 01). Text that is not
	 * hex throws NumberFormatException.
	 */
	public static byte[] hexToBuffer(String hex) {
		if (hex.length() % 2 != 0) {
			hex = "0" + hex;
		}
		byte[] buffer = new byte[hex.length() / 2];
		for (int i = 0; i < buffer.length; i++) {
			String pair = hex.substring(2 * i, 2 * i + 2);
			// Checked here because Integer.parseInt also takes a leading sign, so a pair like "+1"
			// would otherwise parse as 1.
			if (Character.digit(pair.charAt(0), 16) < 0 || Character.digit(pair.charAt(1), 16) < 0) {
				throw new NumberFormatException("Not hex: " + pair);
			}
			// The cast keeps the low 8 bits, so "FF" parses to 255 and is stored as -1.
			buffer[i] = (byte) Integer.parseInt(pair, 16);
		}
		return buffer;
	}

	public static String stringToHex(String text) {
		// getBytes uses the platform's default charset, so any non-ASCII character may become more
		// than one byte.
		return bufferToHex(text.getBytes());
	}

	/**
	 * One char a byte, zero bytes included, so trim() drops zero padding.
	 */
	public static String hexToString(String hex) {
		byte[] buffer = hexToBuffer(hex);
		StringBuilder text = new StringBuilder(buffer.length);
		for (byte b : buffer) {
			text.append((char) (b & 0xFF));
		}
		return text.toString();
	}
}
