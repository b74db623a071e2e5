package com.evdetra.api;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.util.Vector;

public class Printer {	
	static volatile boolean help = Setup.help;
	volatile static boolean cancelled = false;

	private int width, height;

	int lasterror = 0;
	private int packetcount = 0;
	private boolean closed = false;

	private InputStream inputStream;
	private OutputStream outputStream;

	// discards whatever arrives on the input stream until readerStopped is set
	class drainThread extends Thread {
		private drainThread() {}

		@Override
		public void run() {
			try {
				while (true) {
					int n;
					synchronized (inputStream) {
						n = inputStream.available();
					}

					SystemClock.sleep(50);

					if (n != 0 || readerStopped) {
						SystemClock.sleep(25);

						if (readerStopped)
							break;

						// Bytes read here are discarded; reading them keeps the input stream
						// empty.
						if ((n > 0) && !readerStopped) {
							byte[] temp = new byte[n];
							synchronized (inputStream) {
								inputStream.read(temp);
							}
						}

						SystemClock.sleep(50);
					}
				}
			} catch (Exception e) {
				readerStopped = true;
				e.printStackTrace();
			}
			super.run();
		}
	}

	/**
	 * Sends packets in order and waits for one reply per packet. Returns 0 when every reply starts
	 * with -128 (0x80), -11 when cancelled while waiting, and otherwise the decodeStatus value of
	 * the first rejected reply. An empty array leaves response[0] at 0, so decodeStatus(0) is
	 * returned.
	 */
	private int sendPackets(byte[][] packets) {// send packet to printer

		int status = 0;
		int n = 0;

		byte[] response = new byte[10];

		for (n = 0; n < packets.length; n++) {
			if (help)
				Log.d("Prowess SDK 1.1.7 Printer","Packet=" + HexString.bufferToHex(packets[n]));
			// Reset before each packet, so only a cancel raised while this packet waits can end
			// the send with -11.
			cancelled = false;

			try {
				outputStream.flush();

				SystemClock.sleep(50);

				startTimeout();
				outputStream.write(packets[n]);

				SystemClock.sleep(5);
				synchronized (inputStream) {
					// Busy-waits with no sleep. Only a reply or the cancelled flag ends the wait.
					while (true) {
						if (cancelled) {
							stopTimeout();
							return -11;
						}

						if (inputStream.available() > 0) {
							break;
						}
					}

					stopTimeout();

					// Up to 10 bytes are read, but only the first is checked.
					inputStream.read(response);
				}

				if (help) {
					Log.d("Prowess SDK 1.1.7 Printer", " sendPrinterPackets success"
							+ HexString.bufferToHex(response));
				}

				if (response[0] != -128) {
					break;
				}

			} catch (java.io.IOException ioe) {
				if (help)
					Log.d("Prowess SDK 1.1.7 Printer", "exception in send data");

				ioe.printStackTrace();
			}
		}

		// Index of the rejected packet, or packets.length when none was rejected.
		this.packetcount = n;

		if (response[0] == -128) {// every packet was acknowledged
			if (help)
				Log.d("Prowess SDK 1.1.7 Printer", "Printer Success");

			if (help)
				Log.d("Prowess SDK 1.1.7 Printer", "Packetcount is " + packetcount);

		} else {// else failure and get error bytes instead of success status
			status = decodeStatus(response[0]);
		}

		return status;
	}

	private static byte[] prependByte(byte b, byte[] ba) {// returns a copy of ba with b in front

		byte[] prefixed = new byte[ba.length + 1];

		prefixed[0] = b;
		System.arraycopy(ba, 0, prefixed, 1, ba.length);
		return prefixed;

	}

