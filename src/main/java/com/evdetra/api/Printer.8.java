package com.evdetra.api;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

public class Printer {
	
	private  int width;
	private int height;
	int lastError = 0;
	private  boolean closed = false;
	Setup gSetup;
	private OutputStream outputStream;
	private  InputStream inputStream;
	/**
	 * Static, so one cancellation flag is shared by every Printer instance.
	 */
	static volatile boolean cancelled = false;
	/**
	 * This copies Setup.help once at class initialization, so later changes to Setup.help are not
	 * seen here.
	 */
	static volatile boolean help = Setup.help;
	private TimerTask timerTask;
	private static  Timer timer;
	
	// Drains stray bytes from the input stream until reading is stopped
	 class DrainThread extends Thread {

		private DrainThread() {

		}

		@Override
		public void run() {
			try {

				int available = 0;
				// The loop exits only when readerStopped is set, or when an exception sets it.
				// While stopped is false and no bytes are available, it just keeps polling.
				do {
					synchronized (inputStream) {
						available = inputStream.available();
					}
					SystemClock.sleep(50);
					if (available == 0) {
						if (!readerStopped) { continue; }

					}
					SystemClock.sleep(25);

					// Stopping is checked again after the short sleep, so a stop in that window
					// exits without reading.
					if (readerStopped) {
						break;
					}
					if (available > 0 && !readerStopped) {
						// Bytes read here are discarded. Only the count from the last available()
						// call is read.
						byte[] buffer = new byte[available];
						synchronized (inputStream) {
							inputStream.read(buffer);
						}
					}

					SystemClock.sleep(50);
				} while (true);
			} catch (Exception e) {
				readerStopped = true;
				e.printStackTrace();
			}
			super.run();

		}
	}

	/**
	 * Sends 8A C0 04 and decodes the first response byte. It returns -1 when a stream is null and
	 * -11 when the wait is cancelled.
	 */
	private int diagnose(OutputStream dataOStream, InputStream dataIStream) {
		byte[] resp = new byte[10];
		byte[] cmd = { (byte)0x8A, (byte)0xC0, (byte)0x04 };
		if (dataIStream == null || dataOStream == null) {
			return -1;
		} else {
			flushJunkData();
		}

		int status = -1;
		// The flag is cleared before the timeout starts, so a cancellation left over from an
		// earlier call cannot abort this wait.
		cancelled = false;

		try {
			dataOStream.flush();
			dataOStream.write(cmd);
			if (help)
				Log.d("Prowess SDK 1.1.7 Printer", "Printer Diagnose Command : " + HexString.bufferToHex(cmd));
			startTimeout();
			SystemClock.sleep(500);
			
			// The lock is held through the whole busy-wait, so any other code that locks this
			// stream is blocked until the response is read or the wait is cancelled.
			synchronized (dataIStream) {
				do {
					if (cancelled) {
						lastError = -1;
						stopTimeout();
						return -11;
					}
				} while (dataIStream.available() <= 0);
				stopTimeout();
				dataIStream.read(resp);
			}
			
			SystemClock.sleep(1000);
			if (help)
				Log.d("Prowess SDK 1.1.7 Printer", "Printer diagnose Resp " + HexString.bufferToHex(resp));
			
		} catch (IOException e) {
			if (help)
				Log.d("Prowess SDK 1.1.7 Printer", "printer diagnose exception");
			e.printStackTrace();
		}
		// If an IOException occurred, resp is still all zeros and the status is decoded from 0.
		status = decodeStatus(resp[0]);
		return status;
	}
	

