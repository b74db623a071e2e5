package com.evdetra.api;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * The Printer class gives access to the printing device.
 * It queues text jobs for printing, and prints images, barcodes and logos.
 */
public class Printer {
	
	private TimerTask timerTask;
	/**
	 * currentFont and busy are static, so they are shared by every Printer instance. They are only
	 * meaningful right after the font mapping in an add method, which copies them into the job
	 * straight away.
	 */
	private static byte currentFont;
	private static boolean busy;
	/**
	 * jobQueue is static, so every Printer instance adds to, prints and flushes the same queue.
	 */
	private static Vector<PrintJob> jobQueue;
	private static Timer timer;
	/**
	 * This copies Setup.help once, when the class is initialized. Later changes to Setup.help do
	 * not reach this field.
	 */
	static volatile boolean help = Setup.help;		// enables debug logging
	
	/**
	 * lastError is written only by the string getters below, and only on their failure paths.
	 */
	int lastError = 0;
	
	private InputStream inputStream;
	private OutputStream outputStream;
	
	Setup gSetup;

	/**
	 * This field is volatile because another thread sets it to stop DrainThread, and DrainThread
	 * must see the change without locking.
	 */
	volatile boolean readerStopped = false;
	
	/**
	 * This method clears the print queue.
	 * 
	 * @return The result of the operation. A value of 0 denotes successful operation. 
	 */
	public int iFlushBuf() {
		// Every device call follows the same order. First the activation check returns -51. Then
		// the streams are reinitialized when all features and the magnetic stripe are enabled, and
		// the device status is checked. Finally the device is switched to mode 1, and any
		// changeMode result other than 10 returns -52.
		if(!gSetup.isFullyActivated())
			return -51;
		int nResult = -1;
		if(gSetup.isAllFeaturesEnabled() == true) 
			if(gSetup.isMagStripeEnabled())
				reinitStreams();
		
		nResult = checkDeviceStatus();
		if(nResult == 0) {
			if(gSetup.getModeIndex() != 1)
				if(gSetup.changeMode(1, outputStream, inputStream)!= 10){
					nResult = -52;
					return nResult;
				}
			// The queue is cleared only after the status check and mode switch succeed, so a
			// failed call leaves the queued jobs in place.
			jobQueue.removeAllElements();
			if(help)
				Log.d("Prowess SDK 1.1.7 Printer", "REMOVE ALL ELEMENTS CLEAR ");
			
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
		if(!gSetup.isFullyActivated())
			return -51;
		int nResult = -1;
		
		if(gSetup.isAllFeaturesEnabled() == true) 
			if(gSetup.isMagStripeEnabled())
				reinitStreams();
		
		nResult = checkDeviceStatus();
		if(nResult == 0) {
			if(gSetup.getModeIndex() != 1)
				if(gSetup.changeMode(1, outputStream, inputStream)!= 10){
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
					if(gSetup.changeMode(1, outputStream, inputStream)!= 10){
						nResult = -52;
						return nResult;
					}
				InputStream instBmpFileDataInputStream = null;
				try{
					if(help)
						Log.d("Prowess SDK 1.1.7 Printer", "Extracting the resourse");
					// An unknown resource id throws Resources.NotFoundException, which is caught
					// below and reported as -9.
					instBmpFileDataInputStream = contextOfApp.getResources().openRawResource(iResId);
					if(help)
						Log.d("Prowess SDK 1.1.7 Printer", "Resourse extracted");
				}catch(Exception exc) {
					if(help)
						Log.d("Prowess SDK 1.1.7 Printer", "Resource not found");
        		  return -9;
				}
				File fBmpFile = null;
				nResult = printImage(outputStream, fBmpFile, instBmpFileDataInputStream, true);
			}
			else nResult = -1;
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
					if(gSetup.changeMode(1, outputStream, inputStream)!= 10){
						nResult = -52;
						return nResult;
					}
				FileInputStream instBmpFileDataInputStream = null;
				try{
					instBmpFileDataInputStream = new FileInputStream(fBmpFile);
				}catch(Exception exc) {
					exc.printStackTrace();
        		  return -9;
				}
				nResult = printImage(outputStream, null, instBmpFileDataInputStream, true);
			}
			else nResult = -1;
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
					if(gSetup.changeMode(1, outputStream, inputStream)!= 10){
						nResult = -52;
						return nResult;
					}
				
				try{
					if(help)
						Log.d("Prowess SDK 1.1.7 Printer", "Extracting the resourse");
					// A stream that reports fewer than 60 bytes available is rejected with -9
					// before any data is sent. An exception from available() also returns -9.
					if(instBmpFileDataInputStream.available() < 60)
						return -9;
					if(help)
						Log.d("Prowess SDK 1.1.7 Printer", "Resourse extracted");
				}catch(Exception exc) {
					if(help)
						Log.d("Prowess SDK 1.1.7 Printer", "Resource not found");
        		  return -9;
				}
				File fBmpFile = new File("");
				if(help)
					Log.e("Prowess SDK 1.1.7 Printer", "<<<<<<<<<< NEW IMAGE WAY >>>>>>>>>>>>");
				nResult = printImage(outputStream, fBmpFile, instBmpFileDataInputStream, true);
			}
			else nResult = -1;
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
					if(gSetup.changeMode(1, outputStream, inputStream)!= 10){
						nResult = -52;
						return nResult;
					}
				FileInputStream instBmpFileDataInputStream = null;
				// A null or empty name returns -10, while a name that cannot be opened returns -9.
				if(stFileName != null && stFileName.length() != 0){
					try{
						File fBmpFile = new File(stFileName);
						instBmpFileDataInputStream = new FileInputStream(fBmpFile);
					}catch(Exception exc) {
						exc.printStackTrace();
	        		  return -9;
					}
					
					nResult = printImage(outputStream, null, instBmpFileDataInputStream, true);
				}
				else
					nResult = -10;
			}
			else nResult = -1;
		}
		
		return nResult;
		
	}	
	
	/**
	 * This method identifies the connected printing peripheral device.
	 * @return Peripheral device code, or a negative error code.
	 */
	public int iIdentifyPeripherals(){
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
				if(gSetup.changeMode(1, outputStream, inputStream)!= 10){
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
		
		if(!gSetup.isFullyActivated())
			return -51;
		int nResult;
		
		if(gSetup.isAllFeaturesEnabled() == true) 
			if(gSetup.isMagStripeEnabled())
				reinitStreams();
		
		// The streams and bData are checked before the device status, so a missing input returns
		// -10 rather than a status error.
		if(inputStream != null && outputStream != null && bData != null){
			
			nResult = checkDeviceStatus();
			if(nResult == 0){
				if(gSetup.getModeIndex() != 1)
					if(gSetup.changeMode(1, outputStream, inputStream)!= 10){
						nResult = -52;
						return nResult;
					}
				nResult = printGraphicsPackets(outputStream, inputStream, bData);
			}
		}else{
			nResult = -10;
		}
		return nResult;
	}
	
	/**
	 * This method feeds paper on the printing device. 
	 * 
	 * @return The result of the operation. A value of 0 denotes successful operation.
	 */
	public int iPaperFeed(){
		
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
					if(gSetup.changeMode(1, outputStream, inputStream)!= 10){
						nResult = -52;
						return nResult;
					}
				nResult = paperFeed(outputStream, inputStream);	
			}
			else nResult = -1;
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
					if(gSetup.changeMode(1, outputStream, inputStream)!= 10){
						nResult = -52;
						return nResult;
					}
				nResult = printBarcode(outputStream, inputStream, bBarcodeType, stData);
			}
			else nResult = -1;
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
		
		if(!gSetup.isFullyActivated())
			return -51;
		
		int nResult;
		
		if(stTextData == null || stTextData.length() ==0)
			return -10;
		
		if(gSetup.isAllFeaturesEnabled() == true) 
			if(gSetup.isMagStripeEnabled())
				reinitStreams();
		
		nResult = checkDeviceStatus();
		if(nResult == 0){	
			
			if(gSetup.getModeIndex() != 1)
				if(gSetup.changeMode(1, outputStream, inputStream)!= 10){
					nResult = -52;
					return nResult;
				}
			
			if(help)
				Log.d("Prowess SDK 1.1.7 Printer", "printer mode add text");
			
			// An out-of-range font returns -1 here. The binary overload and iPrinterAddLine return
			// -10 for the same case.
			if(bFont < 0x01 || bFont > 0x10)
				return -1;
			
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

			PrintJob pjJob = new PrintJob();
			pjJob.fontCode = currentFont;
			pjJob.text = stTextData;
			pjJob.done = busy;
			pjJob.textMode = true;

			if(help)
				Log.d("Prowess SDK 1.1.7 Printer", "Added data : \n"+stTextData);

			if(!jobQueue.isEmpty()){
				int j = jobQueue.size() - 1;
				PrintJob pjLastQueued = jobQueue.get(j);
				// The new job is compared only with the last queued job. Because every add goes
				// through this check, the whole queue keeps one orientation. A rejected job leaves
				// the queue unchanged and returns -12.
				if(isFontRotated(pjLastQueued.fontCode) != isFontRotated(pjJob.fontCode)){
					if(help)
						Log.d("Prowess SDK 1.1.7 Printer", "ORIENTATION MISMATCH");
					return -12;
				}else{
					if(help)
						Log.d("Prowess SDK 1.1.7 Printer", "-------- SAME ORIENTATION ---------");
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
		
		// nResult starts at -13 so that the length check below can return it directly. This
		// overload never touches the device. It only validates the input, builds the job and
		// queues it, so it needs neither the activation check nor the mode switch.
		int nResult = -13;
		
		if(gSetup.isAllFeaturesEnabled() == true) 
			if(gSetup.isMagStripeEnabled())
				reinitStreams();
		
		if(bBinaryData == null || bBinaryData.length == 0)
			return -10;
		
		if(help)
			Log.d("Prowess SDK 1.1.7 Printer", "printer mode add text");
		
		if(bFont < 0x01 || bFont > 0x10)
			return -10;
		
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
		
		// The 42-byte limit applies to the fonts that set busy (indexes 3, 4, 7, 8, 11, 12, 15 and
		// 16), and the 24-byte limit applies to all others. Longer data returns the -13 set at the
		// top and queues nothing.
		if((busy && bBinaryData.length > 42) || (!busy && bBinaryData.length > 24))
			return nResult;

		PrintJob pjJob = new PrintJob();
		pjJob.fontCode = currentFont;
		// These space-filled templates are copied into the job first, and the caller's bytes then
		// overwrite the front of them. A short input is therefore right-padded with spaces. For
		// example, 10 bytes in font 1 give 10 data bytes followed by 14 spaces, for 24 bytes in
		// all.
		byte[] bLine = "                                          ".getBytes();
		byte[] bSmallLine = "                        ".getBytes();
		
		if(busy){
			if(help)
				Log.d("Prowess SDK 1.1.7 Printer", "Binary Small Font 42");
			pjJob.binaryData = new byte[42]; 
			System.arraycopy(bLine, 0, pjJob.binaryData, 0, 42);
		}else{
			if(help)
				Log.d("Prowess SDK 1.1.7 Printer", "Binary Small Font 24");
			pjJob.binaryData = new byte[24]; 
			System.arraycopy(bSmallLine, 0, pjJob.binaryData, 0, 24);
		}
		// This copy cannot overflow, because the length check above already ensures the data fits
		// the 24- or 42-byte buffer.
		System.arraycopy(bBinaryData, 0, pjJob.binaryData, 0, bBinaryData.length);
		pjJob.done = busy;
		pjJob.textMode = false;

		if(help)
			Log.d("Prowess SDK 1.1.7 Printer", "Added BIN data : \n"+HexString.bufferToHex(bBinaryData));

		if(!jobQueue.isEmpty()){
			int j = jobQueue.size() - 1;
			PrintJob pjLastQueued = jobQueue.get(j);
			if(isFontRotated(pjLastQueued.fontCode) != isFontRotated(pjJob.fontCode)){
				if(help)
					Log.d("Prowess SDK 1.1.7 Printer", "ORIENTATION MISMATCH");
				return -12;
			}else{
				if(help)
					Log.d("Prowess SDK 1.1.7 Printer", "-------- SAME ORIENTATION ---------");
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
		
		if(!gSetup.isFullyActivated())
			return -51;
		
		int nResult;
		
		if(gSetup.isAllFeaturesEnabled() == true) 
			if(gSetup.isMagStripeEnabled())
				reinitStreams();
		
		nResult = checkDeviceStatus();
		if(nResult == 0){	
			
			if(gSetup.getModeIndex() != 1)
				if(gSetup.changeMode(1, outputStream, inputStream)!= 10){
					nResult = -52;
					return nResult;
				}
			
			// Only the range 0x21 to 0x7E is accepted, which excludes space, control characters
			// and non-ASCII characters.
			if(chSymbol < 0x21 || chSymbol > 0x7E)
				return -10;
			
			if(bFont < 0x01 || bFont > 0x10)
				return -10;
			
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
			// The line fills the full width of the font. For example, font 3 with '-' gives 42
			// dashes, and font 1 gives 24.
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
				Log.d("Prowess SDK 1.1.7 Printer", "Added Line data : \n"+sLine);

			if(!jobQueue.isEmpty()){
				int j = jobQueue.size() - 1;
				PrintJob pjLastQueued = jobQueue.get(j);
				if(isFontRotated(pjLastQueued.fontCode) != isFontRotated(pjJob.fontCode)){
					if(help)
						Log.d("Prowess SDK 1.1.7 Printer", "ORIENTATION MISMATCH");
					return -12;
				}else{
					if(help)
						Log.d("Prowess SDK 1.1.7 Printer", "-------- SAME ORIENTATION ---------");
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
		int nResult = -1;
		
		if(gSetup.isAllFeaturesEnabled() == true) 
			if(gSetup.isMagStripeEnabled())
				reinitStreams();
		nResult = checkDeviceStatus();
		if(nResult == 0){
			
			if(inputStream != null && outputStream != null) {
				if(gSetup.getModeIndex() != 1)
					if(gSetup.changeMode(1, outputStream, inputStream)!= 10){
						nResult = -52;
						return nResult;
					}
				nResult = diagnose(outputStream, inputStream);
			}
			else nResult = -1;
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
		
		if(!gSetup.isFullyActivated())
			return -51;
		
		int nResult;
		
		if(gSetup.isAllFeaturesEnabled() == true) 
			if(gSetup.isMagStripeEnabled())
				reinitStreams();
		
		if(inputStream != null && outputStream != null){
			
			// A copy count below 1 is rejected with -10 before any device status check or mode
			// switch.
			if(iNoofPrints < 1)
				nResult = -10;
			else{
				nResult = checkDeviceStatus();
				if(nResult == 0){
					if(gSetup.getModeIndex() != 1)
						if(gSetup.changeMode(1, outputStream, inputStream)!= 10){
							nResult = -52;
							return nResult;
						}
					nResult = processJobs(iNoofPrints);
				}
			}
		}else{
			nResult = -1;
		}
		return nResult;
	}
	
	/**
	 * This method prints a test page on the printer.
	 * 
	 * @return The result of the operation. A value of 0 denotes successful operation.
	 */
	public int iTestPrint() {
		
		if(help)
			Log.e("Prowess SDK 1.1.7 Printer", "In the API");
		int nResult;
		
		if(gSetup.isAllFeaturesEnabled() == true) 
			if(gSetup.isMagStripeEnabled())
				reinitStreams();
		nResult = checkDeviceStatus();
		if(nResult == 0){
			
			if(gSetup.getModeIndex() != 1)
				if(gSetup.changeMode(1, outputStream, inputStream)!= 10){
					nResult = -52;
					return nResult;
				}
			
			if(inputStream != null && outputStream != null) {
				nResult = testPrint(outputStream, inputStream);
			}
			else nResult = -1;
		}
		return nResult;		
	}
	
	/**
	 * This method returns the firmware version of the printing device.
	 * On failure it returns null, and the error code can be read with iGetReturnCode().
	 *
	 */
	public String sGetFirmwareVersion(){
		if(help)
			Log.e("Prowess SDK 1.1.7 Printer", "sGetFirmwareVersion");

		int nResult;
		String printerVersion = null;
		if(gSetup.isAllFeaturesEnabled() == true) 
			if(gSetup.isMagStripeEnabled())
				reinitStreams();
		nResult = checkDeviceStatus();
		if(nResult == 0){
			
			if(gSetup.getModeIndex() != 1)
				if(gSetup.changeMode(1, outputStream, inputStream)!= 10){
					// These string getters report failure only through lastError and a null
					// return. lastError is not cleared on success, so iGetReturnCode is meaningful
					// only after a null result.
					lastError = -52;
					return printerVersion;
				}
			
			if(inputStream != null && outputStream != null) {
				printerVersion = getFirmwareVersion(outputStream, inputStream);
				
			}
			else lastError = -1;
		}else lastError = nResult;
		
		return printerVersion;
	}
	
	/**
	 * This method gets the Serial Number of the Printing Device.
	 * On failure it returns null, and the error code can be read with iGetReturnCode().
	 * 
	 */
	public String sGetSerialNumber(){
		if(help)
			Log.e("Prowess SDK 1.1.7 Printer", "sGetSerialNumber");

		int nResult;
		String serialNumber = null;
		if(gSetup.isAllFeaturesEnabled() == true) 
			if(gSetup.isMagStripeEnabled())
				reinitStreams();
		nResult = checkDeviceStatus();
		if(nResult == 0){
			if(gSetup.getModeIndex() != 1)
				if(gSetup.changeMode(1, outputStream, inputStream)!= 10){
					lastError = -52;
					return serialNumber;
				}
			
			if(inputStream != null && outputStream != null) {
				serialNumber =  getSerialNumber(outputStream, inputStream);	
			}
			else lastError = -1;
		}else lastError = nResult;
		
		return serialNumber;
	}
	
	/** This thread constantly reads and discards the bytes arriving on the inputStream
	 *  of the Printer class till readerStopped is set, or an exception occurs during the read.
	 *   
	 */
	class DrainThread extends Thread{		
		private DrainThread() {}

		@Override
		public void run(){
			try{
				while(true){
					int i = 0;
					// available() and read() both lock inputStream, so other code that
					// synchronizes on the same stream cannot interleave with the drain.
					synchronized(inputStream){					
						i = inputStream.available();						
					}
					SystemClock.sleep(50);
					if(i > 0 || readerStopped){
						SystemClock.sleep(25);
						// readerStopped is checked again after the short sleep, so a stop request
						// made during the wait exits before any read.
						if(readerStopped)
							break;
						
						if(i> 0){
							if(!readerStopped){
								// The bytes are read only to empty the stream and are then
								// discarded. A read that returns fewer than i bytes does no harm.
								byte[] data = new byte[i];
								synchronized(inputStream){								
									inputStream.read(data);
								}							
							}
						}
						SystemClock.sleep(50);				
					}
				}
			}catch(Exception ex){
				// Any exception ends the loop and marks the reader as stopped, so readerStopped
				// also reports a drain that died on its own.
				readerStopped = true;
				ex.printStackTrace();
			}
			super.run();
		}
	}
	
	/** This class holds the information about a single queued print job.
	 * 
	 */
	private class PrintJob{
		
		public String text;
		public byte fontCode;
		/**
		 * binaryData stays null for text jobs. Binary jobs hold the space-padded buffer here and
		 * set textMode to false.
		 */
		public byte[] binaryData = null;
		public boolean textMode = true;
		/**
		 * This field holds the busy flag from queue time, which is true for the 42-column fonts.
		 */
		public boolean done;
	}
}
