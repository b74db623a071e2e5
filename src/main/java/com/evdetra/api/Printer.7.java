package com.evdetra.api;

import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * <p>
 * The <code>Printer</code> class is the main class responsible for the control
 * of the print engine.
 * <p>
 * <code>Printer</code> object achieves the control over the printing engine by
 * sending a printer command to the Printer Engine.
 * </p>
 */
public class Printer {
	private static Timer timer;
	private static Vector<PrintJob> jobQueue;
	/**
	 * Copied once from Setup.help when the class loads, and shared by all instances.
	 */
	static volatile boolean help = Setup.help;
	static volatile boolean cancelled = false;

	/** Reads and discards whatever is pending on the input stream until stopped. */
	class DrainThread extends Thread {
		private DrainThread() {
		}

		@Override
		public void run() {
			try {
				while (true) {
					int n;
					synchronized (inputStream) {
						n = inputStream.available();
					}
					SystemClock.sleep(50);
					// While nothing is pending and the reader is not stopped, the loop keeps
					// polling every 50 ms without reading.
					if (n == 0 && !readerStopped) {
						continue;
					}
					SystemClock.sleep(25);
					if (readerStopped) {
						break;
					}
					// Exactly the count sampled earlier is read and thrown away. Bytes that arrive
					// during the sleeps are left for the next pass.
					if (n > 0 && !readerStopped) {
						byte buff[] = new byte[n];
						synchronized (inputStream) {
							inputStream.read(buff);
						}
					}
					SystemClock.sleep(50);
				}

			} catch (Exception e) {

				// Any exception ends the drain and marks the reader stopped, which also releases
				// flushJunkData.
				readerStopped = true;
				e.printStackTrace();
			}
			super.run();
		}
	}

	private TimerTask timerTask;
	private int fileType;
	private int colOffset;
	private int dataOffset;
	private int headerSize;
	private int width;
	private int height;
	private int bitsPerPixel;
	private int imageDataSize;
	DrainThread drainer;

	private Timer pollTimer;
	private TimerTask pollTask;
	int lastError = 0;

	private int packetCount = 0;

	private long pollIntervalMs = 200L;
	volatile boolean readerStopped = false;
	private long timeoutMs = 15000L;
	private boolean closed = false;

	private InputStream inputStream;

	private OutputStream outputStream;

	/**
	 * With byteOrder false the two bytes are swapped before they are hex-joined and parsed in base
	 * 16. For example, 0x18 0x00 becomes 0x0018, which is 24.
	 */
	private int readShort(byte buf[], int pos, boolean byteOrder) {
		int ret = 0;
		byte readByte[] = new byte[2];
		if (byteOrder) {
			readByte[0] = buf[pos];
			readByte[1] = buf[pos + 1];

		} else {
			readByte[0] = buf[pos + 1];
			readByte[1] = buf[pos];
		}
		ret = Integer.parseInt(HexString.bufferToHex(readByte), 16);
		return ret;
	}

	private boolean loadBmpHeader(File imageFile, InputStream bmpStream) {
		boolean returnState = false;
		byte buf[] = new byte[14];
		byte info[] = new byte[40];
		int count1 = 0;
		try {
			count1 = bmpStream.read(buf, 0, 14);
			if (count1 > 0 || count1 == 14) {
				byte check[] = new byte[2];
				System.arraycopy(buf, 0, check, 0, 2);
				// Header fields are little-endian. "BM" arrives as 0x42 0x4D and is read as
				// 0x4D42, which is 19778.
				fileType = readShort(check, 0, false);
				check = new byte[4];
				System.arraycopy(buf, 2, check, 0, 4);
				colOffset = readInt(check, 0, false);
				check = new byte[4];
				System.arraycopy(buf, 10, check, 0, 4);
				dataOffset = readInt(check, 0, false);

				// 19778 is the "BM" bitmap signature
				if (19778 != fileType) {
					bmpStream.close();
					return false;
				}
				count1 = bmpStream.read(info, 0, 40);
				if (count1 > 0 || count1 == 40) {
					check = new byte[4];
					System.arraycopy(info, 0, check, 0, 4);
					headerSize = readInt(check, 0, false);
					check = new byte[4];
					System.arraycopy(info, 4, check, 0, 4);
					width = readInt(check, 0, false);
					check = new byte[4];
					System.arraycopy(info, 8, check, 0, 4);
					height = readInt(check, 0, false);

					check = new byte[2];
					System.arraycopy(info, 14, check, 0, 2);
					this.closed = false;
					if (24 == check[0] && 0 == check[1]) {

						this.closed = true;
						if (help)
							Log.d("Prowess SDK 1.1.7 Printer",
									"By Data Image is of 24 bit\n");
					} else if (32 == check[0] && 0 == check[1]) {
						this.closed = false;
						if (help)
							Log.d("Prowess SDK 1.1.7 Printer",
									"By Data Image is of 32 bit\n");
					} else {
						if (help)
							Log.d("Prowess SDK 1.1.7 Printer",
									"By Data Image is of UNKNOWN bit\n");
						return false;

					}
					// Only images exactly 384 pixels wide, with an even height of at least 8, are
					// accepted. bitsPerPixel and imageDataSize are updated only when the size
					// passes this check.
					if ((width != 384) || (height % 2 != 0) || (height < 8)) {
						returnState = false;

					} else {
						bitsPerPixel = readShort(check, 0, false);

						check = new byte[4];
						System.arraycopy(info, 20, check, 0, 4);
						imageDataSize = readInt(check, 0, false);

						returnState = true;
					}
				} else {
					returnState = false;
				}

			} else {
				returnState = false;
			}
		} catch (IOException e) {
			e.printStackTrace();
			returnState = false;
		}
		return returnState;
	}