	/**
	 * Builds the frame 8A C6 9A, then the 2-byte length, the data and a closing 04.
	 * convertAndPrint never passes more than 3936 bytes.
	 */
	private byte[] frameDiagnoseCommand(byte[] data) {
		byte[] framedPrintImage = null;
		try {
			ByteBuffer pktBuf = new ByteBuffer();
			pktBuf.appendByte((byte) 0x8A);
			pktBuf.appendByte((byte) 0xC6);
			pktBuf.appendByte((byte) 0x9A);
			int len = 0;
			if (data != null)
				len = data.length;
			// The data length is sent big-endian in two bytes. For example, 3936 bytes gives 0x0F
			// 0x60, and null data gives 00 00 with no payload.
			pktBuf.appendByte((byte) ((len >> 8) & 0xFF));
			pktBuf.appendByte((byte) (len & 0xFF));
			if (len > 0)
				pktBuf.appendBytes(data);
			pktBuf.appendByte((byte) 0x04);
			framedPrintImage = pktBuf.getBuffer();
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		return framedPrintImage;
	}

	private int paperFeed(OutputStream dataOStream, InputStream dataIStream) {
		byte[] paperFed = new byte[1];
		int status = -1;
		byte[] cmd = { (byte)0x8A, (byte)0xC2, (byte)0x04 };
		if (dataIStream == null || dataOStream == null) {
			return -1;
		}

		try {
			dataOStream.flush();
			dataOStream.write(cmd);
			
			SystemClock.sleep(500);
			synchronized (dataIStream) {
				dataIStream.read(paperFed);
			}

			SystemClock.sleep(1800);

			if (help)
				Log.d("Prowess SDK 1.1.7 Printer", "PaperFeed" + HexString.bufferToHex(paperFed));
			
		} catch (Exception e) {
			if (help)
				Log.d("Prowess SDK 1.1.7 Printer", "Exception Generated...!");
			e.printStackTrace();
		}
		// If the read failed, paperFed[0] is still 0 and that value is decoded.
		status = decodeStatus(paperFed[0]);
		return status;

	}

	/**
	 * Frames data as 8A C3, the data and a closing 04, with no length field.
	 */
	private byte[] encodeCommand(byte[] imageData) {

		byte[] framedPrintImage = null;
		try {
			ByteBuffer pktBuf = new ByteBuffer();
			pktBuf.appendByte((byte) 0x8A);
			pktBuf.appendByte((byte) 0xC3);

			pktBuf.appendBytes(imageData);
			pktBuf.appendByte((byte) 0x04);
			framedPrintImage = pktBuf.getBuffer();
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		return framedPrintImage;
	}

	// Converts the pixel data to a 1-bit image, flips it vertically and sends it in packets of up to 3936 bytes
	private int convertAndPrint(OutputStream os, InputStream is) {

		if (help)
			Log.d("Prowess SDK 1.1.7 Printer", ">>>>>>>>> convertNew...");
		int ret = -1;
		int bytesRead = 0;
		int rgb[] = new int[4];
		int bit = 0x80;
		int bmpbuffer[];
		int index = 0;
		
		try {
			if (help)
				Log.d("Prowess SDK 1.1.7 Printer", ">>>>>>>> Before new size.........!");
			
			// One bit per pixel. The first pixel of each group of eight goes into bit 0x80.
			bmpbuffer = new int[(width * height) / 8];
			
			if (help)
				Log.d("Prowess SDK 1.1.7 Printer", ">>>>>>>> AFTER new size.....< 1 >....!");
			
			// Pixels are read as 4 bytes when not closed and as 3 when closed. Only the first
			// three bytes of each pixel are used.
			int bytesforPixel = 3;
			
			if (!closed)
				bytesforPixel = 4;
			
			if (help)
				Log.d("Prowess SDK 1.1.7 Printer", ">>>>>>>> AFTER new size.....< 2 >....!");
			
			byte[] buffer = new byte[8192];
			
			if (help)
				Log.d("Prowess SDK 1.1.7 Printer", ">>>>>>>> AFTER new size.....< 2a >....!");
			
			ByteBuffer pktBuf = new ByteBuffer();
			
			// The whole stream is loaded into memory before conversion starts.
			while ((bytesRead = is.read(buffer)) >= 0) {
				pktBuf.appendBytes(buffer, bytesRead);
			}
			
			byte[] imgBuff = pktBuf.getBuffer();
			if (help)
				Log.d("Prowess SDK 1.1.7 Printer", ">>>>>>>> AFTER new size.....< 2b >....!");
			
			int indexStream = 0;
			int outIndex = 0;
			int stringIndex = 0;
			
			for (stringIndex = 0; stringIndex < (width * height); stringIndex++) {

				// Bytes are signed, so after sign extension and the XOR only a channel byte below
				// 0x80 gives a value over 100: 0x40 becomes 191, but 0x90 becomes a negative
				// number. A dot is set only when all three channel bytes are below 0x80.
				rgb[0] = imgBuff[indexStream];
				rgb[1] = imgBuff[indexStream + 1];
				rgb[2] = imgBuff[indexStream + 2];
				indexStream += bytesforPixel;

				rgb[0] = rgb[0] ^ 0xFF;
				rgb[1] = rgb[1] ^ 0xFF;
				rgb[2] = rgb[2] ^ 0xFF;
				int x = rgb[0] > 100 && rgb[1] > 100 && rgb[2] > 100 ? 0xff : 0;
				if (x > 0) {
					index |= bit;
				}

				bit = bit >> 1;
				if (bit == 0) {
					bmpbuffer[outIndex] = index;
					outIndex++;
					index = 0;
					bit = 0x80;
				}

			}
			
			if (help)
				Log.d("Prowess SDK 1.1.7 Printer", ">>>>>>>> AFTER new size.....< 3 >....!");
			
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
					if (help)
						Log.d("Prowess SDK 1.1.7 Printer", "Image Pack Exception in packet formation\n");
				}
			}
			
			// Each row is width/8 bytes and the buffer must be a whole multiple of 48 bytes,
			// otherwise -9 is returned before anything is sent. For example, width 384 gives 48
			// bytes per row and passes for any height.
			int exception = bmpbuffer.length % 48;
			
			if (help)
				Log.d("Prowess SDK 1.1.7 Printer", "~~~~~~~~~~~~~~~~~~~~");
			
			if (help)
				Log.d("Prowess SDK 1.1.7 Printer", "infoWidth : " + width + ", infoHeight : " + height);
			
			if (help)
				Log.d("Prowess SDK 1.1.7 Printer", "The bmpbuffer after decoding - Length: " + bmpbuffer.length
						+ ", is multiple of 48....> " + exception);
			
			if (help)
				Log.d("Prowess SDK 1.1.7 Printer", "~~~~~~~~~~~~~~~~~~~~");

			if (exception != 0) {
				return -9;
			}

			byte[] imgSrcBuf = new byte[bmpbuffer.length];
			byte[] imgDstBuf = new byte[bmpbuffer.length];
			int i;
			for (i = 0; i < bmpbuffer.length; i++) {
				imgSrcBuf[i] = (byte) (bmpbuffer[i] & 0xFF);
			}
			
			if (help)
				Log.d("Prowess SDK 1.1.7 Printer", "~~~~~~~~~~~~~~~~~~~~");
			
			if (help)
				Log.d("Prowess SDK 1.1.7 Printer", "TRY....\n");
			
			int ptr = 0;
			int i_byte;
			// Copies rows from the last to the first, so the output image is flipped vertically.
			// The column order within each row is kept.
			for (i = height - 1; i >= 0; i--) {
				for (i_byte = 0; i_byte < (width / 8); i_byte++) {
					imgDstBuf[ptr] = imgSrcBuf[((width / 8) * i) + i_byte];
					ptr++;
				}
			}
			
			if (help)
				Log.e("Prowess SDK 1.1.7 Printer", " = = = = = = = = = = = ============ PACKET SIZE is : " + 3936);
			
			if (help)
				Log.d("Prowess SDK 1.1.7 Printer", "\n OlD is stoppedTRY....\n");
			
			if (help)
				Log.d("Prowess SDK 1.1.7 Printer", "The Command is: ");

			if (imgDstBuf.length <= 3936) {

				byte[] framedPrintImage = frameDiagnoseCommand(imgDstBuf);
				if (help)
					Log.d("Prowess SDK 1.1.7 Printer", ">>>>>>>>>> " + HexString.bufferToHex(framedPrintImage));
				
				ret = sendBytes(os, framedPrintImage);

			} else {

				if (help)
					Log.d("Prowess SDK 1.1.7 Printer", "BigFile: " + imgDstBuf.length);
				// Splits the image into full 3936-byte packets plus one remainder packet. For
				// example, 10000 bytes go out as 3936, 3936 and 2128.
				int totalPacket = imgDstBuf.length / 3936;

				int remPacket = imgDstBuf.length % 3936;

				if (remPacket > 0)
					totalPacket++;
				
				byte[][] packets = new byte[totalPacket][];
				
				int totLength = imgDstBuf.length;

				byte[] pkt = null;
				
				if (help)
					Log.e("Prowess SDK 1.1.7 Printer", ">>> >> > Making Packets :" + 3936);

				for (int j = 0; j < totalPacket; j++) {
					if (totLength > 3936) {
						pkt = new byte[3936];
					} else {
						pkt = new byte[totLength];
					}
					
					System.arraycopy(imgDstBuf, 3936 * j, pkt, 0, pkt.length);
					// This goes negative after the last packet. It is only used to size the next
					// packet, so the loop has already ended by then.
					totLength = totLength - 3936;
					packets[j] = pkt;
					if (help)
						Log.d("Prowess SDK 1.1.7 Printer", "totlen: " + totLength);
				}

				if (help)
					Log.d("Prowess SDK 1.1.7 Printer", ">>>>> >>>> >>> >> > CONVERSION COMPLETED NOW PRINTING @ "
						+ 3936);

				byte[] framedPrintImage = null;
				
				for (int i1 = 0; i1 < packets.length; i1++) {
					framedPrintImage = frameDiagnoseCommand(packets[i1]);
					if (help)
						Log.e("Prowess SDK 1.1.7 Printer", " ");
					if (help)
						Log.e("Prowess SDK 1.1.7 Printer", ">>>>>>>>>> i: " + (i1 + 1));
					if (help)
						Log.d("Prowess SDK 1.1.7 Printer", ">>>>>>>>>> " + HexString.bufferToHex(framedPrintImage, 0, 10));
					
					ret = sendBytes(os, framedPrintImage);

					// Sending stops at the first non-zero result, and that result is returned.
					// Packets already sent are not recalled.
					if (ret != 0)
						break;
				}
			}
			return ret;
		} catch (Exception e1) {
			// A stream shorter than width*height*bytesforPixel runs past imgBuff and ends here
			// with -1.
			e1.printStackTrace();
			ret = -1;
		}
		return ret;
	}

