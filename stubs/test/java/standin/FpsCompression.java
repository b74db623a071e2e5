package standin;

import java.io.ByteArrayOutputStream;

/**
 * STAND-IN part: the scanner's compressed image form, the plain inverse of the decoder in
 * FpsImageAPI for an image that is the same over each 2x2 block. Two sub-bands (byte 0 = 0x11,
 * byte 1 = 0x00): band 0 holds one value a block, delta-coded and arithmetic-coded with its own
 * frequency table; band 1 is empty. Each band is a 256-entry frequency table, then its code bits.
 * The decoder counts the bands of each image and writes the second where a second band belongs,
 * so each image carries both bands.
 */
class FpsCompression {
	private static final long HALF = 32768;
	private static final long QUARTER = 16384;

	static byte[] encode(int rows, int cols, byte[] image) {
		int blocks = rows * cols / 4;
		int[] symbols = new int[blocks];
		int previous = 0;
		for (int j = 0; j < blocks; j++) {
			int value = image[(j / (cols / 2)) * 2 * cols + (j % (cols / 2)) * 2] & 0xFF;
			symbols[j] = (value - previous) & 0xFF;
			previous = value;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x11);
		out.write(0x00);
		band(symbols, out);
		band(new int[0], out);
		return out.toByteArray();
	}

	/** A frequency table (one byte under 128, else 0xC0 | low 6 bits and the rest), then the code. */
	private static void band(int[] symbols, ByteArrayOutputStream out) {
		int[] count = new int[256];
		for (int s : symbols) {
			count[s]++;
		}
		if (symbols.length == 0) {
			count[0] = 1;
		}
		int[] freq = new int[256];
		for (int s = 0; s < 256; s++) {
			freq[s] = count[s] == 0 ? 0 : Math.max(1, (int) ((long) count[s] * 4000 / Math.max(1, symbols.length)));
			if (freq[s] < 128) {
				out.write(freq[s]);
			} else {
				out.write(0xC0 | (freq[s] & 0x3F));
				out.write(freq[s] >> 6);
			}
		}
		long[] cum = new long[257];
		for (int s = 0; s < 256; s++) {
			cum[s + 1] = cum[s] + freq[s];
		}
		long total = cum[256];
		Bits bits = new Bits();
		long low = 0;
		long high = 65535;
		int pending = 0;
		int shifts = 0;
		for (int s : symbols) {
			long range = high - low + 1;
			high = low + cum[s + 1] * range / total - 1;
			low = low + cum[s] * range / total;
			while (true) {
				if (high < HALF) {
					pending = bits.write(0, pending);
				} else if (low >= HALF) {
					pending = bits.write(1, pending);
					low -= HALF;
					high -= HALF;
				} else if (low >= QUARTER && high < 3 * QUARTER) {
					pending++;
					low -= QUARTER;
					high -= QUARTER;
				} else {
					break;
				}
				low <<= 1;
				high = high * 2 + 1;
				shifts++;
			}
		}
		bits.write(low < QUARTER ? 0 : 1, pending + 1);
		// The decoder reads 16 bits ahead and one more for each shift: the next band starts there.
		byte[] code = bits.bytes(16 + shifts);
		out.write(code, 0, code.length);
	}

	private static class Bits {
		private final ByteArrayOutputStream out = new ByteArrayOutputStream();
		private int current;
		private int count;

		/** Writes the bit, then the pending opposite bits; returns 0 pending. */
		int write(int bit, int pending) {
			put(bit);
			for (; pending > 0; pending--) {
				put(1 - bit);
			}
			return 0;
		}

		private void put(int bit) {
			current = current << 1 | bit;
			if (++count == 8) {
				out.write(current);
				current = 0;
				count = 0;
			}
		}

		/** The bits written, padded with zeros to at least this many and to a whole byte. */
		byte[] bytes(int bitCount) {
			while (out.size() * 8 + count < bitCount || count != 0) {
				put(0);
			}
			return out.toByteArray();
		}
	}
}
