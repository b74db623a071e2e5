package com.evdetra.api;

import android.os.SystemClock;
import android.util.Log;
import java.io.OutputStream;

public class Printer {

	/**
	 * This is copied from Setup.help when the class initializes and gates the debug logs.
	 */
	static volatile boolean help = Setup.help;
	private int width;
	private int height;

	// Keeps reading and discarding whatever the printer sends back until readerStopped is set.
	class DrainThread extends Thread {
		private DrainThread() {
		}

		@Override
		public void run() {
			try {
				while (true) {
					int available;
	
					// Locking on inputStream keeps this check and the read from interleaving with
					// other code that holds the same lock.
					synchronized (inputStream) {
						available = inputStream.available();
					}
	
					SystemClock.sleep(50);
	
					// Polling continues while nothing has arrived, and a stop request is examined
					// only after the second sleep.
					if (available == 0 && !readerStopped) {
						continue;
					}
	
					SystemClock.sleep(25);
	
					if (readerStopped) {
						break;
					}
	
					if (available > 0 && !readerStopped) {
						byte[] bytes = new byte[available];
	
						// This reads the number of bytes seen at the last check and discards them.
						synchronized (inputStream) {
							inputStream.read(bytes);
						}
					}
	
					SystemClock.sleep(50);
				}
			} catch (Exception e) {
				// Any I/O failure ends the loop and marks the reader as stopped.
				readerStopped = true;
				e.printStackTrace();
			}
			// The thread was built without a Runnable, so this call does nothing further.
			super.run();
		}
	}

	// XOR of the first packetNumber values of packetBuf.
	private int readStatusAt(int packetBuf[], int packetNumber) {
		int status = 0;
		// packetNumber must not exceed packetBuf.length, and a count of 0 gives 0.
		for (int i = 0; i < packetNumber; i++) {
			status ^= packetBuf[i];
		}
		return status;
	}