	/**
	 * Each input sets one bit (0x800000, 0x400000 or 0x200000) of its slot when it is at or below
	 * its threshold. For example, previousRed 1 sets 0x800000 in result[0], but previousRed 2 does
	 * not.
	 */
	private int[] packNineThresholds(int previousRed, int previousGreen, int previousBlue,
			int currentRed, int currentGreen, int currentBlue, int nextRed, int nextGreen,
			int nxtBlue) {
		int result[] = new int[3];
		int bitRed, bitGreen, bitBlue;
		int priorityOrder[] = { 1, 8, 4, 7, 6, 3, 5, 2, 9 };// threshold for each input
		bitRed = bitGreen = bitBlue = 0;
		if (previousRed <= priorityOrder[0]) {
			bitRed = 1;
		}
		if (previousGreen <= priorityOrder[1]) {
			bitGreen = 1;
		}
		if (previousBlue <= priorityOrder[2]) {
			bitBlue = 1;
		}

		if (bitRed == 1)
			result[0] = (int) (result[0] | 0x800000);
		if (bitGreen == 1)
			result[0] = (int) (result[0] | 0x400000);
		if (bitBlue == 1)
			result[0] = (int) (result[0] | 0x200000);

		bitRed = bitGreen = bitBlue = 0;
		if (currentRed <= priorityOrder[3]) {
			bitRed = 1;
		}
		if (currentGreen <= priorityOrder[4]) {
			bitGreen = 1;
		}
		if (currentBlue <= priorityOrder[5]) {
			bitBlue = 1;
		}

		if (bitRed == 1)
			result[1] = (int) (result[1] | 0x800000);
		if (bitGreen == 1)
			result[1] = (int) (result[1] | 0x400000);
		if (bitBlue == 1)
			result[1] = (int) (result[1] | 0x200000);

		bitRed = bitGreen = bitBlue = 0;
		if (nextRed <= priorityOrder[6]) {
			bitRed = 1;
		}
		if (nextGreen <= priorityOrder[7]) {
			bitGreen = 1;
		}
		if (nxtBlue <= priorityOrder[8]) {
			bitBlue = 1;
		}

		if (bitRed == 1)
			result[2] = (int) (result[2] | 0x800000);
		if (bitGreen == 1)
			result[2] = (int) (result[2] | 0x400000);
		if (bitBlue == 1)
			result[2] = (int) (result[2] | 0x200000);

		return result;
	}

	/**
	 * Packs each group of four inputs into the top nibble of one value. For example, pixel0 1 and
	 * pixel1 9 set 128 and 64, so result[0] is 192.
	 */
	private int[] packSixteenThresholds(int pixel0, int pixel1, int pixel2, int pixel3,
			int pixel4, int pixel5, int pixel6, int pixel7, int pixel8, int pixel9,
			int pixel10, int pixel11, int pixel12, int pixel13, int pixel14, int pixel15) {
		int result[] = new int[4];
		int bit0, bit1, bit2, bit3;
		int priorityOrder[] = { 1, 9, 3, 11, 13, 5, 15, 7, 4, 12, 2, 10, 16, 8, 14, 6 };// threshold for each input

		bit0 = bit1 = bit2 = bit3 = 0;
		if (pixel0 <= priorityOrder[0]) {
			bit0 = 1;
		}
		if (pixel1 <= priorityOrder[1]) {
			bit1 = 1;
		}
		if (pixel2 <= priorityOrder[2]) {
			bit2 = 1;
		}
		if (pixel3 <= priorityOrder[3]) {
			bit3 = 1;
		}
		if (bit0 == 1)
			result[0] = result[0] | 128;
		if (bit1 == 1)
			result[0] = result[0] | 64;
		if (bit2 == 1)
			result[0] = result[0] | 32;
		if (bit3 == 1)
			result[0] = result[0] | 16;

		bit0 = bit1 = bit2 = bit3 = 0;
		if (pixel4 <= priorityOrder[4]) {
			bit0 = 1;
		}
		if (pixel5 <= priorityOrder[5]) {
			bit1 = 1;
		}
		if (pixel6 <= priorityOrder[6]) {
			bit2 = 1;
		}
		if (pixel7 <= priorityOrder[7]) {
			bit3 = 1;
		}
		if (bit0 == 1)
			result[1] = result[1] | 128;
		if (bit1 == 1)
			result[1] = result[1] | 64;
		if (bit2 == 1)
			result[1] = result[1] | 32;
		if (bit3 == 1)
			result[1] = result[1] | 16;

		bit0 = bit1 = bit2 = bit3 = 0;
		if (pixel8 <= priorityOrder[8]) {
			bit0 = 1;
		}
		if (pixel9 <= priorityOrder[9]) {
			bit1 = 1;
		}
		if (pixel10 <= priorityOrder[10]) {
			bit2 = 1;
		}
		if (pixel11 <= priorityOrder[11]) {
			bit3 = 1;
		}
		if (bit0 == 1)
			result[2] = result[2] | 128;
		if (bit1 == 1)
			result[2] = result[2] | 64;
		if (bit2 == 1)
			result[2] = result[2] | 32;
		if (bit3 == 1)
			result[2] = result[2] | 16;

		bit0 = bit1 = bit2 = bit3 = 0;
		if (pixel12 <= priorityOrder[12]) {
			bit0 = 1;
		}
		if (pixel13 <= priorityOrder[13]) {
			bit1 = 1;
		}
		if (pixel14 <= priorityOrder[14]) {
			bit2 = 1;
		}
		if (pixel15 <= priorityOrder[15]) {
			bit3 = 1;
		}
		if (bit0 == 1)
			result[3] = result[3] | 128;
		if (bit1 == 1)
			result[3] = result[3] | 64;
		if (bit2 == 1)
			result[3] = result[3] | 32;
		if (bit3 == 1)
			result[3] = result[3] | 16;

		return result;
	}

