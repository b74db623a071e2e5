package com.evdetra.api;
import android.os.SystemClock;
import android.util.Log;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

@SuppressWarnings({"deprecation", "unused"})
public class Printer {

	private static Timer timer;

	private static final String TAG = "Prowess SDK 1.1.7 Printer";
	private final static byte escapeByte = (byte) 0x8A;
	private final static byte startByte = (byte) 0x04;
	private final static byte endByte = (byte) 0x04;
	private final static byte fillByte = (byte) 0xC3;
	private static byte currentFont;

	// Font codes
	public static final byte PR_FONTLARGENORMAL = 1;
	public static final byte PR_FONTLARGEBOLD = 2;
	public static final byte PR_FONTSMALLNORMAL = 3;
	public static final byte PR_FONTSMALLBOLD = 4;
	public static final byte PR_FONTULLARGENORMAL = 5;
	public static final byte PR_FONTULLARGEBOLD = 6;
	public static final byte PR_FONTULSMALLNORMAL = 7;
	public static final byte PR_FONTULSMALLBOLD = 8;
	public static final byte PR_FONT180LARGENORMAL = 9;
	public static final byte PR_FONT180LARGEBOLD = 10;
	public static final byte PR_FONT180SMALLNORMAL = 11;
	public static final byte PR_FONT180SMALLBOLD = 12;
	public static final byte PR_FONT180ULLARGENORMAL = 13;
	public static final byte PR_FONT180ULLARGEBOLD = 14;
	public static final byte PR_FONT180ULSMALLNORMAL = 15;
	public static final byte PR_FONT180ULSMALLBOLD = 16;

	public static final byte BARCODE2OF5COMPRESSED = 0x01;
	public static final byte BARCODE2OF5UNCOMPRESSED = 0x02;
	public static final byte BARCODE3OF9COMPRESSED = 0x03;
	public static final byte BARCODE3OF9UNCOMPRESSED = 0x04;
	public static final byte BARCODEEAN13STANDARD = 0x05;


	// Error and returncodes
	public static final int PR_SUCCESS = 0;
	public static final int PR_FAIL = -1;
	private final static int minErrorCode = -6;

	public static final int PR_PAPER_OUT = -2;
	public static final int PR_PLATEN_OPEN = -3;
	public static final int PR_HIGH_HEADTEMP = -4;
	public static final int PR_LOW_HEADTEMP = -5;
	public static final int PR_IMPROPER_VOLTAGE = -7;
	public static final int PR_NO_DATA = -8;
	public static final int PR_BMP_FILE_NOT_FOUND = -9;
	public static final int PR_PARAM_ERROR = -10;
	public static final int PR_NO_RESPONSE = -11;
	public static final int PR_FONT_ORIENTATION_MISMATCH = -12;
	public static final int PR_LIMIT_EXCEEDED = -13;
	public static final int PR_CHARACTER_NOT_SUPPORTED = -14;

	// Library Authorisation Codes
	public static final int PR_DEMO_VERSION = -51;
	public static final int PR_ILLEGAL_LIBRARY = -50;
	public static final int PR_INACTIVE_PERIPHERAL = -52;
	public static final int PR_INVALID_DEVICE_ID = -53;

	// configuration
	private final static int maxPacketSize = 240;
	private static boolean initialized = false;
	static volatile boolean help = Setup.help;
	static volatile boolean cancelled = false;

	private TimerTask timerTask;

	private Timer printTimer;
	private TimerTask printTimerTask;

	private static boolean busy;

	private static Vector<PrintJob> jobQueue;

	byte[] rawData;
	byte[] pendingData;
	private byte[][] packets;

	private int fileType;
	private int colOffset;
	private int dataOffset;
	private int headerSize;
	private int width;
	private int height;
	private int bitsPerPixel;
	private int imageDataSize;

	Printer.DrainThread drainer;



	private InputStream inputStream;
	private OutputStream outputStream;

	byte status = 0;
	int lastError = 0;

	private int counter = 0;
	private long delay = 200L;
	
	volatile boolean readerStopped = false;

	private long timeout = 15000L;

	private boolean closed = false;

	
	Setup gSetup;


	public Printer(Setup curSetup, OutputStream output, InputStream input)
			throws Exception {

		if ((curSetup == null) || (output == null) || (input == null)) {
			throw new Exception("Null Parameters");
		}

		inputStream = input;
		outputStream = output;

		// The queue is static, so building another Printer replaces the queue that every instance
		// shares.
		jobQueue = new Vector<PrintJob>();

		gSetup = curSetup;

		// The printer and the mag stripe share the streams, so the mag stripe is switched off
		// while the printer owns them.
		gSetup.setMagStripeEnabled(false);


	} // end of printer


	
	private void reinitStreams () {
		// The input side is taken from the junk stream, not the normal input stream.
		inputStream = gSetup.getJunkStream();
		outputStream = gSetup.getOutputStream();
		gSetup.setMagStripeEnabled(false);			
		if (help)
			Log.d(TAG, "IO streams " + "Printer" + " re initialized");
	}