	// Encodes the raster line by line (bottom line first) and sends it in packets.
	// Line codes: 36 = literal bytes (count, bytes), 64 = run of 0xFF (count),
	// 94 = run of 0x00 (count), 37 = end of line. Index 0 of an encoded line holds its repeat count.
	private int sendArray (int[] printData, OutputStream outputStream ) {
		if( help ) {
			Log.d("Prowess SDK 1.1.7 Printer","~~~~~~~~~~finalPacketFn~~~~~~~~~~");
		}

		// The packet layout is 138, 198, 148, the data length, the data, then 4 and the checksum.
		// Each value is cast to a byte when copied.
		int[] sendInfo = new int[4];
		sendInfo[0] = 138;
		sendInfo[1] = 198;
		sendInfo[2] = 148;
		int[] statusData = new int[2];

		int lineBuffer[] = new int[48];
		int runsBuffer[] = new int[48];
		int lineBufferBack[] = new int[290];
		int createBuffer[] = new int[290];
		// packetLength counts the data queued in packetBuffer. lengthOfCR is the encoded length of
		// the pending line in lineBufferBack, and it is 0 before the first line.
		int packetLength = 0;
		int packetBuffer[] = new int[290];
		int packetNumber = 1;
		int lengthOfCR = 0;
		int result;

		// Each row of printData holds width/8 values, and width/8 must not exceed 48, the size of
		// lineBuffer and runsBuffer.
		for (int k = height - 1; k >= 0; k--) {
			byte[] repeatStatusBytes = null;
			byte[] headerBytes = null;
			byte[] dataBytes = null;
			byte[] statusBytes = null;
			byte[] repeatHeaderBytes = null;
			byte[] repeatDataBytes = null;

			for (int i = 0; i < width / 8; i++) {
				lineBuffer[i] = printData[width / 8 * k + i];
			}
			int zeroCount = 0;
			int FFCount = 0;
			int runsCount = 0;
			int mode = 0;
			int packetOffset = 1;

			// Modes: 0 is the start of a line, 1 is inside 0x00 bytes, 2 is inside 0xFF bytes and
			// 3 is inside literal bytes. Runs of three or more 0x00 or 0xFF become run codes, and
			// shorter runs are folded into the literal bytes.
			for (int i = 0; i < width / 8; i++) {
				int valueToSave = lineBuffer[i];

				if (valueToSave == 0x00) {
					if (mode == 0) {
						runsCount = 0;
						zeroCount = 1;
						FFCount = 0;
					} else if (mode == 1) {
						// A third 0x00 after literal bytes closes the literal block, so the zeros
						// can become a run of their own.
						if (runsCount != 0 && zeroCount == 2) {
							zeroCount++;
							createBuffer[packetOffset++] = 36;
							createBuffer[packetOffset++] = runsCount;
							for (int j = 0; j < runsCount; j++) {
								createBuffer[packetOffset++] = runsBuffer[j];
							}

							runsCount = 0;
							FFCount = 0;
						} else {
							zeroCount++;
						}
					} else if (mode == 2) {
						if (runsCount != 0) {
							if (FFCount > 3) {
								createBuffer[packetOffset++] = 36;
								createBuffer[packetOffset++] = runsCount;
								for (int j = 0; j < runsCount; j++) {
									createBuffer[packetOffset++] = runsBuffer[j];
								}
								runsCount = 0;
								createBuffer[packetOffset++] = 64;
								createBuffer[packetOffset++] = FFCount;
								FFCount = 0;
								zeroCount = 1;
							} else {
								for (int j = 0; j < FFCount; j++) {
									runsBuffer[runsCount + j] = 0xFF;
								}
								runsCount += FFCount;
								FFCount = 0;
								zeroCount = 1;
							}
						} else {
							// One or two 0xFF bytes with nothing pending become the start of a
							// literal block. runsCount takes FFCount, so only the first one or two
							// entries count.
							if (FFCount < 3) {
								zeroCount = 1;
								runsBuffer[0] = 0xFF;
								runsBuffer[1] = 0xFF;
								runsCount = FFCount;
								FFCount = 0;
							} else {
								createBuffer[packetOffset++] = 64;
								createBuffer[packetOffset++] = FFCount;
								zeroCount = 1;
								FFCount = 0;
							}
						}
					} else {
						zeroCount = 1;
					}

					mode = 1;
				} else if (valueToSave == 0xFF) {
					if (mode == 0) {
						runsCount = 0;
						FFCount = 1;
						zeroCount = 0;
					} else if (mode == 2) {
						// The same rule applies to 0xFF: the third one closes the pending literal
						// block.
						if (runsCount != 0 && FFCount == 2) {
							FFCount++;
							createBuffer[packetOffset++] = 36;
							createBuffer[packetOffset++] = runsCount;
							for (int j = 0; j < runsCount; j++) {
								createBuffer[packetOffset++] = runsBuffer[j];
							}
							runsCount = 0;
							zeroCount = 0;
						} else {
							FFCount++;
						}
					} else if (mode == 1) {
						if (runsCount != 0) {
							if (zeroCount > 3) {
								createBuffer[packetOffset++] = 36;
								createBuffer[packetOffset++] = runsCount;
								for (int j = 0; j < runsCount; j++) {
									createBuffer[packetOffset++] = runsBuffer[j];
								}
								runsCount = 0;
								createBuffer[packetOffset++] = 94;
								createBuffer[packetOffset++] = zeroCount;
								zeroCount = 0;
								FFCount = 1;
							} else {
								for (int j = 0; j < zeroCount; j++) {
									runsBuffer[runsCount + j] = 0;
								}
								runsCount += zeroCount;
								zeroCount = 0;
								FFCount = 1;
							}
						} else {
							// One or two 0x00 bytes with nothing pending become the start of a
							// literal block in the same way.
							if (zeroCount < 3) {
								runsBuffer[0] = 0;
								runsBuffer[1] = 0;
								runsCount = zeroCount;
								zeroCount = 0;
								FFCount = 1;
							} else {
								createBuffer[packetOffset++] = 94;
								createBuffer[packetOffset++] = zeroCount;
								FFCount = 1;
								zeroCount = 0;
							}
						}
					} else {
						FFCount = 1;
					}
					mode = 2;
				} else {
					if (mode == 0) {
						runsCount = 1;
						FFCount = 0;
						zeroCount = 0;
						runsBuffer[0] = valueToSave;
					} else if (mode == 1) {
						if (runsCount == 0) {
							if (zeroCount < 3) {
								runsBuffer[0] = 0;
								if (zeroCount == 2) {
									runsBuffer[1] = 00;
									runsBuffer[2] = valueToSave;
									runsCount = 3;
								} else {
									runsBuffer[1] = valueToSave;
									runsCount = 2;
								}
								zeroCount = 0;
								FFCount = 0;
							} else {
								createBuffer[packetOffset++] = 94;
								createBuffer[packetOffset++] = zeroCount;
								runsBuffer[0] = valueToSave;
								zeroCount = 0;
								FFCount = 0;
								runsCount = 1;
							}
						} else {
							if (zeroCount > 3) {
								createBuffer[packetOffset++] = 36;
								createBuffer[packetOffset++] = runsCount;
								for (int j = 0; j < runsCount; j++) {
									createBuffer[packetOffset++] = runsBuffer[j];
								}
								createBuffer[packetOffset++] = 94;
								createBuffer[packetOffset++] = zeroCount;
								runsBuffer[0] = valueToSave;
								zeroCount = 0;
								FFCount = 0;
								runsCount = 1;
							} else {
								runsBuffer[runsCount++] = 0;
								if (zeroCount == 2)
									runsBuffer[runsCount++] = 0;
								runsBuffer[runsCount++] = valueToSave;
								zeroCount = 0;
								FFCount = 0;
							}
						}
					} else if (mode == 2) {
						if (runsCount == 0) {
							if (FFCount < 3) {
								runsBuffer[0] = 0xFF;
								if (FFCount == 2) {
									runsBuffer[1] = 0xFF;
									runsBuffer[2] = valueToSave;
									runsCount = 3;
								} else {
									runsBuffer[1] = valueToSave;
									runsCount = 2;
								}
								zeroCount = 0;
								FFCount = 0;
							} else {
								createBuffer[packetOffset++] = 64;
								createBuffer[packetOffset++] = FFCount;
								runsBuffer[0] = valueToSave;
								zeroCount = 0;
								FFCount = 0;
								runsCount = 1;
							}
						} else {
							if (FFCount > 3) {
								createBuffer[packetOffset++] = 36;
								createBuffer[packetOffset++] = runsCount;
								for (int j = 0; j < runsCount; j++) {
									createBuffer[packetOffset++] = runsBuffer[j];
								}
								createBuffer[packetOffset++] = 64;
								createBuffer[packetOffset++] = FFCount;
								runsBuffer[0] = valueToSave;
								zeroCount = 0;
								FFCount = 0;
								runsCount = 1;
							} else {
								runsBuffer[runsCount++] = 0xff;
								if (FFCount == 2)
									runsBuffer[runsCount++] = 0xff;
								runsBuffer[runsCount++] = valueToSave;
								zeroCount = 0;
								FFCount = 0;
							}
						}
					} else if (mode == 3) {
						runsBuffer[runsCount++] = valueToSave;
						zeroCount = 0;
						FFCount = 0;
					}

					mode = 3;
				}
			}

			// This flushes whatever is pending at the end of the line. Here more than two trailing
			// bytes become a run code, while one or two are added to the literal block and
			// included in its count.
			if (mode == 1) {
				if (runsCount != 0) {
					if (zeroCount > 2) {
						createBuffer[packetOffset++] = 36;
						createBuffer[packetOffset++] = runsCount;
						for (int j = 0; j < runsCount; j++) {
							createBuffer[packetOffset++] = runsBuffer[j];
						}
						createBuffer[packetOffset++] = 94;
						createBuffer[packetOffset++] = zeroCount;
					} else {
						createBuffer[packetOffset++] = 36;
						createBuffer[packetOffset++] = (runsCount + zeroCount);
						for (int j = 0; j < runsCount; j++) {
							createBuffer[packetOffset++] = runsBuffer[j];
						}
						createBuffer[packetOffset++] = 0;
						if (zeroCount == 2)
							createBuffer[packetOffset++] = 00;
					}
				} else {
					if (zeroCount > 2) {
						createBuffer[packetOffset++] = 94;
						createBuffer[packetOffset++] = zeroCount;
					} else {
						createBuffer[packetOffset++] = 36;
						createBuffer[packetOffset++] = zeroCount;
						createBuffer[packetOffset++] = 0;
						if (zeroCount == 2)
							createBuffer[packetOffset++] = 00;
					}
				}
			} else if (mode == 2) {
				if (runsCount != 0) {
					if (FFCount > 2) {
						createBuffer[packetOffset++] = 36;
						createBuffer[packetOffset++] = runsCount;
						for (int j = 0; j < runsCount; j++) {
							createBuffer[packetOffset++] = runsBuffer[j];
						}
						createBuffer[packetOffset++] = 64;
						createBuffer[packetOffset++] = FFCount;
					} else {
						createBuffer[packetOffset++] = 36;
						createBuffer[packetOffset++] = (runsCount + FFCount);
						for (int j = 0; j < runsCount; j++) {
							createBuffer[packetOffset++] = runsBuffer[j];
						}
						createBuffer[packetOffset++] = 255;
						if (FFCount == 2)
							createBuffer[packetOffset++] = 255;
					}
				} else {
					if (FFCount > 2) {
						createBuffer[packetOffset++] = 64;
						createBuffer[packetOffset++] = FFCount;
					} else {
						createBuffer[packetOffset++] = 36;
						createBuffer[packetOffset++] = FFCount;
						createBuffer[packetOffset++] = 255;
						if (FFCount == 2)
							createBuffer[packetOffset++] = 255;
					}
				}
			} else {
				createBuffer[packetOffset++] = 36;
				createBuffer[packetOffset++] = runsCount;
				for (int j = 0; j < runsCount; j++) {
					createBuffer[packetOffset++] = runsBuffer[j];
				}
			}
			// Example: bytes 5,0,0,0,0,7 encode as [count],36,1,5,94,4,36,1,7,37, so packetOffset
			// ends at 10.
			createBuffer[packetOffset++] = 37;

			// Same encoding as the previous line (ignoring the repeat count)?
			boolean match = false;
			// The first line never matches because lengthOfCR starts at 0. Index 0 is skipped
			// because it holds the repeat count, not encoded data.
			if (lengthOfCR == packetOffset) {
				match = true;
				for (int i = 1; i < packetOffset; i++) {
					if (lineBufferBack[i] != createBuffer[i]) {
						match = false;
						break;
					}
				}
			}

			if (!match) {
				// A line is appended to packetBuffer only once a different line follows, so its
				// repeat count is final by then. The packet is flushed first if the append would
				// pass 240 bytes.
				if (lengthOfCR != 0) {
					if ((packetLength + lengthOfCR) > 240) {
						sendInfo[3] = packetLength;
						result = -1;
						try {
							headerBytes = new byte[sendInfo.length];
							for (int ins = 0; ins < sendInfo.length; ins++) {
								headerBytes[ins] = (byte) sendInfo[ins];
							}
							// The trailer is 4 followed by this checksum, the XOR of the data
							// bytes, 13, the data length and 4. For data 36,1,5,37 (length 4) the
							// data XOR is 5, and 5^13^4^4 = 8.
							int status = readStatusAt(packetBuffer, packetLength) ^ 13 ^ packetLength ^ 4;
							dataBytes = new byte[packetLength];
							for (int ins = 0; ins < packetLength; ins++) {
								dataBytes[ins] = (byte) packetBuffer[ins];
							}
							statusData[0] = 4;
							statusData[1] = status;
							statusBytes = new byte[2];
							for (int ins = 0; ins < 2; ins++) {
								statusBytes[ins] = (byte) statusData[ins];
							}

							// Resetting here makes the append below start a new packet, so at most
							// one packet is built per raster line.
							packetLength = 0;
						} catch (Exception e) {
							return result;
						}
					}
					System.arraycopy(lineBufferBack, 0, packetBuffer, packetLength, lengthOfCR);
					packetLength += lengthOfCR;
				}

				for (int i = 0; i < packetOffset; i++) {
					lineBufferBack[i] = createBuffer[i];
				}
				// The new line waits in lineBufferBack with a repeat count of 1.
				lineBufferBack[0] = 1;
			} else {
				// A line repeats at most 60 times. At a count of 60 the pending line is appended
				// with that count, and counting restarts for the same line.
				if (lineBufferBack[0] >= 60) {
					if ((packetLength + packetOffset) > 240) {
						sendInfo[3] = packetLength;
						result = -1;
						try {
							repeatHeaderBytes = new byte[sendInfo.length];
							for (int ins = 0; ins < sendInfo.length; ins++) {
								repeatHeaderBytes[ins] = (byte) sendInfo[ins];
							}
							int status = readStatusAt(packetBuffer, packetLength) ^ 13 ^ packetLength ^ 4;
							repeatDataBytes = new byte[packetLength];
							for (int ins = 0; ins < packetLength; ins++) {
								repeatDataBytes[ins] = (byte) packetBuffer[ins];
							}
							statusData[0] = 4;
							statusData[1] = status;
							repeatStatusBytes = new byte[2];
							for (int ins = 0; ins < 2; ins++) {
								repeatStatusBytes[ins] = (byte) statusData[ins];
							}
							packetLength = 0;

						} catch (Exception e) {
							return result;
						}
					}
					// On a match packetOffset equals lengthOfCR, so the whole pending line is
					// copied.
					System.arraycopy(lineBufferBack, 0, packetBuffer, packetLength, packetOffset);
					packetLength += packetOffset;
					// Setting 0 lets the increment below restart the count at 1.
					lineBufferBack[0] = 0;
				}
				lineBufferBack[0] += 1;
			}

			// These arrays are non-null only after a flush, so most lines send nothing.
			int nrBytes = 0;
			if (repeatHeaderBytes != null && repeatHeaderBytes.length > 0) {
				nrBytes += repeatHeaderBytes.length;
			}
			if (repeatDataBytes != null && repeatDataBytes.length > 0) {
				nrBytes += repeatDataBytes.length;
			}
			if (repeatStatusBytes != null && repeatStatusBytes.length > 0) {
				nrBytes += repeatStatusBytes.length;
			}
			if (headerBytes != null && headerBytes.length > 0) {
				nrBytes += headerBytes.length;
			}
			if (dataBytes != null && dataBytes.length > 0) {
				nrBytes += dataBytes.length;
			}
			if (statusBytes != null && statusBytes.length > 0) {
				nrBytes += statusBytes.length;
			}
			byte[] dataFull = new byte[nrBytes];
			int fullOffset = 0;
			if (repeatHeaderBytes != null && repeatHeaderBytes.length > 0) {
				System.arraycopy(repeatHeaderBytes, 0, dataFull, fullOffset, repeatHeaderBytes.length);
				fullOffset += repeatHeaderBytes.length;
			}
			if (repeatDataBytes != null && repeatDataBytes.length > 0) {
				System.arraycopy(repeatDataBytes, 0, dataFull, fullOffset, repeatDataBytes.length);
				fullOffset += repeatDataBytes.length;
			}
			if (repeatStatusBytes != null && repeatStatusBytes.length > 0) {
				System.arraycopy(repeatStatusBytes, 0, dataFull, fullOffset, repeatStatusBytes.length);
				fullOffset += repeatStatusBytes.length;
			}
			if (headerBytes != null && headerBytes.length > 0) {
				System.arraycopy(headerBytes, 0, dataFull, fullOffset, headerBytes.length);
				fullOffset += headerBytes.length;
			}
			if (dataBytes != null && dataBytes.length > 0) {
				System.arraycopy(dataBytes, 0, dataFull, fullOffset, dataBytes.length);
				fullOffset += dataBytes.length;
			}
			if (statusBytes != null && statusBytes.length > 0) {
				System.arraycopy(statusBytes, 0, dataFull, fullOffset, statusBytes.length);
			}

			// The last byte of the assembled packet is not sent.
			if (dataFull != null && dataFull.length > 0) {
				byte[] data = new byte[dataFull.length - 1];
				System.arraycopy(dataFull, 0, data, 0, dataFull.length - 1);
				if (help) {
					Log.d("Prowess SDK 1.1.7 Printer", "Current Packet <" + packetNumber + "> :\n" + HexString.bufferToHex(data));
					packetNumber++;
				}
				// Any non-zero result from sendBytes stops the job and is returned. A failure
				// while building a packet returns -1.
				result = sendBytes(outputStream, data);
				if (result != 0) {
					return result;
				}
			}
			lengthOfCR = packetOffset;
		}

		// Save
		System.arraycopy(lineBufferBack, 0, packetBuffer, packetLength, lengthOfCR);
		packetLength += lengthOfCR;

		// A final packet is always sent, holding the last pending line with its repeat count, and
		// the 240-byte limit is not checked for that append. With height 0 it carries only
		// 138,198,148,0,4.
		sendInfo[3] = packetLength;
		result = -1;
		byte[] headerBytes;
		byte[] dataBytes;
		byte[] statusBytes;
		try {
			headerBytes = new byte[sendInfo.length];
			for (int ins = 0; ins < sendInfo.length; ins++) {
				headerBytes[ins] = (byte) sendInfo[ins];
			}
			int status = readStatusAt(packetBuffer, packetLength) ^ 13 ^ packetLength ^ 4;
			dataBytes = new byte[packetLength];
			for (int ins = 0; ins < packetLength; ins++) {
				dataBytes[ins] = (byte) packetBuffer[ins];
			}
			statusData[0] = 4;
			statusData[1] = status;
			statusBytes = new byte[2];
			for (int ins = 0; ins < 2; ins++) {
				statusBytes[ins] = (byte) statusData[ins];
			}
		} catch (Exception e) {
			return result;
		}

		int nrBytes = 0;
		if (headerBytes != null && headerBytes.length > 0) {
			nrBytes += headerBytes.length;
		}
		if (dataBytes != null && dataBytes.length > 0) {
			nrBytes += dataBytes.length;
		}
		if (statusBytes != null && statusBytes.length > 0) {
			nrBytes += statusBytes.length;
		}
		byte[] dataFull = new byte[nrBytes];
		int fullOffset = 0;
		if (headerBytes != null && headerBytes.length > 0) {
			System.arraycopy(headerBytes, 0, dataFull, fullOffset, headerBytes.length);
			fullOffset += headerBytes.length;
		}
		if (dataBytes != null && dataBytes.length > 0) {
			System.arraycopy(dataBytes, 0, dataFull, fullOffset, dataBytes.length);
			fullOffset += dataBytes.length;
		}
		if (statusBytes != null && statusBytes.length > 0) {
			System.arraycopy(statusBytes, 0, dataFull, fullOffset, statusBytes.length);
		}

		if (dataFull != null && dataFull.length > 0) {
			byte[] data = new byte[dataFull.length - 1];
			System.arraycopy(dataFull, 0, data, 0, dataFull.length - 1);
			if (help) {
				Log.d("Prowess SDK 1.1.7 Printer", "Current Packet <" + packetNumber + "> :\n" + HexString.bufferToHex(data));
			}
			result = sendBytes(outputStream, data);
			if (help) {
				Log.d("value2", "value1" + result);
			}
		} else {
			result = 0;
		}
		return result;
	}

}