	private static String[] splitIntoChunks(String s, int chunkLength) {

		// An empty string gives one chunk of chunkLength spaces. chunkLength must be positive.
		if (s.length() == 0) {
			String[] emptyString = new String[1];
			emptyString[0] = "";

			for (int i = 0; i < chunkLength; i++) {
				emptyString[0] = emptyString[0].concat(" ");
			}

			return emptyString;
		}

		// split into chunks of chunkLength characters, padding the last one with spaces
		String resultStrings[] = new String[(int) Math.ceil((double) s.length() / (double) chunkLength)];
		// For example, "abcde" with chunkLength 2 gives ceil(5/2) = 3 chunks: "ab", "cd", "e ".
		int last = resultStrings.length - 1;
		int k = 0;

		for (int i = 0; i < last; i++) {
			resultStrings[i] = s.substring(k, k + chunkLength);
			k = k + chunkLength;
		}

		resultStrings[last] = s.substring(k);
		if (resultStrings[last].length() != chunkLength) {
			byte str[] = new byte[chunkLength];

			// Padding works on default-charset bytes, so a multi-byte last chunk is cut to
			// chunkLength bytes.
			byte temp[] = resultStrings[last].getBytes();
			int lenToCopy;

			if (temp.length > chunkLength)
				lenToCopy = chunkLength;
			else
				lenToCopy = temp.length;

			System.arraycopy(temp, 0, str, 0, lenToCopy);

			for (int i = chunkLength - 1; i >= lenToCopy; i--) {
				str[i] = ' ';
			}

			resultStrings[last] = new String(str);
		}
		return resultStrings;

	}

	
	/**
	 * Reads the whole stream into memory and takes pixels from offset 0 with no header skipped.
	 * Each 8 pixels make one packed value, MSB first, so a trailing partial group is dropped. A
	 * buffer shorter than width*height*pixel bytes sets lasterror -9 and returns null.
	 */
	private byte[][] convertImage(File imageFile, InputStream instream) {
		byte packets[][];

		if (help)
			Log.d("Prowess SDK 1.1.7 Printer", ">>>>>>>>> convertAndPrintNew...");

		int pixel;
		int color[] = new int[4];
		try {
			int new_image[] = new int[(width * height) / 8];

			int mask;
			// bytes per pixel in the source buffer
			if (closed)
				pixel = 3;
			else {
				pixel = 4;
			}

			if (help)
				Log.d("Prowess SDK 1.1.7 Printer", ">>>>>>>> AFTER new size.....< 2 >....!");

			int len;
			byte[] bmpSource1 = new byte[8192];

			if (help)
				Log.d("Prowess SDK 1.1.7 Printer", ">>>>>>>> AFTER new size.....< 2a >....!");

			ByteBuffer bmpSource = new ByteBuffer();
			while ((len = instream.read(bmpSource1)) >= 0) {
				bmpSource.appendBytes(bmpSource1, len);
			}
			long firstByteOffset = 0;

			byte bmpBuffer[] = bmpSource.getBuffer();
			if (help) {
				Log.d("Prowess SDK 1.1.7 Printer", ">>>>>>>> AFTER new size.....< 2b >....!");
			}

			mask = 128;// 1000 0000
			long imageOffset = firstByteOffset;
			int sumOfMask = 0;
			int index = 0;

			for (int pixelIndex = 0; pixelIndex < width * height; pixelIndex++) {

				// read three bytes and consider it as the bitmap pixel

				color[0] = bmpBuffer[((int) imageOffset)];
				color[1] = bmpBuffer[((int) imageOffset + 1)];
				color[2] = bmpBuffer[((int) imageOffset + 2)];

				imageOffset = (long) (imageOffset + pixel);

				// invert the data for printing
				color[0] = color[0] ^ 0xff;
				color[1] = color[1] ^ 0xff;
				color[2] = color[2] ^ 0xff;

				// set a dot for dark pixels
				if (((color[0] > 100) && (color[1] > 100) && (color[2] > 100))) {

					// The bytes are signed, so a byte of 0x10 inverts to 239 but 0x90 inverts to
					// -145. A dot is set only when all three source bytes are 0 to 127.
					sumOfMask = sumOfMask | mask;
				}

				mask = mask >> 1;

				if (mask == 0) {
					new_image[index] = sumOfMask;
					index++;
					sumOfMask = 0;
					mask = 128;
				}			
			}

			try {
				if (instream != null)
					instream.close();
			} catch (Exception e1) {
				if (help)
					Log.d("Prowess SDK 1.1.7 Printer", "Image Pack Exception in packet formation\n");
			}

			int lenBmpBuffer = new_image.length;

			int temp3 = lenBmpBuffer % 48; // only logged

			if (help) {
				Log.d("Prowess SDK 1.1.7 Printer", "~~~~~~~~~~~~~~~~~~~~");
				Log.d("Prowess SDK 1.1.7 Printer", "The bmpbuffer after decoding - " + "Length: "
						+ lenBmpBuffer + ", is multiple of 48....> " + temp3);
				Log.d("Prowess SDK 1.1.7 Printer", "~~~~~~~~~~~~~~~~~~~~");

			}

			packets = buildRasterPackets(new_image);

		} catch (ArrayIndexOutOfBoundsException e) {
			if (help)
				Log.e("Prowess SDK 1.1.7 Printer", "ArrayIndexOutOfBoundsException occoured");
			e.printStackTrace();
			lasterror = -9;

			return null;
		} catch (FileNotFoundException e) {
			if (help)
				Log.d("Prowess SDK 1.1.7 Printer", "Exception File IO occoured");
			lasterror = -9;

			return null;
		} catch (IOException e) {
			e.printStackTrace();
			lasterror = -1;

			return null;
		}
		// Cleared only on success; every failure path returns null with its own code.
		lasterror = 0;
		return packets;
	}

