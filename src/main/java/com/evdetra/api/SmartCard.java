package com.evdetra.api;

import android.os.SystemClock;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

public class SmartCard {
	/* =============================================================
	 * All Library Related Attributes Start From Here!
	 * =============================================================
	 */
	// Status Codes
	public static final int SC_SUCCESS = 0;
	public static final int SC_FAILURE = -3;
	
	/**
	 * transceive itself also returns these two values, so a -1 or -2 can come from the exchange as
	 * well as from argument checks.
	 */
	public static final int READ_TIME_OUT = -1;
	public static final int PARAM_ERROR=-2;
	/**
	 * -2001 to -2027 are produced by mapStatusCode from STATUS_BYTES indexes 1 to 27; reordering
	 * or inserting in either list shifts every code.
	 */
	public static final int UNKNOWN_DRIVER = -2001;
	public static final int IMPOSSIBLE_OP_DRIVER = -2002;
	public static final int INCORRECT_ARGUMENTS = -2003;
	public static final int UNKNOWN_READER_CMD = -2004;
	public static final int RESP_BUFFER_OVERFLOW = -2005;
	public static final int WRONG_RES_UPON_RESET = -2006;
	public static final int MSG_LEN_EXCEEDS = -2007;
	public static final int BYTE_READING_ERR = -2008;
	public static final int CARD_POWERED_DOWN = -2009;
	public static final int CMD_INCORRECT_PARAM = -2010;
	public static final int INCORRECT_TCK_BYTE = -2011;
	public static final int CARD_RESET_ERROR = -2012;
	public static final int PROTOCOL_ERROR = -2013;
	public static final int CARD_MALFUNCTION = -2014;
	public static final int PARITY_ERROR = -2015;
	public static final int CARD_ABORTED = -2016;
	public static final int READER_ABORTED = -2017;
	public static final int RESYNCH_SUCCESS = -2018;
	public static final int PROTOCOL_PARAM_ERR = -2019;
	public static final int ALREADY_CARD_POWERED_DOWN = -2020;
	public static final int PCLINK_CMD_NOT_SUPPORTED = -2021;
	public static final int INVALID_PROCEDUREBYTE = -2022;
	public static final int MORE_DATA_SENT_OR_RECV = -2023;
	public static final int CARD_RESP_ERROR = -2024;
	public static final int CARD_REMOVED = -2025;
	public static final int CARD_CONSUMING_MORE_POWER = -2026;
	/**
	 * Also the value reader status 0xFB maps to in mapStatusCode.
	 */
	public static final int SC_NOT_INSERTED = -2027;
	public static final int NOT_IN_SMARTCARD_MODE = -5;
	public static final int SC_DEMO_VERSION = -51;
	public static final int SC_ILLEGAL_LIBRARY = -50;
	public static final int SC_INACTIVE_PERIPHERAL = -52;
	public static final int SC_INVALID_DEVICE_ID = -53;
	/**
	 * Used only as arguments to iSetOperatingMode; in this class they are never returned.
	 */
	public static final int SC_EMV_MODE = 22;
	public static final int SC_ISO_MODE = 21;
	
	/**
	 * Card states from iSCGetCardStatus. They are negative although they are not errors, so
	 * callers must compare against these values instead of treating every negative result as a
	 * failure.
	 */
	public static final int SC_INSERTED_AND_POWERED = -12;
	public static final int SC_INSERTED_BUT_NOT_POWERED = -11;
	// Miscellaneous Constants
	public static final int SC_MASTER_FILE = 0x01;
	public static final int SC_DEDICATED_FILE_NAME = 0x02;
	public static final int SC_DEDICATED_FILE_ID = 0x03;
	public static final int SC_ELEMENTARY_FILE_ID = 0x04;
	/**
	 * Same value as SC_MASTER_FILE, so passing SC_CURRENT_FILE to the file methods takes the
	 * master-file branch (P1 00, P2 04).
	 */
	public static final int SC_CURRENT_FILE = 0x01;
	/**
	 * Returned when hex-decoded data exceeds 249 bytes, or when the prefixed APDU in sendApduHex
	 * exceeds 255 bytes.
	 */
	public static final int SC_Lc_Length_EXCEEDED = -13;
	
	/**
	 * Argument values for iSelectSCReader.
	 */
	public static final int SC_PrimarySCReader = -32; // Primary smartcard reader
	public static final int SC_SecondarySCReader = -33; // Secondary smartcard reader
	
	private static final String PARAM_ERROR_MESSAGE = "SMARTCARD_PARAM_ERROR";
	/**
	 * Instruction bytes placed second in the APDU header that sendApdu builds (CLA 00, INS, P1,
	 * P2).
	 */
	private static final byte INS_SELECT_FILE = (byte) 0xA4;
	private static final byte INS_CREATE_FILE = (byte) 0xE0;
	private static final byte INS_DELETE_FILE = (byte) 0xE4;
	private static final byte INS_ACTIVATE_FILE = 0x44;
	private static final byte INS_DEACTIVATE_FILE = 0x04;
	private static final byte INS_READ_BINARY = (byte) 0xB0;
	private static final byte INS_WRITE_BINARY = (byte) 0xD0;
	private static final byte INS_UPDATE_BINARY = (byte) 0xD6;
	private static final byte INS_ERASE_BINARY = 0x0E;
	private static final byte INS_READ_RECORD = (byte) 0xB2;
	private static final byte INS_WRITE_RECORD = (byte) 0xD2;
	private static final byte INS_UPDATE_RECORD = (byte) 0xDC;
	private static final byte INS_APPEND_RECORD=(byte)0xE2;
	
	// lastError value set when the response wait timed out
	private static final int TIMEOUT = 6;
	
	/* ===========================
	 * Variables Specific For Smartcard Control Start From Here!
	 * ===========================
	 */
	static volatile boolean help = Setup.help;
	private static final String TAG = "Prowess SDK 1.1.7 Smartcard";
	
	private static final String[] RESULT_NAMES = { "SUCCESSFUL_COMMAND",
		    "UNKNOWN_DRIVER", "IMPOSSIBLE_OP_DRIVER", "INCORRECT_ARGUMENTS",
		    "UNKNOWN_READER_COMMAND", "RESP_BUFFER_OVERFLOW",
		    "WRONG_RES_UPON_RESET", "MSG_LENGTH_EXCEEDS",
		    "BYTE_READING_ERROR", "CARD_POWERED_DOWN",
		    "CMD_INCORRECT_PARAM", "INCORRECT_TCK_BYTE",
		    "CARD_RESET_ERROR" , "PROTOCOL_ERROR", "CARD_MALFUNCTION",
		    "PARITY_ERROR", "CARD_ABORTED", "READER_ABORTED",
		    "RESYNCH_SUCCESS", "PROTOCOL_PARAM_ERROR",
		    "ALREADY_CARD_POWERED_DOWN",
		    "PCLINK_CMD_NOT_SUPPORTED" , "INVALID_PROCEDUREBYTE",
		    "MORE_DATA_SENT_OR_RECV", "CARD_RESPONSE_ERROR",
		    "CARD_REMOVED" ,"CARD_CONSUMING_MORE_POWER",
		    "ERR_BAD_ARGUMENT"
	};
	  
	// Reader status bytes; the index i maps to the error code -(2000 + i)
	private static final byte[] STATUS_BYTES = { 0, 0x01, 0x02, 0x03, 0x04,
		    0x05, 0x10, 0x12, 0x13, 0x15, 0x1b, 0x1d, (byte) 0xa0, (byte) 0xa1,
		    (byte) 0xa2, (byte) 0xa3, (byte) 0xa4, (byte) 0xa5, (byte) 0xa6, (byte) 0xa7,
		    (byte) 0xa8, (byte) 0xb0, (byte) 0xe4, (byte) 0xe5, (byte) 0xe7, (byte) 0xf7,
		    (byte) 0xf8, (byte) 0xfb
	};
  
	/**
	 * Static, so one timer is shared by every SmartCard instance. startTimeout replaces it and
	 * stopTimeout cancels whichever timer it holds at that moment.
	 */
	private static Timer timeoutTimer;
	private TimerTask timeoutTask;

	/**
	 * Frame control bytes. The Init byte goes first and the PCB second. Each reader's PCB
	 * alternates 0x00, 0x40, 0x00 with every frame built for it, and the two readers keep separate
	 * sequences.
	 */
	private byte primaryPcb = 0;
	private byte primaryPcbInit = 0x42;
	private byte secondaryPcb = 0;
	private byte secondaryPcbInit = 0x42;

	/**
	 * Milliseconds. The receive wait actually allows twice this, 10000 ms.
	 */
	private long readTimeout = 5000;

	/**
	 * Reset to 0 by every transceive. Values set in this class: TIMEOUT for a timed-out wait, 10
	 * for a timeout timer start or stop failure, SC_FAILURE for a flush thread or flush timer
	 * failure.
	 */
	int lastError = 0;
	/**
	 * Cleared at the start of every transceive. The receive loop returns READ_TIME_OUT as soon as
	 * it sees true.
	 */
	boolean timedOut = false;
	private boolean primaryMode = true;
	private boolean secondaryMode = false;
	/**
	 * True until initializeCard gets reply 10. The constructor and iSelectSCReader set it so the
	 * next command selects the reader again.
	 */
	private boolean needsSelect = false;
	FlushThread flushThread;
	String name;

	/**
	 * Milliseconds until the flush timer task runs.
	 */
	private long flushDelay = 300;
	/**
	 * Shared between the caller and FlushThread. The thread leaves its loop only when this is true
	 * or the stream throws, and flushJunkData spins until it is true.
	 */
	volatile boolean flushStopped = false;
	private Timer flushTimer;
	private TimerTask flushTask;

	/* =========================================================
	 * Variables Specific For Smardcard Control Ends Here!
	 * =========================================================
	 */
	
	/* =====================================================
	 * Streams and Setup Objects Start From Here!
	 * =====================================================
	 */
	private InputStream inputStream;
	private OutputStream outputStream;
	private Setup gSetup;
	/* =====================================================
	 * Streams and Setup Objects End Here!
	 * =====================================================
	 */
	
	/* ========================================================
	 * Thread And Timer Related Private Functions Start From Here!
	 * ========================================================
	 */
	private static byte[] computeChecksum(byte[] buffer, int length) {
		// XORs bytes 0 to length-1 and stores the result at buffer[length], so the buffer needs
		// length + 1 slots. It is changed in place and the same array is returned. E.g. 42 00 01
		// 11 gives 42^00^01^11 = 0x52.
		byte checksum = 0;
		for (int i = 0; i < length; i++)
			checksum = (byte) (checksum ^ buffer[i]);
		buffer[length] = checksum;
		return buffer;
	}

	/**
	 * All three arguments are required. needsSelect starts true, so the first command runs
	 * initializeCard.
	 */
	public SmartCard(Setup setup, OutputStream outSt, InputStream inSt) throws Exception {
		if((setup == null) || (outSt == null) || (inSt == null)) {
			throw (new Exception("Null Parameters"));
		}
		else {
			inputStream = inSt;
			outputStream = outSt;
			gSetup = setup;
			primaryMode = true; // mode is primary by default
			needsSelect = true; // always required to call select by
			// default
			secondaryMode = false;
		}
	}

	/**
	 * Starts the draining thread and schedules the flush timer task after flushDelay (300 ms). A
	 * failure is only recorded in lastError.
	 */
	private void startFlush() {
		try {
			// Start the Response flush thread
			flushThread = new FlushThread();
			flushThread.start();

			// Start the Response flush Timeout Timer
			flushTimer = new Timer();
			flushTask = newFlushTask();
			flushTimer.schedule(flushTask, flushDelay);
		} catch (Exception ignore) {
			lastError = SC_FAILURE;
		}
	}

	/**
	 * This stops the Thread and the Timer used for received data flush
	 */
	private void stopFlush() {
		// SystemClock.sleep defers interrupts instead of throwing, so the interrupt alone does not
		// end the thread; setting flushStopped does.
		try {
			// Stop the Response flush thread
			flushThread.interrupt();
			flushThread = null;

			// Stop the Response flush Timeout Timer
			flushTimer.cancel();
			flushTask = null;
			flushTimer = null;
			flushThread = null;

			flushStopped = true;
		} catch (Exception ignore) {
			lastError = SC_FAILURE;
		}
	}
	
	/**
	 * Reads and discards whatever the input stream holds until flushStopped is set. Only
	 * available() runs under the stream's lock, not the read.
	 */
	class FlushThread extends Thread {
		private FlushThread() {
		}
		