	private synchronized int checkDeviceStatus (){
		// Any activation mode not matched below leaves this default in place.
		int errorCode = PR_ILLEGAL_LIBRARY;	
		
		if (gSetup.isPrinterMagEnabled() == false){
			errorCode = PR_INACTIVE_PERIPHERAL;	
		} else if (gSetup.isLibLegal()) {																// Does Library work
			gSetup.initDevice(outputStream, inputStream);
			if(gSetup.getActivationMode() == Setup.ActivationMode.DEVICE_LIST) {
				if (gSetup.isDeviceVerified()){
					errorCode = PR_SUCCESS;
				} else {
					int ret = gSetup.verifyDevice(null, outputStream, inputStream);
					// Only a return of 10 counts as a verified device; every other value is
					// rejected.
					if(ret == 10) {									// Is this a valid device
						errorCode = PR_SUCCESS;
					} else {
						errorCode = PR_INVALID_DEVICE_ID;
					}
				}
			} else if(gSetup.getActivationMode() == Setup.ActivationMode.FULL_VERSION) {
				errorCode = PR_SUCCESS;
			} else if(gSetup.getActivationMode() == Setup.ActivationMode.DEMO_MODE){
				errorCode = PR_SUCCESS;
			}
		}				
		
		return errorCode;
	}



	// Reads and discards whatever arrives on the input stream until stopped
	class DrainThread extends Thread {

		private DrainThread() {

		}

		@Override
		public void run() {

			try {
				while (true) {
					int bytesReady = -1;

					// Every read and available() call locks the stream, so other code that locks
					// it cannot interleave with the drain.
					synchronized (inputStream) {
						bytesReady = inputStream.available();
					}

					SystemClock.sleep(50);
					
					if (bytesReady != 0 || readerStopped) {
						SystemClock.sleep(25);
						// The stop flag is checked after the extra sleep, so a stop set during
						// that pause ends the loop before any read.
						if (readerStopped == true) {
							break;
						}
					} else {
						continue;
					}

					if (bytesReady > 0 && readerStopped == false) {
						byte[] tmpBuffer = new byte[bytesReady];
						synchronized (inputStream) {
							// Reads only the byte count that available() reported, so the read is
							// not expected to block.
							inputStream.read(tmpBuffer);
						}
					}
					
				
					SystemClock.sleep(50);
				}
			} catch (Exception e) {
				// Any stream failure also marks the reader stopped, so callers see the thread as
				// ended.
				readerStopped = true;
				e.printStackTrace();

			}

			super.run();
		}
	}



	private class PrintJob {
		public String text;
		public boolean done;
		public boolean textMode;
		public byte fontCode;
		public byte[] binaryData;

		public PrintJob() {
			// A null binaryData together with textMode true means the job is split into text
			// lines.
			binaryData = null; // not a binary job unless set
			textMode = true;
		}
	}

// ALL HELPER METHODS...

	private void pauseBriefly() {
		if(help) Log.d(TAG, "<<<<<<<<< Doing Delay >>>>>>>>>>");
		try {
			// wait 3 seconds
			SystemClock.sleep(3000);
		} catch (Exception e) {
			// Ignore
			return;
		}
		if(help) Log.d(TAG, "<<<<<<<<< Done Delay >>>>>>>>>>>>");
	}