	/**
	 * Splits on '\n'. A trailing newline adds a final empty row, which becomes a row of spaces.
	 * Rows are 42 bytes with the large font, otherwise 24.
	 */
	private static byte[][] toPacketRows(String inputString, boolean largeFontSet) {
		String substr;
		int ipos = 0;
		int epos;

		Vector vector = new Vector();

		do {
			if ((epos = inputString.indexOf('\n', ipos)) == -1)
				epos = inputString.length();

			substr = inputString.substring(ipos, epos);
			vector.addElement(substr);
			ipos = epos + 1;
		} while (epos < inputString.length());

		if (largeFontSet) {
			return vectorToPackets(vector, (byte) 42);
		} else
			return vectorToPackets(vector, (byte) 24);
	}

	/**
	 * Every row is exactly rowSize bytes. Longer text is cut off and shorter text is padded with
	 * spaces.
	 */
	private static byte[][] vectorToPackets(Vector vector, byte textRow) {
		int rowSize = textRow;

		byte[] packet;
		byte[][] packets = (byte[][]) Array.newInstance(byte.class,
				new int[] { vector.size(), rowSize });

		for (int i = 0; i < packets.length; i++) {
			packet = ((String) vector.elementAt(i)).getBytes();

			int lenToCopy;
			if (packet.length > rowSize)
				lenToCopy = rowSize;
			else
				lenToCopy = packet.length;

			System.arraycopy(packet, 0, packets[i], 0, lenToCopy);

			for (int j = rowSize - 1; j >= lenToCopy; j--) {
				packets[i][j] = ' ';
			}
		}

		return packets;
	}
}
