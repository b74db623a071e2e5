/*
 * Drives a printer over an output and input stream pair taken from a Setup object. Each public
 * method checks activation through gSetup and may swap in the setup's streams. It then runs
 * checkDeviceStatus, switches the setup to mode 1 and calls a private worker, which writes a
 * command and spins on the input stream until bytes arrive or the static cancelled flag turns
 * true; startTimeout and stopTimeout bracket that wait. Text is queued as PrintJob entries in the
 * static jobQueue and is sent only by iStartPrinting, which cuts it into fixed-width chunks, each
 * prefixed with a font code. Bitmaps first pass through loadBmpHeader, which must run before any
 * converter because it fills width, height and the pixel-size flag they read; a threshold or 3x3
 * dither conversion then turns the pixels into 48-byte rows. flushJunkData runs a draining thread
 * before many commands so that stale input is not read as a reply.
 */
package com.evdetra.api;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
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
@SuppressWarnings({"deprecation", "unused"})
public class Printer {

	// Static, so one Timer reference is shared by every Printer instance: startTimeout replaces it
	// with a fresh Timer before a reply wait, and stopTimeout cancels and clears it when the wait
	// ends.
	private static Timer timer;

	private static final String TAG = "Prowess SDK 1.1.7 Printer";
	// The command bytes elsewhere in this class are written as literals. They begin with the same
	// value as escapeByte, 0x8A, and the framed text and image commands end with the 0x04 held in
	// endByte.
	private final static byte escapeByte = (byte) 0x8A;
	private final static byte startByte = (byte) 0x04;
	private final static byte endByte = (byte) 0x04;
	private final static byte fillByte = (byte) 0xC3;
	// Static font code chosen by the font tables in iPrinterAddData and iPrinterAddLine and copied
	// into the new job's fontCode. It keeps the last chosen value between calls and across
	// instances.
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
	// Indexes 9 to 16 map to font codes 0xD0 to 0xD7, which isFontRotated reports as rotated;
	// indexes 1 to 8 map to 0x90 to 0x97, which it does not. Because the add methods compare each
	// new job with the last queued one, a queue holds only one of the two groups at a time.
	public static final byte PR_FONT180LARGENORMAL = 9;
	public static final byte PR_FONT180LARGEBOLD = 10;
	public static final byte PR_FONT180SMALLNORMAL = 11;
	public static final byte PR_FONT180SMALLBOLD = 12;
	public static final byte PR_FONT180ULLARGENORMAL = 13;
	public static final byte PR_FONT180ULLARGEBOLD = 14;
	public static final byte PR_FONT180ULSMALLNORMAL = 15;
	public static final byte PR_FONT180ULSMALLBOLD = 16;

	// Barcode types accepted by printBarcode, which checks the range 1 to 5. Types 1, 2 and 5 take
	// digits only, at most 25, 12 and 12 characters. Types 3 and 4 take the isPrintable character
	// set, at most 25 and 12 characters.
	public static final byte BARCODE2OF5COMPRESSED = 0x01;
	public static final byte BARCODE2OF5UNCOMPRESSED = 0x02;
	public static final byte BARCODE3OF9COMPRESSED = 0x03;
	public static final byte BARCODE3OF9UNCOMPRESSED = 0x04;
	public static final byte BARCODEEAN13STANDARD = 0x05;


	// Error and returncodes
	public static final int PR_SUCCESS = 0;
	public static final int PR_FAIL = -1;
	private final static int minErrorCode = -6;

	// decodeStatus turns printer reply bytes into -2 to -5 and -7. The other negative codes come
	// from argument, file and reply checks inside this class, and 0 means success.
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
	// checkDeviceStatus yields -50, -52 or -53. The public methods also return the literal -51
	// when the setup is not fully activated, and the literal -52 when switching the setup to mode
	// 1 fails.
	public static final int PR_ILLEGAL_LIBRARY = -50;
	public static final int PR_INACTIVE_PERIPHERAL = -52;
	public static final int PR_INVALID_DEVICE_ID = -53;

	// configuration
	private final static int maxPacketSize = 240;
	private static boolean initialized = false;
	// Read once from Setup.help when the class is loaded. It gates nearly all logging, including
	// the hex dumps of every command and reply.
	static volatile boolean help = Setup.help;
	// Static and volatile so that another thread can end a wait. The reply loops clear it before
	// writing a command and, as soon as they see it set, return PR_NO_RESPONSE (-11), or null in
	// the case of the two string getters.
	static volatile boolean cancelled = false;

	private TimerTask timerTask;


	// Static line-width flag set by the font tables: true for indexes 3, 4, 7, 8, 11, 12, 15 and
	// 16. It is copied into PrintJob.done, where true selects 42-character lines and false selects
	// 24-character lines.
	private static boolean busy;

	// Static, yet every constructor call replaces it with a new empty Vector. All instances
	// therefore share the queue created by the most recently constructed Printer, and jobs queued
	// earlier are dropped.
	private static Vector<PrintJob> jobQueue;

	byte[] rawData;
	byte[] pendingData;
	private byte[][] packets;

	// BMP header values filled by loadBmpHeader. The converters read width and height for their
	// pixel loops, so a converter must run after a successful loadBmpHeader on the same stream.
	private int fileType;
	private int colOffset;
	private int dataOffset;
	private int headerSize;
	private int width;
	private int height;
	private int bitsPerPixel;
	private int imageDataSize;

	DrainThread drainer;



	private InputStream inputStream;
	private OutputStream outputStream;

	byte status = 0;
	// Returned by iGetReturnCode. The string getters and bGetBmpPackets return null on failure and
	// report the reason only through this field.
	int lastError = 0;

	
	// Volatile handshake with DrainThread. flushJunkData clears it and then waits until it is
	// true; the thread sets it when its stream throws, stopReader sets it, and the drain loop
	// exits once it sees it.
	volatile boolean readerStopped = false;


	// True when the loaded BMP has 24 bits per pixel (3 bytes per pixel) and false for 32 bits (4
	// bytes). The converters use it as the step between pixels in the buffered data.
	private boolean closed = false;

	
	Setup gSetup;
	private Timer pollTimer;
	private TimerTask pollTask;
	// queryIdentity, printGraphicsPackets and getBatteryStatus reset it to 0. sendPackets sets it
	// to the position where sending stopped.
	private int packetCount = 0;
	// Delay before the task from newPollTask runs, once, after startReader has started the
	// draining thread.
	private long pollIntervalMs = 200L;
	// How long startTimeout waits before its timeout task runs: 15 seconds for each reply wait.
	private long timeoutMs = 15000L;


	// Stores the streams and the setup, replaces the shared job queue and disables the mag stripe
	// flag; nothing is written to the printer here. A null argument throws a plain Exception with
	// the message "Null Parameters".
	public Printer(Setup curSetup, OutputStream output, InputStream input)
			throws Exception {

		if ((curSetup == null) || (output == null) || (input == null)) {
			throw new Exception("Null Parameters");
		}

		inputStream = input;
		outputStream = output;

		jobQueue = new Vector<PrintJob>();

		gSetup = curSetup;

		gSetup.setMagStripeEnabled(false);


	} // end of printer


	
	// Switches to the setup's streams, using its junk stream as the reply input, and clears the
	// mag stripe flag as the constructor does. The public methods call this while the setup
	// reports both all features and the mag stripe enabled.
	private void reinitStreams () {
		inputStream = gSetup.getJunkStream();
		outputStream = gSetup.getOutputStream();
		gSetup.setMagStripeEnabled(false);			
		if (help)
			Log.d(TAG, "IO streams " + "Printer" + " re initialized");
	}


	// Returns -52 when gSetup.isPrinterMagEnabled() is false, and otherwise -50 unless the library
	// is legal. For a legal library it initialises the device on the current streams. It returns 0
	// in FULL_VERSION and DEMO_MODE. In DEVICE_LIST mode it returns 0 for a device already
	// verified or when verifyDevice returns exactly 10, and -53 otherwise. Any other activation
	// mode keeps -50. Being synchronized, two checks on one instance never overlap.
	private synchronized int checkDeviceStatus (){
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

		/**
		 * Samples available() and sleeps 50 ms; with nothing there and no stop request it loops
		 * again. After it sees bytes it waits 25 ms more and then reads exactly the count sampled
		 * before the waits, discarding them; later bytes are left for the next pass. A stop
		 * request ends the loop after the 25 ms wait. An exception from the stream ends the loop
		 * too and sets readerStopped, which also releases flushJunkData.
		 */
		@Override
		public void run() {

			try {
				while (true) {
					int bytesReady = -1;

					// Locks the same stream object that the reply loops lock, so a drain read and
					// a reply read do not run at the same time.
					synchronized (inputStream) {
						bytesReady = inputStream.available();
					}

					SystemClock.sleep(50);
					
					if (bytesReady != 0 || readerStopped) {
						SystemClock.sleep(25);
						if (readerStopped == true) {
							break;
						}
					} else {
						continue;
					}

					if (bytesReady > 0 && readerStopped == false) {
						byte[] tmpBuffer = new byte[bytesReady];
						synchronized (inputStream) {
							inputStream.read(tmpBuffer);
						}
					}
					
				
					SystemClock.sleep(50);
				}
			} catch (Exception e) {
				readerStopped = true;
				e.printStackTrace();

			}

			// Thread.run with no Runnable target does nothing, so this returns at once.
			super.run();
		}
	}



	// One queued print request. A text job carries text and is cut into chunks at print time. A
	// binary job, with textMode false, carries binaryData that is already padded to a full line.
	// done holds the line-width flag: true means 42 characters and false means 24.
	private class PrintJob {
		public String text;
		public boolean done;
		public boolean textMode;
		public byte fontCode;
		public byte[] binaryData;

		public PrintJob() {
			binaryData = null; // not a binary job unless set
			textMode = true;
		}
	}

// ALL HELPER METHODS...

	private void pauseBriefly() {
		// Blocks the calling thread for 3000 ms, logging before and after when help is set.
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


	// Chunk widths for text jobs: 42 characters when the job's done flag is true and 24 otherwise.
	// loopToPrintRev writes the same two numbers as literals.
	private static final int maxLineLen = 42;	//	for normal mode
	private static final int maxDoubleWidthLine = 24; //	for base widthCmd Mode
	
// Sends the queue when its fonts are rotated. It builds one message per chunk, made of the font
// code byte followed by the chunk's bytes, and sends each message as its own framed command
// through sendPackets. Returns PR_NO_DATA (-8) for an empty queue, the sendPackets status
// otherwise, and 10 if building throws.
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
			// Messages from all jobs are collected first; nothing is written until the whole list
			// is built.
			for (int k = 0; k < jobQueue.size(); k++) {

				if(help) Log.d(TAG, ">>> " );
				boolean done;
				PrintJob printJob = jobQueue.get(k);

				fontCode = printJob.fontCode;
				// A binary job becomes one message as it is, with no splitting or reversal, even
				// in rotated mode.
				if (printJob.textMode == false) {
					alAllPacketsPrinter.add(prependByte(fontCode, printJob.binaryData));
					if(help) Log.d(TAG, ">>> >> > CONTINUING DUE TO BINARY DATA " );
					continue;
				} else {
					// Limit -1 keeps trailing empty strings, so "AB\n" gives ["AB", ""].
					// splitIntoChunks turns the empty part into a full line of spaces, so a
					// trailing newline prints a blank line.
					lines = printJob.text.split("\n", -1);
					done = printJob.done;
				}
				// Checked per job. Because the add methods reject a change of orientation, the
				// result matches that of the first job, which sent control here.
				boolean isFontRotated = isFontRotated(printJob.fontCode);
				if(help) Log.d(TAG, "     >>> Current Font <" + HexString.bufferToHex(new byte[]{fontCode}) + ">, Orientation rev: " + isFontRotated);
				
				String[] stringToPrint;
				byte[] msg = null;
				if (isFontRotated == false){
					
					for (int single=0; single < lines.length; single++) {
						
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
				
						
						// Lines are taken last first. For a 30-character line at width 24, the
						// reversed inner loop sends the 6-character chunk, padded with 18 spaces,
						// before the first 24 characters.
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
				// The log starts at index 1 to skip the font code byte and show only the text.
				if(help) Log.d(TAG, "===>>> <" + o + ">: " + new String(allPacketsPrinter[o], 1, allPacketsPrinter[o].length-1));
			}
			
		if(help) Log.e(TAG, "--------------------------------------------------------------------");
			
			
			totalLength = 0;
			for(int l=0; l < allPacketsPrinter.length; l++) {
				if(help) Log.d(TAG, "===>>> <" + l + ">: " + new String(allPacketsPrinter[l], 1, allPacketsPrinter[l].length-1));
				
				if(help) Log.d(TAG, ":::>>> Len: " + allPacketsPrinter[l].length + " " + HexString.bufferToHex(allPacketsPrinter[l]) + ", " + (l+1));
				// totalLength only feeds the log; the commands sent are built separately below.
				totalLength = totalLength + allPacketsPrinter[l].length;
			}
			
			if(help) Log.d(TAG, "Total Len: "+totalLength);
			if(help) Log.d(TAG, "" );
			
			if(help) Log.d(TAG, "<><><><><><><><><><><><><><><><><><><><><><><><><><><><>");
			if(help) Log.d(TAG, "");


			// Every job yields at least one message, so this branch means exactly one message: it
			// is framed alone by encodeCommand and sent as a single packet.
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
				// The group size here is 1: q equals the message count, r is 0 and lim equals q,
				// giving one command per message. For 3 messages lim is 3.
				int r = allPacketsPrinter.length%1;
				int lim = (r > 0) ? q+1 : q;
				if(help) Log.d(TAG, ":::>>> q:" + q + ", r:" + r + ", lim:" + lim);
				int indexByteBuffer = 0;


				byte[][] multiCmdPackets = new byte[lim][];
				ByteBuffer byteBuffer = new ByteBuffer();
				// Message 0 is preloaded. At each later index, the buffer holding message i-1 is
				// closed and framed before message i is appended, and the last index also closes
				// its own buffer. For 3 messages, i=1 closes message 0, i=2 closes message 1 and
				// then, as the last index, closes message 2, leaving indexByteBuffer at 3.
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
							// Each closed buffer is framed by encodeCommand as 0x8A 0xC3, the
							// message bytes, then 0x04.
							multiCmdPackets[indexByteBuffer-1] = encodeCommand(multiCmdPackets[indexByteBuffer-1]);
							
							if(help) Log.d(TAG, ">> " + logString + ", cmdLen: " + multiCmdPackets[indexByteBuffer-1].length);
							if(help) Log.i(TAG, ">> " + dataLogger);
							s = "";
							dataLogger = s;
							
						
							byteBuffer = new ByteBuffer();
						}
					
						byteBuffer.appendBytes(allPacketsPrinter[i]);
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
				// This comparison only chooses a log line; the commands are sent whatever it
				// finds.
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
			// Any exception while building gives 10, which is neither 0 nor a PR_ code, so
			// processJobs stops repeating.
			status = 10;
		}
	}
	