	private class PrintJob {
		public boolean done;
		public byte fontCode;
		public String text;
		public byte[] binaryData = null;
		public boolean textMode = true;
	}
	
	
	
	// true only when the array is non-empty and every byte is printable
	private boolean isAllWhite(byte arr[]) {
		boolean flag = false;
		if (arr == null || arr.length == 0) {
			flag = false;
		} else {
			for (int i = 0; i < arr.length; i++) {
				if (!isPrintable(arr[i])) {
					flag = false;
					break;
				}
				flag = true;
			}
		}
		return flag;
	}
	
	// for finding max and min
	int max3(int a, int b, int c) {
		return a > b ? (a > c ? a : c) : (b > c ? b : c);
	}

	int min3(int a, int b, int c) {
		return a < b ? (a < c ? a : c) : (b < c ? b : c);
	}

	/**
	 * Integer average of the largest and smallest channel. For example, (200, 50, 100) gives 125.
	 */
	int midpoint3(int r, int g, int b) {
		return (max3(r, g, b) + min3(r, g, b)) / 2;
	}
	

	/**
	 * It API is used to get bmp packets
	 * @param fBmpImgFile
	 * @return returns get packets given by user 
	 */
	
	public byte[][] bGetBmpPackets(File fBmpImgFile) {
		byte[][] packets = null;
		if (help)
			Log.d("Prowess SDK 1.1.7 Printer", "bGetBmpPackets(File)");
		if (!gSetup.isFullyActivated()) {
			lastError = -51;
			return packets;
		}

		if (gSetup.isAllFeaturesEnabled() && gSetup.isMagStripeEnabled()) {
			reinitStreams();
		}
		
		int status = checkDeviceStatus();
		if (status != 0) {
			lastError = status;
			return packets;
		}
		if (inputStream == null || outputStream == null) {
			lastError = -1;
			return packets;
		} else

		if (gSetup.getModeIndex() == 1 || gSetup.changeMode(1, outputStream, inputStream) == 10) {

			InputStream is = null;
			try {
				is = new FileInputStream(fBmpImgFile);
			} catch (Exception e) {

				e.printStackTrace();
				lastError = -9;
				return packets;

			}
			if (!loadBmpHeader(null, is)) {
				lastError = -9;
			} else {
				if (help)
					Log.d("Prowess SDK 1.1.7 Printer", "Got the file INFO........!");
			// A null File is passed, so the packets come from the already-open stream, which sits
			// past the header.
			packets = convertImage((File) null, is);
			}
		} else {
			lastError = -52;
		}
		return packets;
	}
	