		@Override
		public void run() {
			try {
				int avail;

				while (true) {
					// Same lock that transceive holds while it waits for a reply.
					synchronized (inputStream) {
						avail = inputStream.available();
					}
					SystemClock.sleep(10);
					// Nothing pending: poll again every 10 ms and skip the longer pauses below.
					if ((avail == 0) && (!flushStopped)) {
						continue;
					}
					SystemClock.sleep(15);
					if (flushStopped) { break; // Break the while loop
					}
					if ((avail > 0 && !flushStopped)) {
						byte[] inBuffer = new byte[avail];
						// A read may return fewer than avail bytes; the rest is read on a later
						// pass.
						inputStream.read(inBuffer);
					}
					SystemClock.sleep(15);
				}
			} catch (Exception e) {
				if (help) {
					Log.e(TAG, "SUCCESSFULLY FLUSHED JUNK DATA AND INTRODUCED ARTIFICIAL INTRUPT EXCEPTION");
				}
				// A failing stream also ends the flush, so flushJunkData does not wait forever on
				// it.
				flushStopped = true;
				e.printStackTrace();
			}
			super.run();
		}
	}
	/**
	 * Blocks the caller until flushStopped becomes true, then removes the thread and timer and
	 * waits 70 ms more. Runs at the start of every transceive, so bytes left from an earlier
	 * exchange are drained before the new frame is written.
	 */
	private void flushJunkData() {
		try {
			// Start the Flush Thread
			if (help)
				Log.i(TAG, "FlushJunkData");
			// Must be cleared before the thread starts, or the thread would leave its loop on its
			// first check.
			flushStopped = false;
			startFlush();
			do {
				SystemClock.sleep(15);
			} while (!flushStopped);
			// Stop the Flush Thread
			stopFlush();
			stopFlush();
			SystemClock.sleep(70);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private TimerTask newFlushTask() { 
		return new FlushTask(this); 
	}
	/* =========================================================================
	 * Thread and Timer Related Private Functions End Here!
	 * =========================================================================
	 */

	/* =======================================================================
	 * All Private Functions Being Start From Here!
	 * =======================================================================
	 */
	private byte[] makePrimaryCommand(byte[] inputCmd) {
		// Builds the primary-reader frame [primaryPcbInit, primaryPcb, length, payload..., XOR],
		// payload length + 4 bytes long. E.g. the one-byte power-down command 0x11 becomes a
		// 5-byte frame.
		int ipLen = inputCmd.length;

		int crLen = ipLen;
		// A 256-byte payload is cut to 255 so the count fits one byte, and its last byte is not
		// sent. Longer inputs wrap through the 0xFF mask (300 gives 44), so callers must keep
		// payloads at 255 bytes or less.
		if (ipLen == 256)
			crLen = ipLen - 1;

		int ret = crLen & 0x000000FF;

		if (help)
			Log.d(TAG, "makeCmdFmtPri Gbp i/p Size of Command : "
					+ ret + ", ipLen: " + ipLen + ", crLen: "
					+ (crLen));

		byte[] outputCmd = new byte[(ret + 4)];

		outputCmd[0] = primaryPcbInit;
		outputCmd[1] = primaryPcb;
		outputCmd[2] = HexString.hexToBuffer(Integer.toHexString(crLen))[0];

		for (int i = 0; i < ret; i++) {
			outputCmd[i + 3] = inputCmd[i];
		}
		// The checksum covers the three header bytes and the payload (ret + 3 bytes) and fills the
		// last slot.
		outputCmd = computeChecksum(outputCmd, ret + 3);

		// The PCB flips whenever a frame is built, whether or not it is then sent or answered.
		if (primaryPcb == 0) {
			primaryPcb = 0x40;
		} else {
			primaryPcb = 0x00;
		}

		byte[] intOutputCmd = new byte[ret + 4];
		System.arraycopy(outputCmd, 0, intOutputCmd, 0, ret + 4);

		return intOutputCmd;
	}

	/**
	 * Same layout and rules as makePrimaryCommand, using the secondary reader's Init byte and its
	 * own PCB counter.
	 */
	private byte[] makeSecondaryCommand(byte[] inputCmd) {
		int ipLen = inputCmd.length;

		int crLen = ipLen;
		if (ipLen == 256)
			crLen = ipLen - 1;

		int ret = crLen & 0x000000FF;

		if (help)
			Log.d(TAG, "makeCmdFmtSec Gbp i/p Size of Command : "
					+ ret + ", ipLen: " + ipLen + ", crLen: "
					+ (crLen));

		byte[] outputCmd = new byte[ret + 4];

		outputCmd[0] = secondaryPcbInit;
		outputCmd[1] = secondaryPcb;
		outputCmd[2] = HexString.hexToBuffer(Integer.toHexString(crLen))[0];

		for (int i = 0; i < ret; i++) {
			outputCmd[i + 3] = inputCmd[i];
		}
		outputCmd = computeChecksum(outputCmd, ret + 3);

		if (secondaryPcb == 0) {
			secondaryPcb = 0x40;
		} else {
			secondaryPcb = 0x00;
		}

		byte[] intOutputCmd = new byte[ret + 4];
		System.arraycopy(outputCmd, 0, intOutputCmd, 0, ret + 4);
		return intOutputCmd;
	}
	 
	private TimerTask newTimeoutTask() {
		return new SmartCardTimeoutTask(this);
	}

	/**
	 * Maps a reader status byte to -(2000 + its index in STATUS_BYTES): 0x01 gives -2001, 0xA2
	 * gives -2014, 0xFB gives -2027. Bytes not in the table give SC_FAILURE. Status 0 would give
	 * -2000, so callers handle 0 before calling this.
	 */
	private int mapStatusCode(byte code) {

		for (int i = 0; i < STATUS_BYTES.length; i++) {
			if (STATUS_BYTES[i] == code) {
				return (((i + 2000) * -1));
			}
		}
		return SC_FAILURE;
	}
  
	/**
	 * The timeout task runs after readTimeout * 2 = 10000 ms. A failure to schedule is only
	 * recorded as lastError 10.
	 */
	private void startTimeout() {
		try {
			if (help) {
				Log.d(TAG, "Start the Timeout Timer");
			}
			timeoutTimer = new Timer();
			timeoutTask = newTimeoutTask();
			timeoutTimer.schedule(timeoutTask, readTimeout * 2);
		} catch (Exception ignore) {
			lastError = 10;
		}
	}

	/**
	 * Sends one frame and reads one reply into inBuffer. Returns the byte count of that single
	 * read, READ_TIME_OUT when timedOut is seen first, 0 when a stream is null, and on an
	 * exception PARAM_ERROR if lastError is TIMEOUT, else 0. length is only tested for > 0; with 0
	 * nothing is read and 0 is returned.
	 */
	private int transceive(final byte[] outBuffer, byte length, OutputStream os,
			InputStream is, final byte[] inBuffer) {
		int bytesRead = 0;// minimum length of response byte array
		timedOut = false;
		lastError = 0;

		if ((is != null) && (os != null)) {
			try {
				// Drains stale input first and blocks until that flush ends, so each exchange
				// costs at least the flush time plus the sleeps below.
				flushJunkData(); // Flush the junk Data Received
				os.flush(); // Flush the OutputStream
				os.write(outBuffer);
				SystemClock.sleep(25);
				if (help) {
					Log.d(TAG, "Sent Data:" + HexString.bufferToHex(outBuffer));
				}
				// The lock on the input stream is held for the whole wait and read, and the loop
				// polls available() without sleeping. When no byte arrives, only timedOut ends it,
				// so startTimeout must run before this call.
				synchronized (is) {
					while (true) {
						// Should wait until timeout has elapsed
						if (timedOut) {
							if (help) {
								Log.d(TAG, "Timeout Occourred");
							}
							lastError = TIMEOUT;
							return READ_TIME_OUT;
						}

						if (is.available() > 0) {
							break;
						}
					}

					if (length > 0) {
						// One read after 50 ms: bytes that arrive later are not part of this reply
						// and are drained by the next flushJunkData.
						SystemClock.sleep(50);
						bytesRead = is.read(inBuffer);
					}
				}
			} catch (Exception e) {
				if (help) {
					Log.d(TAG, "Send Exception generated");
				}
				bytesRead = lastError == TIMEOUT ? PARAM_ERROR : 0;
			}
		}
		return bytesRead;
	}
	/**
	 * Same flip as in the frame builders, but with no frame built; syncCardMode uses both toggles
	 * together.
	 */
	private void toggleSecondaryPcb() {
		if (secondaryPcb == 0) {
			secondaryPcb = 0x40;
		} else {
			secondaryPcb = 0x00;
		}
	}
	private void togglePrimaryPcb() {
		if (primaryPcb == 0) {
			primaryPcb = 0x40;
		} else {
			primaryPcb = 0x00;
		}
	}

	/**
	 * If startTimeout failed, timeoutTimer is null here; the NullPointerException is caught and
	 * recorded as lastError 10.
	 */
	private void stopTimeout() {
		try {
			if (help) {
				Log.d(TAG, "Cancel the Timeout Timer");
			}
			timeoutTimer.cancel();
			timeoutTask = null;
			timeoutTimer = null;
		} catch (Exception ignore) {
			lastError = 10;
		}
	}

	/**
	 * Back to the constructor's field values, Init 0x42 and PCB 0 for both readers, so the next
	 * frame on each carries PCB 0x00.
	 */
	private void resetPcbState() {
		primaryPcb = 0;
		primaryPcbInit = 0x42;
		secondaryPcb = 0;
		secondaryPcbInit = 0x42;
	}

	/**
	 * Takes the current streams from Setup and clears its beeper flag. The previous stream
	 * references are dropped, not closed.
	 */
	private void reopenStreams() {
		inputStream = gSetup.getJunkStream();
		outputStream = gSetup.getOutputStream();
		gSetup.setBeeperEnabled(false);
		if (help) {
			Log.d(TAG, "IO streams SmartCard re initialized");
		}
	}

	/**
	 * Asks Setup to switch the reader to mode index 3 (primary) or 4 (secondary), the same values
	 * the public methods compare getModeIndex() against. Only reply 10 counts as success and
	 * clears needsSelect. With neither mode flag set, it returns SC_INACTIVE_PERIPHERAL without
	 * contacting the reader.
	 */
	private int initializeCard() {
		int modeIndex;
		if (primaryMode) {
			modeIndex = 3;
		} else {
			if (!secondaryMode) {
				return SC_INACTIVE_PERIPHERAL;
			}
			modeIndex = 4;
		}
		int rv;
		// 10 is the reply that confirms the reader switched
		if (gSetup.changeMode(modeIndex, outputStream, inputStream) == Setup.SETUP_SUCCESS) {
			needsSelect = false;
			rv = SC_SUCCESS;
		} else {
			rv = SC_FAILURE;
		}
		return rv;
	}

	/**
	 * Runs before every command and, when the library check passes, reads device info over the
	 * streams each time. Returns SC_ILLEGAL_LIBRARY when the library check fails or the license
	 * type is none of the three handled here. For DEVICE_LIST, an unvalidated device gets one
	 * verifyDevice attempt, and reply 10 means success.
	 */
	private synchronized int checkDeviceState() {
		int rv = SC_ILLEGAL_LIBRARY;
		if (gSetup.isLibLegal()) {
			gSetup.initDevice(outputStream, inputStream);
			if (gSetup.getActivationMode() == Setup.ActivationMode.DEVICE_LIST) {
				rv = gSetup.isDeviceVerified() ? SC_SUCCESS
						: gSetup.verifyDevice(null, outputStream, inputStream) == 10 ? SC_SUCCESS : SC_INVALID_DEVICE_ID;
			} else if (gSetup.getActivationMode() == Setup.ActivationMode.FULL_VERSION) {
				rv = SC_SUCCESS;
			} else if (gSetup.getActivationMode() == Setup.ActivationMode.DEMO_MODE) {
				rv = SC_SUCCESS;
			}
		}
		return rv;
	}

	/**
	 * Runs inside each command just before a frame is built. It overwrites primaryMode and
	 * secondaryMode from Setup's active flags, so the reader chosen with iSelectSCReader only
	 * affects initializeCard, while framing follows Setup.
	 */
	private void syncCardMode() {
		if (gSetup.isPrimarySmartCardActive()) {
			primaryMode = true;
			secondaryMode = false;
			// A camera flag (primary) or scanner flag (secondary) restarts that reader's PCB
			// sequence once and is then cleared.
			if (gSetup.isCameraEnabled()) {
				resetPrimaryState();
				gSetup.setCameraEnabled(false);
			}
		} else {
			if (gSetup.isSecondarySmartCardActive()) {
				primaryMode = false;
				secondaryMode = true;
				if (gSetup.isScannerEnabled()) {
					resetSecondaryState();
					gSetup.setScannerEnabled(false);
				}
			} else {
				primaryMode = false;
				secondaryMode = false;
			}
		}
		
		// Extended mode restarts both PCB sequences; with auto-detect, both are also flipped to
		// 0x40 so the next frame on each reader carries 0x40. Both flags are cleared, so this runs
		// once per setting.
		if(gSetup.isExtendedMode()) {
			this.resetPcbState();
			if (help) {
				Log.d(TAG, "The PCBs are Reset....!");
			}
			if(gSetup.isAutoDetect()) {
				this.togglePrimaryPcb();
				this.toggleSecondaryPcb();
				gSetup.setAutoDetect(false);
				if (help) {
					Log.d(TAG, "The PCBs are Toggled....!");
				}
			}
			gSetup.setExtendedMode(false);
		}
	}
	
	/**
	 * Sends power-up reader command 0x12, followed by exData when it is non-zero. %02X prints a
	 * byte unsigned, so 0x80 goes out as 80. vpResponse must hold at least 256 bytes, or
	 * PARAM_ERROR is returned before anything is sent.
	 */
	private int powerUp(OutputStream os, InputStream is, byte exData,
			final byte[] vpResponse) {
		byte[] outBuffer;
		final byte[] ipExCmd;

		if (exData == 0) {
			ipExCmd = HexString.hexToBuffer("12");
		} else {
			ipExCmd = HexString.hexToBuffer("12"
					+ String.format("%02X", exData));
		}

		if ((is == null) || (os == null)) {
			return SC_FAILURE;
		}
		if (vpResponse.length < 256) {
			return PARAM_ERROR;
		}
		final byte[] inBuffer = new byte[300];
		if ((is != null) && (os != null)) {
			syncCardMode();
			if (primaryMode) {
				outBuffer = makePrimaryCommand(ipExCmd);
			} else if (secondaryMode) {
				outBuffer = makeSecondaryCommand(ipExCmd);
			} else {
				return NOT_IN_SMARTCARD_MODE;
			}
			if (help) {
				Log.d(TAG, "PowerUp Command:\n"	+ HexString.bufferToHex(outBuffer));
			}
			
			startTimeout();
			int rc = transceive(outBuffer, (byte) 2, os, is, inBuffer);
			stopTimeout();

			// transceive reports timeout, stream errors and an empty read all as values <= 0; only
			// a recorded TIMEOUT becomes READ_TIME_OUT.
			if (rc <= 0) {
				return lastError == TIMEOUT ? READ_TIME_OUT : SC_FAILURE;
			} else {
				if (help) {
					Log.d(TAG, "PowerUp Respose is: "
							+ inBuffer.length
							+ "\n"
							+ HexString.bufferToHex(inBuffer, 0,
									rc));
				}

				// Same reply layout as in sendApduHex: status at index 3, payload from index 4,
				// and rc - 5 payload bytes.
				int rv = mapStatusCode(inBuffer[3]);
					if (inBuffer[3] == 0) {
						if (help) {
							Log.d(TAG, "> Power UP 00 Received");
						}	
						System.arraycopy(inBuffer, 0 + 4, vpResponse, 0, rc - 5);
						rv = rc - 5;
					}else if (inBuffer[3] != 0 && rc == 5) { // only the status byte is copied, the status code is returned
						if (help) {
							Log.d(TAG, "> Power UP 00 NOT Received Only one byte Recd");
						}	
						System.arraycopy(inBuffer, 0 + 3, vpResponse, 0, rc - 4);
					}else if (inBuffer[3] != 0) {
							if (help) {
								Log.d(TAG,"> Power UP 00 NOT Received More than one byte Recd");
							}
							// A non-zero status with payload: the status byte and payload (rc - 4
							// bytes) are copied and that count is returned as a positive length,
							// so the caller sees the status as the first response byte. E.g. rc =
							// 8 copies and returns 4.
							System.arraycopy(inBuffer, 0 + 3, vpResponse, 0, rc - 4);
							rv = rc - 4;
					}else {
							return SC_FAILURE;
					}
				return rv;
			}
		}
		return SC_FAILURE;
	}
	/**
	 * Sends DELETE FILE with P1/P2 chosen by iTypeFile and the hex-decoded stFileName as data. A
	 * null or empty name sends no data. The length limit is checked before the type, so an
	 * overlong name with an unknown type still returns SC_Lc_Length_EXCEEDED. A
	 * NumberFormatException while decoding gives PARAM_ERROR.
	 */
	private int deleteFile(OutputStream os, InputStream is, int iTypeFile,
			String stFileName, final byte[] vpResponse) {
		if ((is != null) && (os != null)) {
			try {
				byte P1;
				byte P2;

				byte[] fileNameBytes = new byte[0];

				byte fileNameCount = 0;

				if (stFileName == null || stFileName.equals("")) {
					fileNameCount = 0;
				} else {
					fileNameBytes = HexString.hexToBuffer(stFileName);
					fileNameCount = (byte) fileNameBytes.length;

					if (fileNameBytes.length > 249) {
						Log.e(TAG, "The fileNameBytes Length <" + fileNameBytes.length + "> Exceeded 249(0xF9) bytes ");
						return SC_Lc_Length_EXCEEDED;
					}
				}

				// SC_MASTER_FILE and SC_DEDICATED_FILE_ID give the same P1/P2 (00 04); only the
				// data bytes tell them apart.
				switch (iTypeFile) {
				case SC_DEDICATED_FILE_ID:
					P1 = 0x00;
					P2 = 0x04;
					break;

				case SC_DEDICATED_FILE_NAME:
					P1 = 0x04;
					P2 = 0x04;
					break;

				case SC_ELEMENTARY_FILE_ID:
					P1 = 0x02;
					P2 = 0x04;
					break;

				case SC_MASTER_FILE:
					P1 = 0x00;
					P2 = 0x04;
					break;

				default:
					return PARAM_ERROR;

				}

				// Delete file
				return sendApdu(INS_DELETE_FILE, P1, P2, fileNameCount,
						fileNameBytes, (byte) 0, os, is, vpResponse);
			} catch (NumberFormatException e) {
				return PARAM_ERROR;
			}
		} else {
			return PARAM_ERROR;
		}
	}
	/**
	 * Same argument rules and P1/P2 table as deleteFile, with INS_SELECT_FILE.
	 */
	private int selectFile(OutputStream os, InputStream is, int iTypeFile,
			String stFileName, final byte[] vpResponse) {
		if ((is != null) && (os != null)) {
			try {
				byte P1;
				byte P2;

				byte[] fileNameBytes = new byte[0];

				byte fileNameCount = 0;

				if (stFileName == null || stFileName.equals("")) {
					fileNameCount = 0;
				} else {
					fileNameBytes = HexString.hexToBuffer(stFileName);
					fileNameCount = (byte) fileNameBytes.length;

					if (fileNameBytes.length > 249) {
						Log.e(TAG, "The fileNameBytes Length <" + fileNameBytes.length + "> Exceeded 249(0xF9) bytes ");
						return SC_Lc_Length_EXCEEDED;
					}
				}

				switch (iTypeFile) {
				case SC_DEDICATED_FILE_ID:
					P1 = 0x00;
					P2 = 0x04;
					break;

				case SC_DEDICATED_FILE_NAME:
					P1 = 0x04;
					P2 = 0x04;
					break;

				case SC_ELEMENTARY_FILE_ID:
					P1 = 0x02;
					P2 = 0x04;
					break;

				case SC_MASTER_FILE:
					P1 = 0x00;
					P2 = 0x04;
					break;

				default:
					return PARAM_ERROR;

				}

				// Select file
				return sendApdu(INS_SELECT_FILE, P1, P2, fileNameCount,
						fileNameBytes, (byte) 0, os, is, vpResponse);
			} catch (NumberFormatException e) {
				return PARAM_ERROR;
			}
		} else {
			return PARAM_ERROR;
		}
	}
	/**
	 * Sends CREATE FILE with P1 = P2 = 0 and the hex-decoded stFileDetails as data; null or empty
	 * sends no data.
	 */
	private int createFile(OutputStream os, InputStream is, String stFileDetails,
			final byte[] vpResponse) {
		byte[] fileDetails = new byte[0];
		if ((is != null) && (os != null)) {
			try {
				byte detailsCount = 0;

				if (stFileDetails != null && !stFileDetails.equals("")) {
					fileDetails = HexString.hexToBuffer(stFileDetails);
					detailsCount = (byte) fileDetails.length;

					if (fileDetails.length > 249) {
						Log.e(TAG, "The stFileDetails Length <" + fileDetails.length + "> Exceeded 249(0xF9) bytes ");
						return SC_Lc_Length_EXCEEDED;
					}
				}

				// Create file
				return sendApdu(INS_CREATE_FILE, (byte) 0x00, (byte) 0x00, detailsCount,
						fileDetails, (byte) 0, os, is, vpResponse);
			} catch (NumberFormatException e) {
				return PARAM_ERROR;
			}
		} else {
			return PARAM_ERROR;
		}
	}
	/**
	 * Prefixes the APDU hex with reader command 0x15, frames it for the active reader and returns
	 * the payload length or a negative code. vpResponse needs at least 256 bytes; a shorter
	 * buffer, or neither reader mode being active, gives PARAM_ERROR with nothing sent.
	 */
	private int sendApduHex(OutputStream os, InputStream is, String stCommand,
			final byte[] vpResponse) {

		int rv = PARAM_ERROR;
		final byte[] inCmd = HexString.hexToBuffer("15" + stCommand);

		// The 0x15 prefix and the APDU must fit in 255 bytes. An APDU with header, Lc, Le and 248
		// data bytes reaches exactly 255 (1 + 4 + 1 + 248 + 1).
		if (inCmd.length > 255) {
			Log.e(TAG, "The stBinaryData Length <" + inCmd.length + "> Exceeded 249(0xF9)+6 bytes ");
			return SC_Lc_Length_EXCEEDED;
		}

		byte[] outBuffer;

		final byte[] inBuffer = new byte[300];
		// syncCardMode and frame building run before the buffer check below, so the PCB advances
		// even when that check then stops the call.
		syncCardMode();

		if (primaryMode) {
			outBuffer = makePrimaryCommand(inCmd);
		} else {
			if (secondaryMode) {
				outBuffer = makeSecondaryCommand(inCmd);
			} else {
				return rv;
			}
		}
		if ((is != null) && (os != null) && (vpResponse.length >= 256)) {
			
			SystemClock.sleep(20);
			int rc = 0;
			try {
				startTimeout();
				rc = transceive(outBuffer, (byte) 7, os, is, inBuffer);
				stopTimeout();
			} catch (Exception e) {
				if (lastError == TIMEOUT) {
					return READ_TIME_OUT;
				}
			}
			if (rc < 0) {
				rv = READ_TIME_OUT;
			} else if (rc < 5) {
				// A failed exchange (0) or a reply too short to hold a status and its trailer.
				rv = SC_FAILURE;
			} else {
				if (help) {
					Log.d(TAG, "Respose is: " + inBuffer.length + "\n"	+ HexString.bufferToHex(inBuffer, 0, rc));
				}
				rv = mapStatusCode(inBuffer[3]);
					// Reply frame: three header bytes, status at index 3, payload from index 4 and
					// one trailing byte that is not copied. rc - 5 is the payload length; e.g. rc
					// = 20 copies 15 bytes.
					if (inBuffer[3] == 0) {
						System.arraycopy(inBuffer, 0 + 4, vpResponse, 0, rc - 5);
						rv = rc - 5;
						
					}else if (inBuffer[3] == -25 && inBuffer[4] == 0x61 ) { // SW1 0x61: fetch the remaining data with GET RESPONSE
							SystemClock.sleep(200);
							// FF is sent as Le only if reading index 5 fails.
							String leVal= "FF";
							     try {
									leVal = HexString.bufferToHex(inBuffer, 0 + 5, 1);
									if (help) {
										Log.d(TAG, "> Ruccursing Get Respose Command : " + "00C00000<" + leVal+ ">");
									}
								}catch (Exception e) {
									Log.e(TAG, "> Idea didnt work" );
									e.printStackTrace();
								}
							// 300 bytes meets the 256-byte minimum of the recursive call. On
							// success the data copied back replaces the first reply.
							byte[] arrRecur=new byte[300];
							// The recursive call builds a new frame, so the PCB advances again.
							rv = sendApduHex(os, is, "00C00000"+ leVal, arrRecur); 
							 if(rv>0) {
								 System.arraycopy(arrRecur, 0, vpResponse, 0, rv);
								 if (help) {
										Log.d(TAG, "> Ruccursed Get Respose is : "+HexString.bufferToHex(vpResponse, 0, rv));
								}
							 }else {
								 if (help) {
										Log.d(TAG, "> Ruccursed Failed : "+rv);
								}
							 }
							 }
					else if (inBuffer[3] == -25) { 
						// Any other 0xE7 reply is handled like a success: payload copied and its
						// length returned.
						System.arraycopy(inBuffer, 0 + 4, vpResponse, 0, rc - 5);
						rv = rc - 5;
					} else if (inBuffer[3] != 0) { // response copied, the status code is returned
						System.arraycopy(inBuffer, 0 + 4, vpResponse, 0, rc - 5);
					}else {
						return SC_FAILURE;
					}
			}
		}
		return rv;
	}
	/**
	 * READ BINARY sends no data and uses le as Le; le 0 still sends a 00 byte.
	 */
	private int readBinary(OutputStream os, InputStream is, boolean blShortFileId,
			byte P1, byte P2, byte le,  final byte[] vpResponse) {
		byte[] binarydata = new byte[0];
		if ((is != null) && (os != null)) {
			final byte INSTRUCTION = INS_READ_BINARY;
			// Subtracting 0x80 from a byte flips bit 7, because the arithmetic wraps: 0x05 becomes
			// 0x85 and 0x85 becomes 0x05. The boolean iSCWriteBinary overload only ever sets the
			// bit.
			if (blShortFileId) {
				P1=(byte) (P1-0x80);
			}

			return sendApdu(INSTRUCTION, P1, P2, (byte) 0x00, binarydata, le, os, is, vpResponse);
		} else {
			return PARAM_ERROR;
		}
	}
	/**
	 * UPDATE BINARY with up to 249 bytes of hex data and Le 00; P1 follows the same bit-7 flip as
	 * readBinary.
	 */
	private int updateBinary(OutputStream os, InputStream is, boolean blShortFileId,
			byte P1, byte P2, String stBinaryData, final byte[] vpResponse) {
		byte[] binarydata = new byte[0];
		if ((is != null) && (os != null)) {
			final byte INSTRUCTION = INS_UPDATE_BINARY;
			if (blShortFileId) {
				P1=(byte) (P1-0x80);
			}
	
			try {
				byte binaryCount = 0;

				if (stBinaryData == null || stBinaryData.equals("")) {
					binaryCount = 0;
				} else {
					binarydata = HexString.hexToBuffer(stBinaryData);
					binaryCount = (byte) binarydata.length;

					if (binarydata.length > 249) {
						Log.e(TAG, "The stBinaryData Length <" + binarydata.length + "> Exceeded 249(0xF9) bytes ");
						return SC_Lc_Length_EXCEEDED;
					}
				}

				return sendApdu(INSTRUCTION, P1, P2, binaryCount, binarydata, (byte) 0, os, is, vpResponse);

			} catch (NumberFormatException e) {
				return PARAM_ERROR;
			}
		} else {
			return PARAM_ERROR;
		}
	}
	/**
	 * bRecNo is sent as P1 unchanged; the data follows the same 249-byte hex rules as writeRecord.
	 */
	private int appendRecord(OutputStream os, InputStream is, byte bRecNo,
			byte P2, String stBinaryData , final byte[] vpResponse) {
		byte[] binarydata = new byte[0];
		if ((is != null) && (os != null)) {
			final byte INSTRUCTION = INS_APPEND_RECORD;

			try {
				byte binaryCount = 0;

				if (stBinaryData == null || stBinaryData.equals("")) {
					binaryCount = 0;
				} else {
					binarydata = HexString.hexToBuffer(stBinaryData);
					binaryCount = (byte) binarydata.length;

					if (binarydata.length > 249) {
						Log.e(TAG, "The stBinaryData Length <" + binarydata.length + "> Exceeded 249(0xF9) bytes ");
						return SC_Lc_Length_EXCEEDED;
					}
				}

				return sendApdu(INSTRUCTION, bRecNo, P2, binaryCount, binarydata, (byte) 0, os, is, vpResponse);

			} catch (NumberFormatException e) {
				return PARAM_ERROR;
			}
		} else {
			return PARAM_ERROR;
		}
	}
	/**
	 * Same argument rules and P1/P2 table as deleteFile, with INS_DEACTIVATE_FILE.
	 */
	private int deactivateFile(OutputStream os, InputStream is, int iTypeFile,
			String stFileName, final byte[] vpResponse) {
		if ((is != null) && (os != null)) {
			try {
				byte P1;
				byte P2;

				byte[] fileNameBytes = new byte[0];

				byte fileNameCount = 0;

				if (stFileName == null || stFileName.equals("")) {
					fileNameCount = 0;
				} else {
					fileNameBytes = HexString.hexToBuffer(stFileName);
					fileNameCount = (byte) fileNameBytes.length;

					if (fileNameBytes.length > 249) {
						Log.e(TAG, "The fileNameBytes Length <" + fileNameBytes.length + "> Exceeded 249(0xF9) bytes ");
						return SC_Lc_Length_EXCEEDED;
					}
				}

				switch (iTypeFile) {
				case SC_DEDICATED_FILE_ID:
					P1 = 0x00;
					P2 = 0x04;
					break;

				case SC_DEDICATED_FILE_NAME:
					P1 = 0x04;
					P2 = 0x04;
					break;

				case SC_ELEMENTARY_FILE_ID:
					P1 = 0x02;
					P2 = 0x04;
					break;

				case SC_MASTER_FILE:
					P1 = 0x00;
					P2 = 0x04;
					break;

				default:
					return PARAM_ERROR;

				}

				// Deactivate file
				return sendApdu(INS_DEACTIVATE_FILE, P1, P2, fileNameCount,
						fileNameBytes, (byte) 0, os, is, vpResponse);
			} catch (NumberFormatException e) {
				return PARAM_ERROR;
			}
		} else {
			return PARAM_ERROR;
		}
	}
	// Sends a raw reader command (no APDU prefix) and returns the reply
	private int sendModeCommand(OutputStream os, InputStream is, String stCommand, 
			final byte[] vpResponse) {
		// The command goes to the reader without the 0x15 APDU prefix, e.g. 170047 from
		// iSetOperatingMode, and without the 255-byte check sendApduHex makes. vpResponse needs at
		// least 260 bytes here.
		int rv = PARAM_ERROR;
		final byte[] inCmd = HexString.hexToBuffer(stCommand);
		byte[] outBuffer;
		final byte[] inBuffer = new byte[300];

		if (help) {
			Log.d(TAG, "b " + primaryMode);
		}
		if (help) {
			Log.d(TAG, "b " + HexString.bufferToHex(inCmd));
		}
		syncCardMode();

		if (primaryMode) {
			outBuffer = makePrimaryCommand(inCmd);
		} else {
			if (secondaryMode) {
				outBuffer = makeSecondaryCommand(inCmd);
			} else {
				return rv;
			}
		}
		if (help) {
			Log.d(TAG, "b " + HexString.bufferToHex(outBuffer));
		}
		if ((is != null) && (os != null) && (vpResponse.length >= 260)) {
			if (help) {
				Log.d(TAG, "d " + outBuffer);
			}
			// 200 ms pause before every mode command exchange; sendApduHex waits 20 ms at the same
			// point.
			SystemClock.sleep(200);
			int rc = 0;
			try {
				startTimeout();
				rc = transceive(outBuffer, (byte) 7, os, is, inBuffer);
				stopTimeout();
			} catch (Exception e) {
				if (lastError == TIMEOUT) {
					return READ_TIME_OUT;
				}
			}
			if (rc < 0) {
				rv = READ_TIME_OUT;
			} else if (rc < 5) {
				// A failed exchange (0) or a reply too short to hold a status and its trailer.
				rv = SC_FAILURE;
			} else {
				if (help) {
					Log.d(TAG, "Respose is: " + inBuffer.length + "\n"	+ HexString.bufferToHex(inBuffer, 0, rc));
				}
				rv = mapStatusCode(inBuffer[3]);
				if (inBuffer[3] == 0) {
					System.arraycopy(inBuffer, 0 + 4, vpResponse, 0, rc - 5);
					rv = rc - 5;
				} else if (inBuffer[3] == -25 && inBuffer[4] == 0x61) { // SW1 0x61: fetch the remaining data with GET RESPONSE
					SystemClock.sleep(200);
					String leVal = "FF";
					try {
						leVal = HexString.bufferToHex(inBuffer, 0 + 5, 1);
						if (help) {
							Log.d(TAG, "> Ruccursing Get Respose Command : " + "00C00000<" + leVal + ">");
						}
					} catch (Exception e) {
						Log.e(TAG, "> Idea didnt work");
						e.printStackTrace();
					}
					byte[] arrRecur = new byte[300];
					rv = sendApduHex(os, is, "00C00000" + leVal, arrRecur);
					if (rv > 0) {
						System.arraycopy(arrRecur, 0, vpResponse, 0, rv);
						if (help) {
							Log.d(TAG, "> Ruccursed Get Respose is : " + HexString.bufferToHex(vpResponse, 0, rv));
						}
					} else {
						if (help) {
							Log.d(TAG, "> Ruccursed Failed : " + rv);
						}
					}
				} else if (inBuffer[3] != 0) { // response copied, the status code is returned
					System.arraycopy(inBuffer, 0 + 4, vpResponse, 0, rc - 5);
				} else {
					rv = SC_FAILURE;
				}
			}
		}
		return rv;
	}
	/**
	 * READ RECORD with bRecNo as P1, no data and le as Le.
	 */
	private int readRecord(OutputStream os, InputStream is, byte bRecNo,
			byte P2, byte le, final byte[] vpResponse) {
		byte[] binarydata = new byte[0];
		if ((is != null) && (os != null)) {
			final byte INSTRUCTION = INS_READ_RECORD;

			return sendApdu(INSTRUCTION, bRecNo, P2, (byte) 0x00, binarydata,
					le, os, is, vpResponse);
		} else {
			return PARAM_ERROR;
		}
	} 
	/**
	 * P1 is sent as given; short-file-id handling for WRITE BINARY is done only by the boolean
	 * overload.
	 */
	private int writeBinary(OutputStream os, InputStream is, byte P1,
			byte P2, String stBinaryData, final byte[] vpResponse) {
		byte[] binarydata = new byte[0];
		if ((is != null) && (os != null)) {
			final byte INSTRUCTION = INS_WRITE_BINARY;

			try {
				byte binaryCount = 0;

				if (stBinaryData == null || stBinaryData.equals("")) {
					binaryCount = 0;
				} else {
					binarydata = HexString.hexToBuffer(stBinaryData);

					if (help) {
						Log.d(TAG, "The stBinaryData Length is: " + binarydata.length);
					}

					// The limit is checked on the real length before it is narrowed to a byte.
					// Above 127 the byte is negative, but sendApdu masks it back: 200 becomes -56
					// and returns to 200.
					if (binarydata.length > 249) {
						Log.e(TAG, "The Binary Data Length <" + binarydata.length	+ "> Exceeded 249(0xF9) bytes ");
						return SC_Lc_Length_EXCEEDED;
					}

					binaryCount = (byte) binarydata.length;

					if (help) {
						Log.d(TAG, "The Lc Length is: " + binaryCount + " : "	+ String.format("%d - %02X", binaryCount, binaryCount));
					}
				}
				return sendApdu(INSTRUCTION, P1, P2, binaryCount, binarydata,
						(byte) 0x00, os, is, vpResponse);
			} catch (NumberFormatException e) {
				return PARAM_ERROR;
			}
		} else {
			return PARAM_ERROR;
		}
	} 
	/**
	 * WRITE RECORD with bRecNo as P1 and up to 249 bytes of hex data.
	 */
	private int writeRecord(OutputStream os, InputStream is, byte bRecNo,
			byte P2, String stBinaryData, final byte[] vpResponse) {
		byte[] binarydata = new byte[0];
		if ((is != null) && (os != null)) {
			final byte INSTRUCTION = INS_WRITE_RECORD;

			try {
				byte binaryCount = 0;

				if (stBinaryData == null || stBinaryData.equals("")) {
					binaryCount = 0;
				} else {
					binarydata = HexString.hexToBuffer(stBinaryData);
					binaryCount = (byte) binarydata.length;

					if (binarydata.length > 249) {
						Log.e(TAG, "The stBinaryData Length <" + binarydata.length + "> Exceeded 249(0xF9) bytes ");
						return SC_Lc_Length_EXCEEDED;
					}
				}

				return sendApdu(INSTRUCTION, bRecNo, P2, binaryCount, binarydata, (byte) 0, os, is, vpResponse);

			} catch (NumberFormatException e) {
				return PARAM_ERROR;
			}
		} else {
			return PARAM_ERROR;
		}
	}
	/**
	 * UPDATE RECORD with bRecNo as P1 and up to 249 bytes of hex data.
	 */
	private int updateRecord(OutputStream os, InputStream is, byte bRecNo,
			byte P2, String stBinaryData, final byte[] vpResponse) {
		byte[] binarydata = new byte[0];
		if ((is != null) && (os != null)) {
			final byte INSTRUCTION = INS_UPDATE_RECORD;

			try {
				byte binaryCount = 0;

				if (stBinaryData == null || stBinaryData.equals("")) {
					binaryCount = 0;
				} else {
					binarydata = HexString.hexToBuffer(stBinaryData);
					binaryCount = (byte) binarydata.length;

					if (binarydata.length > 249) {
						Log.e(TAG, "The stBinaryData Length <" + binarydata.length + "> Exceeded 249(0xF9) bytes ");
						return SC_Lc_Length_EXCEEDED;
					}
				}

				return sendApdu(INSTRUCTION, bRecNo, P2, binaryCount, binarydata, (byte) 0, os, is, vpResponse);

			} catch (NumberFormatException e) {
				return PARAM_ERROR;
			}
		} else {
			return PARAM_ERROR;
		}
	}
	/**
	 * Same argument rules and P1/P2 table as deleteFile, with INS_ACTIVATE_FILE.
	 */
	private int activateFile(OutputStream os, InputStream is, int iTypeFile,
			String stFileName, final byte[] vpResponse) {
		if ((is != null) && (os != null)) {
			try {
				byte P1;
				byte P2;

				byte[] fileNameBytes = new byte[0];

				byte fileNameCount = 0;

				if (stFileName == null || stFileName.equals("")) {
					fileNameCount = 0;
				} else {
					fileNameBytes = HexString.hexToBuffer(stFileName);
					fileNameCount = (byte) fileNameBytes.length;

					if (fileNameBytes.length > 249) {
						Log.e(TAG, "The fileNameBytes Length <" + fileNameBytes.length + "> Exceeded 249(0xF9) bytes ");
						return SC_Lc_Length_EXCEEDED;
					}
				}

				switch (iTypeFile) {
				case SC_DEDICATED_FILE_ID:
					P1 = 0x00;
					P2 = 0x04;
					break;

				case SC_DEDICATED_FILE_NAME:
					P1 = 0x04;
					P2 = 0x04;
					break;

				case SC_ELEMENTARY_FILE_ID:
					P1 = 0x02;
					P2 = 0x04;
					break;

				case SC_MASTER_FILE:
					P1 = 0x00;
					P2 = 0x04;
					break;

				default:
					return PARAM_ERROR;
				}

				// Activate file
				return sendApdu(INS_ACTIVATE_FILE, P1, P2, fileNameCount, fileNameBytes, (byte) 0, os, is, vpResponse);
			} catch (NumberFormatException e) {
				return PARAM_ERROR;
			}
		} else {
			return PARAM_ERROR;
		}
	}
	/**
	 * Builds CLA 00, INS, P1, P2. Because lc and le are masked to 0..255, lc == 0 sends header
	 * plus Le, and any other lc sends header, Lc, the whole data array and Le. Le is always
	 * appended, 00 included. E.g. UPDATE BINARY of 12 34 at offset 0 gives the bytes 00 D6 00 00
	 * 02 12 34 00.
	 */
	private int sendApdu(byte ins, byte p1, byte p2, byte lc, byte[] data,
			byte le, OutputStream os, InputStream is, byte[] inBuffer) {
		ByteBuffer msg = new ByteBuffer();
		byte[] header = new byte[] { 0x00, ins, p1, p2 };
		int imlc = 0x000000FF & lc;
		int imle = 0x000000FF & le;

		if ((is == null) || (os == null)) {
			return PARAM_ERROR;
		}
		else if ((imlc < 0) && (imle < 0)) {
			msg.appendBytes(header);// lc=ffffffff le=ffffffff
		} else if ((imlc <= 0) && (imle >= 0)) {
			msg.appendBytes(header);// lc=00000000 le=00000010
			msg.appendByte(le);
		} else if ((imlc > 0) && (imle < 0)) {
			msg.appendBytes(header);// lc=00000010 le=ffffffff
			msg.appendByte(lc);
			msg.appendBytes(data);
		} else if ((imlc > 0) && (imle >= 0)) {
			msg.appendBytes(header);// lc=00000010 le=00000010
			msg.appendByte(lc);
			msg.appendBytes(data);
			msg.appendByte(le);
		} else {
			return PARAM_ERROR;
		}
		// Goes through hex because sendApduHex takes hex and adds the 0x15 reader prefix itself.
		String isoCmd = HexString.bufferToHex(msg.getBuffer());
		if (help) {
			Log.e(TAG, "APDU Command: <" + isoCmd + ">");
		}

		return sendApduHex(os, is, isoCmd, inBuffer);
	}
	/**
	 * Restarts the primary PCB sequence; syncCardMode calls it when Setup's camera flag is set.
	 */
	void resetPrimaryState() {
		primaryPcbInit = 0x42;
		primaryPcb = 0;
	}
	/**
	 * Restarts the secondary PCB sequence; syncCardMode calls it when Setup's scanner flag is set.
	 */
	void resetSecondaryState() {
		secondaryPcbInit = 0x42;
		secondaryPcb = 0;
	}
	/**
	 * ERASE BINARY with optional hex data up to 249 bytes; P1 follows the same bit-7 flip as
	 * readBinary.
	 */
	private int eraseBinary(OutputStream os, InputStream is, boolean blShortFileId,
			byte P1, byte P2, String stBinaryData, final byte[] vpResponse) {
		byte[] binarydata = new byte[0];
		if ((is != null) && (os != null)) {
			final byte INSTRUCTION = INS_ERASE_BINARY;
			if (blShortFileId) {
				P1=(byte) (P1-0x80);
			}

			try {
				byte binaryCount = 0;

				if (stBinaryData == null || stBinaryData.equals("")) {
					binaryCount = 0;
				} else {
					binarydata = HexString.hexToBuffer(stBinaryData);
					binaryCount = (byte) binarydata.length;

					if (binarydata.length > 249) {
						Log.e(TAG, "The stBinaryData Length <" + binarydata.length + "> Exceeded 249(0xF9) bytes ");
						return SC_Lc_Length_EXCEEDED;
					}
				}

				return sendApdu(INSTRUCTION, P1, P2, binaryCount, binarydata, (byte) 0, os, is, vpResponse);

			} catch (NumberFormatException e) {
				return PARAM_ERROR;
				
			}
		} else {
			return PARAM_ERROR;
		}
	}
	/**
	 * Sends reader command 0x11. Status 0 gives SC_SUCCESS; any other status gives its mapped
	 * code.
	 */
	private int powerDown(OutputStream os, InputStream is) {
	final byte[] CMD = { 0x11 };
	final byte[] outBuffer;
	final byte[] inBuffer = new byte[100];
	
	if ((is == null) || (os == null)) {
		return SC_FAILURE;
	}
	if ((is != null) && (os != null)) {
		syncCardMode();

		if (primaryMode) {
			outBuffer = makePrimaryCommand(CMD);
		} else if (secondaryMode) {
			outBuffer = makeSecondaryCommand(CMD);
		} else {
			return NOT_IN_SMARTCARD_MODE;
		}

		if ((is != null) && (os != null)) {
		int rc ;
		startTimeout();
		rc = transceive(outBuffer, (byte) 2, os, is, inBuffer);
		stopTimeout();
		if (rc <= 0) {
			return lastError == TIMEOUT ? READ_TIME_OUT : SC_FAILURE;
		} else {
			if (help) {
				Log.d(TAG, "Respose is: " + inBuffer.length + "\n" + HexString.bufferToHex(inBuffer));
			}
				return inBuffer.length > 3 && inBuffer[3] == 0 ? SC_SUCCESS
						: inBuffer[3] != 0 ? mapStatusCode(inBuffer[3]) : SC_FAILURE;
		}
		}
	}
	return SC_FAILURE;
}
	/**
	 * Sends reader command 0x17. The result comes only from the state byte at index 4; the status
	 * byte at index 3 is not consulted.
	 */
	private int getCardStatus(OutputStream os, InputStream is) {
	final byte[] CMD = { 0x17 };
	final byte[] outBuffer;
	final byte[] inBuffer = new byte[100];

	if ((is == null) || (os == null)) {
		return PARAM_ERROR;
	}
	if ((is != null) && (os != null)) {
		syncCardMode();
		if (primaryMode) {
			outBuffer = makePrimaryCommand(CMD);
		}else if (secondaryMode) {
			outBuffer = makeSecondaryCommand(CMD);
			} else {
			return NOT_IN_SMARTCARD_MODE;
		}

		startTimeout();
		int rc = transceive(outBuffer, (byte) 5, os, is, inBuffer);
		stopTimeout();
		if (rc <= 0) {
			return lastError == TIMEOUT ? READ_TIME_OUT : SC_FAILURE;
		} else {

			if (help) {Log.d(TAG, "Respose is: "+ inBuffer.length + "\n"+ HexString.bufferToHex(inBuffer));}

			// 00 not inserted, 04 inserted but not powered, 06 or 07 inserted and powered, F8
			// consuming more power; A2 and every other value give CARD_MALFUNCTION.
			int rv = (inBuffer.length > 4 ? inBuffer[4] == 0x00 ? SC_NOT_INSERTED
							: (inBuffer[4] == 0x04 ? SC_INSERTED_BUT_NOT_POWERED
									: ((inBuffer[4] == 0x06 || inBuffer[4] == 0x07) ? SC_INSERTED_AND_POWERED
											: (inBuffer[4] == (byte) 0xa2 ? CARD_MALFUNCTION
											// any other state is reported as a malfunction
													: (inBuffer[4] == (byte) 0xF8 ? CARD_CONSUMING_MORE_POWER
															: CARD_MALFUNCTION))))
					: SC_FAILURE);
			return rv;
		}
	}
	return PARAM_ERROR;
}

	/* =======================================================================
	 * Private Functions Being Complete!
	 * =======================================================================
	 */

	/* =======================================================================
	 * Smatrcard Control Specific Public Functions Start From Here!
	 * =======================================================================
	 */
	
	/**
	* This function Activates a file or handles the call to the activate file instruction
	* @param iTypeFile
	* Type of file: SC_MASTER_FILE, SC_DEDICATED_FILE_NAME, SC_DEDICATED_FILE_ID or SC_ELEMENTARY_FILE_ID
	* @param stFileName
	* Receives one string argument indicating the file ID
	* @param bResponseBuffer
	* Contains the response from the smartcard; the length of this array should be 256 bytes. The response can
	* be in TLV form
	* @return Returns the Response length; otherwise if it returns negative then the value mentioned in the
	* following table
	* Error Return List:<ul>
	* <li>SmartCard.UNKNOWN_DRIVER
	* <li>SmartCard.IMPOSSIBLE_OP_DRIVER
	* <li>SmartCard.INCORRECT_ARGUMENTS
	* <li>SmartCard.UNKNOWN_READER_CMD
	* <li>SmartCard.RESP_BUFFER_OVERFLOW
	* <li>SmartCard.WRONG_RES_UPON_RESET
	* <li>SmartCard.MSG_LEN_EXCEEDS
	* <li>SmartCard.BYTE_READING_ERR
	* <li>SmartCard.CARD_POWERED_DOWN
	* <li>SmartCard.CMD_INCORRECT_PARAM
	* <li>SmartCard.INCORRECT_TCK_BYTE
	* <li>SmartCard.CARD_RESET_ERROR
	* <li>SmartCard.PROTOCOL_ERROR
	* <li>SmartCard.CARD_MALFUNCTION
	* <li>SmartCard.PARITY_ERROR
	* <li>SmartCard.CARD_ABORTED
	* <li>SmartCard.READER_ABORTED
	* <li>SmartCard.RESYNCH_SUCCESS
	* <li>SmartCard.PROTOCOL_PARAM_ERR
	* <li>SmartCard.ALREADY_CARD_POWERED_DOWN
	* <li>SmartCard.PCLINK_CMD_NOT_SUPPORTED
	* <li>SmartCard.INVALID_PROCEDUREBYTE
	* <li>SmartCard.MORE_DATA_SENT_OR_RECV
	* <li>SmartCard.CARD_RESP_ERROR
	* <li>SmartCard.CARD_REMOVED
	* <li>SmartCard.CARD_CONSUMING_MORE_POWER
	* </ul></br>
	*/
	
	public int iSCActivateFile(int iTypeFile, String stFileName, final byte[] bResponseBuffer)  {
		// The public commands share this gate in this order: full activation (SC_DEMO_VERSION),
		// Setup's mode index against the enabled reader, stream refresh, checkDeviceState, then
		// initializeCard when needsSelect is set or the mode index is neither 3 nor 4. Any failure
		// returns before the card command is framed. Mode index 3 is tested with
		// isPrimarySmartCardEnabled, but 4 with isSecondarySmartCardActive.
		int rv = SC_FAILURE;
		if(!gSetup.isFullyActivated()) {
			return  SC_DEMO_VERSION;
		}
		if ((gSetup.getModeIndex() == 3) && (!gSetup.isPrimarySmartCardEnabled())) {
		    return SC_INACTIVE_PERIPHERAL;
		}
		else if ((gSetup.getModeIndex() == 4) && (!gSetup.isSecondarySmartCardActive())) {
		    return SC_INACTIVE_PERIPHERAL;
		}
		if(gSetup.isAllFeaturesEnabled()&& gSetup.isBeeperEnabled()){
			this.reopenStreams();
		}
		if ((rv = checkDeviceState()) != 0 ) {
			return rv;
		}
		if((!needsSelect)&&((gSetup.getModeIndex() == 3) ||(gSetup.getModeIndex() == 4))){
			//already initialised, nothing to do
		} else {
			// Every failure from initializeCard, SC_FAILURE included, is reported as
			// SC_INACTIVE_PERIPHERAL.
			if (initializeCard() != 0) {
				return SC_INACTIVE_PERIPHERAL;
			}
		}	
		// The null check on the streams comes after checkDeviceState and initializeCard have
		// already used them.
		return (outputStream != null) && (inputStream != null) ? activateFile(outputStream, inputStream, iTypeFile, stFileName, bResponseBuffer) : SC_FAILURE;
	}
	/**
	* This function append the record to the file or handles the call to the append record instruction
	* @param P1
	* The P1 parameter of the append record command
	* @param P2
	* The P2 parameter of the append record command
	* @param stBinaryData
	* contains the record to appended
	* @param bResponseBuffer
	* Contains the response from the smartcard; the length of this array should be 256 bytes. The response can
	* be in TLV form
	* @return Returns the Response length (ie., Actual_Reponse_Length + Status_Codes_Length). </br>
	* Status codes are: SW1 SW2.</br>
	* </br>
	* otherwise if it returns negative then the value mentioned in the following table
	* Error Return List:<ul>
	* <li>SmartCard.UNKNOWN_DRIVER
	* <li>SmartCard.IMPOSSIBLE_OP_DRIVER
	* <li>SmartCard.INCORRECT_ARGUMENTS
	* <li>SmartCard.UNKNOWN_READER_CMD
	* <li>SmartCard.RESP_BUFFER_OVERFLOW
	* <li>SmartCard.WRONG_RES_UPON_RESET
	* <li>SmartCard.MSG_LEN_EXCEEDS
	* <li>SmartCard.BYTE_READING_ERR
	* <li>SmartCard.CARD_POWERED_DOWN
	* <li>SmartCard.CMD_INCORRECT_PARAM
	* <li>SmartCard.INCORRECT_TCK_BYTE
	* <li>SmartCard.CARD_RESET_ERROR
	* <li>SmartCard.PROTOCOL_ERROR
	* <li>SmartCard.CARD_MALFUNCTION
	* <li>SmartCard.PARITY_ERROR
	* <li>SmartCard.CARD_ABORTED
	* <li>SmartCard.READER_ABORTED
	* <li>SmartCard.RESYNCH_SUCCESS
	* <li>SmartCard.PROTOCOL_PARAM_ERR
	* <li>SmartCard.ALREADY_CARD_POWERED_DOWN
	* <li>SmartCard.PCLINK_CMD_NOT_SUPPORTED
	* <li>SmartCard.INVALID_PROCEDUREBYTE
	* <li>SmartCard.MORE_DATA_SENT_OR_RECV
	* <li>SmartCard.CARD_RESP_ERROR
	* <li>SmartCard.CARD_REMOVED
	* <li>SmartCard.CARD_CONSUMING_MORE_POWER
	* </ul></br>
	*/
	public int iSCAppendRecord(byte P1, byte P2, String stBinaryData, final byte[] bResponseBuffer)  {
		int rv = SC_FAILURE;
		if(!gSetup.isFullyActivated()) {
			return  SC_DEMO_VERSION;
		}
		if ((gSetup.getModeIndex() == 3) && (!gSetup.isPrimarySmartCardEnabled())) {
		    return SC_INACTIVE_PERIPHERAL;
		}
		else if ((gSetup.getModeIndex() == 4) && (!gSetup.isSecondarySmartCardActive())) {
		    return SC_INACTIVE_PERIPHERAL;
		}
		if(gSetup.isAllFeaturesEnabled()&& gSetup.isBeeperEnabled()){
			this.reopenStreams();
		}
		if ((rv = checkDeviceState()) != 0 ) {
			return rv;
		}
		if((!needsSelect)&&((gSetup.getModeIndex() == 3) ||(gSetup.getModeIndex() == 4))){
			//already initialised, nothing to do
		} else {
			if (initializeCard() != 0) {
				return SC_INACTIVE_PERIPHERAL;
			}
		}
		return (outputStream != null) && (inputStream != null) ?
			appendRecord(outputStream, inputStream, P1, P2, stBinaryData, bResponseBuffer) : SC_FAILURE;
	}
	/**
	* This function create the file passed as parameter or handles the call to the create file instruction
	* @param stFileDetails
	* contains the file details to create.Receives one string argument
	* @param bResponseBuffer
	* Contains the response from the smartcard; the length of this array should be 256 bytes. The response can
	* be in TLV form
	* @return Returns the Response length (ie., Actual_Reponse_Length + Status_Codes_Length). </br>
	* Status codes are: SW1 SW2.</br>
	* </br>
	* otherwise if it returns negative then the value mentioned in the following table
	* Error Return List:<ul>
	* <li>SmartCard.UNKNOWN_DRIVER
	* <li>SmartCard.IMPOSSIBLE_OP_DRIVER
	* <li>SmartCard.INCORRECT_ARGUMENTS
	* <li>SmartCard.UNKNOWN_READER_CMD
	* <li>SmartCard.RESP_BUFFER_OVERFLOW
	* <li>SmartCard.WRONG_RES_UPON_RESET
	* <li>SmartCard.MSG_LEN_EXCEEDS
	* <li>SmartCard.BYTE_READING_ERR
	* <li>SmartCard.CARD_POWERED_DOWN
	* <li>SmartCard.CMD_INCORRECT_PARAM
	* <li>SmartCard.INCORRECT_TCK_BYTE
	* <li>SmartCard.CARD_RESET_ERROR
	* <li>SmartCard.PROTOCOL_ERROR
	* <li>SmartCard.CARD_MALFUNCTION
	* <li>SmartCard.PARITY_ERROR
	* <li>SmartCard.CARD_ABORTED
	* <li>SmartCard.READER_ABORTED
	* <li>SmartCard.RESYNCH_SUCCESS
	* <li>SmartCard.PROTOCOL_PARAM_ERR
	* <li>SmartCard.ALREADY_CARD_POWERED_DOWN
	* <li>SmartCard.PCLINK_CMD_NOT_SUPPORTED
	* <li>SmartCard.INVALID_PROCEDUREBYTE
	* <li>SmartCard.MORE_DATA_SENT_OR_RECV
	* <li>SmartCard.CARD_RESP_ERROR
	* <li>SmartCard.CARD_REMOVED
	* <li>SmartCard.CARD_CONSUMING_MORE_POWER
	* </ul></br>
	*/
	public int iSCCreateFile(String stFileDetails, final byte[] bResponseBuffer)  {
		int rv = SC_FAILURE;
		if(!gSetup.isFullyActivated()) {
			return  SC_DEMO_VERSION;
		}
		if ((gSetup.getModeIndex() == 3) && (!gSetup.isPrimarySmartCardEnabled())) {
		    return SC_INACTIVE_PERIPHERAL;
		}
		else if ((gSetup.getModeIndex() == 4) && (!gSetup.isSecondarySmartCardActive())) {
		    return SC_INACTIVE_PERIPHERAL;
		}
		if(gSetup.isAllFeaturesEnabled()&& gSetup.isBeeperEnabled()){
			this.reopenStreams();
		}
		if ((rv = checkDeviceState()) != 0 ) {
			return rv;
		}
		if((!needsSelect)&&((gSetup.getModeIndex() == 3) ||(gSetup.getModeIndex() == 4))){
			//already initialised, nothing to do
		} else {
			if (initializeCard() != 0) {
				return SC_INACTIVE_PERIPHERAL;
			}
		}
		return (outputStream != null) && (inputStream != null) ? createFile(outputStream, inputStream, stFileDetails, bResponseBuffer) : SC_FAILURE;
	}
	/**
	* This function Deactivates a file or handles the call to the deactivate file
	* instruction
	* @param iTypeFile
	* Type of file: SC_MASTER_FILE, SC_DEDICATED_FILE_NAME, SC_DEDICATED_FILE_ID or SC_ELEMENTARY_FILE_ID
	* @param stFileName
	* Receives one string argument indicating the file ID
	* @param bResponseBuffer
	* Contains the response from the smartcard; the length of this array should be 256 bytes. The response can
	* be in TLV form
	* @return Returns the Response length (ie., Actual_Reponse_Length + Status_Codes_Length). </br>
	* Status codes are: SW1 SW2.</br>
	* </br>
	* otherwise if it returns negative then the value mentioned in the following table
	* Error Return List:<ul>
	* <li>SmartCard.UNKNOWN_DRIVER
	* <li>SmartCard.IMPOSSIBLE_OP_DRIVER
	* <li>SmartCard.INCORRECT_ARGUMENTS
	* <li>SmartCard.UNKNOWN_READER_CMD
	* <li>SmartCard.RESP_BUFFER_OVERFLOW
	* <li>SmartCard.WRONG_RES_UPON_RESET
	* <li>SmartCard.MSG_LEN_EXCEEDS
	* <li>SmartCard.BYTE_READING_ERR
	* <li>SmartCard.CARD_POWERED_DOWN
	* <li>SmartCard.CMD_INCORRECT_PARAM
	* <li>SmartCard.INCORRECT_TCK_BYTE
	* <li>SmartCard.CARD_RESET_ERROR
	* <li>SmartCard.PROTOCOL_ERROR
	* <li>SmartCard.CARD_MALFUNCTION
	* <li>SmartCard.PARITY_ERROR
	* <li>SmartCard.CARD_ABORTED
	* <li>SmartCard.READER_ABORTED
	* <li>SmartCard.RESYNCH_SUCCESS
	* <li>SmartCard.PROTOCOL_PARAM_ERR
	* <li>SmartCard.ALREADY_CARD_POWERED_DOWN
	* <li>SmartCard.PCLINK_CMD_NOT_SUPPORTED
	* <li>SmartCard.INVALID_PROCEDUREBYTE
	* <li>SmartCard.MORE_DATA_SENT_OR_RECV
	* <li>SmartCard.CARD_RESP_ERROR
	* <li>SmartCard.CARD_REMOVED
	* <li>SmartCard.CARD_CONSUMING_MORE_POWER
	* </ul></br>
	*/
	public int iSCDeactivateFile(int iTypeFile, String stFileName, final byte[] bResponseBuffer)  {
		int rv = SC_FAILURE;
		if(!gSetup.isFullyActivated()) {
			return  SC_DEMO_VERSION;
		}
		if ((gSetup.getModeIndex() == 3) && (!gSetup.isPrimarySmartCardEnabled())) {
		    return SC_INACTIVE_PERIPHERAL;
		}
		else if ((gSetup.getModeIndex() == 4) && (!gSetup.isSecondarySmartCardActive())) {
		    return SC_INACTIVE_PERIPHERAL;
		}
		if(gSetup.isAllFeaturesEnabled()&& gSetup.isBeeperEnabled()){
			this.reopenStreams();
		}
		if ((rv = checkDeviceState()) != 0 ) {
			return rv;
		}
		if((!needsSelect)&&((gSetup.getModeIndex() == 3) ||(gSetup.getModeIndex() == 4))){
			//already initialised, nothing to do
		} else {
			if (initializeCard() != 0) {
				return SC_INACTIVE_PERIPHERAL;
			}
		}
		return (outputStream != null) && (inputStream != null) ? deactivateFile(outputStream, inputStream, iTypeFile, stFileName, bResponseBuffer) : SC_FAILURE;
	}
	/**
	* This function does the Delete file
	* @param iTypeFile
	* Type of file: SC_MASTER_FILE, SC_DEDICATED_FILE_NAME, SC_DEDICATED_FILE_ID or SC_ELEMENTARY_FILE_ID
	* @param stFileName
	* Identity of the file to be deleted
	* @param bResponseBuffer
	* Contains the response from the smartcard; the length of this array should be 256 bytes. The response can
	* be in TLV form
	* @return Returns the Response length (ie., Actual_Reponse_Length + Status_Codes_Length). </br>
	* Status codes are: SW1 SW2.</br>
	* </br>
	* otherwise if it returns negative then the value mentioned in the following table
	* Error Return List:<ul>
	* <li>SmartCard.UNKNOWN_DRIVER
	* <li>SmartCard.IMPOSSIBLE_OP_DRIVER
	* <li>SmartCard.INCORRECT_ARGUMENTS
	* <li>SmartCard.UNKNOWN_READER_CMD
	* <li>SmartCard.RESP_BUFFER_OVERFLOW
	* <li>SmartCard.WRONG_RES_UPON_RESET
	* <li>SmartCard.MSG_LEN_EXCEEDS
	* <li>SmartCard.BYTE_READING_ERR
	* <li>SmartCard.CARD_POWERED_DOWN
	* <li>SmartCard.CMD_INCORRECT_PARAM
	* <li>SmartCard.INCORRECT_TCK_BYTE
	* <li>SmartCard.CARD_RESET_ERROR
	* <li>SmartCard.PROTOCOL_ERROR
	* <li>SmartCard.CARD_MALFUNCTION
	* <li>SmartCard.PARITY_ERROR
	* <li>SmartCard.CARD_ABORTED
	* <li>SmartCard.READER_ABORTED
	* <li>SmartCard.RESYNCH_SUCCESS
	* <li>SmartCard.PROTOCOL_PARAM_ERR
	* <li>SmartCard.ALREADY_CARD_POWERED_DOWN
	* <li>SmartCard.PCLINK_CMD_NOT_SUPPORTED
	* <li>SmartCard.INVALID_PROCEDUREBYTE
	* <li>SmartCard.MORE_DATA_SENT_OR_RECV
	* <li>SmartCard.CARD_RESP_ERROR
	* <li>SmartCard.CARD_REMOVED
	* <li>SmartCard.CARD_CONSUMING_MORE_POWER
	* </ul></br>
	*/
	public int iSCDeleteFile(int iTypeFile, String stFileName, final byte[] bResponseBuffer) {
		int rv = SC_FAILURE;
		if(!gSetup.isFullyActivated()) {
			return  SC_DEMO_VERSION;
		}
		if ((gSetup.getModeIndex() == 3) && (!gSetup.isPrimarySmartCardEnabled())) {
		    return SC_INACTIVE_PERIPHERAL;
		}
		else if ((gSetup.getModeIndex() == 4) && (!gSetup.isSecondarySmartCardActive())) {
		    return SC_INACTIVE_PERIPHERAL;
		}
		if(gSetup.isAllFeaturesEnabled()&& gSetup.isBeeperEnabled()){
			this.reopenStreams();
		}
		if ((rv = checkDeviceState()) != 0 ) {
			return rv;
		}
		if((!needsSelect)&&((gSetup.getModeIndex() == 3) ||(gSetup.getModeIndex() == 4))){
			//already initialised, nothing to do
		} else {
			if (initializeCard() != 0) {
				return SC_INACTIVE_PERIPHERAL;
			}
		}
		return (outputStream != null) && (inputStream != null) ?
			deleteFile(outputStream, inputStream, iTypeFile, stFileName, bResponseBuffer)
			: SC_FAILURE;	
	}
	/**
	* This function erase binary or handles the call to the erase binary instruction
	* @param blShortFileId
	* true to use a short file identifier (the high bit of P1 is set)
	* @param P1
	* The P1 parameter of the erase binary command
	* @param P2
	* The P2 parameter of the erase binary command
	* @param stBinaryData
	* ASCII -hex representation of hex data in the file.
	* @param bResponseBuffer
	* Contains the response from the smartcard; the length of this array should be 256 bytes. The response can
	* be in TLV form
	* @return Returns the Response length (ie., Actual_Reponse_Length + Status_Codes_Length). </br>
	* Status codes are: SW1 SW2.</br>
	* </br>
	* otherwise if it returns negative then the value mentioned in the following table
	* Error Return List:<ul>
	* <li>SmartCard.UNKNOWN_DRIVER
	* <li>SmartCard.IMPOSSIBLE_OP_DRIVER
	* <li>SmartCard.INCORRECT_ARGUMENTS
	* <li>SmartCard.UNKNOWN_READER_CMD
	* <li>SmartCard.RESP_BUFFER_OVERFLOW
	* <li>SmartCard.WRONG_RES_UPON_RESET
	* <li>SmartCard.MSG_LEN_EXCEEDS
	* <li>SmartCard.BYTE_READING_ERR
	* <li>SmartCard.CARD_POWERED_DOWN
	* <li>SmartCard.CMD_INCORRECT_PARAM
	* <li>SmartCard.INCORRECT_TCK_BYTE
	* <li>SmartCard.CARD_RESET_ERROR
	* <li>SmartCard.PROTOCOL_ERROR
	* <li>SmartCard.CARD_MALFUNCTION
	* <li>SmartCard.PARITY_ERROR
	* <li>SmartCard.CARD_ABORTED
	* <li>SmartCard.READER_ABORTED
	* <li>SmartCard.RESYNCH_SUCCESS
	* <li>SmartCard.PROTOCOL_PARAM_ERR
	* <li>SmartCard.ALREADY_CARD_POWERED_DOWN
	* <li>SmartCard.PCLINK_CMD_NOT_SUPPORTED
	* <li>SmartCard.INVALID_PROCEDUREBYTE
	* <li>SmartCard.MORE_DATA_SENT_OR_RECV
	* <li>SmartCard.CARD_RESP_ERROR
	* <li>SmartCard.CARD_REMOVED
	* <li>SmartCard.CARD_CONSUMING_MORE_POWER
	* </ul></br>
	*/
	public int iSCEraseBinary(boolean blShortFileId, byte P1 , byte P2,
			String stBinaryData, final byte[] bResponseBuffer){
		int rv = SC_FAILURE;
		if(!gSetup.isFullyActivated()) {
			return  SC_DEMO_VERSION;
		}
		if ((gSetup.getModeIndex() == 3) && (!gSetup.isPrimarySmartCardEnabled())) {
		    return SC_INACTIVE_PERIPHERAL;
		}
		else if ((gSetup.getModeIndex() == 4) && (!gSetup.isSecondarySmartCardActive())) {
		    return SC_INACTIVE_PERIPHERAL;
		}
		if(gSetup.isAllFeaturesEnabled()&& gSetup.isBeeperEnabled()){
			this.reopenStreams();
		}
		if ((rv = checkDeviceState()) != 0 ) {
			return rv;
		}
		if((!needsSelect)&&((gSetup.getModeIndex() == 3) ||(gSetup.getModeIndex() == 4))){
			//already initialised, nothing to do
		} else {
			if (initializeCard() != 0) {
				return SC_INACTIVE_PERIPHERAL;
			}
		}
		return (outputStream != null) && (inputStream != null) ? 
			eraseBinary(outputStream, inputStream, blShortFileId, P1, P2, stBinaryData, bResponseBuffer) : SC_FAILURE;
	}
	/**
	* This function gets a card status or handles the call to the get state instruction
	* @return Returns the card status as one of the following codes:</br>
	* SC_NOT_INSERTED Card Not Inserted</br>
	* SC_INSERTED_AND_POWERED Card Inserted And Powered up</br>
	* SC_INSERTED_BUT_NOT_POWERED Card Inserted But Not Powered up</br>
	* CARD_MALFUNCTION Card Malfunction</br>
	* CARD_CONSUMING_MORE_POWER Card Consuming more Power</br></br>
	*
	* Otherwise an error code such as SC_FAILURE, READ_TIME_OUT, PARAM_ERROR,
	* NOT_IN_SMARTCARD_MODE, SC_INACTIVE_PERIPHERAL, SC_ILLEGAL_LIBRARY or SC_INVALID_DEVICE_ID
	*/
	public int iSCGetCardStatus(){
		// No full-activation check here, unlike the file and record commands.
		int rv = SC_FAILURE;
		if((gSetup.getModeIndex() == 3) && (!gSetup.isPrimarySmartCardEnabled())) {
		    return SC_INACTIVE_PERIPHERAL;
		}
		else if ((gSetup.getModeIndex() == 4) && (!gSetup.isSecondarySmartCardActive())) {
		    return SC_INACTIVE_PERIPHERAL;
		}
		if(gSetup.isAllFeaturesEnabled()&& gSetup.isBeeperEnabled()){
			this.reopenStreams();
		}
		rv = checkDeviceState();
		if (rv != 0)
			return rv;
		if((!needsSelect)&&((gSetup.getModeIndex() == 3) ||(gSetup.getModeIndex() == 4))){
			//already initialised, nothing to do
		} else {
			if (initializeCard() !=0) {
				return SC_INACTIVE_PERIPHERAL;
			}
		}
		return (outputStream != null) && (inputStream != null) ? getCardStatus(outputStream, inputStream) : SC_FAILURE;
	}	
	/**
	* This function powers down the card or handles the call to the power down instruction
	* @return Returns SC_SUCCESS when the card was powered down. </br>
	*
	* otherwise if it returns negative then the value mentioned in the following table
	* Error Return List:<ul>
	* <li>SmartCard.UNKNOWN_DRIVER
	* <li>SmartCard.IMPOSSIBLE_OP_DRIVER
	* <li>SmartCard.INCORRECT_ARGUMENTS
	* <li>SmartCard.UNKNOWN_READER_CMD
	* <li>SmartCard.RESP_BUFFER_OVERFLOW
	* <li>SmartCard.WRONG_RES_UPON_RESET
	* <li>SmartCard.MSG_LEN_EXCEEDS
	* <li>SmartCard.BYTE_READING_ERR
	* <li>SmartCard.CARD_POWERED_DOWN
	* <li>SmartCard.CMD_INCORRECT_PARAM
	* <li>SmartCard.INCORRECT_TCK_BYTE
	* <li>SmartCard.CARD_RESET_ERROR
	* <li>SmartCard.PROTOCOL_ERROR
	* <li>SmartCard.CARD_MALFUNCTION
	* <li>SmartCard.PARITY_ERROR
	* <li>SmartCard.CARD_ABORTED
	* <li>SmartCard.READER_ABORTED
	* <li>SmartCard.RESYNCH_SUCCESS
	* <li>SmartCard.PROTOCOL_PARAM_ERR
	* <li>SmartCard.ALREADY_CARD_POWERED_DOWN
	* <li>SmartCard.PCLINK_CMD_NOT_SUPPORTED
	* <li>SmartCard.INVALID_PROCEDUREBYTE
	* <li>SmartCard.MORE_DATA_SENT_OR_RECV
	* <li>SmartCard.CARD_RESP_ERROR
	* <li>SmartCard.CARD_REMOVED
	* <li>SmartCard.CARD_CONSUMING_MORE_POWER
	* </ul></br>
	*/
	public int iSCPowerDown()  {
		// No full-activation check; the streams are checked before checkDeviceState here.
		int rv = SC_FAILURE;
		if((gSetup.getModeIndex() == 3) && (!gSetup.isPrimarySmartCardEnabled())) {
		    return SC_INACTIVE_PERIPHERAL;
		}
		else if ((gSetup.getModeIndex() == 4) && (!gSetup.isSecondarySmartCardActive())) {
		    return SC_INACTIVE_PERIPHERAL;
		}
		if(gSetup.isAllFeaturesEnabled()&& gSetup.isBeeperEnabled()){
			this.reopenStreams();
		}
		if ((outputStream == null) || (inputStream == null)) {
			return  SC_FAILURE;
		}
		rv = checkDeviceState();
		if (rv != 0)
			return rv;
		if((!needsSelect)&&((gSetup.getModeIndex() == 3) ||(gSetup.getModeIndex() == 4))){
			//already initialised, nothing to do
		} else {
			if (initializeCard() !=0) {
				return SC_INACTIVE_PERIPHERAL;
			}
		}
		return powerDown(outputStream, inputStream);
	}	   
	/**
	* This function powers up the smartcard
	* @param bLevel
	* Optional level byte appended to the power up command; 0 sends the command without it
	* @param bRespData
	* Response Data is an OUT parameter and it is byte array of size 256.
	* @return Returns the Response length(ie., Actual_Reponse_Length + Status_Codes_Length). </br>
	* Status codes are: SW1 SW2.</br>
	* </br>
	* otherwise if it returns negative then the value mentioned in the following table
	* Error Return List:<ul>
	* <li>SmartCard.UNKNOWN_DRIVER
	* <li>SmartCard.IMPOSSIBLE_OP_DRIVER
	* <li>SmartCard.INCORRECT_ARGUMENTS
	* <li>SmartCard.UNKNOWN_READER_CMD
	* <li>SmartCard.RESP_BUFFER_OVERFLOW
	* <li>SmartCard.WRONG_RES_UPON_RESET
	* <li>SmartCard.MSG_LEN_EXCEEDS
	* <li>SmartCard.BYTE_READING_ERR
	* <li>SmartCard.CARD_POWERED_DOWN
	* <li>SmartCard.CMD_INCORRECT_PARAM
	* <li>SmartCard.INCORRECT_TCK_BYTE
	* <li>SmartCard.CARD_RESET_ERROR
	* <li>SmartCard.PROTOCOL_ERROR
	* <li>SmartCard.CARD_MALFUNCTION
	* <li>SmartCard.PARITY_ERROR
	* <li>SmartCard.CARD_ABORTED
	* <li>SmartCard.READER_ABORTED
	* <li>SmartCard.RESYNCH_SUCCESS
	* <li>SmartCard.PROTOCOL_PARAM_ERR
	* <li>SmartCard.ALREADY_CARD_POWERED_DOWN
	* <li>SmartCard.PCLINK_CMD_NOT_SUPPORTED
	* <li>SmartCard.INVALID_PROCEDUREBYTE
	* <li>SmartCard.MORE_DATA_SENT_OR_RECV
	* <li>SmartCard.CARD_RESP_ERROR
	* <li>SmartCard.CARD_REMOVED
	* <li>SmartCard.CARD_CONSUMING_MORE_POWER
	* </ul></br>
	*/
	public int iSCPowerUpCommand(byte bLevel, byte[] bRespData){
			// No full-activation check, and checkDeviceState runs before the reader-enabled
			// checks.
			int rv = SC_FAILURE;
			if(gSetup.isAllFeaturesEnabled()&& gSetup.isBeeperEnabled()){
				this.reopenStreams();
			}
			if ((rv = checkDeviceState()) != 0 ) {
				return rv;
			}
			if ((gSetup.getModeIndex() == 3) && (!gSetup.isPrimarySmartCardEnabled())) {
			    return SC_INACTIVE_PERIPHERAL;
			}
			else if ((gSetup.getModeIndex() == 4) && (!gSetup.isSecondarySmartCardActive())) {
				    return SC_INACTIVE_PERIPHERAL;
			}
			if((!needsSelect)&&((gSetup.getModeIndex() == 3) ||(gSetup.getModeIndex() == 4))){
				//already initialised, nothing to do
			} else {
				if (initializeCard()!=0) {
					return SC_INACTIVE_PERIPHERAL;
				}
			}
			return (outputStream != null) && (inputStream != null) ? powerUp(outputStream, inputStream, bLevel, bRespData) : SC_FAILURE;
			
	} 
	/**
	* This function Reads the elementary binary file or handles the call to the read binary instruction
	* @param blShortFileId
	* true to use a short file identifier (the high bit of P1 is set)
	* @param P1
	* The P1 parameter of the read binary command
	* @param P2
	* The P2 parameter of the read binary command
	* @param le
	* Expected response length sent as Le
	* @param bResponseBuffer
	* Contains the response from the smartcard; the length of this array should be 256 bytes. The response can
	* be in TLV form
	* @return Returns the Response length (ie., Actual_Reponse_Length + Status_Codes_Length). </br>
	* Status codes are: SW1 SW2.</br>
	* </br>
	* otherwise if it returns negative then the value mentioned in the following table
	* Error Return List:<ul>
	* <li>SmartCard.UNKNOWN_DRIVER
	* <li>SmartCard.IMPOSSIBLE_OP_DRIVER
	* <li>SmartCard.INCORRECT_ARGUMENTS
	* <li>SmartCard.UNKNOWN_READER_CMD
	* <li>SmartCard.RESP_BUFFER_OVERFLOW
	* <li>SmartCard.WRONG_RES_UPON_RESET
	* <li>SmartCard.MSG_LEN_EXCEEDS
	* <li>SmartCard.BYTE_READING_ERR
	* <li>SmartCard.CARD_POWERED_DOWN
	* <li>SmartCard.CMD_INCORRECT_PARAM
	* <li>SmartCard.INCORRECT_TCK_BYTE
	* <li>SmartCard.CARD_RESET_ERROR
	* <li>SmartCard.PROTOCOL_ERROR
	* <li>SmartCard.CARD_MALFUNCTION
	* <li>SmartCard.PARITY_ERROR
	* <li>SmartCard.CARD_ABORTED
	* <li>SmartCard.READER_ABORTED
	* <li>SmartCard.RESYNCH_SUCCESS
	* <li>SmartCard.PROTOCOL_PARAM_ERR
	* <li>SmartCard.ALREADY_CARD_POWERED_DOWN
	* <li>SmartCard.PCLINK_CMD_NOT_SUPPORTED
	* <li>SmartCard.INVALID_PROCEDUREBYTE
	* <li>SmartCard.MORE_DATA_SENT_OR_RECV
	* <li>SmartCard.CARD_RESP_ERROR
	* <li>SmartCard.CARD_REMOVED
	* <li>SmartCard.CARD_CONSUMING_MORE_POWER
	* </ul></br>
	*/
	public int iSCReadBinary(boolean blShortFileId, byte P1, byte P2, byte le,
			final byte[] bResponseBuffer) {
		int rv = SC_FAILURE;
		if(!gSetup.isFullyActivated()) {
			return  SC_DEMO_VERSION;
		}
		if ((gSetup.getModeIndex() == 3) && (!gSetup.isPrimarySmartCardEnabled())) {
		    return SC_INACTIVE_PERIPHERAL;
		}
		else if ((gSetup.getModeIndex() == 4) && (!gSetup.isSecondarySmartCardActive())) {
		    return SC_INACTIVE_PERIPHERAL;
		}
		if(gSetup.isAllFeaturesEnabled()&& gSetup.isBeeperEnabled()){
			this.reopenStreams();
		}
		if ((rv = checkDeviceState()) != 0 ) {
			return rv;
		}
		if((!needsSelect)&&((gSetup.getModeIndex() == 3) ||(gSetup.getModeIndex() == 4))){
			//already initialised, nothing to do
		} else {
			if (initializeCard() !=0 ) {
				return SC_INACTIVE_PERIPHERAL;
			}
		}
		return (outputStream != null) && (inputStream != null) ? readBinary(outputStream, inputStream, blShortFileId, P1, P2, le, bResponseBuffer) : SC_FAILURE;
	}
	/**
	* This function Reads a record in a file or handles the call to the read record instruction
	* @param bRecNo
	* The record number, sent as P1
	* @param P2
	* The P2 parameter of the read record command
	* @param le
	* Expected response length sent as Le
	* @param bResponseBuffer
	* Contains the response from the smartcard; the length of this array should be 256 bytes. The response can
	* be in TLV form
	* @return Returns the Response length (ie., Actual_Reponse_Length + Status_Codes_Length). </br>
	* Status codes are: SW1 SW2.</br>
	* </br>
	* otherwise if it returns negative then the value mentioned in the following table
	* Error Return List:<ul>
	* <li>SmartCard.UNKNOWN_DRIVER
	* <li>SmartCard.IMPOSSIBLE_OP_DRIVER
	* <li>SmartCard.INCORRECT_ARGUMENTS
	* <li>SmartCard.UNKNOWN_READER_CMD
	* <li>SmartCard.RESP_BUFFER_OVERFLOW
	* <li>SmartCard.WRONG_RES_UPON_RESET
	* <li>SmartCard.MSG_LEN_EXCEEDS
	* <li>SmartCard.BYTE_READING_ERR
	* <li>SmartCard.CARD_POWERED_DOWN
	* <li>SmartCard.CMD_INCORRECT_PARAM
	* <li>SmartCard.INCORRECT_TCK_BYTE
	* <li>SmartCard.CARD_RESET_ERROR
	* <li>SmartCard.PROTOCOL_ERROR
	* <li>SmartCard.CARD_MALFUNCTION
	* <li>SmartCard.PARITY_ERROR
	* <li>SmartCard.CARD_ABORTED
	* <li>SmartCard.READER_ABORTED
	* <li>SmartCard.RESYNCH_SUCCESS
	* <li>SmartCard.PROTOCOL_PARAM_ERR
	* <li>SmartCard.ALREADY_CARD_POWERED_DOWN
	* <li>SmartCard.PCLINK_CMD_NOT_SUPPORTED
	* <li>SmartCard.INVALID_PROCEDUREBYTE
	* <li>SmartCard.MORE_DATA_SENT_OR_RECV
	* <li>SmartCard.CARD_RESP_ERROR
	* <li>SmartCard.CARD_REMOVED
	* <li>SmartCard.CARD_CONSUMING_MORE_POWER
	* </ul></br>
	*/
	public int iSCReadRecord(byte bRecNo, byte P2, byte le,
			final byte[] bResponseBuffer) {
		int rv = SC_FAILURE;
		if(!gSetup.isFullyActivated()) {
			return  SC_DEMO_VERSION;
		}
		if ((gSetup.getModeIndex() == 3) && (!gSetup.isPrimarySmartCardEnabled())) {
		    return SC_INACTIVE_PERIPHERAL;
		}
		else if ((gSetup.getModeIndex() == 4) && (!gSetup.isSecondarySmartCardActive())) {
		    return SC_INACTIVE_PERIPHERAL;
		}
		if(gSetup.isAllFeaturesEnabled()&& gSetup.isBeeperEnabled()){
			this.reopenStreams();
		}
		if ((rv = checkDeviceState()) != 0 ) {
			return rv;
		}
		if((!needsSelect)&&((gSetup.getModeIndex() == 3) ||(gSetup.getModeIndex() == 4))){
			//already initialised, nothing to do
		} else {
			if (initializeCard()!=0) {
				return SC_INACTIVE_PERIPHERAL;
			}
		}
		return (outputStream != null) && (inputStream != null) ? 
				readRecord(outputStream, inputStream, bRecNo, P2, le, bResponseBuffer) : SC_FAILURE;
	}
	/**
	* This function selects a file
	* @param iTypeFile
	* Type of file: SC_MASTER_FILE, SC_DEDICATED_FILE_NAME, SC_DEDICATED_FILE_ID or SC_ELEMENTARY_FILE_ID
	* @param stFileName
	* Receives one string argument indicating the file ID
	* @param bResponseBuffer
	* Contains the response from the smartcard; the length of this array should be 256 bytes. The response can
	* be in TLV form
	* @return Returns the Response length (ie., Actual_Reponse_Length + Status_Codes_Length). </br>
	* Status codes are: SW1 SW2.</br>
	* </br>
	* otherwise if it returns negative then the value mentioned in the following table
	* Error Return List:<ul>
	* <li>SmartCard.UNKNOWN_DRIVER
	* <li>SmartCard.IMPOSSIBLE_OP_DRIVER
	* <li>SmartCard.INCORRECT_ARGUMENTS
	* <li>SmartCard.UNKNOWN_READER_CMD
	* <li>SmartCard.RESP_BUFFER_OVERFLOW
	* <li>SmartCard.WRONG_RES_UPON_RESET
	* <li>SmartCard.MSG_LEN_EXCEEDS
	* <li>SmartCard.BYTE_READING_ERR
	* <li>SmartCard.CARD_POWERED_DOWN
	* <li>SmartCard.CMD_INCORRECT_PARAM
	* <li>SmartCard.INCORRECT_TCK_BYTE
	* <li>SmartCard.CARD_RESET_ERROR
	* <li>SmartCard.PROTOCOL_ERROR
	* <li>SmartCard.CARD_MALFUNCTION
	* <li>SmartCard.PARITY_ERROR
	* <li>SmartCard.CARD_ABORTED
	* <li>SmartCard.READER_ABORTED
	* <li>SmartCard.RESYNCH_SUCCESS
	* <li>SmartCard.PROTOCOL_PARAM_ERR
	* <li>SmartCard.ALREADY_CARD_POWERED_DOWN
	* <li>SmartCard.PCLINK_CMD_NOT_SUPPORTED
	* <li>SmartCard.INVALID_PROCEDUREBYTE
	* <li>SmartCard.MORE_DATA_SENT_OR_RECV
	* <li>SmartCard.CARD_RESP_ERROR
	* <li>SmartCard.CARD_REMOVED
	* <li>SmartCard.CARD_CONSUMING_MORE_POWER
	* </ul></br>
	*/   
	public int iSCSelectFile(int iTypeFile, String stFileName,
			final byte[] bResponseBuffer) {
		int rv = SC_FAILURE;
		if(!gSetup.isFullyActivated()) {
			return  SC_DEMO_VERSION;
		}
		if ((gSetup.getModeIndex() == 3) && (!gSetup.isPrimarySmartCardEnabled())) {
		    return SC_INACTIVE_PERIPHERAL;
		}
		else if ((gSetup.getModeIndex() == 4) && (!gSetup.isSecondarySmartCardActive())) {
		    return SC_INACTIVE_PERIPHERAL;
		}
		if(gSetup.isAllFeaturesEnabled()&& gSetup.isBeeperEnabled()){
			this.reopenStreams();
		}
		if ((rv = checkDeviceState()) != 0 ) {
			return rv;
		}
		if((!needsSelect)&&((gSetup.getModeIndex() == 3) ||(gSetup.getModeIndex() == 4))){
			//already initialised, nothing to do
		} else {
			if (initializeCard() !=0) {
				return SC_INACTIVE_PERIPHERAL;
			}
		}
		return (outputStream != null) && (inputStream != null) ?  selectFile(outputStream, inputStream, iTypeFile, stFileName, bResponseBuffer) : SC_FAILURE;
	}
	/**
	* This function updates an elementary file or handles the call to the update binary instruction
	* @param blShortFileId
	* true to use a short file identifier (the high bit of P1 is set)
	* @param P1
	* The P1 parameter of the update binary command
	* @param P2
	* The P2 parameter of the update binary command
	* @param stBinaryData
	* ASCII -hex representation of hex data in the file.
	* @param bResponseBuffer
	* Contains the response from the smartcard; the length of this array should be 256 bytes. The response can
	* be in TLV form
	* @return Returns the Response length (ie., Actual_Reponse_Length + Status_Codes_Length). </br>
	* Status codes are: SW1 SW2.</br>
	* </br>
	* otherwise if it returns negative then the value mentioned in the following table
	* Error Return List:<ul>
	* <li>SmartCard.UNKNOWN_DRIVER
	* <li>SmartCard.IMPOSSIBLE_OP_DRIVER
	* <li>SmartCard.INCORRECT_ARGUMENTS
	* <li>SmartCard.UNKNOWN_READER_CMD
	* <li>SmartCard.RESP_BUFFER_OVERFLOW
	* <li>SmartCard.WRONG_RES_UPON_RESET
	* <li>SmartCard.MSG_LEN_EXCEEDS
	* <li>SmartCard.BYTE_READING_ERR
	* <li>SmartCard.CARD_POWERED_DOWN
	* <li>SmartCard.CMD_INCORRECT_PARAM
	* <li>SmartCard.INCORRECT_TCK_BYTE
	* <li>SmartCard.CARD_RESET_ERROR
	* <li>SmartCard.PROTOCOL_ERROR
	* <li>SmartCard.CARD_MALFUNCTION
	* <li>SmartCard.PARITY_ERROR
	* <li>SmartCard.CARD_ABORTED
	* <li>SmartCard.READER_ABORTED
	* <li>SmartCard.RESYNCH_SUCCESS
	* <li>SmartCard.PROTOCOL_PARAM_ERR
	* <li>SmartCard.ALREADY_CARD_POWERED_DOWN
	* <li>SmartCard.PCLINK_CMD_NOT_SUPPORTED
	* <li>SmartCard.INVALID_PROCEDUREBYTE
	* <li>SmartCard.MORE_DATA_SENT_OR_RECV
	* <li>SmartCard.CARD_RESP_ERROR
	* <li>SmartCard.CARD_REMOVED
	* <li>SmartCard.CARD_CONSUMING_MORE_POWER
	* </ul></br>
	*/
	public int iSCUpdateBinary(boolean blShortFileId, byte P1, byte P2,
			String stBinaryData, final byte[] bResponseBuffer) {
		int rv = SC_FAILURE;
		if(!gSetup.isFullyActivated()) {
			return  SC_DEMO_VERSION;
		}
		if ((gSetup.getModeIndex() == 3) && (!gSetup.isPrimarySmartCardEnabled())) {
		    return SC_INACTIVE_PERIPHERAL;
		}
		else if ((gSetup.getModeIndex() == 4) && (!gSetup.isSecondarySmartCardActive())) {
		    return SC_INACTIVE_PERIPHERAL;
		}
		if(gSetup.isAllFeaturesEnabled()&& gSetup.isBeeperEnabled()){
			this.reopenStreams();
		}
		if ((rv = checkDeviceState()) != 0 ) {
			return rv;
		}
		if((!needsSelect)&&((gSetup.getModeIndex() == 3) ||(gSetup.getModeIndex() == 4))){
			//already initialised, nothing to do
		} else {
			if (initializeCard() !=0 ){
				return SC_INACTIVE_PERIPHERAL;
			}
		}
		return (outputStream != null) && (inputStream != null) ? 
			updateBinary(outputStream, inputStream, blShortFileId, P1, P2, stBinaryData, bResponseBuffer) : SC_FAILURE;
	}
	/**
	* This function updates a record in a file or handles the call to the update record instruction
	* @param bRecNo
	* The record number, sent as P1
	* @param P2
	* The P2 parameter of the update record command
	* @param stBinaryData
	* ASCII -hex representation of hex data in the file.
	* @param bResponseBuffer
	* Contains the response from the smartcard; the length of this array should be 256 bytes. The response can
	* be in TLV form
	* @return Returns the Response length (ie., Actual_Reponse_Length + Status_Codes_Length). </br>
	* Status codes are: SW1 SW2. </br>
	* </br>
	* otherwise if it returns negative then the value mentioned in the following table
	* Error Return List:<ul>
	* <li>SmartCard.UNKNOWN_DRIVER
	* <li>SmartCard.IMPOSSIBLE_OP_DRIVER
	* <li>SmartCard.INCORRECT_ARGUMENTS
	* <li>SmartCard.UNKNOWN_READER_CMD
	* <li>SmartCard.RESP_BUFFER_OVERFLOW
	* <li>SmartCard.WRONG_RES_UPON_RESET
	* <li>SmartCard.MSG_LEN_EXCEEDS
	* <li>SmartCard.BYTE_READING_ERR
	* <li>SmartCard.CARD_POWERED_DOWN
	* <li>SmartCard.CMD_INCORRECT_PARAM
	* <li>SmartCard.INCORRECT_TCK_BYTE
	* <li>SmartCard.CARD_RESET_ERROR
	* <li>SmartCard.PROTOCOL_ERROR
	* <li>SmartCard.CARD_MALFUNCTION
	* <li>SmartCard.PARITY_ERROR
	* <li>SmartCard.CARD_ABORTED
	* <li>SmartCard.READER_ABORTED
	* <li>SmartCard.RESYNCH_SUCCESS
	* <li>SmartCard.PROTOCOL_PARAM_ERR
	* <li>SmartCard.ALREADY_CARD_POWERED_DOWN
	* <li>SmartCard.PCLINK_CMD_NOT_SUPPORTED
	* <li>SmartCard.INVALID_PROCEDUREBYTE
	* <li>SmartCard.MORE_DATA_SENT_OR_RECV
	* <li>SmartCard.CARD_RESP_ERROR
	* <li>SmartCard.CARD_REMOVED
	* <li>SmartCard.CARD_CONSUMING_MORE_POWER
	* </ul></br>
	*/
	public int iSCUpdateRecord(byte bRecNo, byte P2, String stBinaryData,
			final byte[] bResponseBuffer)  {
		int rv = SC_FAILURE;
		if(!gSetup.isFullyActivated()) {
			return  SC_DEMO_VERSION;
		}
		if ((gSetup.getModeIndex() == 3) && (!gSetup.isPrimarySmartCardEnabled())) {
		    return SC_INACTIVE_PERIPHERAL;
		}
		else if ((gSetup.getModeIndex() == 4) && (!gSetup.isSecondarySmartCardActive())) {
		    return SC_INACTIVE_PERIPHERAL;
		}
		if(gSetup.isAllFeaturesEnabled()&& gSetup.isBeeperEnabled()){
			this.reopenStreams();
		}
		if ((rv = checkDeviceState()) != 0 ) {
			return rv;
		}
		if((!needsSelect)&&((gSetup.getModeIndex() == 3) ||(gSetup.getModeIndex() == 4))){
			//already initialised, nothing to do
		} else {
			if (initializeCard() !=0 ) {
				return SC_INACTIVE_PERIPHERAL;
			}
		}
		return (outputStream != null) && (inputStream != null) ? 
			updateRecord(outputStream, inputStream, bRecNo, P2, stBinaryData, bResponseBuffer) : SC_FAILURE;
	}
	/**
	* This function Writes the elementary binary file or handles the call to the write binary instruction
	* @param P1
	* The P1 parameter of the write binary command
	* @param P2
	* The P2 parameter of the write binary command
	* @param stBinaryData
	* ASCII -hex representation of hex data in the file.
	* @param bResponseBuffer
	* Contains the response from the smartcard; the length of this array should be 256 bytes. The response can
	* be in TLV form
	* @return Returns the Response length (ie., Actual_Reponse_Length + Status_Codes_Length). </br>
	* Status codes are: SW1 SW2.</br>
	* </br>
	* otherwise if it returns negative then the value mentioned in the following table
	* Error Return List:<ul>
	* <li>SmartCard.UNKNOWN_DRIVER
	* <li>SmartCard.IMPOSSIBLE_OP_DRIVER
	* <li>SmartCard.INCORRECT_ARGUMENTS
	* <li>SmartCard.UNKNOWN_READER_CMD
	* <li>SmartCard.RESP_BUFFER_OVERFLOW
	* <li>SmartCard.WRONG_RES_UPON_RESET
	* <li>SmartCard.MSG_LEN_EXCEEDS
	* <li>SmartCard.BYTE_READING_ERR
	* <li>SmartCard.CARD_POWERED_DOWN
	* <li>SmartCard.CMD_INCORRECT_PARAM
	* <li>SmartCard.INCORRECT_TCK_BYTE
	* <li>SmartCard.CARD_RESET_ERROR
	* <li>SmartCard.PROTOCOL_ERROR
	* <li>SmartCard.CARD_MALFUNCTION
	* <li>SmartCard.PARITY_ERROR
	* <li>SmartCard.CARD_ABORTED
	* <li>SmartCard.READER_ABORTED
	* <li>SmartCard.RESYNCH_SUCCESS
	* <li>SmartCard.PROTOCOL_PARAM_ERR
	* <li>SmartCard.ALREADY_CARD_POWERED_DOWN
	* <li>SmartCard.PCLINK_CMD_NOT_SUPPORTED
	* <li>SmartCard.INVALID_PROCEDUREBYTE
	* <li>SmartCard.MORE_DATA_SENT_OR_RECV
	* <li>SmartCard.CARD_RESP_ERROR
	* <li>SmartCard.CARD_REMOVED
	* <li>SmartCard.CARD_CONSUMING_MORE_POWER
	* </ul></br>
	*/
	public int iSCWriteBinary(byte P1, byte P2, String stBinaryData,
			final byte[] bResponseBuffer) {
		int rv = SC_FAILURE;
		if(!gSetup.isFullyActivated()) {
			return  SC_DEMO_VERSION;
		}
		if ((gSetup.getModeIndex() == 3) && (!gSetup.isPrimarySmartCardEnabled())) {
		    return SC_INACTIVE_PERIPHERAL;
		}
		else if ((gSetup.getModeIndex() == 4) && (!gSetup.isSecondarySmartCardActive())) {
		    return SC_INACTIVE_PERIPHERAL;
		}
		if(gSetup.isAllFeaturesEnabled()&& gSetup.isBeeperEnabled()){
			this.reopenStreams();
		}
		if ((rv = checkDeviceState()) != 0 ) {
			return rv;
		}
		if((!needsSelect)&&((gSetup.getModeIndex() == 3) ||(gSetup.getModeIndex() == 4))){
			//already initialised, nothing to do
		} else {
			if (initializeCard() !=0 ) {
				return SC_INACTIVE_PERIPHERAL;
			}
		}
		return (outputStream != null) && (inputStream != null) ? writeBinary(outputStream, inputStream, P1, P2, stBinaryData, bResponseBuffer) : SC_FAILURE;
	}
	/**
	 * Sets bit 7 of P1 when blShortFileId is true (0x05 becomes 0x85) and never clears it, unlike
	 * readBinary, updateBinary and eraseBinary, which flip it.
	 */
	public int iSCWriteBinary(boolean blShortFileId, byte P1, byte P2,
			String stBinaryData, final byte[] bResponseBuffer) {
		if (blShortFileId)
			P1 = (byte) (0x80 | P1);
		return iSCWriteBinary(P1, P2, stBinaryData, bResponseBuffer);	
	} 
	/**
	* This function writes a record or handles the call to the write record instruction
	* @param bRecNo
	* The record number, sent as P1
	* @param P2
	* The P2 parameter of the write record command
	* @param stBinaryData
	* ASCII -hex representation of hex data in the file.
	* @param bResponseBuffer
	* Contains the response from the smartcard; the length of this array should be 256 bytes. The response can
	* be in TLV form
	* @return Returns the Response length (ie., Actual_Reponse_Length + Status_Codes_Length). </br>
	* Status codes are: SW1 SW2.</br>
	* </br>
	* otherwise if it returns negative then the value mentioned in the following table
	* Error Return List:<ul>
	* <li>SmartCard.UNKNOWN_DRIVER
	* <li>SmartCard.IMPOSSIBLE_OP_DRIVER
	* <li>SmartCard.INCORRECT_ARGUMENTS
	* <li>SmartCard.UNKNOWN_READER_CMD
	* <li>SmartCard.RESP_BUFFER_OVERFLOW
	* <li>SmartCard.WRONG_RES_UPON_RESET
	* <li>SmartCard.MSG_LEN_EXCEEDS
	* <li>SmartCard.BYTE_READING_ERR
	* <li>SmartCard.CARD_POWERED_DOWN
	* <li>SmartCard.CMD_INCORRECT_PARAM
	* <li>SmartCard.INCORRECT_TCK_BYTE
	* <li>SmartCard.CARD_RESET_ERROR
	* <li>SmartCard.PROTOCOL_ERROR
	* <li>SmartCard.CARD_MALFUNCTION
	* <li>SmartCard.PARITY_ERROR
	* <li>SmartCard.CARD_ABORTED
	* <li>SmartCard.READER_ABORTED
	* <li>SmartCard.RESYNCH_SUCCESS
	* <li>SmartCard.PROTOCOL_PARAM_ERR
	* <li>SmartCard.ALREADY_CARD_POWERED_DOWN
	* <li>SmartCard.PCLINK_CMD_NOT_SUPPORTED
	* <li>SmartCard.INVALID_PROCEDUREBYTE
	* <li>SmartCard.MORE_DATA_SENT_OR_RECV
	* <li>SmartCard.CARD_RESP_ERROR
	* <li>SmartCard.CARD_REMOVED
	* <li>SmartCard.CARD_CONSUMING_MORE_POWER
	* </ul></br>
	*/
	public int iSCWriteRecord(byte bRecNo, byte P2, String stBinaryData,
			final byte[] bResponseBuffer)  { 
		int rv = SC_FAILURE;
		if(!gSetup.isFullyActivated()) {
			return  SC_DEMO_VERSION;
		}
		if ((gSetup.getModeIndex() == 3) && (!gSetup.isPrimarySmartCardEnabled())) {
		    return SC_INACTIVE_PERIPHERAL;
		}
		else if ((gSetup.getModeIndex() == 4) && (!gSetup.isSecondarySmartCardActive())) {
		    return SC_INACTIVE_PERIPHERAL;
		}
		if(gSetup.isAllFeaturesEnabled()&& gSetup.isBeeperEnabled()){
			this.reopenStreams();
		}
		if ((rv = checkDeviceState()) != 0 ) {
			return rv;
		}
		if((!needsSelect)&&((gSetup.getModeIndex() == 3) ||(gSetup.getModeIndex() == 4))){
			//already initialised, nothing to do
		} else {
			if (initializeCard() !=0 ) {
				return SC_INACTIVE_PERIPHERAL;
			}
		}
		return (outputStream != null) && (inputStream != null) ? 
			writeRecord(outputStream, inputStream, bRecNo, P2, stBinaryData, bResponseBuffer) : SC_FAILURE;
	}
	/**
	* This function selects the smartcard reader to use
	* @param iReaderType
	* The reader to use:</br>
	* SC_PrimarySCReader </br>
	* SC_SecondarySCReader</br>
	* @return Returns SC_SUCCESS when the reader was selected, SC_INACTIVE_PERIPHERAL when the reader
	* is not enabled, PARAM_ERROR for an unknown reader type, otherwise the device state error
	* (SC_ILLEGAL_LIBRARY or SC_INVALID_DEVICE_ID)
	*/
	public int iSelectSCReader(int iReaderType){
		// Only records the choice and sets needsSelect; nothing reaches the reader until the next
		// command runs initializeCard. Device state is checked first, so its error is returned
		// before iReaderType is looked at.
		int rv =  SC_FAILURE;
		if(gSetup.isAllFeaturesEnabled()&& gSetup.isBeeperEnabled()){
			this.reopenStreams();
		}
		if ((rv = checkDeviceState()) != 0 ) {
			return rv;
		}
		switch (iReaderType) {
		case SC_PrimarySCReader:
			rv = 0;
			if(gSetup.isPrimarySmartCardEnabled()){
				primaryMode = true;
				secondaryMode = false;
				needsSelect = true;
			}else{
				rv= SC_INACTIVE_PERIPHERAL;
			}
		break;

		case SC_SecondarySCReader:
			rv = 0;
			if(gSetup.isSecondarySmartCardEnabled()){
				primaryMode = false;
				secondaryMode = true;
				needsSelect = true;

			}
			else{
				rv=SC_INACTIVE_PERIPHERAL;
			}
		break;
		default:
			rv = PARAM_ERROR;
			break;
		}
		return rv;
	}
	/**
	* This function sends APDU command and receives APDU response.
	* @param stApduCommand
	* ASCII-HEX representation of the APDU Command
	* @param bRespData
	* Response Data is an OUT parameter and it is byte array of size 256.
	* @return Returns the Response length (ie., Actual_Reponse_Length + Status_Codes_Length). </br>
	* Status codes are: SW1 SW2.</br>
	* </br>
	* otherwise if it returns negative then the value mentioned in the following table
	* Error Return List:<ul>
	* <li>SmartCard.UNKNOWN_DRIVER
	* <li>SmartCard.IMPOSSIBLE_OP_DRIVER
	* <li>SmartCard.INCORRECT_ARGUMENTS
	* <li>SmartCard.UNKNOWN_READER_CMD
	* <li>SmartCard.RESP_BUFFER_OVERFLOW
	* <li>SmartCard.WRONG_RES_UPON_RESET
	* <li>SmartCard.MSG_LEN_EXCEEDS
	* <li>SmartCard.BYTE_READING_ERR
	* <li>SmartCard.CARD_POWERED_DOWN
	* <li>SmartCard.CMD_INCORRECT_PARAM
	* <li>SmartCard.INCORRECT_TCK_BYTE
	* <li>SmartCard.CARD_RESET_ERROR
	* <li>SmartCard.PROTOCOL_ERROR
	* <li>SmartCard.CARD_MALFUNCTION
	* <li>SmartCard.PARITY_ERROR
	* <li>SmartCard.CARD_ABORTED
	* <li>SmartCard.READER_ABORTED
	* <li>SmartCard.RESYNCH_SUCCESS
	* <li>SmartCard.PROTOCOL_PARAM_ERR
	* <li>SmartCard.ALREADY_CARD_POWERED_DOWN
	* <li>SmartCard.PCLINK_CMD_NOT_SUPPORTED
	* <li>SmartCard.INVALID_PROCEDUREBYTE
	* <li>SmartCard.MORE_DATA_SENT_OR_RECV
	* <li>SmartCard.CARD_RESP_ERROR
	* <li>SmartCard.CARD_REMOVED
	* <li>SmartCard.CARD_CONSUMING_MORE_POWER
	* </ul></br>
	*/
	public int iSendReceiveApduCommand(String stApduCommand , final byte[] bRespData){
		// stApduCommand reaches sendApduHex unchanged; Lc, Le and data length are not checked
		// against each other.
		int rv = SC_FAILURE;
		if(!gSetup.isFullyActivated()) {
			return  SC_DEMO_VERSION;
		}
		if ((gSetup.getModeIndex() == 3) && (!gSetup.isPrimarySmartCardEnabled())) {
		    return SC_INACTIVE_PERIPHERAL;
		}
		else if ((gSetup.getModeIndex() == 4) && (!gSetup.isSecondarySmartCardActive())) {
		    return SC_INACTIVE_PERIPHERAL;
		}
		if(gSetup.isAllFeaturesEnabled()&& gSetup.isBeeperEnabled()){
			this.reopenStreams();
		}
		if ((rv = checkDeviceState()) != 0 ) {
			return rv;
		}
		if((!needsSelect)&&((gSetup.getModeIndex() == 3) ||(gSetup.getModeIndex() == 4))){
			//already initialised, nothing to do
		} else {
			if (initializeCard() !=0 ) {
				return SC_INACTIVE_PERIPHERAL;
			}
		}
		
		return (outputStream != null) && (inputStream != null) ?
			sendApduHex(outputStream, inputStream, stApduCommand, bRespData): SC_FAILURE;
	} 
	/**
	* This function sets operating mode
	* @param iMode
	* Receives one Integer argument indicating the operating mode.
	* The type of Smardcard operating mode are as </br>
	* follows
	* Constants: <ul>
	* <li>SC_ISO_MODE
	* <li>SC_EMV_MODE</ul></br>
	*
	* @return Returns SC_SUCCESS when the mode was set, SC_FAILURE for an unexpected reply, PARAM_ERROR
	* for an unknown mode, otherwise if it returns negative then the value mentioned in the following table
	* Error Return List:<ul>
	* <li>SmartCard.UNKNOWN_DRIVER
	* <li>SmartCard.IMPOSSIBLE_OP_DRIVER
	* <li>SmartCard.INCORRECT_ARGUMENTS
	* <li>SmartCard.UNKNOWN_READER_CMD
	* <li>SmartCard.RESP_BUFFER_OVERFLOW
	* <li>SmartCard.WRONG_RES_UPON_RESET
	* <li>SmartCard.MSG_LEN_EXCEEDS
	* <li>SmartCard.BYTE_READING_ERR
	* <li>SmartCard.CARD_POWERED_DOWN
	* <li>SmartCard.CMD_INCORRECT_PARAM
	* <li>SmartCard.INCORRECT_TCK_BYTE
	* <li>SmartCard.CARD_RESET_ERROR
	* <li>SmartCard.PROTOCOL_ERROR
	* <li>SmartCard.CARD_MALFUNCTION
	* <li>SmartCard.PARITY_ERROR
	* <li>SmartCard.CARD_ABORTED
	* <li>SmartCard.READER_ABORTED
	* <li>SmartCard.RESYNCH_SUCCESS
	* <li>SmartCard.PROTOCOL_PARAM_ERR
	* <li>SmartCard.ALREADY_CARD_POWERED_DOWN
	* <li>SmartCard.PCLINK_CMD_NOT_SUPPORTED
	* <li>SmartCard.INVALID_PROCEDUREBYTE
	* <li>SmartCard.MORE_DATA_SENT_OR_RECV
	* <li>SmartCard.CARD_RESP_ERROR
	* <li>SmartCard.CARD_REMOVED
	* <li>SmartCard.CARD_CONSUMING_MORE_POWER
	* </ul></br>
	*/
	public int iSetOperatingMode(int iMode){
		int rv = SC_FAILURE;
		if(!gSetup.isFullyActivated()) {
			return  SC_DEMO_VERSION;
		}
		if ((gSetup.getModeIndex() == 3) && (!gSetup.isPrimarySmartCardEnabled())) {
		    return SC_INACTIVE_PERIPHERAL;
		}
		else if ((gSetup.getModeIndex() == 4) && (!gSetup.isSecondarySmartCardActive())) {
		    return SC_INACTIVE_PERIPHERAL;
		}
		if(gSetup.isAllFeaturesEnabled()&& gSetup.isBeeperEnabled()){
			this.reopenStreams();
		}
		if ((rv = checkDeviceState()) != 0 ) {
			return rv;
		}
		if((!needsSelect)&&((gSetup.getModeIndex() == 3) ||(gSetup.getModeIndex() == 4))){
			//already initialised, nothing to do
		} else {
			if (initializeCard() !=0) {
				return SC_INACTIVE_PERIPHERAL;
			}
		}
		
		if ((outputStream == null) || (inputStream == null)) {
			return  SC_FAILURE;
		}
		
		if ((iMode == SC_ISO_MODE) || (iMode == SC_EMV_MODE)) {
			String strCmd = "";
			// 270 bytes meets sendModeCommand's 260-byte minimum.
			byte[] arrRespData = new byte[270];

			// Both strings start with reader command 0x17, the byte getCardStatus sends, followed
			// by 00 and the mode byte.
			if (iMode == SC_ISO_MODE) {
				strCmd = "170047";
			} else if (iMode == SC_EMV_MODE) {
				strCmd = "170045";
			}
			rv = sendModeCommand(outputStream, inputStream, strCmd,
					arrRespData);
			// A negative code from sendModeCommand is returned as is. A first payload byte of 47
			// or 45 counts as success, whichever mode was requested.
			if (rv >= 1) {
				
				if (help) {
					Log.d(TAG, "Resp: "
					+ HexString.bufferToHex(arrRespData, 0, 1));
				}
				
				String strID = HexString.bufferToHex(arrRespData, 0, 1);
				
				if (strID.equals("47") || strID.equals("45")) {
					
					if (help) {
						Log.d(TAG, "Resp:.......... " + strID);
					}
					rv = 0;
				} else {
					rv = SC_FAILURE;
				}

			}

		} else {
			rv = PARAM_ERROR;
		}

		return rv;
	}
}