	private static final int maxLineLen = 42;	//	for normal mode
	private static final int maxDoubleWidthLine = 24; //	for base widthCmd Mode
	
// Builds one command per output line and sends them all. Each line keeps its font code as its
// first byte, so every packet carries its own font.
private int printAllJobs() {

	if (help) Log.e(TAG, ">>>>>>>>>>>>>>>>>>> loopToPrintRev ");

	int status = PR_NO_DATA;
	
	// See if we have anything to do
	int entries = jobQueue.size();
	int totalLength = 0;
	int totalLen = 0;
	byte fontCode = 0;
	
	if (jobQueue.isEmpty()) {
		status = PR_NO_DATA;
	} else {
		if (help) Log.d(TAG, ">>Total Elements: "+entries);
		try {
	
			String lines[];
			ArrayList<byte[]> alAllPacketsPrinter = new ArrayList<byte[]>();
			// Jobs are consumed in queue order, and the queue is not cleared here.
			for (int k = 0; k < jobQueue.size(); k++) {

				if(help) Log.d(TAG, ">>> " );
				boolean done;
				PrintJob printJob = jobQueue.get(k);

				fontCode = printJob.fontCode;
				if (printJob.textMode == false) {
					// Binary jobs skip line splitting; their data goes out whole behind the font
					// byte.
					alAllPacketsPrinter.add(prependByte(fontCode, printJob.binaryData));
					if(help) Log.d(TAG, ">>> >> > CONTINUING DUE TO BINARY DATA " );
					continue;
				} else {
					// A limit of -1 keeps trailing empty strings, so "a\n" gives two lines and
					// prints a blank line after "a".
					lines = printJob.text.split("\n", -1);
					done = printJob.done;
				}
				boolean isFontRotated = isFontRotated(printJob.fontCode);
				if(help) Log.d(TAG, "     >>> Current Font <" + HexString.bufferToHex(new byte[]{fontCode}) + ">, Orientation rev: " + isFontRotated);
				
				String[] stringToPrint;
				byte[] msg = null;
				if (isFontRotated == false){
					
					for (int single=0; single < lines.length; single++) {
						
						// The chunk width is 42 characters when done is set and 24 otherwise.
						if (done == true) {
							stringToPrint = splitIntoChunks(lines[single], maxLineLen);					
						} else {
							stringToPrint = splitIntoChunks(lines[single], maxDoubleWidthLine);
						}
						

						for(int dbl=0; dbl < stringToPrint.length; dbl++) {
							msg = stringToPrint[dbl].getBytes();
							msg = prependByte(fontCode, msg);
							if(help) Log.d(TAG, ">>> >> > " + stringToPrint[dbl]);

							alAllPacketsPrinter.add(msg);
							if(help) Log.d(TAG, ">>> " + HexString.bufferToHex(msg));
						}
					}
				} else {

					// rotated fonts print lines and chunks in reverse order
					for (int single=lines.length-1; single >= 0; single--) {
				
						
						if (done == true) {
							stringToPrint = splitIntoChunks(lines[single], maxLineLen);					
						} else {
							stringToPrint = splitIntoChunks(lines[single], maxDoubleWidthLine);
						}
						

						for(int dbl=stringToPrint.length-1; dbl >= 0; dbl--) {
							msg = stringToPrint[dbl].getBytes();
							msg = prependByte(fontCode, msg);
							if(help) Log.d(TAG, "<<< << < " + stringToPrint[dbl]);

							alAllPacketsPrinter.add(msg);
							if(help) Log.d(TAG, "<<< " + HexString.bufferToHex(msg));
						}
					}


				}
				
			}
			
			if(help) Log.d(TAG, "");
			
			if(help) Log.d(TAG, "<><><><><><><><><><><><><><><><><><><><><><><><><><><><>");
			if(help) Log.d(TAG, "");
			

			byte[][] allPacketsPrinter = new byte[alAllPacketsPrinter.size()][];

			for (int o=0; o < alAllPacketsPrinter.size(); o++) {
				allPacketsPrinter[o] = alAllPacketsPrinter.get(o); 
				// The log skips byte 0 because that is the font code, not text.
				if(help) Log.d(TAG, "===>>> <" + o + ">: " + new String(allPacketsPrinter[o], 1, allPacketsPrinter[o].length-1));
			}
			
		if(help) Log.e(TAG, "--------------------------------------------------------------------");
			
			
			totalLength = 0;
			for(int l=0; l < allPacketsPrinter.length; l++) {
				if(help) Log.d(TAG, "===>>> <" + l + ">: " + new String(allPacketsPrinter[l], 1, allPacketsPrinter[l].length-1));
				
				if(help) Log.d(TAG, ":::>>> Len: " + allPacketsPrinter[l].length + " " + HexString.bufferToHex(allPacketsPrinter[l]) + ", " + (l+1));
				// This total counts the font byte of every packet, before encoding.
				totalLength = totalLength + allPacketsPrinter[l].length;
			}
			
			if(help) Log.d(TAG, "Total Len: "+totalLength);
			if(help) Log.d(TAG, "" );
			
			if(help) Log.d(TAG, "<><><><><><><><><><><><><><><><><><><><><><><><><><><><>");
			if(help) Log.d(TAG, "");


			// Zero or one packet goes out as a single encoded command.
			if (allPacketsPrinter.length <= 1) { 
				ByteBuffer byteBuffer = new ByteBuffer();
				for(byte[] b:allPacketsPrinter) {
					byteBuffer.appendBytes(b);
				}
				byte[] rawData = byteBuffer.getBuffer();
				rawData = encodeCommand(rawData);
				

				String send = HexString.bufferToHex(rawData);
				
				if(help) Log.d(TAG, ">>>>>>>>>> " + send);
					
				
				byte[][] bufs = new byte[][] {rawData};
				status = sendPackets(bufs);
			
			} else {

				if(help) Log.d(TAG, ":::>>> Multiple Packets: "+ allPacketsPrinter.length + " Total Length: " + totalLength);
				// one line per command packet
				int q = allPacketsPrinter.length/1;
				int r = allPacketsPrinter.length%1;
				int lim = (r > 0) ? q+1 : q;
				if(help) Log.d(TAG, ":::>>> q:" + q + ", r:" + r + ", lim:" + lim);
				int indexByteBuffer = 0;


				byte[][] multiCmdPackets = new byte[lim][];
				ByteBuffer byteBuffer = new ByteBuffer();
				// Packet 0 is seeded here. Each later index first flushes the buffer holding the
				// previous packet, so slot n always receives packet n.
				byteBuffer.appendBytes(allPacketsPrinter[0]);	
				String dataLogger = "";
				
				String s;
				for (int i = 0; i < allPacketsPrinter.length; i++) {
					
					
					if(i == 0) {
						continue;
					} else {
						
						String dataCount = String.format(" i:%3d", i);
						s = dataLogger.concat(dataCount);
						dataLogger = s;

						
						if (i % 1 == 0 ) {
					
							indexByteBuffer = indexByteBuffer + 1;
							multiCmdPackets[indexByteBuffer - 1] = byteBuffer.getBuffer();
							String logString = dataLogger.concat(String.format(" >r:%2d Len: %d\n", r, multiCmdPackets[indexByteBuffer-1].length));

							
							s = "";
							dataLogger = s;
							
						
							s = dataLogger.concat("<").concat(new String(multiCmdPackets[indexByteBuffer-1])).concat(">");
							dataLogger = s;


							totalLen = totalLen + multiCmdPackets[indexByteBuffer-1].length;
							multiCmdPackets[indexByteBuffer-1] = encodeCommand(multiCmdPackets[indexByteBuffer-1]);
							
							if(help) Log.d(TAG, ">> " + logString + ", cmdLen: " + multiCmdPackets[indexByteBuffer-1].length);
							if(help) Log.i(TAG, ">> " + dataLogger);
							s = "";
							dataLogger = s;
							
						
							byteBuffer = new ByteBuffer();
						}
					
						byteBuffer.appendBytes(allPacketsPrinter[i]);
						// The last packet has no later index to flush it, so it is flushed here.
						// With 3 packets, index 1 flushes packet 0, index 2 flushes packet 1, then
						// this flushes packet 2, leaving indexByteBuffer at 3.
						if (i == allPacketsPrinter.length-1) { // last pkt
						
							indexByteBuffer = indexByteBuffer + 1;
							multiCmdPackets[indexByteBuffer - 1] = byteBuffer.getBuffer();
							String logString = dataLogger.concat(String.format(" >r:%2d Len: %d\n", r, multiCmdPackets[indexByteBuffer-1].length));
							

							
							s = "";
							dataLogger = s;
							
						
							s = dataLogger.concat("<").concat(new String(multiCmdPackets[indexByteBuffer-1])).concat(">");
							dataLogger = s;


							totalLen = totalLen + multiCmdPackets[indexByteBuffer-1].length;
							multiCmdPackets[indexByteBuffer-1] = encodeCommand(multiCmdPackets[indexByteBuffer-1]);
							
							if(help) Log.d(TAG, ">> " + logString + ", cmdLen: " + multiCmdPackets[indexByteBuffer-1].length);
							if(help) Log.i(TAG, ">> " + dataLogger); 
							s = "";
							dataLogger = s;
							
						
							byteBuffer = new ByteBuffer();
						}
					}

				}		
				// A count that matches lim means no slot of multiCmdPackets was left null before
				// sending.
				if (indexByteBuffer == lim) {
						if(help) Log.d(TAG, ":::>>> Total Now: " + totalLen );
						if(help) Log.d(TAG, ":::>>> Everthing looks ok....! " + indexByteBuffer);
					
				} else {
					if(help) Log.d(TAG, ":::>>> Everthing NOT ok....! " + indexByteBuffer);
				}

				

				status = sendPackets(multiCmdPackets);
			}
		  
		} catch (Exception e) {
			e.printStackTrace();
			status = 10;
		}
	}
	
	return status;
}

	
}