	/**
	 * It API is used to get bmp packets
	 * @param stFileName
	 * @return returns get packets given by user 
	 */

	public byte[][] bGetBmpPackets(String stFileName) {
		byte[][] packets = null;
		if (help)
			Log.d("Prowess SDK 1.1.7 Printer", "bGetBmpPackets(File)");
		
		if (!gSetup.isFullyActivated()) {
			lastError = -51;
			return packets;
		}

		if (gSetup.isAllFeaturesEnabled() && gSetup.isMagStripeEnabled()) {
			reinitStreams();
		}
		int status = checkDeviceStatus();
		if (status != 0) {
			lastError = status;
			return packets;
		}
		if (inputStream == null || outputStream == null) {
			lastError = -1;
			return packets;
		} else

			if (gSetup.getModeIndex() != 1
				&& gSetup.changeMode(1, outputStream, inputStream) != 10) {
			lastError = -52;
			return packets;
		}
		
		InputStream is = null;
		File file;
		try {
			file = new File(stFileName);
			is = new FileInputStream(file);
		} catch (Exception e) {

			e.printStackTrace();
			lastError = -9;
			return packets;
		}
		if (!loadBmpHeader(null, is)) {
			lastError = -9;

		} else {
			if (help)
				Log.d("Prowess SDK 1.1.7 Printer", "Got the file INFO........!");
			packets = convertImage((File) null, is);
		}
		return packets;
	}
	
	
	/**
	 * It API is used to get bmp packets
	 * @param contextOfApp
	 * @param iResId
	 * @return returns get packets given by user 
	 */
	