	/**
	 * Only ASCII digits are accepted, and null or a string longer than maxValue is rejected. An
	 * empty string passes.
	 */
	private boolean isNumeric(String numString, int maxValue) {
		byte spl[];
		if (numString == null || numString.length() > maxValue)
			return false;
		spl = numString.getBytes();
		for (int count = 0; count < spl.length; count++) {
			if ((spl[count] < 48) || (spl[count] > 57)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Like readShort but for four bytes. The bytes are reversed when byteOrder is false, so the
	 * result is a little-endian read.
	 */
	private int readInt(byte[] buf, int pos, boolean byteOrder) {
		int ret = 0;
		byte readByte[] = new byte[4];
		if (byteOrder) {
			readByte[0] = buf[pos];
			readByte[1] = buf[pos + 1];
			readByte[2] = buf[pos + 2];
			readByte[3] = buf[pos + 3];
		} else {
			readByte[0] = buf[pos + 3];
			readByte[1] = buf[pos + 2];
			readByte[2] = buf[pos + 1];
			readByte[3] = buf[pos];
		}
		ret = Integer.parseInt(HexString.bufferToHex(readByte), 16);
		return ret;
	}
	private TimerTask newPollTask()
	{
		return new PollTask
				(this);
	}

	private void startReader() {
		try {

			this.drainer = new DrainThread();

			this.drainer.start();
			this.pollTimer = new Timer();
			this.pollTask = newPollTask();
			// The poll task runs once, 200 ms after start, not on repeat.
			this.pollTimer.schedule(this.pollTask, this.pollIntervalMs);

		} catch (Exception e1) {

			this.lastError = -1;
		}

	}

	/**
	 * 0x80 maps to 0, and five known codes map to -2 through -7, each calling onPrinterError
	 * first. Every other byte maps to -1.
	 */
	private int decodeStatus(byte status) {
		if (help)
			Log.d("RETURNCODE", "INSIDE VERIFY" + status);
		if (status == -128)
			status = 0;
		else if (status == 65) {
			onPrinterError();
			status = -2;
		} else if (status == 66) {
			onPrinterError();
			status = -3;
		} else if (status == 72) {
			onPrinterError();
			status = -4;
		} else if (status == 68) {
			onPrinterError();
			status = -5;
		} else if (status == 80) {
			onPrinterError();
			status = -7;
		} else {
			status = -1;
		}
		return status;
	}

	private void stopReader() {
		try {
			this.drainer.interrupt();
			this.drainer = null;
			this.pollTimer.cancel();
			this.pollTask = null;
			this.pollTimer = null;
			this.drainer = null;
			this.readerStopped = true;
		} catch (Exception e) {
			this.lastError = -1;
		}
	}

	/**
	 * An empty queue gives -8. A timesToPrint of zero or less returns 0 without printing. The
	 * first job's font picks the print path for every repetition, and the loop stops at the first
	 * nonzero code.
	 */
	private int processJobs(int timesToPrint) {
		if (!jobQueue.isEmpty()) {
			int responseCode = 0;
			flushJunkData();
			for (int i = 0; i < timesToPrint; i++) {
				if (isFontRotated(((PrintJob) jobQueue.get(0)).fontCode)) {
					responseCode = printAllJobs();
					if (responseCode != 0) {
						break;
					}
				} else {
					responseCode = loopToPrintRev();
					if (responseCode != 0) {
						break;
					}
				}
			}

			return responseCode;
		} else {
			return -8;
		}
	}

	private int getBatteryStatus(OutputStream outputStream,
			InputStream inputStream) {
		this.packetCount = 0;

		if (help)
			Log.d("Prowess SDK 1.1.7 Printer",
					"inside iGetBatteryStatus1 command");
		byte readBuffer[] = new byte[10];

		byte batteryCommand[] = { -118, -51, -106, 4 };

		// Either stream being null gives -10 before anything is sent.
		if ((inputStream == null) || (outputStream == null))
			return -10;
		flushJunkData();
		// cancelled is static and shared by every instance. It is cleared before the wait so that
		// a flag left from an earlier call cannot end this one early.
		cancelled = false;
		try {
			outputStream.flush();
			startTimeout();
			SystemClock.sleep(50);
			outputStream.write(batteryCommand);
			if (help)
				Log.e("Prowess SDK 1.1.7 Printer",
						"Batery status Cmd: "
								+ HexString.bufferToHex(batteryCommand));
			SystemClock.sleep(500);
			int count = 0;
			synchronized (inputStream) {
				// Busy-wait with no sleep. It leaves only when data arrives or cancelled turns
				// true; in the cancelled case it returns -11.
				while (true) {
					if (cancelled) {
						this.lastError = -1;
						stopTimeout();
						return -11;
					}
					if (inputStream.available() > 0)
						break;
				}
				stopTimeout();
				count = inputStream.read(readBuffer);
			}

			if (help) {
				Log.e("Prowess SDK 1.1.7 Printer",
						"response of Batery status: "
								+ HexString.bufferToHex(readBuffer, 0, count));
			}
			if (count > 0) {

				try {
					// drop a leading 0x80 acknowledgement in front of the 0x8A reply
					if ((readBuffer[0] == -128) && (readBuffer[1] == -118)) {
						if (help)
							Log.d("Prowess SDK 1.1.7 Printer",
									"Flushing the 80 received as first byte");
						byte tempBuffer[] = new byte[count - 1];
						System.arraycopy(readBuffer, 1, tempBuffer, 0,
								count - 1);
						System.arraycopy(tempBuffer, 0, readBuffer, 0,
								count - 1);
					}
					if (readBuffer[0] != -118) {
						if (help)
							Log.d("Prowess SDK 1.1.7 Printer",
									"8a Not Received....");
						return -1;
					}
				} catch (Exception e) {
					return -1;
				}
			}
			try {
				// the level comes as one decimal digit per byte, packed here as BCD
				byte ret[] = new byte[1];
				int returnByte = 0;
				if (count == 7) {
					if (help)
						Log.d("Prowess SDK 1.1.7 Printer",
								"Response of Batry stat for 2 bytes");
					returnByte |= (readBuffer[3] & 0xF);

					returnByte = returnByte << 4;

					returnByte |= (readBuffer[4] & 0xF);
					ret[0] = (byte) returnByte;
				} else if (count == 8) {
					if (help)
						Log.d("Prowess SDK 1.1.7 Printer",
								"Response of Batry stat for 3 bytes");
					returnByte |= (readBuffer[4] & 0xF);

					returnByte = returnByte << 4;

					returnByte |= (readBuffer[5] & 0xF);

					byte ret2[] = new byte[2];
					ret2[0] = (byte) (readBuffer[3] & 0xF);
					ret2[1] = (byte) returnByte;
					ret = ret2;
				} else {
					// Any reply length other than 7 or 8 gives -1. This includes a reply where
					// nothing was read.
					return -1;
				}
				String statusHex = HexString.bufferToHex(ret);
				if (help)
					Log.d("Prowess SDK 1.1.7 Printer",
							"Response of Batry stat command <1>: " + statusHex);
				int level = Integer.parseInt(statusHex);

				if (help)
					Log.d("Prowess SDK 1.1.7 Printer",
							"Response of Batry stat command <2>: " + level);
				return level;

			} catch (Exception e) {
				if (help)
					Log.d("Prowess SDK 1.1.7 Printer",
							"Exception Generated...!");
				return -1;
			}
		} catch (Exception e) {
			if (help)
				Log.d("Prowess SDK 1.1.7 Printer", "Exception Generated...!");
		}
		return -1;
	}
	private void flushJunkData() {
		try {
			if (help)
				Log.i("Prowess SDK 1.1.7 Printer", "FlushJunkData");
			// The flag is cleared before the drainer starts, or the drainer would exit on its
			// first check.
			this.readerStopped = false;
			startReader();
			// This waits with no upper bound until readerStopped turns true.
			for (;;) {
				SystemClock.sleep(50);
				if (this.readerStopped)
					break;
			}
			stopReader();
			stopReader();
			SystemClock.sleep(500);
		} catch (Exception localException) {
			localException.printStackTrace();
		}
	}

	private class PrintJob {
		public String text;
		public boolean done;
		public byte fontCode;
		public byte[] binaryData = null;
		public boolean textMode = true;
	}

	private static boolean isFontRotated(byte currentFont) {
		if (help)
			Log.d("Prowess SDK 1.1.7 Printer", "getFontOrientation Font : "
					+ currentFont);
		int font = currentFont & 0xFF;
		// orientation is given by bits 0x80, 0x40 and 0x10 all being set
		if ((font & ~0x2F) == 208) {
			if (help)
				Log.d("Prowess SDK 1.1.7 Printer", "getFontOrientation True: "
						+ font);
			return true;
		}
		if (help)
			Log.d("Prowess SDK 1.1.7 Printer", "getFontOrientation False : "
					+ font);
		return false;
	}

    /**
     * Angles fall into 15-degree steps: up to 15 gives 0, 16 to 30 gives 1, and so on up to 240,
     * which gives 15. Anything above 240 gives 16, and negative angles give 0.
     */
    private int angleToIndex(int angle){
        int multiple=15;
        if(angle<=multiple){
            return 0;
        } else if (angle>multiple && angle<=2*multiple) {
            return 1;
        } else if (angle>2*multiple && angle<=3*multiple) {
            return 2;
        } else if (angle>3*multiple && angle<=4*multiple) {
            return 3;
        } else if (angle>4*multiple && angle<=5*multiple) {
            return 4;
        } else if (angle>5*multiple && angle<=6*multiple) {
            return 5;
        } else if (angle>6*multiple && angle<=7*multiple) {
            return 6;
        } else if (angle>7*multiple && angle<=8*multiple) {
            return 7;
        } else if (angle>8*multiple && angle<=9*multiple) {
            return 8;
        } else if (angle>9*multiple && angle<=10*multiple) {
            return 9;
        } else if (angle>10*multiple && angle<=11*multiple) {
            return 10;
        } else if (angle>11*multiple && angle<=12*multiple) {
            return 11;
        } else if (angle>12*multiple && angle<=13*multiple) {
            return 12;
        } else if (angle>13*multiple && angle<=14*multiple) {
            return 13;
        } else if (angle>14*multiple && angle<=15*multiple) {
            return 14;
        } else if (angle>15*multiple && angle<=16*multiple) {
            return 15;
        }
        return 16;
    }

	private String getSerialNumber(OutputStream outputStream,
			InputStream inputStream) {
		String ret = null;
		byte readBuffer[] = new byte[25];
		byte serialCommand[] = { -118, -51, -103, 4 };
		try {
			flushJunkData();
			cancelled = false;

			outputStream.flush();
			SystemClock.sleep(100);
			if (help)
				Log.d("Prowess SDK 1.1.7 Printer",
						"Get Serial Number Command : "
								+ HexString.bufferToHex(serialCommand));
			outputStream.write(serialCommand);
			startTimeout();
			SystemClock.sleep(500);
			int numBytes = 0;
			synchronized (inputStream) {
				while (true) {
					// Returns null with lastError -11; the -1 set just before is overwritten.
					if (cancelled) {
						this.lastError = -1;
						stopTimeout();
						this.lastError = -11;
						return ret;
					}
					if (inputStream.available() > 0)
						break;
				}
				stopTimeout();
				numBytes = inputStream.read(readBuffer);
			}
			if (help)
				Log.e("Prowess SDK 1.1.7 Printer",
						"Get Serial status: "
								+ HexString.bufferToHex(readBuffer));

			if (numBytes > 0) {
				// The serial text starts at index 3, and the last byte of the reply is dropped.
				// For example, 20 bytes read give 16 characters. Fewer than 4 bytes make the
				// length negative, so the String constructor throws and lastError becomes -1.
				numBytes -= 4;
				String serialNo = new String(readBuffer, 3, numBytes).trim();
				if (help)
					Log.e("Prowess SDK 1.1.7 Printer", "Get Serial status: "
							+ serialNo);
				ret = serialNo;
				this.lastError = 0;

			} else {
				this.lastError = -1;
			}
		} catch (Exception e) {
			if (help) {
				Log.d("Prowess SDK 1.1.7 Printer",
						"Exception Generated...!");
				e.printStackTrace();
			}
			this.lastError = -1;
		}
		return ret;
	}
	private TimerTask newTimeoutTask() {
		return new TimeoutTask2(this);

	}

	private boolean isPrintable(byte c)
	{
		// Allowed characters are A to Z, 0 to 9 and space $ % + - . /; the listed cases fall
		// through to return true. Lowercase letters are rejected.
		if ((('A' > c) || ('Z' < c)) && (('0' > c) || ('9' < c)))
		{
			switch (c) {
			default:
				return false;
			case ' ':
			case '$':
			case '%':
			case '+':
			case '-':
			case '.':
			case '/':
			}
		}
		return true;
	}



	/**
	 * Heights fall into 24-dot steps, except index 7, which spans 169 to 216. Above 240 gives 9.
	 */
	private int heightToRange(int printerHeight){
		if(printerHeight<=24){
			return 0;
		}
		else if(printerHeight>24 && printerHeight<=48){
			return 1;
		}
		else if(printerHeight>48 && printerHeight<=72){
			return 2;
		}
		else if(printerHeight>72 && printerHeight<=96){
			return 3;
		}
		else if(printerHeight>96 && printerHeight<=120){
			return 4;
		}
		else if(printerHeight>120 && printerHeight<=144){
			return 5;
		}
		else if(printerHeight>144 && printerHeight<=168){
			return 6;
		}
		else if(printerHeight>168 && printerHeight<=216){
			return 7;
		}
		else if(printerHeight>216 && printerHeight<=240){
			return 8;
		}
		else {
			return 9;
		}
	}
	private String getFirmwareVersion(OutputStream outputStream,
			InputStream inputStream) {
		String ret = null;
		byte readBuffer[] = new byte[25];
		byte cmdGetFirmVer[] = { -118, -54, 4 };
		try {
			flushJunkData();
			cancelled = false;

			outputStream.flush();
			SystemClock.sleep(100);
			if (help)
				Log.d("Prowess SDK 1.1.7 Printer",
						"Get Firmware Number Command : "
								+ HexString.bufferToHex(cmdGetFirmVer));
			outputStream.write(cmdGetFirmVer);
			startTimeout();

			SystemClock.sleep(500);
			int numBytes = 0;
			synchronized (inputStream) {
				while (true) {
					if (cancelled) {
						this.lastError = -1;
						stopTimeout();
						this.lastError = -11;
						return ret;
					}
					if (inputStream.available() > 0)
						break;
				}
				stopTimeout();
				numBytes = inputStream.read(readBuffer);
			}
			if ((help) && (numBytes > 0)) {
				Log.e("Prowess SDK 1.1.7 Printer",
						"Get Firmware Number Status: "
								+ HexString.bufferToHex(readBuffer));
			}
			if (numBytes > 0) {

				// The firmware text starts at index 2, and the last byte of the reply is dropped.
				// For example, 12 bytes read give 9 characters.
				numBytes -= 3;
				String firmVer = new String(readBuffer, 2, numBytes).trim();
				Log.e("Prowess SDK 1.1.7 Printer", "Get Firmware Number Status: " + firmVer);

				ret = firmVer;
				this.lastError = 0;

			}

			else {
				this.lastError = -1;
			}
		} catch (Exception e) {
			if (help) {
				Log.d("Prowess SDK 1.1.7 Printer", "Exception Generated...!");
				e.printStackTrace();
			}
			this.lastError = -1;
		}

		return ret;
	}

	private void startTimeout()

	{

		try {

			// timer is static, so a timeout started by one instance replaces any other instance's
			// timer. The timeout fires after timeoutMs, 15000 ms by default.
			timer = new Timer();

			this.timerTask = newTimeoutTask();
			if (help)
				Log.d("Prowess SDK 1.1.7 Printer",
						"<<<<<<<<<<<<<<<<Timer Started>>>>>>>>>>>>>>>");

			timer.schedule(this.timerTask, this.timeoutMs);
		} catch (Exception localException) {
			this.lastError = -1;
		}
	}

private int testPrint(OutputStream outputStream, InputStream inputStream)
{
	int returnValue = -11;
	byte response[] = new byte[5];

	byte testPrint[] = { -118, -63, 4 };

	if ((inputStream == null) || (outputStream == null))
		return -1;
	try {
		flushJunkData();
		cancelled = false;
		outputStream.flush();
		SystemClock.sleep(200);
		if (help)
			Log.d("Prowess SDK 1.1.7 Printer",
					"Printer TestPrint Command : "
							+ HexString.bufferToHex(testPrint));
		outputStream.write(testPrint);
		SystemClock.sleep(50);
		startTimeout();
		int count = 0;

		Date d = new Date();

		synchronized (inputStream) {
			while (true) {
				if (cancelled) {
					this.lastError = -11;
					stopTimeout();
					return returnValue;
				}
				// Each pass sleeps 200 ms, so the time measured in gtd includes these polls.
				SystemClock.sleep(200);
				if (inputStream.available() > 0)
					break;
			}
			stopTimeout();
			SystemClock.sleep(100);
			count = inputStream.read(response);

			if (help)
				Log.e("Prowess SDK 1.1.7 Printer", "Test prn Resp = "
						+ HexString.bufferToHex(response, 0, count));
		}

		Date d2 = new Date();
		long gtd = d2.getTime() - d.getTime();
		if (help)
			Log.e("Prowess SDK 1.1.7 Printer", "Should i wait : " + gtd);
		// If 0x80 came back within 1200 ms, the call sleeps 4500 ms before draining. The status is
		// then the first byte in the drained data that is not 0x80.
		if (response[0] == -128) {
			// a quick acknowledgement means printing is still going on
			if (gtd < 1200L) {
				if (help)
					Log.e("Prowess SDK 1.1.7 Printer",
							"Just Waiting 4500 ........");
				SystemClock.sleep(4500L);
				if (help)
					Log.e("Prowess SDK 1.1.7 Printer", "Waiting OVER");
			} else if (help)
				Log.e("Prowess SDK 1.1.7 Printer", "I am not waiting");

			if (response[0] == -128) {
				boolean resChanged = false;
				byte errorCode = response[0];
				byte extraBuff[];
				while (inputStream.available() > 0) {

					extraBuff = new byte[25];
					SystemClock.sleep(250);

					int readBytes = inputStream.read(extraBuff);
					if (help) {
						Log.e("Prowess SDK 1.1.7 Printer",
								"<" + readBytes + ">Flushing Additional on 80 "
										+ HexString.bufferToHex(extraBuff, 0,
												readBytes));
					}

					if (!resChanged)

					{
						// the first byte that is not 0x80 carries the error
						for (int i = 0; i < readBytes; i++) {
							if (extraBuff[i] != -128) {
								errorCode = extraBuff[i];
								resChanged = true;
								break;
							}

						}

					}
				}

				if (resChanged) {
					response[0] = errorCode;
					return decodeStatus(response[0]);
				}

				if (help)
					Log.d("Prowess SDK 1.1.7 Printer",
							"Test print success" + response[0] + "\n"
									+ HexString.bufferToHex(response));
				if (help) {
					Log.e("Prowess SDK 1.1.7 Printer", "Out of API");
				}
				return decodeStatus(response[0]);
			}

			while (inputStream.available() > 0) {
				if (help)
					Log.e("Prowess SDK 1.1.7 Printer", "Flushing");
				inputStream.read(new byte[200]);
				SystemClock.sleep(500);
			}

			return decodeStatus(response[0]);
		}

		returnValue = decodeStatus(response[0]);

	} catch (IOException e) {
		if (help)
			Log.d("Prowess SDK 1.1.7 Printer", "Exception Generated...!");
		e.printStackTrace();
		returnValue = -1;
	}
	return returnValue;
}
	final void stopTimeout()
	  {
	    try
	    {
	      // If no timer is running this throws, and the catch sets lastError to -1.
	      timer.cancel();
	      this.timerTask = null;
	      timer = null;
	      if (help)
	        Log.d("Prowess SDK 1.1.7 Printer", "<<<<<<<<<<<<<<<<Timer canceled>>>>>>>>>>>>>>>");
	    }
	    catch (Exception e)
	    {
	      this.lastError = -1;
	    }
	  }

}