	return status;
}

    
    /**
     * Builds the packets of the queued jobs and sends them, grouped four
     * messages to a command.
     */
    private int loopToPrintRev()
    {
    	// Used by processJobs when the first job's font is not rotated. Messages are built as in
    	// printAllJobs, but in forward order. Up to four messages are concatenated into one
    	// encodeCommand frame, and longer lists are cut into frames of four. Returns PR_NO_DATA
    	// (-8) for an empty queue, the sendPackets status, or 10 on an exception.
    	if (help) Log.e(TAG, ">>>>>>>>>>>>>>>>>>> loopToPrintRev ");
    	int returnValue;
 
    	int totalSize = jobQueue.size();
    	
    
		if(jobQueue.isEmpty())
    	{
    		returnValue = PR_NO_DATA;
    	}
    	else
    	{
        	
    		if (help) Log.d(TAG, ">>Total Elements: "+totalSize);
    		
	    	try
	    	{
	    		
	    		List<byte[]> arrayMessages = new ArrayList<byte[]>();
	    		
	    		PrintJob tmp;
	    		byte fontCode;
	    		byte[] message = null;
	    		
	    		for(int i=0;i < jobQueue.size();i=i+1)
		    	{
	    			if(help)  Log.d(TAG, ">>> ");
	    			tmp = jobQueue.get(i);
		    		fontCode = tmp.fontCode;
		    		
		    		if (tmp.textMode == false)
		        	{
		    			arrayMessages.add(prependByte(fontCode,tmp.binaryData));
		        		if (help) Log.d(TAG, ">>> >> > CONTINUING DUE TO BINARY DATA ");
		        		continue;
		        	}
		    		boolean valDone;
			    	String[] aLongerStringsToPush = tmp.text.split("\n", -1);
			    	valDone   = tmp.done;
			    	boolean fontRotated = isFontRotated(tmp.fontCode);		    	
			    	 
			    	if (help) Log.d(TAG, "     >>> Current Font <"+HexString.bufferToHex(new byte[]{fontCode})+">, Orientation rev: "+fontRotated);
			    	
			    	String []sp = null ;
			    	String line;
			    	if (!fontRotated)
					{
				    	for (int j=0;j<aLongerStringsToPush.length;j=j+1)
				    	{ 	
				    		line = aLongerStringsToPush[j];    		
				    		if(valDone)
				        	{
				    			sp = splitIntoChunks(line,42);
				        	}
				    		else
				        	{
				        		sp = splitIntoChunks(line,24);
				        	}
				    		
				    		for(int q = 0;q<sp.length;q=q+1)
				        	{
				    			message = prependByte(fontCode,sp[q].getBytes());
				        		if (help) Log.d(TAG, ">>> >> > "+sp[q]);
				        		arrayMessages.add(message);
				        		if (help) Log.d(TAG, ">>> "+HexString.bufferToHex(message));
				        	}			    		
				    	}
					}
			    	else
					{
			    		// rotated fonts are printed in reverse order
				    	for (int j=aLongerStringsToPush.length-1;j>=0;j=j-1)
				    	{ 	
				    		line = aLongerStringsToPush[j];    		
				    		if(valDone)
				        	{
				    			sp = splitIntoChunks(line,42);
				        	}
				    		else
				        	{
				        		sp = splitIntoChunks(line,24);
				        	}
				    		
				    		for(int q = sp.length-1;q>=0;q=q-1)
				        	{
				    			message = prependByte(fontCode,sp[q].getBytes());
				        		if (help) Log.d(TAG, "<<< << < "+sp[q]);
				        		arrayMessages.add(message);
				        		if (help) Log.d(TAG, "<<< "+HexString.bufferToHex(message));
				        	}			    		
				    	}					
					}		    	
		    	}
	    		
	    		if (help) Log.d(TAG, "");
	    		if (help) Log.d(TAG, "<><><><><><><><><><><><><><><><><><><><><><><><><><><><>");
	    		if (help) Log.d(TAG, "");
	    			    		
	    		byte[][] arrayPackets = new byte[arrayMessages.size()][];
	    		for(int p = 0;p<arrayMessages.size();p=p+1)
				{		
	    			arrayPackets[p] = arrayMessages.get(p);
	    			if (help) Log.d(TAG, "===>>> <"+p+">: "+new String(arrayPackets[p],1,arrayPackets[p].length-1));
				}    		
	    		
	    		if (help) Log.e(TAG, "--------------------------------------------------------------------");
	    		
	    		int counterDebug =0;
	    		for(int p = 0;p<arrayPackets.length;p=p+1)
				{		
	    			if (help) Log.d(TAG, "===>>> <"+p+">: "+new String(arrayPackets[p],1,arrayPackets[p].length-1));
	    			if (help) Log.d(TAG, ":::>>> Len: "+arrayPackets[p].length+" "+HexString.bufferToHex(arrayPackets[p])+
	    					", "+(p+1));
	    			counterDebug = counterDebug + arrayPackets[p].length;
				}		    		
	    		
	    		if (help) Log.d(TAG, "Total Len: "+counterDebug);
	    		
	    		if (help) Log.d(TAG, "");
	    		if (help) Log.d(TAG, "<><><><><><><><><><><><><><><><><><><><><><><><><><><><>");
	    		if (help) Log.d(TAG, "");
	    		
	    		// Four or fewer messages become a single frame with the messages back to back. For
	    		// example, three 25-byte messages give 8A C3, then 75 bytes, then 04: 78 bytes in
	    		// all.
	    		if (arrayPackets.length <=4)
				{
	    			ByteBuffer b = new ByteBuffer();    			
	    			
	    			for(int p = 0;p<arrayPackets.length;p=p+1)
	    			{
	    				b.appendBytes(arrayPackets[p]);	    								
	    			}
		    		
	    			byte[] cmd = encodeCommand(b.getBuffer());
	    			if (help) Log.d(TAG,">>>>>>>>>> "+HexString.bufferToHex(cmd));	
	    			return sendPackets(new byte[][]{cmd});	    			
				}
	    		else
				{
	    			if (help) Log.d(TAG, ":::>>> Multiple Packets: "+arrayPackets.length+" Total Length: "+counterDebug);
	    			
	    			ByteBuffer b = null;
	    			
	    			// For 10 messages, quot is 2, rest is 2 and lim is 3, and the frames hold
	    			// messages 0-3, 4-7 and 8-9. For 8 messages, lim is 2 and the last frame holds
	    			// messages 4-7.
	    			int quot = arrayPackets.length/4; 
	    			int rest = arrayPackets.length%4;
	    			
	    			int lim = (rest>0?quot+1:quot);
	    			
	    			if (help) Log.d(TAG, ":::>>> q:"+quot+", r:"+rest+", lim:"+lim);	    			
	    			
	    			byte[][] arrayCmds = new byte[lim][];
	    			int counterElements =0;
	    			int counterGrouped =0;
	    			
	    			b = new ByteBuffer();
	    			b.appendBytes(arrayPackets[0]);	    
	    			
	    			String output = "";
	    			
	    			for ( int i = 0; i < arrayPackets.length; i=i+1)
	    			{	    				
	    				if (i==0) 
	    				{    					
	    					continue;
	    				}
	    				output=output.concat(String.format(" i:%3d", i));	
	    			
	    				
	    				// At every index divisible by 4, the buffer holding the previous four
	    				// messages is framed before message i starts the next group. The
	    				// last-index check below frames whatever remains, and that buffer holds at
	    				// least message i.
	    				if ( i%4 == 0 )
						{	    					
							arrayCmds[counterElements] = b.getBuffer();
							output=output.concat(String.format(" >r:%2d Len: %d\n", rest, arrayCmds[counterElements].length));
							String temp = "";
							temp = temp.concat("<"+new String(arrayCmds[counterElements])+">");							
							counterElements = counterElements + 1;							
							counterGrouped =  counterGrouped  + arrayCmds[counterElements-1].length;
	
							arrayCmds[counterElements - 1] = encodeCommand(arrayCmds[counterElements-1]);
							
							if (help) Log.d(TAG, ">> "+output+", cmdLen: "+arrayCmds[counterElements-1].length);
							if (help) Log.i(TAG, ">> "+temp);
							output="";
							b = new ByteBuffer();
						}
	    				
	    				b.appendBytes(arrayPackets[i]);
	    				if ( i == (arrayPackets.length - 1) )
						{
	    					arrayCmds[counterElements] = b.getBuffer();
	    					output=output.concat(String.format(" >r:%2d Len: %d\n", rest, arrayCmds[counterElements].length));
							String temp = "";
							temp = temp.concat("<"+new String(arrayCmds[counterElements])+">");
	    					
							counterElements = counterElements + 1;
							counterGrouped =  counterGrouped  + arrayCmds[counterElements-1].length;
	    					
	    					arrayCmds[counterElements-1] = encodeCommand(arrayCmds[counterElements-1]);
	    					if (help) Log.d(TAG, ">> "+output+", cmdLen: "+arrayCmds[counterElements-1].length);
	    					if (help) Log.i(TAG, ">> "+temp);
	    					output="";
	    					b = new ByteBuffer();
						}	
	    			}

	    			if (counterElements == lim)
					{
	    				if (help) Log.d(TAG, ":::>>> Total Now: "+counterGrouped);
	    				if (help) Log.d(TAG, ":::>>> Everthing looks ok....! "+counterElements);
					}
	    			else
					{
	    				if (help) Log.d(TAG, ":::>>> Everthing NOT ok....! "+counterElements);
					}
	    			
	    			return sendPackets(arrayCmds);
	    			
				}			
	    	}  	
		    catch(Exception e)
		    {
		       e.printStackTrace();
		       returnValue=10;
		    }
    	}
	    return returnValue;
    }


   // Prints a 384-pixel-wide BMP as a 3x3 ordered dither. It buffers the rest of r, since
   // loadBmpHeader has already consumed 54 bytes, and takes a lightness value per pixel.
   // packNineThresholds turns each 3x3 block into 9 dots, and the dots are packed into 48-byte
   // rows. The rows are then turned upside down and sent through frameDiagnoseCommand and
   // sendBytes, in 9984-byte pieces when larger. The file argument is not read.
   private int ditherAndPrintImage(File file, OutputStream s, InputStream r) {
      int ret = 0;
      int bytesPerPixel = 0;
      byte[] imagePixels = null;
      int[] rgb = new int[4];

      try {
         int[] bmpBuffer = null;
         bmpBuffer = new int[width * height / 8];

         if (help)
            Log.d(TAG, "Width: " + this.width + ", Height: " + this.height);
         // Same size rule as loadBmpHeader; other sizes log an error and return
         // PR_BMP_FILE_NOT_FOUND (-9).
         if (this.width == 384 && (this.height % 2 == 0)) {
            if (closed) {
               bytesPerPixel = 3;
            } else {
               bytesPerPixel = 4;
            }

            if (help)
               Log.d(TAG, ">>>>>>>> AFTER new size.....< 2 >....!");
             byte[] readData = new byte[8192];
            int len = 0;
            if (help)
               Log.d(TAG, ">>>>>>>> AFTER new size.....< 2a >....!");

            ByteBuffer byteBuffer = new ByteBuffer();

            // read returns -1 at end of stream, so the whole remainder of the stream is buffered;
            // each append is given len, the count this read actually returned.
            while ((len = r.read(readData)) >= 0) {
               byteBuffer.appendBytes(readData, len);
            }

            imagePixels = byteBuffer.getBuffer();

            if (help)
               Log.d(TAG, ">>>>>>>> AFTER new size.....< 2b >....!");
            int srcOffset = 0;
            int[] intConv = new int[width * height];

            // Pixels are taken in buffer order from offset 0, with a stride of 3 or 4 bytes. A
            // 384-pixel row of 3 or 4 bytes per pixel is 1152 or 1536 bytes, both multiples of 4,
            // so BMP rows carry no padding bytes here.
            for (int intPx = 0; intPx < width * height; ++intPx) {
               rgb[0] = (imagePixels[srcOffset] & 255);
               rgb[1] = (imagePixels[srcOffset + 1] & 255);
               rgb[2] = (imagePixels[srcOffset + 2] & 255);
               srcOffset += bytesPerPixel;
               // Lightness is the mean of the largest and smallest of the three bytes, so (200,
               // 100, 50) gives 125. BMP stores pixels blue, green, red, but min and max do not
               // depend on that order.
               int avg = midpoint3(rgb[0], rgb[1], rgb[2]);
               if (avg < 0) {
                  avg = 0;
               }

               if (avg > 255) {
                  avg = 255;
               }

               intConv[intPx] = avg;
            }
            if (help)
               Log.e(TAG, "Dither Relative Pixel Idea....! " + intConv.length);

            try {
               int origHeight = this.height;
               int blockSize = 3;
               int paddedHeight = origHeight;
               if (origHeight % blockSize != 0) {
                  // Rounds the height up to a multiple of 3; for example, 100 becomes 102. The
                  // block loop covers every padded block row, so the last image row is dithered.
                  paddedHeight = origHeight + (blockSize - origHeight % blockSize); /** new height*/
               }

               // Rows past the real height stay 0 in tmpBmpBuffer, which heightToRange maps to
               // level 0, so padding rows come out with all dots set. They are not copied when the
               // rows are reversed below, and those slots of the output stay 0.
               int[] tmpBmpBuffer = new int[paddedHeight * 384];
               int lineSize = 48;
               bmpBuffer = new int[paddedHeight * lineSize];
               System.arraycopy(intConv, 0, tmpBmpBuffer, 0, intConv.length);
               ByteBuffer byteBuffer2 = new ByteBuffer();
               int pixelIndex = 0;

               // One pass per 3-row band. A height of 102 gives 34 bands, each adding three
               // 48-byte lines, so 144 bytes per band and 4896 bytes in total.
               for (int i = 0; i < paddedHeight / blockSize; ++i) {
                  ByteBuffer line1 = new ByteBuffer();
                  ByteBuffer line2 = new ByteBuffer();
                  ByteBuffer line3 = new ByteBuffer();
                  int e1Data = 0;
                  int e2Data = 0;
                  int e3Data = 0;
                  int bIndex = 0;

                  for (int j = 0; j < this.width; j += blockSize) {
                     // c1 to c3 are three neighbouring pixels of the band's first row, c4 to c6
                     // the same columns one row down (+384), and c7 to c9 the same columns two
                     // rows down (+768). Each is turned into a level from 0 to 9 before
                     // thresholding.
                     int c1 = tmpBmpBuffer[pixelIndex];
                     c1 = this.heightToRange(c1);
                     int c2 = tmpBmpBuffer[pixelIndex + 1];
                     c2 = this.heightToRange(c2);
                     int c3 = tmpBmpBuffer[pixelIndex + 2];
                     c3 = this.heightToRange(c3);
                     int c4 = tmpBmpBuffer[pixelIndex + 384];
                     c4 = this.heightToRange(c4);
                     int c5 = tmpBmpBuffer[pixelIndex + 385];
                     c5 = this.heightToRange(c5);
                     int c6 = tmpBmpBuffer[pixelIndex + 386];
                     c6 = this.heightToRange(c6);
                     int c7 = tmpBmpBuffer[pixelIndex + 768];
                     c7 = this.heightToRange(c7);
                     int c8 = tmpBmpBuffer[pixelIndex + 769];
                     c8 = this.heightToRange(c8);
                     int c9 = tmpBmpBuffer[pixelIndex + 770];
                     c9 = this.heightToRange(c9);
                     pixelIndex += blockSize;
                     // rBlock[0], rBlock[1] and rBlock[2] hold the block's dots for rows 1, 2 and
                     // 3, in bits 0x800000, 0x400000 and 0x200000.
                     int[] rBlock = packNineThresholds(c1, c2, c3, c4, c5, c6, c7, c8, c9);
                     int e1Entry = rBlock[0];
                     int e2Entry = rBlock[1];
                     int e3Entry = rBlock[2];
                     int bitsPerGroup = 8 * blockSize;
                     // bIndex is always a multiple of 3 below 24 here, so one of the listed cases
                     // matches. The block's three bits are shifted right by bIndex, moving them
                     // from bits 23-21 down to bits 23-bIndex through 21-bIndex, and eight blocks
                     // fill all 24 bits.
                     switch (bIndex % bitsPerGroup) {
                        case 0:
                        case 3:
                        case 6:
                        case 9:
                        case 12:
                        case 15:
                        case 18:
                        case 21:

                           e1Data |= e1Entry >> bIndex % bitsPerGroup;
                           e2Data |= e2Entry >> bIndex % bitsPerGroup;
                           e3Data |= e3Entry >> bIndex % bitsPerGroup;
                           break;
                     }

                     bIndex += blockSize;
                     // Every 8 blocks (24 pixels), each of the three rows emits its 24 bits as
                     // three bytes, most significant byte first. A 384-pixel row gives 16 groups
                     // and 48 bytes.
                     if (bIndex == bitsPerGroup) {
                        line1.appendByte((byte) (e1Data >> 16 & 255));
                        line2.appendByte((byte) (e2Data >> 16 & 255));
                        line3.appendByte((byte) (e3Data >> 16 & 255));
                        line1.appendByte((byte) (e1Data >> 8 & 255));
                        line2.appendByte((byte) (e2Data >> 8 & 255));
                        line3.appendByte((byte) (e3Data >> 8 & 255));
                        line1.appendByte((byte) (e1Data & 255));
                        line2.appendByte((byte) (e2Data & 255));
                        line3.appendByte((byte) (e3Data & 255));
                        e1Data = 0;
                        e2Data = 0;
                        e3Data = 0;
                        bIndex = 0;
                     }
                  }

                  // skip the two further source rows of this block row
                  pixelIndex += 768;
                  byte[] bLine1 = line1.getBuffer();
                  byte[] bLine2 = line2.getBuffer();
                  byte[] bLine3 = line3.getBuffer();
                  if (help) {
                     Log.d(TAG, "DITHER bLine1 = :" + bLine1.length);
                     Log.d(TAG, "DITHER bLine2 = :" + bLine2.length);
                     Log.d(TAG, "DITHER bLine3 = :" + bLine3.length);
                  }
                  // The band's rows are appended in the order row 1, row 2, row 3, so byteBuffer2
                  // keeps the row order of the file.
                  byteBuffer2.appendBytes(bLine1);
                  byteBuffer2.appendBytes(bLine2);
                  byteBuffer2.appendBytes(bLine3);
               }
               byte[] byteArr = byteBuffer2.getBuffer();
               if (help)
                  Log.d(TAG, "DITHER Ends.... : " + byteArr.length + ", LenExp: " + bmpBuffer.length);
               // bmpBuffer was sized paddedHeight * 48, which equals byteArr's length for
               // 384-pixel rows, so every slot is filled.
               for (int i = 0; i < byteArr.length; ++i) {
                  bmpBuffer[i] = (byteArr[i] & 255);
               }

            } catch (Exception e) {
               if (help) {
                  Log.e(TAG, "DIETHER RELATIVE IDEA FAILED....!");
                  e.printStackTrace();
               }
               // Any exception in the dither step returns PR_FAIL (-1) before anything is sent.
               return PR_FAIL;
            }
         } else {
            Log.e(TAG, "Size not Supported  Width: " + this.width + ", Height: " + this.height);
            return PR_BMP_FILE_NOT_FOUND;
         }
         // On the path that reaches this point, the source stream is closed before anything is
         // sent.
         if (r != null) {
            try {
               r.close();
            } catch (Exception ignored) {
            }
         }

         // bmpBuffer holds paddedHeight * 48 entries, so on this path the remainder is 0 and the
         // check passes.
         int mod = bmpBuffer.length % 48;
         int outIndex = 0;
         if (help) Log.d(TAG, "~~~~~~~~~~~~~~~~~~~~");
         if (help) Log.e(TAG, "infoWidth : " + this.width + ", infoHeight : " + this.height);
         if (help)
            Log.e(TAG, "The bmpbuffer after decoding - Length: " + bmpBuffer.length + ", is multiple of 48....> " + mod);
         if (help) Log.d(TAG, "~~~~~~~~~~~~~~~~~~~~");
         if (mod != 0) {
            return PR_BMP_FILE_NOT_FOUND;
         } else {
            // dstW is 48 bytes per row. The loop below writes source row height-1 first, so the
            // row stored last in the file comes out first; for a BMP with a positive height, that
            // is the top of the picture.
            int dstW = this.width / 8;
            byte[] hexBuff = new byte[bmpBuffer.length];
            byte[] newBuff = new byte[bmpBuffer.length];
            int k = 0;

            for (k = 0; k < bmpBuffer.length; ++k) {
               hexBuff[k] = (byte) (bmpBuffer[k] & 255);
            }
            if (help) Log.d(TAG, "~~~~~~~~~~~~~~~~~~~~");
            if (help) Log.d(TAG, "TRY....\n");

            int srcIndex = 0;
            int rowsDone = 0;

            // copy the rows in reverse order
            for (int row = 0; row < this.height; row++) {
               for (k = 0; k < this.width / 8; k++) {
                  srcIndex = dstW * (this.height - 1 - rowsDone) + k;
                  newBuff[outIndex] = hexBuff[srcIndex];
                  outIndex++;
               }
               rowsDone++;
            }

            // 9984 bytes is 208 rows of 48 bytes.
            int MAX_SIZE_OF_PACKET = 9984;
            if (help)
               Log.e(TAG, new StringBuilder(" = = = = = = = = = = = ============ PACKET SIZE is : ").append(MAX_SIZE_OF_PACKET).toString());

            int i;
            if (help) Log.d(TAG, "\n OlD is stoppedTRY....\n");
            if (help) Log.d(TAG, "The Command is: ");
            // A small image goes out in one frame: 8A C6 9A, two length bytes, the data, then 04.
            // sendBytes returns 0 only for a 0x80 reply.
            if (newBuff.length <= MAX_SIZE_OF_PACKET) {
                byte[] fdc = frameDiagnoseCommand(newBuff);
                if (help) Log.d(TAG, ">>>>>>>>>> " + HexString.bufferToHex(fdc));
                ret = sendBytes(s, fdc);
            } else {
               if (help)
                  Log.d(TAG, "BigFile: " + newBuff.length);

               int packetLength;
               // The piece count rounds up. A height of 400 pads to 402 rows, which is 19296
               // bytes, sent as two pieces of 9984 and 9312 bytes.
               int len = packetLength = newBuff.length / MAX_SIZE_OF_PACKET;

               if (newBuff.length % (MAX_SIZE_OF_PACKET) > 0) {
                  packetLength = len + 1;
               }

               byte[][] packetArray = new byte[packetLength][];
               int size = newBuff.length;
               int itr = 0;
               if (help)
                  Log.e(TAG, new StringBuilder(">>> >> > Making Packets :").append(MAX_SIZE_OF_PACKET).toString());

               while (itr < packetArray.length) {
                  int bSize = MAX_SIZE_OF_PACKET;

                  // size holds the bytes still to copy, so the last piece takes only the
                  // remainder; the loop itself is bounded by the piece count.
                  if (size < bSize) {
                     bSize = size;
                  }

                  packetArray[itr] = new byte[bSize];
                  System.arraycopy(newBuff, itr * MAX_SIZE_OF_PACKET, packetArray[itr], 0, bSize);
                  size -= MAX_SIZE_OF_PACKET;
                  if (help)
                     Log.d(TAG, "totlen: " + size);
                  ++itr;
               }

               if (help)
                  Log.d(TAG, new StringBuilder(">>>>> >>>> >>> >> > CONVERSION COMPLETED NOW PRINTING @ ").append(MAX_SIZE_OF_PACKET).toString());
               // Pieces are sent in order, and sending stops at the first piece whose reply is not
               // 0x80, returning that piece's status.
               ret = PR_FAIL;
               i = 0;
               while (i < packetArray.length) {
                  byte[] cmd = frameDiagnoseCommand(packetArray[i]);
                  if (help)
                      Log.e(TAG, " ");
                  if (help)
                     Log.e(TAG, ">>>>>>>>>> i: " + (i + 1));
                  if (help)
                     Log.d(TAG, ">>>>>>>>>> " + HexString.bufferToHex(cmd, 0, 10));
                  ret = sendBytes(s, cmd);
                  if (ret != 0) {
                     break;
                  }
                  ++i;
               }
            }
            return ret;
         }
      } catch (Exception e) {
         e.printStackTrace();
         ret = PR_FAIL;
      }
      return ret;
   }

   // Reads the BMP header from r and drains stale input, then converts and sends the rest of r, by
   // dithering when isDither is true and by a plain threshold otherwise. Returns -9 when the
   // header is rejected. The file argument is not read.
   private int printImage(OutputStream s, File file, InputStream r, boolean isDither) {
      int ret = 0;

      if (!loadBmpHeader(file, r)) {
         return PR_BMP_FILE_NOT_FOUND;
      }

      flushJunkData();


      if(isDither){
         if (help)
           Log.e(TAG, "<<<<<<<<<< NEW DITHERING GREYSCALE WAY 1 >>>>>>>>>>>>");
         ret = ditherAndPrintImage(null, s, r);
      } else {
         if (help)
            Log.e(TAG, "<<<<<<<<<< OLD IMAGE PRINT WAY 2>>>>>>>>>>>>");
         ret = convertAndPrint(s, r);
      }

        if(help) Log.d(TAG, "Conv And Print Value reg" + ret);

      return ret;
   }

    /**
     * Reads the identity of the device.
     * @param s outputStream for sending command.
     * @param r inputStream for getting response.
     * @return the device identity value on success, -1 if an I/O error
     * occurred, -10 if a stream is null, -11 if the wait was cancelled.
     */
    private int queryIdentity(OutputStream s, InputStream r) {
        // The wait below is bounded only by the timeout task started just before the write; the
        // 500 ms sleep gives the reply time to start arriving.
        int ret = PR_FAIL;
        this.packetCount = 0;
        if (help) Log.d("inside","identity command");
        byte[] IOBuffer = new byte[10];
        byte[] command = new byte[4];
        command[0] = (byte) 0x8A;
        command[1] = (byte) 0xCD;
        command[2] = (byte) 0x95;
        command[3] = 4;
        if (r != null && s != null) {
            cancelled= false;
            try {
              s.flush();
                if(help) Log.d(TAG,"inside1 identity command1");
              startTimeout();
              SystemClock.sleep(50);
              s.write(command);
              SystemClock.sleep(500);
                // The loop spins without sleeping while it holds the stream lock, so the draining
                // thread cannot read the reply in the meantime.
                synchronized (r) {
                    do {
                        if (cancelled) {
                            this.lastError = PR_FAIL;
                            stopTimeout();
                            return PR_NO_RESPONSE;
                        }
                    } while (r.available() <= 0);
                    stopTimeout();
                    r.read(IOBuffer);
                }
                if (help) Log.d("response of","identity command"+HexString.bufferToHex(IOBuffer));
            } catch (IOException e) {
                if (help) Log.d(TAG, "Exception Generated...!");
                return ret;
            }
            // The result is the fifth reply byte as a value from 0 to 255. A reply shorter than
            // five bytes leaves that slot at 0 from the freshly allocated buffer.
            ret = 0 | (IOBuffer[4] & 0xFF);
           if (help) Log.d(TAG, "Response of identity command : " + Integer.toHexString(ret));
        } else {
            ret = PR_PARAM_ERROR;
        }
        return ret;
    }


   /** ===============================================================
    *                  Barcode Related Functions
    *  =============================================================== */

   private int printBarcode(OutputStream s, InputStream r, byte barType, String data) {
      int ret = PR_LIMIT_EXCEEDED;
      byte[] command = null;
      byte[] readData = new byte[1];
      if (s == null || r == null || data == null || data.length() == 0) {
         return PR_PARAM_ERROR;
      }
      int dataLength = data.length();
      if (barType > 0 && barType <= 5) {

         flushJunkData();
         cancelled = false;
         if (barType == 1) {
            if (dataLength > 25) {
               return ret;
            }

            if (!this.isNumeric(data, 25)) {
               return PR_CHARACTER_NOT_SUPPORTED;
            }

            // The command is the hex text 8AC4 plus a type byte (92, 93, 90, 91 or 94 for types 1
            // to 5), then the data's bytes in hex and 04, converted back into bytes.
            String barcmd = "8AC492" + HexString.stringToHex(data) + "04";
            command = HexString.hexToBuffer(barcmd);
            if (help) {
               Log.d(TAG, "Barcode print 1 command :\n" + HexString.bufferToHex(command));
            }
         } else if (barType == 2) {
            if (dataLength > 12) {
               return ret;
            }

            if (!this.isNumeric(data, 12)) {
               return PR_CHARACTER_NOT_SUPPORTED;
            }

            String barcmd = "8AC493" + HexString.stringToHex(data) + "04";
            command = HexString.hexToBuffer(barcmd);
            if (help) {
               Log.d(TAG, "Barcode print 2 command :\n" + HexString.bufferToHex(command));
            }
         } else if (barType == 3) {
            if (dataLength > 25) {
               return ret;
            }

            // Types 3 and 4 accept only A-Z, 0-9, space and $ % + - . /, so lowercase letters give
            // -14.
            if (!isAllWhite(data.getBytes())) {
               return PR_CHARACTER_NOT_SUPPORTED;
            }

            String barcmd = "8AC490" + HexString.stringToHex(data) + "04";
            command = HexString.hexToBuffer(barcmd);
            if (help) {
               Log.d(TAG, "Barcode print 3 command :\n" + HexString.bufferToHex(command));
            }
         } else if (barType == 4) {
            if (dataLength > 12) {
               return ret;
            }

            if (!isAllWhite(data.getBytes())) {
               return PR_CHARACTER_NOT_SUPPORTED;
            }

            String barcmd = "8AC491" + HexString.stringToHex(data) + "04";
            command = HexString.hexToBuffer(barcmd);
            if (help) {
               Log.d(TAG, "Barcode print 4 command :\n" + HexString.bufferToHex(command));
            }
         } else {
            if (barType != 5) {
               return PR_PARAM_ERROR;
            }

            if (dataLength > 12) {
               return ret;
            }

            if (!this.isNumeric(data, 12)) {
               return PR_CHARACTER_NOT_SUPPORTED;
            }

            String barcmd = "8AC494" + HexString.stringToHex(data) + "04";
            command = HexString.hexToBuffer(barcmd);
            if (help) {
               Log.d(TAG, "Barcode print 5 command :\n" + HexString.bufferToHex(command));
            }
         }

         try {
            startTimeout();
            s.flush();
            s.write(command);
            SystemClock.sleep(500);
              synchronized(r) {
                  do {
                      if (cancelled) {
                          lastError = PR_FAIL;
                          stopTimeout();
                          return PR_NO_RESPONSE;
                      }
                  } while (r.available() <= 0);
                  stopTimeout();
                  r.read(readData);
              }
            if (help) Log.d(TAG,"barcode print success" + HexString.bufferToHex(readData));
         } catch (IOException e) {
            if (help) Log.d(TAG, "Exception Generated...!");
            e.printStackTrace();
         }
         // Only the first reply byte is read and decoded.
         ret = decodeStatus(readData[0]);
      } else {
         ret = PR_PARAM_ERROR;
      }
      return ret;
   }

   /** ===============================================================
    *                  Graphics Related Functions
    *  =============================================================== */

   private int printGraphicsPackets(OutputStream OS, InputStream IS,
         byte[][] Cmd) {
      int ret = PR_NO_RESPONSE;
      packetCount = 0;
      byte[] readData = new byte[10];

      if (IS == null || OS == null || Cmd == null) {
         return PR_PARAM_ERROR;
      }
      int cmLen = Cmd.length;
      try {
         flushJunkData();
         // cancelled is cleared and a new timeout is started for every packet, so each packet gets
         // its own 15 seconds.
         for (int i = 0; i < cmLen; i++) {
            cancelled = false;
            OS.flush();
            startTimeout();
            OS.write(Cmd[i]);
            synchronized (IS) {
               do {
                  if (cancelled) {
                     lastError = PR_NO_RESPONSE;
                     stopTimeout();
                     return ret;
                  }
               } while (IS.available() <= 0);
               stopTimeout();
               SystemClock.sleep(100);
               IS.read(readData);
            }

            // stop at the first packet that is not acknowledged with 0x80
            if (readData[0] != (byte) 0x80) {
               break;
            }
         }

         if (help)
            Log.d(TAG, "Graphics print success" + HexString.bufferToHex(readData));
      } catch (IOException e) {
         if (help)
            Log.d(TAG, "Exception Generated...!");
         e.printStackTrace();
      }
      ret = decodeStatus(readData[0]);
      return ret;
   }

   // Writes one command and decodes the first byte of the reply. The reply is read from this
   // instance's inputStream field, whatever stream s is, and the wait holds that field's lock. An
   // IOException leaves byteResp[0] at 0, giving -1.
   private int sendBytes(OutputStream s, byte[] cmd) {
      byte[] byteResp = new byte[10];
      cancelled = false;
      int response;
      try {
         s.flush();
         startTimeout();
         s.write(cmd);
         SystemClock.sleep(5);
         synchronized (this.inputStream) {
            do {
               if (cancelled) {
                  stopTimeout();
                  return PR_NO_RESPONSE;
               }
            } while (this.inputStream.available() <= 0);
            stopTimeout();
            this.inputStream.read(byteResp);
         }

         if (help) {
            Log.d(TAG, "SendPrinterPackets Success" + HexString.bufferToHex(byteResp));
         }
      } catch (IOException e) {
         e.printStackTrace();
      }
      response = decodeStatus(byteResp[0]);
      return response;
   }


	// XOR of the first packetNumber values of packetBuf.
	private int readStatusAt(int packetBuf[], int packetNumber) {
		int status = 0;
		for (int i = 0; i < packetNumber; i++) {
			// Used for the packet checksums. For data {1, 36, 2, 5, 6, 37} the XOR is 1; the
			// callers then XOR in 13, the length 6 and 4, giving 14.
			status ^= packetBuf[i];
		}
		return status;
	}

	// Encodes the raster line by line (bottom line first) and sends it in packets.
	// Line codes: 36 = literal bytes (count, bytes), 64 = run of 0xFF (count),
	// 94 = run of 0x00 (count), 37 = end of line. Index 0 of an encoded line holds its repeat count.
	private int sendArray (int[] printData, OutputStream outputStream ) {
		// Each row of width/8 bytes is encoded, compared with the previous row, and added to
		// packetBuffer. When adding would pass 240 bytes, the data collected so far is first sent
		// through sendBytes as 0x8A 0xC6 0x94, the length, the data, 0x04 and the checksum, less
		// its last byte. Returns 0 when all sends succeed, otherwise the first failing sendBytes
		// status.
		if( help ) {
			Log.d(TAG,"~~~~~~~~~~finalPacketFn~~~~~~~~~~");
		}

		int[] sendInfo = new int[4];
		sendInfo[0] = 138;
		sendInfo[1] = 198;
		sendInfo[2] = 148;
		int[] statusData = new int[2];

		// lineBuffer holds one 48-byte source row and runsBuffer the literal bytes waiting to be
		// written. lineBufferBack is the last distinct encoded row, with its repeat count in
		// element 0. packetBuffer collects encoded rows for the next packet.
		int lineBuffer[] = new int[48];
		int runsBuffer[] = new int[48];
		int lineBufferBack[] = new int[290];
		int createBuffer[] = new int[290];
		int packetLength = 0;
		int packetBuffer[] = new int[290];
		int packetNumber = 1;
		int lengthOfCR = 0;
		int result;

		// Rows are visited from height-1 down to 0, so the last row in memory is encoded first.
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
			// mode records the kind of the previous byte: 0 for none yet, 1 for 0x00, 2 for 0xFF
			// and 3 for any other value. zeroCount and FFCount count the current run, and
			// runsCount counts the literal bytes pending in runsBuffer.
			int mode = 0;
			// Encoding starts at index 1, because index 0 is reserved for the repeat count.
			int packetOffset = 1;

			for (int i = 0; i < width / 8; i++) {
				int valueToSave = lineBuffer[i];

				// Runs shorter than 3 are folded into the literal group. When a run reaches its
				// third byte after literals, the pending literals are written as 36, count, bytes,
				// and the run is later written as 94 (zeros) or 64 (0xFF) followed by its length.
				if (valueToSave == 0x00) {
					if (mode == 0) {
						runsCount = 0;
						zeroCount = 1;
						FFCount = 0;
					} else if (mode == 1) {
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
							// With no literals pending, a run of one or two 0xFF bytes becomes the
							// start of a literal group, since runsCount takes FFCount; three or
							// more are written as 64 and the count.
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

			// At the end of the row, a trailing run of 3 or more gets its own run code, while 1 or
			// 2 trailing bytes join the literal group and its count includes them; 37 then ends
			// the row. For example, a row of 0x12, 0x00, 0x00, 0x34 and 44 zeros encodes as 36, 4,
			// 0x12, 0, 0, 0x34, 94, 44, 37.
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
			createBuffer[packetOffset++] = 37;

			// Same encoding as the previous line (ignoring the repeat count)?
			boolean match = false;
			// A row matches when its encoding has the same length and the same bytes from index 1
			// onwards; element 0 holds the stored repeat count and is ignored. An all-zero row
			// encodes as [count, 94, 48, 37], so a blank band of 10 rows becomes one stored row
			// with count 10.
			if (lengthOfCR == packetOffset) {
				match = true;
				for (int i = 1; i < packetOffset; i++) {
					if (lineBufferBack[i] != createBuffer[i]) {
						match = false;
						break;
					}
				}
			}

			// A new row first moves the stored previous row, with its count, into packetBuffer,
			// and the collected packet is sent first if that would pass 240 bytes. The new row is
			// then stored with count 1.
			if (!match) {
				if (lengthOfCR != 0) {
					// 240 is the value also held in maxPacketSize. Rows are added while the total
					// stays within it, so the length fits the single byte sendInfo[3].
					if ((packetLength + lengthOfCR) > 240) {
						sendInfo[3] = packetLength;
						result = PR_FAIL;
						try {
							headerBytes = new byte[sendInfo.length];
							for (int ins = 0; ins < sendInfo.length; ins++) {
								headerBytes[ins] = (byte) sendInfo[ins];
							}
							// Checksum: the XOR of the packet data, then of 13, the length and 4.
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
				lineBufferBack[0] = 1;
			} else {
				// A repeated row raises the stored count. Once the count has reached 60, the row
				// is written out with count 60 and counting restarts at 1, so 61 identical rows
				// are stored as a row with 60 and one with 1.
				if (lineBufferBack[0] >= 60) {
					if ((packetLength + packetOffset) > 240) {
						sendInfo[3] = packetLength;
						result = PR_FAIL;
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
					System.arraycopy(lineBufferBack, 0, packetBuffer, packetLength, packetOffset);
					packetLength += packetOffset;
					lineBufferBack[0] = 0;
				}
				lineBufferBack[0] += 1;
			}

			// One row builds at most one group of header, data and status bytes, because the two
			// groups sit in opposite branches. dataFull is therefore empty, and nothing is sent
			// for the row, or it holds one complete packet.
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
				// The byte cut off is the checksum in statusBytes[1], so the frame goes out ending
				// with the 0x04 of statusBytes[0].
				byte[] data = new byte[dataFull.length - 1];
				System.arraycopy(dataFull, 0, data, 0, dataFull.length - 1);
				if (help) {
					Log.d(TAG, "Current Packet <" + packetNumber + "> :\n" + HexString.bufferToHex(data));
					packetNumber++;
				}
				result = sendBytes(outputStream, data);
				if (result != 0) {
					return result;
				}
			}
			lengthOfCR = packetOffset;
		}

		// Save
		System.arraycopy(lineBufferBack, 0, packetBuffer, packetLength, lengthOfCR);
		// After the last row, the stored row and its count are added without the 240 check, and
		// the remaining data goes out as the final packet, again without its last byte.
		packetLength += lengthOfCR;

		sendInfo[3] = packetLength;
		result = PR_FAIL;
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
				Log.d(TAG, "Current Packet <" + packetNumber + "> :\n" + HexString.bufferToHex(data));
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


	/**
	 * Sends packets in order and waits for one reply per packet. Returns 0 when every reply starts
	 * with -128 (0x80), -11 when cancelled while waiting, -1 when a packet cannot be written, and
	 * otherwise the decodeStatus value of the first rejected reply. An empty array leaves
	 * response[0] at 0, so decodeStatus(0) is returned.
	 */
	private int sendPackets(byte[][] packets) {// send packet to printer

		int status = 0;
		int n = 0;

		byte[] response = new byte[10];

		for (n = 0; n < packets.length; n++) {
			if (help)
				Log.d(TAG,"Packet=" + HexString.bufferToHex(packets[n]));
			cancelled = false;

			try {
				outputStream.flush();

				// Each packet waits 50 ms after the flush, and the timeout starts just before the
				// write, so the 15-second limit covers both the write and the reply.
				SystemClock.sleep(50);

				startTimeout();
				outputStream.write(packets[n]);

				SystemClock.sleep(5);
				synchronized (inputStream) {
					// Busy-spins without sleeping while holding the stream lock until a byte is
					// available or cancelled is set.
					while (true) {
						if (cancelled) {
							stopTimeout();
							return PR_NO_RESPONSE;
						}

						if (inputStream.available() > 0) {
							break;
						}
					}

					stopTimeout();

					// Up to 10 bytes are read, but only response[0] is examined.
					inputStream.read(response);
				}

				if (help) {
					Log.d(TAG, " sendPrinterPackets success"
							+ HexString.bufferToHex(response));
				}

				if (response[0] != -128) {
					break;
				}

			} catch (java.io.IOException ioe) {
				if (help)
					Log.d(TAG, "exception in send data");

				ioe.printStackTrace();
				// The packet was not delivered: an earlier packet's reply must not count for it.
				response[0] = 0;
				break;
			}
		}

		// Index of the rejected or undelivered packet, or packets.length when all were accepted.
		this.packetCount = n;

		if (response[0] == -128) {// every packet was acknowledged
			if (help)
				Log.d(TAG, "Printer Success");

			if (help)
				Log.d(TAG, "Packetcount is " + packetCount);

		} else {// else failure and get error bytes instead of success status
			status = decodeStatus(response[0]);
		}

		return status;
	}

	// With b = 0x92 and the bytes of "Hi" the result is 0x92, 'H', 'i'. A null ba throws
	// NullPointerException at ba.length.
	private static byte[] prependByte(byte b, byte[] ba) {// returns a copy of ba with b in front

		byte[] prefixed = new byte[ba.length + 1];

		prefixed[0] = b;
		System.arraycopy(ba, 0, prefixed, 1, ba.length);
		return prefixed;

	}

	/**
	 * Each input sets one bit (0x800000, 0x400000 or 0x200000) of its slot when it is at or below
	 * its threshold, so level 0 (black) sets all nine and level 9 (white) none. For example,
	 * previousRed 0 sets 0x800000 in result[0], but previousRed 1 does not.
	 */
	private int[] packNineThresholds(int previousRed, int previousGreen, int previousBlue,
			int currentRed, int currentGreen, int currentBlue, int nextRed, int nextGreen,
			int nxtBlue) {
		int result[] = new int[3];
		int bitRed, bitGreen, bitBlue;
		int priorityOrder[] = { 0, 7, 3, 6, 5, 2, 4, 1, 8 };// threshold for each input
		bitRed = bitGreen = bitBlue = 0;
		// With level 4 in all nine inputs, result[0] is 0x400000, result[1] is 0xC00000 and
		// result[2] is 0xA00000, 5 dots of 9. Level 1 sets 8 dots, and level 8 sets only the last
		// input's dot.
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

	// Same rule for a 4x4 pattern with thresholds 1 to 16. Each of the four results takes four
	// inputs into bits 128, 64, 32 and 16 and leaves its low nibble 0. With every input at 8,
	// result[0] is 80, from the inputs with thresholds 9 and 11, and 9 of the 16 bits are set
	// overall.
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

	// Cuts s into pieces of chunkLength characters and pads the last piece with spaces to full
	// width, so every piece is one complete line; "ABCDE" with 2 gives "AB", "CD" and "E ". An
	// empty string gives a single piece of chunkLength spaces, and a null s throws
	// NullPointerException.
	private static String[] splitIntoChunks(String s, int chunkLength) {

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
		int last = resultStrings.length - 1;
		int k = 0;

		for (int i = 0; i < last; i++) {
			resultStrings[i] = s.substring(k, k + chunkLength);
			k = k + chunkLength;
		}

		resultStrings[last] = s.substring(k);
		if (resultStrings[last].length() != chunkLength) {
			// Padding works on the default-charset bytes of the last piece, so a piece whose
			// characters encode to more than chunkLength bytes is cut at chunkLength bytes.
			byte str[] = new byte[chunkLength];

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
	 * buffer shorter than width*height*pixel bytes sets lastError -9 and returns null.
	 */
	private byte[][] convertImage(File imageFile, InputStream instream) {
		byte packets[][];

		if (help)
			Log.d(TAG, ">>>>>>>>> convertAndPrintNew...");

		int pixel;
		int color[] = new int[4];
		try {
			// Threshold path used by bGetBmpPackets: one bit per pixel, then buildRasterPackets
			// compresses the rows into packets.
			int new_image[] = new int[(width * height) / 8];

			int mask;
			// bytes per pixel in the source buffer
			if (closed)
				pixel = 3;
			else {
				// Same stride rule as the other converters: 3 bytes per pixel for 24-bit files and
				// 4 for 32-bit files.
				pixel = 4;
			}

			if (help)
				Log.d(TAG, ">>>>>>>> AFTER new size.....< 2 >....!");

			int len;
			byte[] bmpSource1 = new byte[8192];

			if (help)
				Log.d(TAG, ">>>>>>>> AFTER new size.....< 2a >....!");

			ByteBuffer bmpSource = new ByteBuffer();
			while ((len = instream.read(bmpSource1)) >= 0) {
				bmpSource.appendBytes(bmpSource1, len);
			}
			long firstByteOffset = 0;

			byte bmpBuffer[] = bmpSource.getBuffer();
			if (help) {
				Log.d(TAG, ">>>>>>>> AFTER new size.....< 2b >....!");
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

				imageOffset = imageOffset + pixel;

				// invert the data for printing
				color[0] = color[0] ^ 0xff;
				// The bytes are used signed. XOR with 0xff gives 255 down to 128 for bytes 0x00 to
				// 0x7F, and a negative value for bytes of 0x80 or more. A dot is therefore set
				// exactly when all three colour bytes are below 0x80: (0x40, 0x40, 0x40) prints,
				// while (0x90, 0x10, 0x10) does not.
				color[1] = color[1] ^ 0xff;
				color[2] = color[2] ^ 0xff;

				// set a dot for dark pixels
				if (((color[0] > 100) && (color[1] > 100) && (color[2] > 100))) {

					sumOfMask = sumOfMask | mask;
				}

				// mask steps through 128, 64 and so on down to 1, so the first pixel of a group of
				// 8 lands in the most significant bit; a 384-pixel row gives 48 values.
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
					Log.d(TAG, "Image Pack Exception in packet formation\n");
			}

			int lenBmpBuffer = new_image.length;

			int temp3 = lenBmpBuffer % 48; // only logged

			if (help) {
				Log.d(TAG, "~~~~~~~~~~~~~~~~~~~~");
				Log.d(TAG, "The bmpbuffer after decoding - " + "Length: "
						+ lenBmpBuffer + ", is multiple of 48....> " + temp3);
				Log.d(TAG, "~~~~~~~~~~~~~~~~~~~~");

			}

			// The packed rows, one value per 8 pixels, are compressed and framed by
			// buildRasterPackets.
			packets = buildRasterPackets(new_image);

		} catch (ArrayIndexOutOfBoundsException e) {
			if (help)
				Log.e(TAG, "ArrayIndexOutOfBoundsException occoured");
			e.printStackTrace();
			lastError = PR_BMP_FILE_NOT_FOUND;

			return null;
		} catch (FileNotFoundException e) {
			if (help)
				Log.d(TAG, "Exception File IO occoured");
			lastError = PR_BMP_FILE_NOT_FOUND;

			return null;
		} catch (IOException e) {
			e.printStackTrace();
			lastError = PR_FAIL;

			return null;
		}
		lastError = 0;
		return packets;
	}

	// Splits on '\n' into lines, keeping an empty line after a trailing newline, and turns them
	// into fixed rows through vectorToPackets: 42 bytes when largeFontSet is true and 24
	// otherwise. "A\nB\n" gives three rows, A, B and a blank row; an empty string gives one blank
	// row.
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

	// Builds a rectangular array of vector.size() rows of textRow bytes. Each row holds its
	// string's default-charset bytes, cut to the row size or padded with spaces.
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

	
	/*
	 * Compresses the raster rows (bottom row first) into printer packets.
	 * Row codes: 0x24 raw bytes, 0x5E run of 0x00, 0x40 run of 0xFF, 0x25 end of row.
	 * Identical consecutive rows are counted in element 0 of the stored row.
	 */
	private byte[][] buildRasterPackets( int[] rasterPixels ) {
		
		// Uses the same row encoding, repeat counting and 240-byte packet rule as sendArray, but
		// keeps the packets in memory instead of sending them. Each packet likewise drops its last
		// byte. lastError is 0 on success.
		if(help)
			Log.d( TAG, "finalPacketFnNew..." );
		
		int packetNo = 1;
		
		// Room for 2000 packets. A packet is produced only when the 240-byte limit forces a flush,
		// plus one final packet after the last row.
		byte[][] tmpPacketBuff = new byte[2000][];
		int packetCount = 0;
		
		int[] lp = new int[4];
		lp[0] = 0x8A;
		lp[1] = 0xC6;
		lp[2] = 0x94;
		
		int[] rowCheckSumBytes = new int[2];
		
		int[] rowIdx = new int[48];
		int[] rowBuf = new int[48];
		int[] prevRowBuf = new int[290];
		int[] currRowBuf = new int[290];
		
		// rows collected for the next packet
		int packetDataLen = 0;
		int[] packetData = new int[290];
		
		int prevRowBufLen = 0;
		
		// The loop runs from row height-1 down to row 0, so the last row in memory is encoded
		// first.
		for( int col = height - 1; col >= 0; col-- )
		{
			byte[] repeatCheckSumBytes = null;
			byte[] tmpHeaderPacket = null;
			byte[] tmpRowPacket = null;
			byte[] tmpRowCheckSumBytes = null;
			
			for( int i = 0; i < width / 8; i++ )
			{
				rowIdx[i] = rasterPixels[ width / 8 * col + i ];
			}
			
			int zeroCnt = 0;
			int oneCnt = 0;
			int rawCnt = 0;
			// 0 = row start, 1 = 0x00 run, 2 = 0xFF run, 3 = raw bytes
			int lastType = 0;
			// Index 0 of currRowBuf is left for the repeat count, so encoding starts at 1.
			int currRowBufIdx = 1;
			
			for( int i = 0; i < width / 8; i++ )
			{
				int pixel = rowIdx[i];
				
				if( pixel == 0 )
				{
					if( lastType == 0 )
					{
						rawCnt = 0;
						zeroCnt = 1;
						oneCnt = 0;
					}
					else if( lastType == 1 )
					{
						// On the third zero after literal bytes, the literals are written as 0x24,
						// count, bytes, and the zeros carry on as a run to be written later as
						// 0x5e and its count.
						if( rawCnt != 0 && zeroCnt == 2 )
						{
							zeroCnt++;
							
							currRowBuf[currRowBufIdx++] = 0x24;
							currRowBuf[currRowBufIdx++] = rawCnt;
							for( int x = 0; x < rawCnt; x++ )
							{
								currRowBuf[currRowBufIdx++] = rowBuf[x];
							}
							
							rawCnt = 0;
							oneCnt = 0;
						}
						else
						{
							zeroCnt++;
						}
					}
					else if( lastType == 2 )
					{
						if( rawCnt != 0 )
						{
							// A zero ending a 0xFF run: with literals pending, a run of more than
							// 3 is written as the literals followed by 0x40 and its count, while a
							// shorter run is appended to the literals.
							if( oneCnt > 3 )
							{
								currRowBuf[currRowBufIdx++] = 0x24;
								currRowBuf[currRowBufIdx++] = rawCnt;
								for( int x = 0; x < rawCnt; x++ )
								{
									currRowBuf[currRowBufIdx++] = rowBuf[x];
								}
								rawCnt = 0;
								
								currRowBuf[currRowBufIdx++] = 0x40;
								currRowBuf[currRowBufIdx++] = oneCnt;
								oneCnt = 0;
								zeroCnt = 1;
							}
							else
							{
								for( int x = 0; x < oneCnt; x++ )
								{
									rowBuf[rawCnt + x] = 0xff;
								}
								rawCnt += oneCnt;
								oneCnt = 0;
								zeroCnt = 1;
							}
						}
						else if( oneCnt < 3 )
						{
							zeroCnt = 1;
							rowBuf[0] = 0xff;
							rowBuf[1] = 0xff;
							rawCnt = oneCnt;
							oneCnt = 0;
						}
						else
						{
							currRowBuf[currRowBufIdx++] = 0x40;
							currRowBuf[currRowBufIdx++] = oneCnt;
							zeroCnt = 1;
							oneCnt = 0;
						}
					}
					else
					{
						zeroCnt = 1;
					}
					
					lastType = 1;
				}
				else if( pixel == 255 )
				{
					if( lastType == 0 )
					{
						rawCnt = 0;
						oneCnt = 1;
						zeroCnt = 0;
					}
					else if( lastType == 2 )
					{
						if( rawCnt != 0 && oneCnt == 2 )
						{
							oneCnt++;
							
							currRowBuf[currRowBufIdx++] = 0x24;
							currRowBuf[currRowBufIdx++] = rawCnt;
							for( int x = 0; x < rawCnt; x++ )
							{
								currRowBuf[currRowBufIdx++] = rowBuf[x];
							}
							
							rawCnt = 0;
							zeroCnt = 0;
						}
						else
						{
							oneCnt++;
						}
					}
					else if( lastType == 1 )
					{
						if( rawCnt != 0 )
						{
							if( zeroCnt > 3 )
							{
								currRowBuf[currRowBufIdx++] = 0x24;
								currRowBuf[currRowBufIdx++] = rawCnt;
								for( int x = 0; x < rawCnt; x++ )
								{
									currRowBuf[currRowBufIdx++] = rowBuf[x];
								}
								rawCnt = 0;
								
								currRowBuf[currRowBufIdx++] = 0x5e;
								currRowBuf[currRowBufIdx++] = zeroCnt;
								zeroCnt = 0;
								oneCnt = 1;
							}
							else
							{
								for( int x = 0; x < zeroCnt; x++ )
								{
									rowBuf[rawCnt + x] = 0;
								}
								rawCnt += zeroCnt;
								zeroCnt = 0;
								oneCnt = 1;
							}
						}
						else if( zeroCnt < 3 )
						{
							rowBuf[0] = 0;
							rowBuf[1] = 0;
							rawCnt = zeroCnt;
							zeroCnt = 0;
							oneCnt = 1;
						}
						else
						{
							currRowBuf[currRowBufIdx++] = 0x5e;
							currRowBuf[currRowBufIdx++] = zeroCnt;
							oneCnt = 1;
							zeroCnt = 0;
						}
					}
					else
					{
						oneCnt = 1;
					}
					
					lastType = 2;
				}
				else
				{
					if( lastType == 0 )
					{
						rawCnt = 1;
						oneCnt = 0;
						zeroCnt = 0;
						rowBuf[0] = pixel;
					}
					else if( lastType == 1 )
					{
						if( rawCnt == 0 )
						{
							if( zeroCnt < 3 )		// short run goes into a raw sequence
							{
								rowBuf[0] = 0;
								if( zeroCnt == 2 )
								{
									rowBuf[1] = 0;
									rowBuf[2] = pixel;
									rawCnt = 3;
								}
								else
								{
									rowBuf[1] = pixel;
									rawCnt = 2;
								}
								zeroCnt = 0;
								oneCnt = 0;
							}
							else
							{
								currRowBuf[currRowBufIdx++] = 0x5e;
								currRowBuf[currRowBufIdx++] = zeroCnt;
								rowBuf[0] = pixel;
								zeroCnt = 0;
								oneCnt = 0;
								rawCnt = 1;
							}
						}
						else if( zeroCnt > 3 )
						{
							currRowBuf[currRowBufIdx++] = 0x24;
							currRowBuf[currRowBufIdx++] = rawCnt;
							for( int x = 0; x < rawCnt; x++ )
							{
								currRowBuf[currRowBufIdx++] = rowBuf[x];
							}
							
							currRowBuf[currRowBufIdx++] = 0x5e;
							currRowBuf[currRowBufIdx++] = zeroCnt;
							
							rowBuf[0] = pixel;
							zeroCnt = 0;
							oneCnt = 0;
							rawCnt = 1;
						}
						else
						{
							rowBuf[rawCnt++] = 0;
							if( zeroCnt == 2 )
							{
								rowBuf[rawCnt++] = 0;
							}
							rowBuf[rawCnt++] = pixel;
							zeroCnt = 0;
							oneCnt = 0;
						}
					}
					else if( lastType == 2 )
					{
						if( rawCnt == 0 )
						{
							if( oneCnt < 3 )		// short run goes into a raw sequence
							{
								rowBuf[0] = 0xff;
								if( oneCnt == 2 )
								{
									rowBuf[1] = 0xff;
									rowBuf[2] = pixel;
									rawCnt = 3;
								}
								else
								{
									rowBuf[1] = pixel;
									rawCnt = 2;
								}
								zeroCnt = 0;
								oneCnt = 0;
							}
							else
							{
								currRowBuf[currRowBufIdx++] = 0x40;
								currRowBuf[currRowBufIdx++] = oneCnt;
								rowBuf[0] = pixel;
								zeroCnt = 0;
								oneCnt = 0;
								rawCnt = 1;
							}
						}
						else if( oneCnt > 3 )
						{
							currRowBuf[currRowBufIdx++] = 0x24;
							currRowBuf[currRowBufIdx++] = rawCnt;
							for( int x = 0; x < rawCnt; x++ )
							{
								currRowBuf[currRowBufIdx++] = rowBuf[x];
							}
							
							currRowBuf[currRowBufIdx++] = 0x40;
							currRowBuf[currRowBufIdx++] = oneCnt;
							
							rowBuf[0] = pixel;
							zeroCnt = 0;
							oneCnt = 0;
							rawCnt = 1;
						}
						else
						{
							rowBuf[rawCnt++] = 0xff;
							if( oneCnt == 2 )
							{
								rowBuf[rawCnt++] = 0xff;
							}
							rowBuf[rawCnt++] = pixel;
							zeroCnt = 0;
							oneCnt = 0;
						}
					}
					else if( lastType == 3 )
					{
						rowBuf[rawCnt++] = pixel;
						zeroCnt = 0;
						oneCnt = 0;
					}
					
					lastType = 3;
				}
				
			}	// for...
			
			// flush what is left of the row
			if( lastType == 1 )
			{
				// For example, an all-0xFF row ends here in the 0xFF branch with oneCnt 48 and
				// becomes 0x40 0x30 followed by the 0x25 end byte.
				if( rawCnt != 0 )
				{
					if( zeroCnt > 2 )
					{
						currRowBuf[currRowBufIdx++] = 0x24;
						currRowBuf[currRowBufIdx++] = rawCnt;
						for( int x = 0; x < rawCnt; x++ )
						{
							currRowBuf[currRowBufIdx++] = rowBuf[x];
						}
						
						currRowBuf[currRowBufIdx++] = 0x5e;
						currRowBuf[currRowBufIdx++] = zeroCnt;
					}
					else
					{
						currRowBuf[currRowBufIdx++] = 0x24;
						currRowBuf[currRowBufIdx++] = rawCnt + zeroCnt;
						for( int x = 0; x < rawCnt; x++ )
						{
							currRowBuf[currRowBufIdx++] = rowBuf[x];
						}
						
						currRowBuf[currRowBufIdx++] = 0x00;
						if( zeroCnt == 2 )
						{
							currRowBuf[currRowBufIdx++] = 0x00;
						}
					}
				}
				else if( zeroCnt > 2 )
				{
					currRowBuf[currRowBufIdx++] = 0x5e;
					currRowBuf[currRowBufIdx++] = zeroCnt;
				}
				else
				{
					currRowBuf[currRowBufIdx++] = 0x24;
					currRowBuf[currRowBufIdx++] = zeroCnt;
					currRowBuf[currRowBufIdx++] = 0x00;
					if( zeroCnt == 2 )
					{
						currRowBuf[currRowBufIdx++] = 0x00;
					}
				}
			}
			else if( lastType == 2 )
			{
				if( rawCnt != 0 )
				{
					if( oneCnt > 2 )
					{
						currRowBuf[currRowBufIdx++] = 0x24;
						currRowBuf[currRowBufIdx++] = rawCnt;
						for( int x = 0; x < rawCnt; x++ )
						{
							currRowBuf[currRowBufIdx++] = rowBuf[x];
						}
						
						currRowBuf[currRowBufIdx++] = 0x40;
						currRowBuf[currRowBufIdx++] = oneCnt;
					}
					else
					{
						currRowBuf[currRowBufIdx++] = 0x24;
						currRowBuf[currRowBufIdx++] = rawCnt + oneCnt;
						for( int x = 0; x < rawCnt; x++ )
						{
							currRowBuf[currRowBufIdx++] = rowBuf[x];
						}
						
						currRowBuf[currRowBufIdx++] = 0xff;
						if( oneCnt == 2 )
						{
							currRowBuf[currRowBufIdx++] = 0xff;
						}
					}
				}
				else if( oneCnt > 2 )
				{
					currRowBuf[currRowBufIdx++] = 0x40;
					currRowBuf[currRowBufIdx++] = oneCnt;
				}
				else
				{
					currRowBuf[currRowBufIdx++] = 0x24;
					currRowBuf[currRowBufIdx++] = oneCnt;
					currRowBuf[currRowBufIdx++] = 0xff;
					if( oneCnt == 2 )
					{
						currRowBuf[currRowBufIdx++] = 0xff;
					}
				}
			}
			else
			{
				// A row that ends in literal bytes writes them as one group; a row of 48 bytes of
				// 0xAA becomes 0x24, 0x30, the 48 bytes, then 0x25.
				currRowBuf[currRowBufIdx++] = 0x24;
				currRowBuf[currRowBufIdx++] = rawCnt;
				for( int x = 0; x < rawCnt; x++ )
				{
					currRowBuf[currRowBufIdx++] = rowBuf[x];
				}
			}
			
			currRowBuf[currRowBufIdx++] = 0x25;
			
			boolean isRowRepeated = false;
			// Same test as in sendArray: equal length and equal bytes from index 1 onwards.
			if( prevRowBufLen == currRowBufIdx )
			{
				isRowRepeated = true;
				for( int i = 1; i < currRowBufIdx; i++ )
				{
					if( prevRowBuf[ i ] != currRowBuf[ i ] )
					{
						isRowRepeated = false;
						break;
					}
				} // for ends here...
			}
			
			byte[] repeatHeaderPacket;
			byte[] repeatRowPacket;
			
			if( !isRowRepeated )
			{
				// the previous row goes into the packet before this row replaces it
				if( prevRowBufLen != 0 ) {
					// Before the stored row is added, a packet that would grow past 240 bytes is
					// framed: the header 0x8A 0xC6 0x94 with the data length, the data, then 0x04
					// and the checksum.
					if( packetDataLen + prevRowBufLen > 240 ) {
						
						lp[3] = packetDataLen;
						
						try {
							tmpHeaderPacket = new byte[lp.length];
							for( int i = 0; i < lp.length; i++ )
								tmpHeaderPacket[i] = (byte) lp[i];
							
							int rowCheckSum = readStatusAt( packetData, packetDataLen ) ^ 0x0d ^ packetDataLen ^ 0x04;
							
							tmpRowPacket = new byte[packetDataLen];
							for( int i = 0; i < packetDataLen; i++ )
								tmpRowPacket[i] = (byte) packetData[i];
							
							rowCheckSumBytes[0] = 0x04;
							rowCheckSumBytes[1] = rowCheckSum;
							
							tmpRowCheckSumBytes = new byte[ 2 ];
							for( int i = 0; i < 2; i++ )
								tmpRowCheckSumBytes[i] = (byte) rowCheckSumBytes[i];
						} catch (Exception ex) {
						}
						
						packetDataLen = 0; // reinitialize the packet...
					}
					
					System.arraycopy( prevRowBuf, 0, packetData, packetDataLen, prevRowBufLen );
					packetDataLen += prevRowBufLen;
				}
				
				for( int i = 0; i < currRowBufIdx; i++ )
				{
					prevRowBuf[i] = currRowBuf[i];
				}
				prevRowBuf[ 0 ] = 0x01;
				
				repeatHeaderPacket = null;
				repeatRowPacket = null;
			}
			else
			{
				// the repeat count is flushed into the packet every 60 rows
				if( prevRowBuf[ 0 ] >= 60 )
				{
					// A row that has reached count 60 is written out with its count, after
					// flushing the packet first if the row would push it past 240 bytes.
					if( packetDataLen + currRowBufIdx > 240 ) {
						
						lp[3] = packetDataLen;
						repeatHeaderPacket = null;
						repeatRowPacket = null;
						
						try {
							repeatHeaderPacket = new byte[lp.length];
							for( int i = 0; i < lp.length; i++ )
								repeatHeaderPacket[i] = (byte) lp[i];
							
							int rowCheckSum = readStatusAt( packetData, packetDataLen ) ^ 0x0d ^ packetDataLen ^ 0x04;
							
							repeatRowPacket = new byte[packetDataLen];
							for( int i = 0; i < packetDataLen; i++ )
								repeatRowPacket[i] = (byte) packetData[i];
							
							rowCheckSumBytes[0] = 0x04;
							rowCheckSumBytes[1] = rowCheckSum;
							
							repeatCheckSumBytes = new byte[ 2 ];
							for( int i = 0; i < 2; i++ )
								repeatCheckSumBytes[i] = (byte) rowCheckSumBytes[i];
						} catch (Exception ex) {
						}
						
						packetDataLen = 0; // reinitialize the packet...
					} else {
						repeatCheckSumBytes = null;
						repeatRowPacket = null;
						repeatHeaderPacket = null;
					}
					
					System.arraycopy( prevRowBuf, 0, packetData, packetDataLen, currRowBufIdx );
					packetDataLen += currRowBufIdx;
					prevRowBuf[ 0 ] = 0x00;
				}
				else
				{
					repeatCheckSumBytes = null;
					repeatRowPacket = null;
					repeatHeaderPacket = null;
				}
				
				// Counting restarts at 1 after a write at 60, so 125 identical rows are stored as
				// counts 60, 60 and 5.
				prevRowBuf[ 0 ]++;
			}
			
			int packetLen = 0;
			
			if( repeatHeaderPacket != null && repeatHeaderPacket.length > 0 )
				packetLen += repeatHeaderPacket.length;
			
			if( repeatRowPacket != null && repeatRowPacket.length > 0 )
				packetLen += repeatRowPacket.length;
			
			if( repeatCheckSumBytes != null && repeatCheckSumBytes.length > 0 )
				packetLen += repeatCheckSumBytes.length;
			
			if( tmpHeaderPacket != null && tmpHeaderPacket.length > 0 )
				packetLen += tmpHeaderPacket.length;
			
			if( tmpRowPacket != null && tmpRowPacket.length > 0 )
				packetLen += tmpRowPacket.length;
			
			if( tmpRowCheckSumBytes != null && tmpRowCheckSumBytes.length > 0 )
				packetLen += tmpRowCheckSumBytes.length;
			
			byte[] tmp = new byte[packetLen];
			int pos = 0;
			
			if( repeatHeaderPacket != null && repeatHeaderPacket.length > 0 ) {
				
				System.arraycopy(repeatHeaderPacket, 0, tmp, 0, repeatHeaderPacket.length);
				pos += repeatHeaderPacket.length;
				
			} // if ends here...
			if( repeatRowPacket != null && repeatRowPacket.length > 0 ) {
				
				System.arraycopy(repeatRowPacket, 0, tmp, pos, repeatRowPacket.length);
				pos += repeatRowPacket.length;
				
			} // if ends here...
			if( repeatCheckSumBytes != null && repeatCheckSumBytes.length > 0 ) {
				
				System.arraycopy(repeatCheckSumBytes, 0, tmp, pos, repeatCheckSumBytes.length);
				pos += repeatCheckSumBytes.length;
				
			} // if ends here...
			if( tmpHeaderPacket != null && tmpHeaderPacket.length > 0 ) {
				
				System.arraycopy(tmpHeaderPacket, 0, tmp, pos, tmpHeaderPacket.length);
				pos += tmpHeaderPacket.length;
				
			} // if ends here...
			if( tmpRowPacket != null && tmpRowPacket.length > 0 ) {
				
				System.arraycopy(tmpRowPacket, 0, tmp, pos, tmpRowPacket.length);
				pos += tmpRowPacket.length;
				
			} // if ends here...
			if( tmpRowCheckSumBytes != null && tmpRowCheckSumBytes.length > 0 ) {
				
				System.arraycopy(tmpRowCheckSumBytes, 0, tmp, pos, tmpRowCheckSumBytes.length);
				
			} // if ends here...
			
			if( tmp != null && tmp.length > 0 ) {
				
				if(help)
					Log.d(TAG,"==================================================");
				
				if(help)
					Log.d(TAG,"Packet :" + packetNo++ + " Length : " + tmp.length);
				
				if(help)
					Log.d(TAG,"Packet Data :\n" + HexString.bufferToHex(tmp, 0, tmp.length));
				
				// The packet is stored without its last byte, as sendArray does when sending.
				tmpPacketBuff[packetCount] = new byte[ tmp.length - 1 ];
				System.arraycopy( tmp, 0, tmpPacketBuff[ packetCount ], 0, tmp.length - 1 );
				packetCount++;
				
			}
			
			prevRowBufLen = currRowBufIdx;
			
		}	// for...
		
		
		//		 Transmit the remaining packet
		System.arraycopy(prevRowBuf, 0, packetData, packetDataLen, prevRowBufLen);
		// The last packet takes the remaining data plus the stored row, with no 240 check, and its
		// header length is their combined size.
		int lastPacketLen = packetDataLen + prevRowBufLen;
		lp[3] = lastPacketLen;
		
		byte[] tmpRowCheckSumBytes = null;
		byte[] tmpRowPacket = null;
		byte[] tmpHeaderPacket = null;
		
		try {
			
			tmpHeaderPacket = new byte[lp.length];
			for( int ix = 0; ix < lp.length; ix++ )
				tmpHeaderPacket[ix] = (byte) lp[ix];
			
			int rowCheckSum = readStatusAt( packetData, lastPacketLen ) ^ 0x0d ^ lastPacketLen ^ 0x04;
			
			tmpRowPacket = new byte[lastPacketLen];
			for( int ix = 0; ix < lastPacketLen; ix++ )
				tmpRowPacket[ix] = (byte) packetData[ix];
			
			rowCheckSumBytes[0] = 0x04;
			rowCheckSumBytes[1] = rowCheckSum;
			
			tmpRowCheckSumBytes = new byte[ 2 ];
			for( int ix = 0; ix < 2; ix++ )
				tmpRowCheckSumBytes[ix] = (byte) rowCheckSumBytes[ix];
		}
		catch (Exception ex) {
		}
		
		int packetLen = 0;
		
		if( tmpHeaderPacket != null && tmpHeaderPacket.length > 0 )
			packetLen += tmpHeaderPacket.length;
		
		if( tmpRowPacket != null && tmpRowPacket.length > 0 )
			packetLen += tmpRowPacket.length;
		
		if( tmpRowCheckSumBytes != null && tmpRowCheckSumBytes.length > 0 )
			packetLen += tmpRowCheckSumBytes.length;
		
		byte[] tmp = new byte[packetLen];
		int pos = 0;
		
		if( tmpHeaderPacket != null && tmpHeaderPacket.length > 0 ) {
			
			System.arraycopy(tmpHeaderPacket, 0, tmp, 0, tmpHeaderPacket.length);
			pos += tmpHeaderPacket.length;
			
		} // if ends here...
		if( tmpRowPacket != null && tmpRowPacket.length > 0 ) {
			
			System.arraycopy(tmpRowPacket, 0, tmp, pos, tmpRowPacket.length);
			pos += tmpRowPacket.length;
			
		} // if ends here...
		if( tmpRowCheckSumBytes != null && tmpRowCheckSumBytes.length > 0 ) {
			try{
			System.arraycopy(tmpRowCheckSumBytes, 0, tmp, pos, tmpRowCheckSumBytes.length);
			}catch(Exception e){ 
				if(help)
					Log.d(TAG, "Error in logo packet...");
				e.printStackTrace();
			}
		} // if ends here...
		
		if( tmp != null && tmp.length > 0 ) {
			
			tmpPacketBuff[packetCount] = new byte[ tmp.length - 1 ];
			System.arraycopy(tmp, 0, tmpPacketBuff[ packetCount ], 0, tmp.length - 1 );
			packetCount++;
		}
		
		if(help)
			Log.d(TAG,"Total packets : "+packetCount);
		
		byte[][] buf;
		
		// Copies the filled slots into an array of exactly packetCount rows.
		try 
		{
			buf = new byte[packetCount][];
			
			if(help)
				Log.d(TAG,"\n<><><><><><><><><><><><><><><><><><><><><><><>");
			if(help)
				Log.d(TAG,"Total Packets: " + buf.length );
			
			for( int j = 0; j < packetCount; j++ ) 
			{
				int k = tmpPacketBuff[j].length;
				buf[j] = new byte[k];
				if(help)
					Log.d(TAG,"Row : "+ j + " Curr Len : "+k);
				System.arraycopy(tmpPacketBuff[j], 0, buf[j], 0,k);
				if(help)
					Log.d(TAG,"Content : " + HexString.bufferToHex(buf[j]) );
			}			
			
			if(help)
				Log.d(TAG,"\n************************************************");
		} catch (Exception ex)
		{
			ex.printStackTrace();
			lastError = PR_FAIL;
			return (null);
		}
		
		lastError = 0;
		return buf;
		
	} // method ends here...


	// Reads two bytes as an unsigned 16-bit value; byteOrder false means little-endian. The bytes
	// 0x42 0x4D read with false become the hex text "4D42", which is 19778, the value
	// loadBmpHeader expects.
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

	// Reads the 14-byte file header and the first 40 bytes of the info header, leaving the stream
	// at byte 54, where the converters start reading pixels. dataOffset is stored but not used to
	// skip further. Returns true only for a file with signature 19778, 24 or 32 bits per pixel,
	// width 384 and an even height of at least 8.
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
				// The fields are little-endian, as in the BMP format: the type at bytes 0-1, bytes
				// 2-5 into colOffset, and the pixel data offset at bytes 10-13.
				fileType = readShort(check, 0, false);
				check = new byte[4];
				System.arraycopy(buf, 2, check, 0, 4);
				colOffset = readInt(check, 0, false);
				check = new byte[4];
				System.arraycopy(buf, 10, check, 0, 4);
				dataOffset = readInt(check, 0, false);

				// 19778 is the "BM" bitmap signature
				if (19778 != fileType) {
					// This rejection closes the stream; the other false returns leave it open.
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
					// Width is at info bytes 4-7 and height at bytes 8-11. A top-down file has a
					// negative height and fails the height check below.
					width = readInt(check, 0, false);
					check = new byte[4];
					System.arraycopy(info, 8, check, 0, 4);
					height = readInt(check, 0, false);

					check = new byte[2];
					System.arraycopy(info, 14, check, 0, 2);
					this.closed = false;
					// The bit count sits at info bytes 14-15. Only 24, which sets closed, and 32,
					// which clears it, are accepted.
					if (24 == check[0] && 0 == check[1]) {

						this.closed = true;
						if (help)
							Log.d(TAG,
									"By Data Image is of 24 bit\n");
					} else if (32 == check[0] && 0 == check[1]) {
						this.closed = false;
						if (help)
							Log.d(TAG,
									"By Data Image is of 32 bit\n");
					} else {
						if (help)
							Log.d(TAG,
									"By Data Image is of UNKNOWN bit\n");
						return false;

					}
					// Sizes of 384x100 pass, while 384x101 (odd), 384x6 (too short) and 576x100
					// (wrong width) fail here.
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

	// True when the string has at most maxValue characters and every byte is an ASCII digit 0-9.
	// An empty string gives true and null gives false.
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
	 * Like readShort but for four bytes, read as a signed 32-bit value: a top-down image's height
	 * comes out negative. The bytes are reversed when byteOrder is false, so the result is a
	 * little-endian read.
	 */
	private int readInt(byte[] buf, int pos, boolean byteOrder) {
		// The bytes 0x80 0x01 0x00 0x00 read with false become 0x00000180, which is 384.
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
		ret = (int) Long.parseLong(HexString.bufferToHex(readByte), 16);
		return ret;
	}
	private TimerTask newPollTask()
	{
		return new PollTask
				(this);
	}

	// Starts a new DrainThread and a new Timer that runs the task from newPollTask once, after
	// pollIntervalMs (200 ms). A failure to start sets lastError to -1.
	private void startReader() {
		try {

			this.drainer = new DrainThread();

			this.drainer.start();
			this.pollTimer = new Timer();
			this.pollTask = newPollTask();
			this.pollTimer.schedule(this.pollTask, this.pollIntervalMs);

		} catch (Exception e1) {

			this.lastError = PR_FAIL;
		}

	}

	// Maps the first reply byte to a result: 0x80 (-128) is success, 0. The bytes 65, 66, 72, 68
	// and 80 call onPrinterError and give -2, -3, -4, -5 and -7. Anything else, including a 0 left
	// by a failed read, gives -1. A reply of 0x41 therefore decodes to PR_PAPER_OUT.
	private int decodeStatus(byte status) {
		if (help)
			Log.d("RETURNCODE", "INSIDE VERIFY" + status);
		if (status == -128)
			status = PR_SUCCESS;
		else if (status == 65) {
			onPrinterError();
			status = PR_PAPER_OUT;
		} else if (status == 66) {
			onPrinterError();
			status = PR_PLATEN_OPEN;
		} else if (status == 72) {
			onPrinterError();
			status = PR_HIGH_HEADTEMP;
		} else if (status == 68) {
			onPrinterError();
			status = PR_LOW_HEADTEMP;
		} else if (status == 80) {
			onPrinterError();
			status = PR_IMPROPER_VOLTAGE;
		} else {
			status = PR_FAIL;
		}
		return status;
	}

	/**
	 * Runs when the printer answers with an error status; decodeStatus returns its code.
	 */
	private void onPrinterError() {
		if (help)
			Log.d(TAG, "Printer error status");
	}

	// Interrupts and drops the draining thread, cancels the poll timer and sets readerStopped so
	// that the thread's loop ends. An exception here only sets lastError to -1.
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
			this.lastError = PR_FAIL;
		}
	}

	// Prints the whole queue timesToPrint times, stopping at the first nonzero result. The sender
	// is picked from the first job: rotated fonts go through printAllJobs and others through
	// loopToPrintRev. The queue is not cleared, so the same jobs print again on the next
	// iStartPrinting until iFlushBuf runs.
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
			return PR_NO_DATA;
		}
	}

	// Sends the battery query, waits for the reply and reads up to 10 bytes. After an optional
	// leading 0x80 is removed, the reply must start with 0x8A. Its level digits are packed as BCD
	// and read back as a decimal number. Returns -10 for a null stream, -11 when cancelled, and -1
	// for other failures.
	private int getBatteryStatus(OutputStream outputStream,
			InputStream inputStream) {
		this.packetCount = 0;

		if (help)
			Log.d(TAG,
					"inside iGetBatteryStatus1 command");
		byte readBuffer[] = new byte[10];

		byte batteryCommand[] = { -118, -51, -106, 4 };

		if ((inputStream == null) || (outputStream == null))
			return PR_PARAM_ERROR;
		flushJunkData();
		cancelled = false;
		try {
			outputStream.flush();
			startTimeout();
			SystemClock.sleep(50);
			outputStream.write(batteryCommand);
			if (help)
				Log.e(TAG,
						"Batery status Cmd: "
								+ HexString.bufferToHex(batteryCommand));
			SystemClock.sleep(500);
			int count = 0;
			synchronized (inputStream) {
				while (true) {
					if (cancelled) {
						this.lastError = PR_FAIL;
						stopTimeout();
						return PR_NO_RESPONSE;
					}
					if (inputStream.available() > 0)
						break;
				}
				stopTimeout();
				count = inputStream.read(readBuffer);
			}

			if (help) {
				Log.e(TAG,
						"response of Batery status: "
								+ HexString.bufferToHex(readBuffer, 0, count));
			}
			if (count > 0) {

				try {
					// drop a leading 0x80 acknowledgement in front of the 0x8A reply
					if ((readBuffer[0] == -128) && (readBuffer[1] == -118)) {
						// The reply is shifted left by one byte and count drops by one, so the
						// length checks below apply to the reply without the 0x80.
						if (help)
							Log.d(TAG,
									"Flushing the 80 received as first byte");
						byte tempBuffer[] = new byte[count - 1];
						System.arraycopy(readBuffer, 1, tempBuffer, 0,
								count - 1);
						System.arraycopy(tempBuffer, 0, readBuffer, 0,
								count - 1);
						count--;
					}
					if (readBuffer[0] != -118) {
						if (help)
							Log.d(TAG,
									"8a Not Received....");
						return PR_FAIL;
					}
				} catch (Exception e) {
					return PR_FAIL;
				}
			}
			try {
				// the level comes as one decimal digit per byte, packed here as BCD
				byte ret[] = new byte[1];
				int returnByte = 0;
				// A 7-byte reply has its digits at [3] and [4]: 0x37 and 0x35 give nibbles 7 and
				// 5, then 0x75, the text "75" and level 75. An 8-byte reply has digits at [3], [4]
				// and [5]: 0x31 0x30 0x30 give {0x01, 0x00}, "0100" and 100. Other lengths give
				// -1.
				if (count == 7) {
					if (help)
						Log.d(TAG,
								"Response of Batry stat for 2 bytes");
					returnByte |= (readBuffer[3] & 0xF);

					returnByte = returnByte << 4;

					returnByte |= (readBuffer[4] & 0xF);
					ret[0] = (byte) returnByte;
				} else if (count == 8) {
					if (help)
						Log.d(TAG,
								"Response of Batry stat for 3 bytes");
					returnByte |= (readBuffer[4] & 0xF);

					returnByte = returnByte << 4;

					returnByte |= (readBuffer[5] & 0xF);

					byte ret2[] = new byte[2];
					ret2[0] = (byte) (readBuffer[3] & 0xF);
					ret2[1] = (byte) returnByte;
					ret = ret2;
				} else {
					return PR_FAIL;
				}
				String statusHex = HexString.bufferToHex(ret);
				if (help)
					Log.d(TAG,
							"Response of Batry stat command <1>: " + statusHex);
				// A nibble above 9 yields text that parseInt rejects, and the catch below turns
				// that into -1.
				int level = Integer.parseInt(statusHex);

				if (help)
					Log.d(TAG,
							"Response of Batry stat command <2>: " + level);
				return level;

			} catch (Exception e) {
				if (help)
					Log.d(TAG,
							"Exception Generated...!");
				return PR_FAIL;
			}
		} catch (Exception e) {
			if (help)
				Log.d(TAG, "Exception Generated...!");
		}
		return PR_FAIL;
	}
	// Discards stale input before a command. It starts the draining thread and the poll timer,
	// sleeps in 50 ms steps until readerStopped is set, stops the reader and then waits a further
	// 500 ms. The caller is blocked for that whole time.
	private void flushJunkData() {
		try {
			if (help)
				Log.i(TAG, "FlushJunkData");
			this.readerStopped = false;
			startReader();
			for (;;) {
				SystemClock.sleep(50);
				if (this.readerStopped)
					break;
			}
			stopReader();
			stopReader();
			SystemClock.sleep(500);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static boolean isFontRotated(byte currentFont) {
		if (help)
			Log.d(TAG, "getFontOrientation Font : "
					+ currentFont);
		int font = currentFont & 0xFF;
		// orientation is given by bits 0x80, 0x40 and 0x10 all being set
		if ((font & ~0x2F) == 208) {
			// For example, 0xD3 masked gives 0xD0 and is rotated, and 0xD7 gives 0xD0 as well,
			// while 0x93 gives 0x90 and is not. The test ignores bits 0x20, 0x08, 0x04, 0x02 and
			// 0x01.
			if (help)
				Log.d(TAG, "getFontOrientation True: "
						+ font);
			return true;
		}
		if (help)
			Log.d(TAG, "getFontOrientation False : "
					+ font);
		return false;
	}

    // Buckets an angle in steps of 15. Values up to 15, negatives included, give 0, 16-30 give 1,
    // and so on up to 226-240, which give 15; anything above 240 gives 16. An angle of 100 falls
    // in 91-105 and gives 6.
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

	// Sends the serial-number query and returns the reply text from byte 3, without the last byte,
	// trimmed; a 12-byte reply gives the 8 bytes at positions 3-10. Here the command is written
	// before startTimeout runs. Returns null on failure, with lastError -11 for a cancelled wait
	// and -1 otherwise. A reply of 3 bytes or fewer gives a negative length, which throws and
	// leads to -1.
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
				Log.d(TAG,
						"Get Serial Number Command : "
								+ HexString.bufferToHex(serialCommand));
			outputStream.write(serialCommand);
			startTimeout();
			SystemClock.sleep(500);
			int numBytes = 0;
			synchronized (inputStream) {
				while (true) {
					if (cancelled) {
						this.lastError = PR_FAIL;
						stopTimeout();
						this.lastError = PR_NO_RESPONSE;
						return ret;
					}
					if (inputStream.available() > 0)
						break;
				}
				stopTimeout();
				numBytes = inputStream.read(readBuffer);
			}
			if (help)
				Log.e(TAG,
						"Get Serial status: "
								+ HexString.bufferToHex(readBuffer));

			if (numBytes > 0) {
				numBytes -= 4;
				String serialNo = new String(readBuffer, 3, numBytes).trim();
				if (help)
					Log.e(TAG, "Get Serial status: "
							+ serialNo);
				ret = serialNo;
				this.lastError = 0;

			} else {
				this.lastError = PR_FAIL;
			}
		} catch (Exception e) {
			if (help) {
				Log.d(TAG,
						"Exception Generated...!");
				e.printStackTrace();
			}
			this.lastError = PR_FAIL;
		}
		return ret;
	}
	private TimerTask newTimeoutTask() {
		return new PrinterTimeoutTask(this);

	}

	// True for A-Z, 0-9 and the seven listed symbols. The listed cases come after default and have
	// no statements, so they leave the switch and reach return true; Java matches switch cases by
	// value, not by their order.
	private boolean isPrintable(byte c)
	{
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



	// Maps a lightness from 0 to 255 to a level from 0 to 9 in steps 24 wide, except that 169-216
	// is a single 48-wide step to level 7. So 24 gives 0, 25 gives 1, 200 gives 7, and 241 or more
	// gives 9.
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
	// Works like getSerialNumber, but the text starts at byte 2 and the last byte is dropped, so a
	// 10-byte reply gives bytes 2-8, trimmed. The result is logged even when help is off.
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
				Log.d(TAG,
						"Get Firmware Number Command : "
								+ HexString.bufferToHex(cmdGetFirmVer));
			outputStream.write(cmdGetFirmVer);
			startTimeout();

			SystemClock.sleep(500);
			int numBytes = 0;
			synchronized (inputStream) {
				while (true) {
					if (cancelled) {
						this.lastError = PR_FAIL;
						stopTimeout();
						this.lastError = PR_NO_RESPONSE;
						return ret;
					}
					if (inputStream.available() > 0)
						break;
				}
				stopTimeout();
				numBytes = inputStream.read(readBuffer);
			}
			if ((help) && (numBytes > 0)) {
				Log.e(TAG,
						"Get Firmware Number Status: "
								+ HexString.bufferToHex(readBuffer));
			}
			if (numBytes > 0) {

				numBytes -= 3;
				String firmVer = new String(readBuffer, 2, numBytes).trim();
				Log.e(TAG, "Get Firmware Number Status: " + firmVer);

				ret = firmVer;
				this.lastError = 0;

			}

			else {
				this.lastError = PR_FAIL;
			}
		} catch (Exception e) {
			if (help) {
				Log.d(TAG, "Exception Generated...!");
				e.printStackTrace();
			}
			this.lastError = PR_FAIL;
		}

		return ret;
	}

	// Replaces the static timer with a new one and schedules a fresh timeout task after timeoutMs.
	// The reply loops call stopTimeout when they leave their wait, whether data arrived or
	// cancelled was set.
	private void startTimeout()

	{

		try {

			timer = new Timer();

			this.timerTask = newTimeoutTask();
			if (help)
				Log.d(TAG,
						"<<<<<<<<<<<<<<<<Timer Started>>>>>>>>>>>>>>>");

			timer.schedule(this.timerTask, this.timeoutMs);
		} catch (Exception e) {
			this.lastError = PR_FAIL;
		}
	}

// Sends the test-page command and checks for a reply every 200 ms. A 0x80 reply that arrives
// within 1200 ms is treated as printing still in progress and followed by a 4500 ms wait. Any
// extra bytes are then drained, and the first one that is not 0x80 replaces the result. For
// example, 80 followed by drained 80 80 41 gives 0x41 and so -2. Returns -1 for a null stream and
// -11 when cancelled.
private int testPrint(OutputStream outputStream, InputStream inputStream)
{
	int returnValue = PR_NO_RESPONSE;
	byte response[] = new byte[5];

	byte testPrint[] = { -118, -63, 4 };

	if ((inputStream == null) || (outputStream == null))
		return PR_FAIL;
	try {
		flushJunkData();
		cancelled = false;
		outputStream.flush();
		SystemClock.sleep(200);
		if (help)
			Log.d(TAG,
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
					this.lastError = PR_NO_RESPONSE;
					stopTimeout();
					return returnValue;
				}
				SystemClock.sleep(200);
				if (inputStream.available() > 0)
					break;
			}
			stopTimeout();
			SystemClock.sleep(100);
			count = inputStream.read(response);

			if (help)
				Log.e(TAG, "Test prn Resp = "
						+ HexString.bufferToHex(response, 0, count));
		}

		Date d2 = new Date();
		long gtd = d2.getTime() - d.getTime();
		if (help)
			Log.e(TAG, "Should i wait : " + gtd);
		if (response[0] == -128) {
			// a quick acknowledgement means printing is still going on
			if (gtd < 1200L) {
				if (help)
					Log.e(TAG,
							"Just Waiting 4500 ........");
				SystemClock.sleep(4500L);
				if (help)
					Log.e(TAG, "Waiting OVER");
			} else if (help)
				Log.e(TAG, "I am not waiting");

			if (response[0] == -128) {
				boolean resChanged = false;
				byte errorCode = response[0];
				byte extraBuff[];
				while (inputStream.available() > 0) {

					extraBuff = new byte[25];
					SystemClock.sleep(250);

					int readBytes = inputStream.read(extraBuff);
					if (help) {
						Log.e(TAG,
								"<" + readBytes + ">Flushing Additional on 80 "
										+ HexString.bufferToHex(extraBuff, 0,
												readBytes));
					}

					if (!resChanged)

					{
						// the first byte that is not 0x80 carries the error
						for (int i = 0; i < readBytes; i++) {
							// Only the first non-0x80 byte across all drained reads counts,
							// because resChanged stops the scan once it is set.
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
					Log.d(TAG,
							"Test print success" + response[0] + "\n"
									+ HexString.bufferToHex(response));
				if (help) {
					Log.e(TAG, "Out of API");
				}
				return decodeStatus(response[0]);
			}

			while (inputStream.available() > 0) {
				if (help)
					Log.e(TAG, "Flushing");
				inputStream.read(new byte[200]);
				SystemClock.sleep(500);
			}

			return decodeStatus(response[0]);
		}

		returnValue = decodeStatus(response[0]);

	} catch (IOException e) {
		if (help)
			Log.d(TAG, "Exception Generated...!");
		e.printStackTrace();
		returnValue = PR_FAIL;
	}
	return returnValue;
}
	// Cancels the static timer so that its pending task does not run, and drops the references. A
	// failure here only sets lastError to -1.
	final void stopTimeout()
	  {
	    try
	    {
	      timer.cancel();
	      this.timerTask = null;
	      timer = null;
	      if (help)
	        Log.d(TAG, "<<<<<<<<<<<<<<<<Timer canceled>>>>>>>>>>>>>>>");
	    }
	    catch (Exception e)
	    {
	      this.lastError = PR_FAIL;
	    }
	  }


	// Drains stale input, sends the diagnose command and waits for a reply under the timeout, then
	// pauses 1 s before decoding the first reply byte. Returns -1 for a null stream or a failed
	// read, and -11 when cancelled.
	private int diagnose(OutputStream dataOStream, InputStream dataIStream) {
		byte[] resp = new byte[10];
		byte[] cmd = { (byte)0x8A, (byte)0xC0, (byte)0x04 };
		if (dataIStream == null || dataOStream == null) {
			return PR_FAIL;
		} else {
			flushJunkData();
		}

		int status = PR_FAIL;
		cancelled = false;

		try {
			dataOStream.flush();
			dataOStream.write(cmd);
			if (help)
				Log.d(TAG, "Printer Diagnose Command : " + HexString.bufferToHex(cmd));
			startTimeout();
			SystemClock.sleep(500);
			
			synchronized (dataIStream) {
				do {
					if (cancelled) {
						lastError = PR_FAIL;
						stopTimeout();
						return PR_NO_RESPONSE;
					}
				} while (dataIStream.available() <= 0);
				stopTimeout();
				dataIStream.read(resp);
			}
			
			SystemClock.sleep(1000);
			if (help)
				Log.d(TAG, "Printer diagnose Resp " + HexString.bufferToHex(resp));
			
		} catch (IOException e) {
			if (help)
				Log.d(TAG, "printer diagnose exception");
			e.printStackTrace();
		}
		status = decodeStatus(resp[0]);
		return status;
	}
	

	// Frames data as 8A C6 9A, a big-endian 16-bit length, the data, then 04. 3936 bytes give
	// length bytes 0x0F 0x60 and 9984 bytes give 0x27 0x00. A null array gives length 0 and a
	// 6-byte frame.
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

	// Sends the paper-feed command, waits 500 ms and reads one byte with a plain blocking read
	// that has no timeout or cancel check, then waits another 1800 ms before decoding it. If the
	// read hits end of stream, the byte stays 0 and the result is -1.
	private int paperFeed(OutputStream dataOStream, InputStream dataIStream) {
		byte[] paperFed = new byte[1];
		int status = PR_FAIL;
		byte[] cmd = { (byte)0x8A, (byte)0xC2, (byte)0x04 };
		if (dataIStream == null || dataOStream == null) {
			return PR_FAIL;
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
				Log.d(TAG, "PaperFeed" + HexString.bufferToHex(paperFed));
			
		} catch (Exception e) {
			if (help)
				Log.d(TAG, "Exception Generated...!");
			e.printStackTrace();
		}
		status = decodeStatus(paperFed[0]);
		return status;

	}

	// Frames a text message as 8A C3, the bytes, then 04, with no length field. Font byte 0x92
	// followed by "Hi" becomes 8A C3 92 48 69 04.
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

		// Takes the rest of the stream after the header, one bit per pixel by the same test as
		// convertImage. It reverses the rows so that the row stored last comes first, and sends
		// frameDiagnoseCommand frames of up to 3936 bytes (82 rows). A height of 100 gives 4800
		// bytes, sent as 3936 and then 864.
		if (help)
			Log.d(TAG, ">>>>>>>>> convertNew...");
		int ret = PR_FAIL;
		int bytesRead = 0;
		int rgb[] = new int[4];
		int bit = 0x80;
		int bmpbuffer[];
		int index = 0;
		
		try {
			if (help)
				Log.d(TAG, ">>>>>>>> Before new size.........!");
			
			bmpbuffer = new int[(width * height) / 8];
			
			if (help)
				Log.d(TAG, ">>>>>>>> AFTER new size.....< 1 >....!");
			
			int bytesforPixel = 3;
			
			if (!closed)
				bytesforPixel = 4;
			
			if (help)
				Log.d(TAG, ">>>>>>>> AFTER new size.....< 2 >....!");
			
			byte[] buffer = new byte[8192];
			
			if (help)
				Log.d(TAG, ">>>>>>>> AFTER new size.....< 2a >....!");
			
			ByteBuffer pktBuf = new ByteBuffer();
			
			while ((bytesRead = is.read(buffer)) >= 0) {
				pktBuf.appendBytes(buffer, bytesRead);
			}
			
			byte[] imgBuff = pktBuf.getBuffer();
			if (help)
				Log.d(TAG, ">>>>>>>> AFTER new size.....< 2b >....!");
			
			int indexStream = 0;
			int outIndex = 0;
			int stringIndex = 0;
			
			for (stringIndex = 0; stringIndex < (width * height); stringIndex++) {

				// The bytes are used signed, so a dot needs all three colour bytes below 0x80, as
				// in convertImage.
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
				Log.d(TAG, ">>>>>>>> AFTER new size.....< 3 >....!");
			
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
					if (help)
						Log.d(TAG, "Image Pack Exception in packet formation\n");
				}
			}
			
			// loadBmpHeader fixes the width at 384, so every row is 48 values and this check
			// passes for any accepted header.
			int exception = bmpbuffer.length % 48;
			
			if (help)
				Log.d(TAG, "~~~~~~~~~~~~~~~~~~~~");
			
			if (help)
				Log.d(TAG, "infoWidth : " + width + ", infoHeight : " + height);
			
			if (help)
				Log.d(TAG, "The bmpbuffer after decoding - Length: " + bmpbuffer.length
						+ ", is multiple of 48....> " + exception);
			
			if (help)
				Log.d(TAG, "~~~~~~~~~~~~~~~~~~~~");

			if (exception != 0) {
				return PR_BMP_FILE_NOT_FOUND;
			}

			byte[] imgSrcBuf = new byte[bmpbuffer.length];
			byte[] imgDstBuf = new byte[bmpbuffer.length];
			int i;
			for (i = 0; i < bmpbuffer.length; i++) {
				imgSrcBuf[i] = (byte) (bmpbuffer[i] & 0xFF);
			}
			
			if (help)
				Log.d(TAG, "~~~~~~~~~~~~~~~~~~~~");
			
			if (help)
				Log.d(TAG, "TRY....\n");
			
			int ptr = 0;
			int i_byte;
			for (i = height - 1; i >= 0; i--) {
				for (i_byte = 0; i_byte < (width / 8); i_byte++) {
					imgDstBuf[ptr] = imgSrcBuf[((width / 8) * i) + i_byte];
					ptr++;
				}
			}
			
			if (help)
				Log.e(TAG, " = = = = = = = = = = = ============ PACKET SIZE is : " + 3936);
			
			if (help)
				Log.d(TAG, "\n OlD is stoppedTRY....\n");
			
			if (help)
				Log.d(TAG, "The Command is: ");

			if (imgDstBuf.length <= 3936) {

				byte[] framedPrintImage = frameDiagnoseCommand(imgDstBuf);
				if (help)
					Log.d(TAG, ">>>>>>>>>> " + HexString.bufferToHex(framedPrintImage));
				
				ret = sendBytes(os, framedPrintImage);

			} else {

				if (help)
					Log.d(TAG, "BigFile: " + imgDstBuf.length);
				int totalPacket = imgDstBuf.length / 3936;

				int remPacket = imgDstBuf.length % 3936;

				if (remPacket > 0)
					totalPacket++;
				
				byte[][] packets = new byte[totalPacket][];
				
				int totLength = imgDstBuf.length;

				byte[] pkt = null;
				
				if (help)
					Log.e(TAG, ">>> >> > Making Packets :" + 3936);

				for (int j = 0; j < totalPacket; j++) {
					if (totLength > 3936) {
						pkt = new byte[3936];
					} else {
						pkt = new byte[totLength];
					}
					
					System.arraycopy(imgDstBuf, 3936 * j, pkt, 0, pkt.length);
					totLength = totLength - 3936;
					packets[j] = pkt;
					if (help)
						Log.d(TAG, "totlen: " + totLength);
				}

				if (help)
					Log.d(TAG, ">>>>> >>>> >>> >> > CONVERSION COMPLETED NOW PRINTING @ "
						+ 3936);

				byte[] framedPrintImage = null;
				
				for (int i1 = 0; i1 < packets.length; i1++) {
					framedPrintImage = frameDiagnoseCommand(packets[i1]);
					if (help)
						Log.e(TAG, " ");
					if (help)
						Log.e(TAG, ">>>>>>>>>> i: " + (i1 + 1));
					if (help)
						Log.d(TAG, ">>>>>>>>>> " + HexString.bufferToHex(framedPrintImage, 0, 10));
					
					ret = sendBytes(os, framedPrintImage);

					// Stops at the first frame whose reply is not 0x80 and returns its status.
					if (ret != 0)
						break;
				}
			}
			return ret;
		} catch (Exception e1) {
			e1.printStackTrace();
			ret = PR_FAIL;
		}
		return ret;
	}
	
	
	
	// true only when the array is non-empty and every byte is printable
	private boolean isAllWhite(byte arr[]) {
		// So "AB-1" gives true, while "ab" gives false because lowercase letters are outside
		// isPrintable.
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

	// The mean of the largest and smallest value, truncated: (200, 100, 50) gives 125 and (1, 2,
	// 2) gives 1.
	int midpoint3(int r, int g, int b) {
		return (max3(r, g, b) + min3(r, g, b)) / 2;
	}
	

	/**
	 * It API is used to get bmp packets
	 * @param fBmpImgFile
	 * @return returns get packets given by user 
	 */
	
	public byte[][] bGetBmpPackets(File fBmpImgFile) {
		// Converts a BMP file into packets without printing them. After the activation, device and
		// mode checks, it reads the header and returns the output of buildRasterPackets. On
		// failure it returns null and sets lastError: -51 when not activated, -52 when the mode
		// change fails, -9 when the file is missing or rejected.
		byte[][] packets = null;
		if (help)
			Log.d(TAG, "bGetBmpPackets(File)");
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
			lastError = PR_FAIL;
			return packets;
		} else

		if (gSetup.getModeIndex() == 1 || gSetup.changeMode(1, outputStream, inputStream) == Setup.SETUP_SUCCESS) {

			InputStream is = null;
			try {
				is = new FileInputStream(fBmpImgFile);
			} catch (Exception e) {

				e.printStackTrace();
				lastError = PR_BMP_FILE_NOT_FOUND;
				return packets;

			}
			if (!loadBmpHeader(null, is)) {
				lastError = PR_BMP_FILE_NOT_FOUND;
			} else {
				if (help)
					Log.d(TAG, "Got the file INFO........!");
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
		// Same as the File overload, but opens the file by name; a null name throws inside the try
		// and gives -9.
		byte[][] packets = null;
		if (help)
			Log.d(TAG, "bGetBmpPackets(File)");
		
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
			lastError = PR_FAIL;
			return packets;
		} else

			if (gSetup.getModeIndex() != 1
				&& gSetup.changeMode(1, outputStream, inputStream) != Setup.SETUP_SUCCESS) {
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
			lastError = PR_BMP_FILE_NOT_FOUND;
			return packets;
		}
		if (!loadBmpHeader(null, is)) {
			lastError = PR_BMP_FILE_NOT_FOUND;

		} else {
			if (help)
				Log.d(TAG, "Got the file INFO........!");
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
		// Same as the File overload, with the image read from a raw resource; a missing resource
		// gives -9.
		byte[][] packets = null;
		if (help)
			Log.d(TAG, "bGetBmpPackets(File)");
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
			lastError = PR_FAIL;
			return packets;
		} else
			

			if (gSetup.getModeIndex() != 1
				&& gSetup.changeMode(1, outputStream, inputStream) != Setup.SETUP_SUCCESS) {
			lastError = -52;
			return packets;
		}
		
		InputStream is = null;
		try {
			if (help)
				Log.d(TAG, "Extracting the resourse");
			is = contextOfApp.getResources().openRawResource(iResId);
			if (help)
				Log.d(TAG, "Resourse extracted");
			
		} catch (Exception e) {
			if (help)
				Log.d(TAG, "Resource not found");
			lastError = PR_BMP_FILE_NOT_FOUND;
			return packets;
		}
		if (!loadBmpHeader(null, is)) {
			lastError = PR_BMP_FILE_NOT_FOUND;
		} else {
			if (help)
				Log.d(TAG, "Got the file INFO........!");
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
		// Threshold (non-dither) print of a raw resource. It checks activation (-51), device
		// status, streams (-1) and mode (-52), then hands the resource stream to printImage.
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
			result = PR_FAIL;
		} else

			if (gSetup.getModeIndex() != 1
				&& gSetup.changeMode(1, outputStream, inputStream) != Setup.SETUP_SUCCESS) {
			result = -52;
		} else {

			InputStream is = null;
			try {
				if (help)
					Log.d(TAG, "Extracting the resourse");
				is = contextOfApp.getResources().openRawResource(iResId);
				if (help)
				Log.d(TAG, "Resourse extracted");
			} catch (Exception e) {
				if (help)
					Log.d(TAG, "Resource not found");
				return PR_BMP_FILE_NOT_FOUND;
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
		// Threshold print of a BMP file; a file that cannot be opened gives -9.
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
			result = PR_FAIL;
		} else

			if (gSetup.getModeIndex() != 1
				&& gSetup.changeMode(1, outputStream, inputStream) != Setup.SETUP_SUCCESS) {
			result = -52;
		} else {
			InputStream is = null;
			try {
				is = new FileInputStream(fBmpFile);
			} catch (Exception e) {

				e.printStackTrace();
				return PR_BMP_FILE_NOT_FOUND;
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
		// Threshold print from a caller's stream. The stream must report at least 60 bytes
		// available, or the result is -9, and it is read to its end during conversion.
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
			result = PR_FAIL;
		} else

			if (gSetup.getModeIndex() != 1
				&& gSetup.changeMode(1, outputStream, inputStream) != Setup.SETUP_SUCCESS) {
			result = -52;
		} else {

			try {
				if (help)
					Log.d(TAG, "Extracting the resourse");
				
				if (instBmpFileDataInputStream.available() < 60)
					return PR_BMP_FILE_NOT_FOUND;
				if (help)
					Log.d(TAG, "Resourse extracted");
			} catch (Exception e) {
				if (help)
					Log.d(TAG, "Resource not found");
				return PR_BMP_FILE_NOT_FOUND;
			}
			InputStream is = instBmpFileDataInputStream;
			File file = new File("");
			if (help)
				Log.e(TAG, "<<<<<<<<<< NEW IMAGE WAY >>>>>>>>>>>>");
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
		// Threshold print of a BMP file by name; a null or empty name gives -10 after the device
		// and mode checks.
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
			result = PR_FAIL;
		} else

			if (gSetup.getModeIndex() != 1
				&& gSetup.changeMode(1, outputStream, inputStream) != Setup.SETUP_SUCCESS) {
			result = -52;
		} else {
			
			if (stFileName == null || stFileName.length() == 0) {
				result = PR_PARAM_ERROR;
			} else {
				InputStream is = null;
				File file;
				try {
					file = new File(stFileName);
					is = new FileInputStream(file);
				} catch (Exception e) {

					e.printStackTrace();
					return PR_BMP_FILE_NOT_FOUND;
				}
				result = printImage(outputStream, null, is, false);
			}
		}

		return result;
	}

	
	/**
	 * This method clears the print queue.
	 * 
	 * @return The result of the operation. A value of 0 denotes successful operation. 
	 */
	public int iFlushBuf() {
		// Empties the shared job queue after the usual checks. Without this, the queued jobs stay
		// and print again on every iStartPrinting.
		if(!gSetup.isFullyActivated())
			return -51;
		int nResult = PR_FAIL;
		if(gSetup.isAllFeaturesEnabled() == true) 
			if(gSetup.isMagStripeEnabled())
				reinitStreams();
		
		nResult = checkDeviceStatus();
		if(nResult == 0) {
			if(gSetup.getModeIndex() != 1)
				if(gSetup.changeMode(1, outputStream, inputStream)!= Setup.SETUP_SUCCESS){
					nResult = -52;
					return nResult;
				}
			jobQueue.removeAllElements();
			if(help)
				Log.d(TAG, "REMOVE ALL ELEMENTS CLEAR ");
			
			nResult = 0;
		}
		return nResult;
	}
	
	/**
	 * This method returns the printer battery status.
	 * 
	 * @return The printer battery status. A return value < 0 denotes an error.
	 */
	public int iGetBatteryStatus() {
		// Returns the level from getBatteryStatus, 0 or more, or a negative code from the checks
		// or the query.
		if(!gSetup.isFullyActivated())
			return -51;
		int nResult = PR_FAIL;
		
		if(gSetup.isAllFeaturesEnabled() == true) 
			if(gSetup.isMagStripeEnabled())
				reinitStreams();
		
		nResult = checkDeviceStatus();
		if(nResult == 0) {
			if(gSetup.getModeIndex() != 1)
				if(gSetup.changeMode(1, outputStream, inputStream)!= Setup.SETUP_SUCCESS){
					nResult = -52;
					return nResult;
				}
			nResult = getBatteryStatus(outputStream, inputStream);
		}
		
		return nResult;
	}	
	
	/**
	 * This method returns the last error code set by a Printer operation. 
	 * @return The last error code set by a Printer operation.
	 *  
	 */
	public int iGetReturnCode() {
		// Only some paths set lastError; others report through their return value and leave the
		// previous code in place.
		return lastError;
	}
	
	/**
	 * This method prints the content of a bitmap file to the printing device. 
	 * The bmp file is read from the passed raw resource id.
	 * 
	 * @param contextOfApp The context of application from which this method is being 
	 * called. This is required for extracting the image out of resources.
	 * @param iResId Resource ID of the .bmp file to be printed. 
	 * @return The result of the operation. A value of 0 denotes successful operation. 
	 */
	public int iGreyscalePrint(Context contextOfApp, int iResId){
		
		// Dither path: the same checks as iBmpPrint, then printImage with isDither true. Null
		// streams give -1 once the device check has passed.
		if(!gSetup.isFullyActivated())
			return -51;
		
		int nResult;
		if(gSetup.isAllFeaturesEnabled() == true) 
			if(gSetup.isMagStripeEnabled())
				reinitStreams();
		
		nResult = checkDeviceStatus();
		if(nResult == 0) {
			if(inputStream != null && outputStream != null) {
				if(gSetup.getModeIndex() != 1)
					if(gSetup.changeMode(1, outputStream, inputStream)!= Setup.SETUP_SUCCESS){
						nResult = -52;
						return nResult;
					}
				InputStream instBmpFileDataInputStream = null;
				try{
					if(help)
						Log.d(TAG, "Extracting the resourse");
					instBmpFileDataInputStream = contextOfApp.getResources().openRawResource(iResId);
					if(help)
						Log.d(TAG, "Resourse extracted");
				}catch(Exception exc) {
					if(help)
						Log.d(TAG, "Resource not found");
        		  return PR_BMP_FILE_NOT_FOUND;
				}
				File fBmpFile = null;
				nResult = printImage(outputStream, fBmpFile, instBmpFileDataInputStream, true);
			}
			else nResult = PR_FAIL;
		}
		return nResult;
	}
	
	/**
	 * This method prints the content of a bitmap file to the printing device. 
	 * The image is read from the passed File object.
	 * 
	 * @param fBmpFile A File object whose content is to be printed. Must be a valid bmp file.
	 * @return The result of the operation. A value of 0 denotes successful operation. 
	 */
	public int iGreyscalePrint(File fBmpFile){
		
		// Dither print of a BMP file; a file that cannot be opened gives -9.
		if(!gSetup.isFullyActivated())
			return -51;
		
		int nResult;
		if(gSetup.isAllFeaturesEnabled() == true) 
			if(gSetup.isMagStripeEnabled())
				reinitStreams();
		
		nResult = checkDeviceStatus();
		if(nResult == 0) {
			if(inputStream != null && outputStream != null) {
				if(gSetup.getModeIndex() != 1)
					if(gSetup.changeMode(1, outputStream, inputStream)!= Setup.SETUP_SUCCESS){
						nResult = -52;
						return nResult;
					}
				FileInputStream instBmpFileDataInputStream = null;
				try{
					instBmpFileDataInputStream = new FileInputStream(fBmpFile);
				}catch(Exception exc) {
					exc.printStackTrace();
        		  return PR_BMP_FILE_NOT_FOUND;
				}
				nResult = printImage(outputStream, null, instBmpFileDataInputStream, true);
			}
			else nResult = PR_FAIL;
		}
		return nResult;
	}
	
	/**
	 * This method prints the content of a bitmap file to the printing device. 
	 * The image is read from the passed input stream.
	 * 
	 * @param instBmpFileDataInputStream A stream whose content is to be printed.
	 * Note: image MUST be a valid Bmp file. A stream with fewer than 60 bytes available is rejected with -9.
	 * @return The result of the operation. A value of 0 denotes successful operation. 
	 */
	public int iGreyscalePrint(InputStream instBmpFileDataInputStream){
		
		// The 60-byte check runs before any header parsing and looks only at available(), not at
		// the content.
		if(!gSetup.isFullyActivated())
			return -51;
		
		int nResult;
		
		if(gSetup.isAllFeaturesEnabled() == true) 
			if(gSetup.isMagStripeEnabled())
				reinitStreams();
		
		nResult = checkDeviceStatus();
		if(nResult == 0) {
			if(inputStream != null && outputStream != null) {
				if(gSetup.getModeIndex() != 1)
					if(gSetup.changeMode(1, outputStream, inputStream)!= Setup.SETUP_SUCCESS){
						nResult = -52;
						return nResult;
					}
				
				try{
					if(help)
						Log.d(TAG, "Extracting the resourse");
					if(instBmpFileDataInputStream.available() < 60)
						return PR_BMP_FILE_NOT_FOUND;
					if(help)
						Log.d(TAG, "Resourse extracted");
				}catch(Exception exc) {
					if(help)
						Log.d(TAG, "Resource not found");
        		  return PR_BMP_FILE_NOT_FOUND;
				}
				File fBmpFile = new File("");
				if(help)
					Log.e(TAG, "<<<<<<<<<< NEW IMAGE WAY >>>>>>>>>>>>");
				nResult = printImage(outputStream, fBmpFile, instBmpFileDataInputStream, true);
			}
			else nResult = PR_FAIL;
		}
		return nResult;
	}
	
	/**
	 * This method prints the content of a bitmap file to the printing device. 
	 * The file is opened by its name.
	 * 
	 * @param stFileName The name of file to be printed.
	 * @return The result of the operation. A value of 0 denotes successful operation. 
	 */
	public int iGreyscalePrint(String stFileName){
		
		// Dither print by file name; a null or empty name gives -10.
		if(!gSetup.isFullyActivated())
			return -51;
		
		int nResult;
		
		if(gSetup.isAllFeaturesEnabled() == true) 
			if(gSetup.isMagStripeEnabled())
				reinitStreams();
		
		nResult = checkDeviceStatus();
		if(nResult == 0) {
			if(inputStream != null && outputStream != null) {
				if(gSetup.getModeIndex() != 1)
					if(gSetup.changeMode(1, outputStream, inputStream)!= Setup.SETUP_SUCCESS){
						nResult = -52;
						return nResult;
					}
				FileInputStream instBmpFileDataInputStream = null;
				if(stFileName != null && stFileName.length() != 0){
					try{
						File fBmpFile = new File(stFileName);
						instBmpFileDataInputStream = new FileInputStream(fBmpFile);
					}catch(Exception exc) {
						exc.printStackTrace();
	        		  return PR_BMP_FILE_NOT_FOUND;
					}
					
					nResult = printImage(outputStream, null, instBmpFileDataInputStream, true);
				}
				else
					nResult = PR_PARAM_ERROR;
			}
			else nResult = PR_FAIL;
		}
		
		return nResult;
		
	}	
	
	/**
	 * This method identifies the connected printing peripheral device.
	 * @return Peripheral device code, or a negative error code.
	 */
	public int iIdentifyPeripherals(){
		// Returns the fifth reply byte from queryIdentity, from 0 to 255, or a negative code.
		if(!gSetup.isFullyActivated()) {
			return -51;
		}
		
		int nResult;
		if(gSetup.isAllFeaturesEnabled() == true) 
			if(gSetup.isMagStripeEnabled())
				reinitStreams();
		
		nResult = checkDeviceStatus();
		if(nResult == 0) {
			if(gSetup.getModeIndex() != 1)
				if(gSetup.changeMode(1, outputStream, inputStream)!= Setup.SETUP_SUCCESS){
					nResult = -52;
					return nResult;
				}
			nResult = queryIdentity(outputStream, inputStream);
		}
		return nResult;
	}
	
	/**
	 * This method prints the graphics logo data passed with the function onto the printer device.
	 * The data is passed to the printer as packets.
	 * 
	 * @param bData The graphics logo data packets to be printed onto the printer.
	 * @return The error code if there was any failure in logo packets download. 
	 * A return value of 0 means the function was completed successfully.
	 */
	public int iLogoPrint(final byte[][] bData){		
		
		// Null streams or null data give -10 before the device check. The packets are written by
		// printGraphicsPackets without change, so they must already be framed, as bGetBmpPackets
		// returns them.
		if(!gSetup.isFullyActivated())
			return -51;
		int nResult;
		
		if(gSetup.isAllFeaturesEnabled() == true) 
			if(gSetup.isMagStripeEnabled())
				reinitStreams();
		
		if(inputStream != null && outputStream != null && bData != null){
			
			nResult = checkDeviceStatus();
			if(nResult == 0){
				if(gSetup.getModeIndex() != 1)
					if(gSetup.changeMode(1, outputStream, inputStream)!= Setup.SETUP_SUCCESS){
						nResult = -52;
						return nResult;
					}
				nResult = printGraphicsPackets(outputStream, inputStream, bData);
			}
		}else{
			nResult = PR_PARAM_ERROR;
		}
		return nResult;
	}
	
	/**
	 * This method feeds paper on the printing device. 
	 * 
	 * @return The result of the operation. A value of 0 denotes successful operation.
	 */
	public int iPaperFeed(){
		
		// paperFeed reads its reply with no timeout, so this call blocks until a byte or end of
		// stream arrives.
		if(!gSetup.isFullyActivated())
			return -51;
		
		int nResult;
		
		if(gSetup.isAllFeaturesEnabled() == true) 
			if(gSetup.isMagStripeEnabled())
				reinitStreams();
		
		nResult = checkDeviceStatus();
		if(nResult == 0){
			if(inputStream != null && outputStream != null) {
				if(gSetup.getModeIndex() != 1)
					if(gSetup.changeMode(1, outputStream, inputStream)!= Setup.SETUP_SUCCESS){
						nResult = -52;
						return nResult;
					}
				nResult = paperFeed(outputStream, inputStream);	
			}
			else nResult = PR_FAIL;
		}
		return nResult;
	}
	
	/**
	 * This method prints a barcode of the type passed to the function. 
	 * 
	 * @param bBarcodeType One of the barcode types.
	 * @param stData The barcode data to be printed. The data accepted varies depending on the barcode type.
	 * @return The result of the operation. A value of 0 denotes successful operation.
	 */
	public int iPrintBarcode(final byte bBarcodeType, String stData){
		// The barcode rules and result codes are those of printBarcode; null streams here give -1
		// instead.
		if(!gSetup.isFullyActivated())
			return -51;
		
		int nResult;
		
		if(gSetup.isAllFeaturesEnabled() == true) 
			if(gSetup.isMagStripeEnabled())
				reinitStreams();
		
		nResult = checkDeviceStatus();
		if(nResult == 0){	
			if(inputStream != null && outputStream != null) {
				if(gSetup.getModeIndex() != 1)
					if(gSetup.changeMode(1, outputStream, inputStream)!= Setup.SETUP_SUCCESS){
						nResult = -52;
						return nResult;
					}
				nResult = printBarcode(outputStream, inputStream, bBarcodeType, stData);
			}
			else nResult = PR_FAIL;
		}
		return nResult;
	}
	
	/**
	 * This method adds a text job with the given font to the print queue.
	 * Printing starts only when iStartPrinting is called.
	 * <p/>
	 * A job whose font orientation differs from the last queued job is rejected with -12.
	 * 
	 * @param bFont Font index from 1 to 16.
	 * @param stTextData - string text data to be added to the print queue.
	 * @return The result of the operation. A value of 0 denotes successful operation.
	 */
	public int iPrinterAddData(final byte bFont, final String stTextData){
		
		// Queues text only; nothing is sent. The checks run in this order: activation (-51), empty
		// text (-10), device status, mode (-52), font index 1-16 (else -1), then orientation
		// against the last queued job (-12). For example, font 1 (0x90) after a queued font 9
		// (0xD0) job is rejected.
		if(!gSetup.isFullyActivated())
			return -51;
		
		int nResult;
		
		if(stTextData == null || stTextData.length() ==0)
			return PR_PARAM_ERROR;
		
		if(gSetup.isAllFeaturesEnabled() == true) 
			if(gSetup.isMagStripeEnabled())
				reinitStreams();
		
		nResult = checkDeviceStatus();
		if(nResult == 0){	
			
			if(gSetup.getModeIndex() != 1)
				if(gSetup.changeMode(1, outputStream, inputStream)!= Setup.SETUP_SUCCESS){
					nResult = -52;
					return nResult;
				}
			
			if(help)
				Log.d(TAG, "printer mode add text");
			
			// Out-of-range fonts return -1 here, whereas the binary overload returns -10.
			if(bFont < 0x01 || bFont > 0x10)
				return PR_FAIL;
			
			// map the font index to the printer's font code
			if(bFont == 0x01){
				// Index n sets font code 0x90+n-1 for 1-8 and 0xD0+n-9 for 9-16, and busy is true
				// for 3, 4, 7, 8, 11, 12, 15 and 16. These static fields change even if the job is
				// rejected further down.
				busy = false;
				currentFont = (byte) 0x90;
			}else if(bFont == 0x02){
				busy = false;
				currentFont = (byte) 0x91;
			}else if(bFont == 0x03){
				busy = true;
				currentFont = (byte) 0x92;
			}else if(bFont == 0x04){
				busy = true;
				currentFont = (byte) 0x93;
			}else if(bFont == 0x05){
				busy = false;
				currentFont = (byte) 0x94;
			}else if(bFont == 0x06){
				busy = false;
				currentFont = (byte) 0x95;
			}else if(bFont == 0x07){
				busy = true;
				currentFont = (byte) 0x96;
			}else if(bFont == 0x08){
				busy = true;
				currentFont = (byte) 0x97;
			}else if(bFont == 0x09){
				busy = false;
				currentFont = (byte) 0xD0;
			}else if(bFont == 0x0A){
				busy = false;
				currentFont = (byte) 0xD1;
			}else if(bFont == 0x0B){
				busy = true;
				currentFont = (byte) 0xD2;
			}else if(bFont == 0x0C){
				busy = true;
				currentFont = (byte) 0xD3;
			}else if(bFont == 0x0D){
				busy = false;
				currentFont = (byte) 0xD4;
			}else if(bFont == 0x0E){
				busy = false;
				currentFont = (byte) 0xD5;
			}else if(bFont == 0x0F){
				busy = true;
				currentFont = (byte) 0xD6;
			}else if(bFont == 0x10){
				busy = true;
				currentFont = (byte) 0xD7;
			}

			PrintJob pjJob = new PrintJob();
			pjJob.fontCode = currentFont;
			pjJob.text = stTextData;
			pjJob.done = busy;
			pjJob.textMode = true;

			if(help)
				Log.d(TAG, "Added data : \n"+stTextData);

			if(!jobQueue.isEmpty()){
				int j = jobQueue.size() - 1;
				PrintJob pjLastQueued = jobQueue.get(j);
				if(isFontRotated(pjLastQueued.fontCode) != isFontRotated(pjJob.fontCode)){
					if(help)
						Log.d(TAG, "ORIENTATION MISMATCH");
					return PR_FONT_ORIENTATION_MISMATCH;
				}else{
					if(help)
						Log.d(TAG, "-------- SAME ORIENTATION ---------");
				}		
			}
			
			jobQueue.addElement(pjJob);
			nResult = 0;
		}
		return nResult;
	}
	
	/**
	 * This method adds a binary data job with the given font to the print queue.
	 * Printing starts only when iStartPrinting is called.
	 * <p/>
	 * The data is padded with spaces to a line of 42 bytes for fonts 3, 4, 7, 8, 11, 12, 15 and 16,
	 * and of 24 bytes for the other fonts. Longer data is rejected with -13.
	 * A job whose font orientation differs from the last queued job is rejected with -12.
	 * 
	 * @param bFont Font index from 1 to 16.
	 * @param bBinaryData - Binary data to be added to the print queue. 
	 * @return The result of the operation. A value of 0 denotes successful operation.
	 */
	public int iPrinterAddData(final byte bFont, final byte[] bBinaryData){
		
		// Queues one padded binary line. Unlike the text overload, it checks neither activation
		// nor device status. It rejects null or empty data (-10), fonts outside 1-16 (-10),
		// over-long data (-13) and a change of orientation (-12).
		int nResult = PR_LIMIT_EXCEEDED;
		
		if(gSetup.isAllFeaturesEnabled() == true) 
			if(gSetup.isMagStripeEnabled())
				reinitStreams();
		
		if(bBinaryData == null || bBinaryData.length == 0)
			return PR_PARAM_ERROR;
		
		if(help)
			Log.d(TAG, "printer mode add text");
		
		if(bFont < 0x01 || bFont > 0x10)
			return PR_PARAM_ERROR;
		
		// map the font index to the printer's font code
		if(bFont == 0x01){
			busy = false;
			currentFont = (byte) 0x90;
		}else if(bFont == 0x02){
			busy = false;
			currentFont = (byte) 0x91;
		}else if(bFont == 0x03){
			busy = true;
			currentFont = (byte) 0x92;
		}else if(bFont == 0x04){
			busy = true;
			currentFont = (byte) 0x93;
		}else if(bFont == 0x05){
			busy = false;
			currentFont = (byte) 0x94;
		}else if(bFont == 0x06){
			busy = false;
			currentFont = (byte) 0x95;
		}else if(bFont == 0x07){
			busy = true;
			currentFont = (byte) 0x96;
		}else if(bFont == 0x08){
			busy = true;
			currentFont = (byte) 0x97;
		}else if(bFont == 0x09){
			busy = false;
			currentFont = (byte) 0xD0;
		}else if(bFont == 0x0A){
			busy = false;
			currentFont = (byte) 0xD1;
		}else if(bFont == 0x0B){
			busy = true;
			currentFont = (byte) 0xD2;
		}else if(bFont == 0x0C){
			busy = true;
			currentFont = (byte) 0xD3;
		}else if(bFont == 0x0D){
			busy = false;
			currentFont = (byte) 0xD4;
		}else if(bFont == 0x0E){
			busy = false;
			currentFont = (byte) 0xD5;
		}else if(bFont == 0x0F){
			busy = true;
			currentFont = (byte) 0xD6;
		}else if(bFont == 0x10){
			busy = true;
			currentFont = (byte) 0xD7;
		}
		
		// For example, 30 bytes with font 1 (a 24-byte line) give -13, while 10 bytes with font 1
		// are copied over 24 spaces, leaving 14 trailing spaces.
		if((busy && bBinaryData.length > 42) || (!busy && bBinaryData.length > 24))
			return nResult;

		PrintJob pjJob = new PrintJob();
		pjJob.fontCode = currentFont;
		byte[] bLine = "                                          ".getBytes();
		byte[] bSmallLine = "                        ".getBytes();
		
		if(busy){
			if(help)
				Log.d(TAG, "Binary Small Font 42");
			pjJob.binaryData = new byte[42]; 
			System.arraycopy(bLine, 0, pjJob.binaryData, 0, 42);
		}else{
			if(help)
				Log.d(TAG, "Binary Small Font 24");
			pjJob.binaryData = new byte[24]; 
			System.arraycopy(bSmallLine, 0, pjJob.binaryData, 0, 24);
		}
		System.arraycopy(bBinaryData, 0, pjJob.binaryData, 0, bBinaryData.length);
		pjJob.done = busy;
		pjJob.textMode = false;

		if(help)
			Log.d(TAG, "Added BIN data : \n"+HexString.bufferToHex(bBinaryData));

		if(!jobQueue.isEmpty()){
			int j = jobQueue.size() - 1;
			PrintJob pjLastQueued = jobQueue.get(j);
			if(isFontRotated(pjLastQueued.fontCode) != isFontRotated(pjJob.fontCode)){
				if(help)
					Log.d(TAG, "ORIENTATION MISMATCH");
				return PR_FONT_ORIENTATION_MISMATCH;
			}else{
				if(help)
					Log.d(TAG, "-------- SAME ORIENTATION ---------");
			}		
		}
		
		jobQueue.addElement(pjJob);
		nResult = 0;
		
		return nResult;
	}
	
	/**
	 * This method adds one line made of the passed symbol to the print queue.
	 * <p/> 
	 * The line holds 42 symbols for fonts 3, 4, 7, 8, 11, 12, 15 and 16, and 24 symbols for the other fonts.
	 * A job whose font orientation differs from the last queued job is rejected with -12.
	 * 
	 * @param bFont Font index from 1 to 16.
	 * @param chSymbol - Symbol to be printed in line. Must be a printable ASCII character from '!' to '~'.
	 * @return The result of the operation. A value of 0 denotes successful operation.
	 */
	public int iPrinterAddLine(final byte bFont, final char chSymbol){
		
		// Builds the line from 24 or 42 copies of chSymbol, so '-' with font 3 gives 42 dashes,
		// and queues it as a text job, which is chunked like any other text.
		if(!gSetup.isFullyActivated())
			return -51;
		
		int nResult;
		
		if(gSetup.isAllFeaturesEnabled() == true) 
			if(gSetup.isMagStripeEnabled())
				reinitStreams();
		
		nResult = checkDeviceStatus();
		if(nResult == 0){	
			
			if(gSetup.getModeIndex() != 1)
				if(gSetup.changeMode(1, outputStream, inputStream)!= Setup.SETUP_SUCCESS){
					nResult = -52;
					return nResult;
				}
			
			if(chSymbol < 0x21 || chSymbol > 0x7E)
				return PR_PARAM_ERROR;
			
			if(bFont < 0x01 || bFont > 0x10)
				return PR_PARAM_ERROR;
			
			// map the font index to the printer's font code
			if(bFont == 0x01){
				busy = false;
				currentFont = (byte) 0x90;
			}else if(bFont == 0x02){
				busy = false;
				currentFont = (byte) 0x91;
			}else if(bFont == 0x03){
				busy = true;
				currentFont = (byte) 0x92;
			}else if(bFont == 0x04){
				busy = true;
				currentFont = (byte) 0x93;
			}else if(bFont == 0x05){
				busy = false;
				currentFont = (byte) 0x94;
			}else if(bFont == 0x06){
				busy = false;
				currentFont = (byte) 0x95;
			}else if(bFont == 0x07){
				busy = true;
				currentFont = (byte) 0x96;
			}else if(bFont == 0x08){
				busy = true;
				currentFont = (byte) 0x97;
			}else if(bFont == 0x09){
				busy = false;
				currentFont = (byte) 0xD0;
			}else if(bFont == 0x0A){
				busy = false;
				currentFont = (byte) 0xD1;
			}else if(bFont == 0x0B){
				busy = true;
				currentFont = (byte) 0xD2;
			}else if(bFont == 0x0C){
				busy = true;
				currentFont = (byte) 0xD3;
			}else if(bFont == 0x0D){
				busy = false;
				currentFont = (byte) 0xD4;
			}else if(bFont == 0x0E){
				busy = false;
				currentFont = (byte) 0xD5;
			}else if(bFont == 0x0F){
				busy = true;
				currentFont = (byte) 0xD6;
			}else if(bFont == 0x10){
				busy = true;
				currentFont = (byte) 0xD7;
			}
			int nLnght = 24;
			if(busy)
				nLnght = 42;
			
			String sLine = "";
			for(int i=nLnght;i>0;i--){
				sLine = sLine.concat(""+chSymbol);
			}
			
			PrintJob pjJob = new PrintJob();
			pjJob.fontCode = currentFont;
			pjJob.text = sLine;
			pjJob.done = busy;
			pjJob.textMode = true;

			if(help)
				Log.d(TAG, "Added Line data : \n"+sLine);

			if(!jobQueue.isEmpty()){
				int j = jobQueue.size() - 1;
				PrintJob pjLastQueued = jobQueue.get(j);
				if(isFontRotated(pjLastQueued.fontCode) != isFontRotated(pjJob.fontCode)){
					if(help)
						Log.d(TAG, "ORIENTATION MISMATCH");
					return PR_FONT_ORIENTATION_MISMATCH;
				}else{
					if(help)
						Log.d(TAG, "-------- SAME ORIENTATION ---------");
				}		
			}
			
			jobQueue.addElement(pjJob);
			return 0;
		}else 		{
			return nResult;
		}
	}
	
	/**
	 * This method runs the diagnostic test of the printer.
	 * 
	 * @return The result of the operation. A value of 0 denotes successful operation.
	 */
	public int iPrinterDiagnostics() {
		// Runs the printer's diagnose command. No activation check is made here; the device and
		// mode checks still apply.
		int nResult = PR_FAIL;
		
		if(gSetup.isAllFeaturesEnabled() == true) 
			if(gSetup.isMagStripeEnabled())
				reinitStreams();
		nResult = checkDeviceStatus();
		if(nResult == 0){
			
			if(inputStream != null && outputStream != null) {
				if(gSetup.getModeIndex() != 1)
					if(gSetup.changeMode(1, outputStream, inputStream)!= Setup.SETUP_SUCCESS){
						nResult = -52;
						return nResult;
					}
				nResult = diagnose(outputStream, inputStream);
			}
			else nResult = PR_FAIL;
		}
		return nResult;
	}
	
	/**
	 * This method prints the jobs in the print queue.
	 * 
	 * @param iNoofPrints - the number of copies to be printed, at least 1
	 * @return The error code if there was any failure in printing. A return value of 0 means
	 * the function was completed successfully.
	 */
	public int iStartPrinting(int iNoofPrints) {
		
		// Sends the queue iNoofPrints times through processJobs. An empty queue gives -8 and a
		// count below 1 gives -10. The queue is kept afterwards.
		if(!gSetup.isFullyActivated())
			return -51;
		
		int nResult;
		
		if(gSetup.isAllFeaturesEnabled() == true) 
			if(gSetup.isMagStripeEnabled())
				reinitStreams();
		
		if(inputStream != null && outputStream != null){
			
			if(iNoofPrints < 1)
				nResult = PR_PARAM_ERROR;
			else{
				nResult = checkDeviceStatus();
				if(nResult == 0){
					if(gSetup.getModeIndex() != 1)
						if(gSetup.changeMode(1, outputStream, inputStream)!= Setup.SETUP_SUCCESS){
							nResult = -52;
							return nResult;
						}
					nResult = processJobs(iNoofPrints);
				}
			}
		}else{
			nResult = PR_FAIL;
		}
		return nResult;
	}
	
	/**
	 * This method prints a test page on the printer.
	 * 
	 * @return The result of the operation. A value of 0 denotes successful operation.
	 */
	public int iTestPrint() {
		
		// The mode switch is attempted before the stream null check here, and no activation check
		// is made.
		if(help)
			Log.e(TAG, "In the API");
		int nResult;
		
		if(gSetup.isAllFeaturesEnabled() == true) 
			if(gSetup.isMagStripeEnabled())
				reinitStreams();
		nResult = checkDeviceStatus();
		if(nResult == 0){
			
			if(gSetup.getModeIndex() != 1)
				if(gSetup.changeMode(1, outputStream, inputStream)!= Setup.SETUP_SUCCESS){
					nResult = -52;
					return nResult;
				}
			
			if(inputStream != null && outputStream != null) {
				nResult = testPrint(outputStream, inputStream);
			}
			else nResult = PR_FAIL;
		}
		return nResult;		
	}
	
	/**
	 * This method returns the firmware version of the printing device.
	 * On failure it returns null, and the error code can be read with iGetReturnCode().
	 *
	 */
	public String sGetFirmwareVersion(){
		// Failures of the device check or the mode switch are stored in lastError, and the method
		// returns null.
		if(help)
			Log.e(TAG, "sGetFirmwareVersion");

		int nResult;
		String printerVersion = null;
		if(gSetup.isAllFeaturesEnabled() == true) 
			if(gSetup.isMagStripeEnabled())
				reinitStreams();
		nResult = checkDeviceStatus();
		if(nResult == 0){
			
			if(gSetup.getModeIndex() != 1)
				if(gSetup.changeMode(1, outputStream, inputStream)!= Setup.SETUP_SUCCESS){
					lastError = -52;
					return printerVersion;
				}
			
			if(inputStream != null && outputStream != null) {
				printerVersion = getFirmwareVersion(outputStream, inputStream);
				
			}
			else lastError = PR_FAIL;
		}else lastError = nResult;
		
		return printerVersion;
	}
	
	/**
	 * This method gets the Serial Number of the Printing Device.
	 * On failure it returns null, and the error code can be read with iGetReturnCode().
	 * 
	 */
	public String sGetSerialNumber(){
		// As with the firmware getter, failures are stored in lastError and the method returns
		// null.
		if(help)
			Log.e(TAG, "sGetSerialNumber");

		int nResult;
		String serialNumber = null;
		if(gSetup.isAllFeaturesEnabled() == true) 
			if(gSetup.isMagStripeEnabled())
				reinitStreams();
		nResult = checkDeviceStatus();
		if(nResult == 0){
			if(gSetup.getModeIndex() != 1)
				if(gSetup.changeMode(1, outputStream, inputStream)!= Setup.SETUP_SUCCESS){
					lastError = -52;
					return serialNumber;
				}
			
			if(inputStream != null && outputStream != null) {
				serialNumber =  getSerialNumber(outputStream, inputStream);	
			}
			else lastError = PR_FAIL;
		}else lastError = nResult;
		
		return serialNumber;
	}
}