	public byte[][] bGetBmpPackets(Context contextOfApp, int iResId) {
		byte[][] packets = null;
		if (help)
			Log.d("Prowess SDK 1.1.7 Printer", "bGetBmpPackets(File)");
		if (!gSetup.isFullyActivated()) {
			lastError = -51;
			return packets;
		}

		if (gSetup.isAllFeaturesEnabled() && gSetup.isMagStripeEnabled()) {
			reinitStreams();
		}
		
		int status = checkDeviceStatus();
		
		if (status != 0) {
			lastError = status;
			return packets;
		}
		
		if (inputStream == null || outputStream == null) {
			lastError = -1;
			return packets;
		} else
			

			if (gSetup.getModeIndex() != 1
				&& gSetup.changeMode(1, outputStream, inputStream) != 10) {
			lastError = -52;
			return packets;
		}
		
		InputStream is = null;
		try {
			if (help)
				Log.d("Prowess SDK 1.1.7 Printer", "Extracting the resourse");
			is = contextOfApp.getResources().openRawResource(iResId);
			if (help)
				Log.d("Prowess SDK 1.1.7 Printer", "Resourse extracted");
			
		} catch (Exception e) {
			if (help)
				Log.d("Prowess SDK 1.1.7 Printer", "Resource not found");
			lastError = -9;
			return packets;
		}
		if (!loadBmpHeader(null, is)) {
			lastError = -9;
		} else {
			if (help)
				Log.d("Prowess SDK 1.1.7 Printer", "Got the file INFO........!");
			packets = convertImage((File) null, is);
		}
		return packets;
	}
	
	/**
	 * To print a bitmap
	 * @param contextOfApp
	 * @param iResId
	 * @return returns after successfully executing printImage method
	 */
	public int iBmpPrint(Context contextOfApp, int iResId) {
		int result;

		if (!gSetup.isFullyActivated()) {
			return -51;
		}

		if (gSetup.isAllFeaturesEnabled() && gSetup.isMagStripeEnabled()) {
			reinitStreams();
		}
		result = checkDeviceStatus();
		if (result != 0) {
			return result;
		}

		if (inputStream == null || outputStream == null) {
			result = -1;
		} else

			if (gSetup.getModeIndex() != 1
				&& gSetup.changeMode(1, outputStream, inputStream) != 10) {
			result = -52;
		} else {

			InputStream is = null;
			try {
				if (help)
					Log.d("Prowess SDK 1.1.7 Printer", "Extracting the resourse");
				is = contextOfApp.getResources().openRawResource(iResId);
				if (help)
				Log.d("Prowess SDK 1.1.7 Printer", "Resourse extracted");
			} catch (Exception e) {
				if (help)
					Log.d("Prowess SDK 1.1.7 Printer", "Resource not found");
				return -9;
			}

			result = printImage(outputStream, null, is, false);
		}

		return result;
	}
	
	/**
	 * To print a bitmap
	 * @param fBmpFile
	 * @return returns after successfully executing printImage method
	 */
	
	public int iBmpPrint(File fBmpFile) {
		int result;
		if (!gSetup.isFullyActivated()) {
			return -51;
		}

			if (gSetup.isAllFeaturesEnabled() && gSetup.isMagStripeEnabled()) {
			reinitStreams();
		}
			result = checkDeviceStatus();
		if (result != 0) {
			return result;
		}

			if (inputStream == null || outputStream == null) {
			result = -1;
		} else

			if (gSetup.getModeIndex() != 1
				&& gSetup.changeMode(1, outputStream, inputStream) != 10) {
			result = -52;
		} else {
			InputStream is = null;
			try {
				is = new FileInputStream(fBmpFile);
			} catch (Exception e) {

				e.printStackTrace();
				return -9;
			}
			result = printImage(outputStream, null, is, false);
		}

		return result;
	}
	
	/**
	 * To print a bitmap
	 * @param instBmpFileDataInputStream
	 * @return returns after successfully executing printImage method
	 */
	public int iBmpPrint(InputStream instBmpFileDataInputStream) {
		int result;
		if (!gSetup.isFullyActivated()) {
			return -51;
		}

		if (gSetup.isAllFeaturesEnabled() && gSetup.isMagStripeEnabled()) {
			reinitStreams();
		}
		result = checkDeviceStatus();
		if (result != 0) {
			return result;
		}

		if (inputStream == null || outputStream == null) {
			result = -1;
		} else

			if (gSetup.getModeIndex() != 1
				&& gSetup.changeMode(1, outputStream, inputStream) != 10) {
			result = -52;
		} else {

			try {
				if (help)
					Log.d("Prowess SDK 1.1.7 Printer", "Extracting the resourse");
				
				// Fewer than 60 bytes reported by available() is treated as an unusable image
				// (-9). available() is only an estimate for some stream types.
				if (instBmpFileDataInputStream.available() < 60)
					return -9;
				if (help)
					Log.d("Prowess SDK 1.1.7 Printer", "Resourse extracted");
			} catch (Exception e) {
				if (help)
					Log.d("Prowess SDK 1.1.7 Printer", "Resource not found");
				return -9;
			}
			InputStream is = instBmpFileDataInputStream;
			File file = new File("");
			if (help)
				Log.e("Prowess SDK 1.1.7 Printer", "<<<<<<<<<< NEW IMAGE WAY >>>>>>>>>>>>");
			result = printImage(outputStream, file, is, false);
		}

		return result;
	}
	
	/**
	 * To print a bitmap
	 * @param stFileName
	 * @return returns after successfully executing printImage method
	 */

	public int iBmpPrint(String stFileName) {
		int result;
		if (!gSetup.isFullyActivated()) {
			return -51;
		}

			if (gSetup.isAllFeaturesEnabled() && gSetup.isMagStripeEnabled()) {
			reinitStreams();
		}
			result = checkDeviceStatus();
		if (result != 0) {
			return result;
		}

			if (inputStream == null || outputStream == null) {
			result = -1;
		} else

			if (gSetup.getModeIndex() != 1
				&& gSetup.changeMode(1, outputStream, inputStream) != 10) {
			result = -52;
		} else {
			
			// A null or empty name returns -10 before any file is opened.
			if (stFileName == null || stFileName.length() == 0) {
				result = -10;
			} else {
				InputStream is = null;
				File file;
				try {
					file = new File(stFileName);
					is = new FileInputStream(file);
				} catch (Exception e) {

					e.printStackTrace();
					return -9;
				}
				result = printImage(outputStream, null, is, false);
			}
		}

		return result;
	}

}
