package com.evdetra.api;

import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

/*
 * Serial port access through the IO streams handed over by Setup.
 * It doesn't close any IO streams.
 */

public class SerialPort2
{
	private static final String TAG = "Prowess SDK 1.1.7 SerialPort2";
	
	 // This variable contains return code of last API called
     int returnCode = SP2_FAILED; 

	 // Return codes
	 public static final int SP2_SUCCESS =       0;
     public static final int SP2_FAILED = -1;
     public static final int SP2_NO_DATA =        -2;
     public static final int SP2_TIME_OUT =       -6;
     public static final int SP2_PARAM_ERROR =    -7;
     public static final int SP2_PARTIAL_DATA_RECEIVED = -8;
     public static final int SP2_ILLEGAL_LIBRARY  = -50;
     public static final int SP2_DEMO_VERSION     = -51;
     public static final int SP2_INACTIVE_PERIPHERAL  = -52;
     public static final int SP2_INVALID_DEVICE_ID = -53;
     
     /**
      * Copied from Setup.help once, when the class is initialized; later changes to Setup.help are
      * not seen here.
      */
     static volatile boolean help = Setup.help;
     /**
      * Default of 1000*60*60 = 3,600,000 ms, one hour. Every read overwrites it with lTimeOut
      * before the wait timer starts.
      */
     private long timeoutMs = 1000 * 60 * 60;
     
     volatile boolean timedOut = false;  // Set when waiting for data times out
     private TimerTask timeoutTask;
     /**
      * Static, so all instances share one timer reference; starting a wait in one instance
      * replaces the reference another instance set.
      */
     private static Timer timeoutTimer;
     private volatile boolean dataAvailable = false;  // When data becomes available at serial port
     /**
      * How long the junk flush runs before its timer task fires: 600 ms.
      */
     private long junkTimeoutMs = 600;
     
     volatile boolean junkFlushed = false;
     
     volatile AvailabilityThread availabilityThread;
     
   private OutputStream outputStream;  
   private InputStream inputStream;
   JunkFlushThread junkThread;
   private TimerTask junkTimerTask;
   private Timer junkTimer;
   Setup gSetup;
	
	/**
	 * Static like timeoutTimer: one reference shared by every instance.
	 */
	private static Timer completeTimer; 		// To ensure complete data is received.
	private TimerTask completeTask;				// To manage timeout of complete data received
	static volatile long completeDelayMs = 0;	// Delay of the last started complete timer
	/**
	 * Reset to false at each start; the read loops stop collecting bytes as soon as it is true.
	 */
	static volatile boolean completeExpired = false;
		
	// Takes the IO streams again from Setup
	private void reinitStreams()
	{
		// The input side is taken from the junk stream, not a plain input stream.
		inputStream = gSetup.getJunkStream();
		outputStream = gSetup.getOutputStream();
		
		// Clearing this flag means iGetReturnCode only re-takes the streams while Setup has it set
		// again.
		gSetup.setBluetoothEnabled(false);
		
		if(help)
			Log.d(TAG, "IO streams Serial Port re initialized");
	}
	
	/**
	 * Synchronized so two callers cannot run device setup and verification at the same time. Order
	 * matters: an inactive peripheral is reported before the library check, and verification only
	 * runs after initDevice. An activation mode other than the three listed leaves
	 * SP2_ILLEGAL_LIBRARY.
	 */
	private synchronized  int checkDeviceState()
	{
		int ret = SP2_ILLEGAL_LIBRARY;
		
		if(!gSetup.isSerialPort1Enabled())
		{
			return SP2_INACTIVE_PERIPHERAL;
		}
		
		if(gSetup.isLibLegal())
		{
			gSetup.initDevice(outputStream, inputStream);
			
			if(gSetup.getActivationMode() == Setup.ActivationMode.DEVICE_LIST)
			{
				if(!gSetup.isDeviceVerified())
				{
					int verify_result = gSetup.verifyDevice(null, outputStream, inputStream);
					
					// 10 is the only result treated as a verified device.
					if( verify_result != 10)
					{
						return SP2_INVALID_DEVICE_ID;
					}
				}
				ret = SP2_SUCCESS;
			}
			else if(gSetup.getActivationMode() == Setup.ActivationMode.FULL_VERSION)
			{
				ret = SP2_SUCCESS;
			}
			else if(gSetup.getActivationMode() == Setup.ActivationMode.DEMO_MODE)
			{
				ret = SP2_SUCCESS;
			}
			
		}// end if
		else
			return SP2_ILLEGAL_LIBRARY;
			
			
		return ret;
	}// End method

/**
 * 
 * @param gSetup - global instance of Setup class
 * @param outputStream - Common output stream
 * @param inputStream - Common input stream
 * @throws Exception - Whenever parameters are null
 */
public SerialPort2(Setup gSetup, OutputStream outputStream, InputStream inputStream) throws Exception
	{
		// All three are required; the methods below use them without further checks.
		if(gSetup == null || outputStream == null || inputStream == null)
		{
			throw new Exception("Null Parameters");
		}
		
		this.inputStream = inputStream;
		this.outputStream = outputStream;

		this.gSetup = gSetup;
	}
	
	private TimerTask createCompleteTimerTask()
	{
		return new CompleteTimerTask(this);
	}
	
	/**
	 * A missing timer throws inside the try and is ignored, so calling this twice is harmless.
	 */
	private void cancelCompleteTimer()
	{
		try
		{
			completeTimer.cancel();
			completeTask = null;
			completeTimer = null;
			
			if(help) Log.v(TAG, " ### <<<<< <<<< Complete Timer Canceled >>>> >>>>>");
			
		}catch(Exception ex)
		{
		}
	}
	
	// Called once before data retrieval
	private void startCompleteTimer(long timeout, String caller)
	{
		try
		{
			// Cleared before the new task is scheduled, so a flag left true by an earlier run
			// cannot end this read at once.
			completeExpired = false;
			completeTimer = new Timer();
			completeTask = createCompleteTimerTask();
			completeDelayMs = timeout;
			
			if(help) Log.v(TAG, " ### <<<<< <<<< " + caller + " Complete Timer Started " + completeDelayMs + " >>>> >>>>>");
			completeTimer.schedule(completeTask , timeout);
		}catch(Exception ex)
		{
		}
	}
	
	private TimerTask createJunkTimerTask()
	{
		return new JunkTimerTask(this);
	}

	 // Reads and discards pending input until junkFlushed is set
    class JunkFlushThread extends Thread
    {
        private JunkFlushThread() {}

        public void run() 
        {
            int nSockBytes = 0;
            
            try
            {
                while(true)
                {
                    while(true)
                    {                                   
						synchronized (inputStream) {
							// Read under the stream lock so the count is not taken while
							// AvailabilityThread holds the stream.
							nSockBytes = inputStream.available();  // to read data without wait
						}
                        
                        SystemClock.sleep(50);
                        if(nSockBytes ==0 && !junkFlushed)
                            continue;
                        else  
                            break;                          
                    }
                    
                    // Wait a bit more
                    SystemClock.sleep(25); 
                    
                    if(junkFlushed)
                        break;
                    
                    // Clear any available data
                    if(nSockBytes > 0 && !junkFlushed)
                    {
                        byte [] bytesRead = new byte[nSockBytes];
                        
                        // Reads only what was reported available, so the call does not wait for
                        // more.
                        inputStream.read(bytesRead);
                    }
                    
                    SystemClock.sleep(50);
                 }
            }catch(Exception ex)
            {
                if(help) Log.e(TAG, "SUCCESSFULLY FLUSHED JUNK DATA AND INTRODUCED ARTIFICIAL INTRUPT EXCEPTION");
                // Any exception, including a failed read, counts as flushed so the waiting loop in
                // flushJunkData can end.
                junkFlushed = true;
                ex.printStackTrace();
            }
        
            super.run();
        }
    }
	
    /**
     * The thread starts before the timer so pending bytes are drained during the whole 600 ms.
     */
    private void startJunkFlush()
	{
		try
		{
		    junkThread = new JunkFlushThread();
		    junkThread.start();
		    
			junkTimer = new Timer();
			junkTimerTask = createJunkTimerTask();
			junkTimer.schedule(junkTimerTask, junkTimeoutMs);
			
		} catch(Exception ex)
		{
			returnCode = SP2_FAILED;
		}
	}// End timer start
	
private void stopJunkFlush()
{
	try
	{
        junkThread.interrupt();
	    junkThread = null;
		
		junkTimer.cancel();
		junkTimerTask = null;
		
		junkTimer = null;
		junkThread = null;
		
		junkFlushed = true;
		
	} catch(Exception ex)
	{
		returnCode = SP2_FAILED;
	}
}// end method

/*
 * Before sending command clear previous JUNK data in the socket IO buffer.
 */
private void flushJunkData()
{
	try
	{
        if(help) Log.i(TAG, "FlushJunkData");
		    
		// Must be cleared before the flush starts, otherwise the wait loop below exits at once.
		junkFlushed = false;
		
		startJunkFlush();

		do
		{
			if(help) Log.e(TAG, "Waiting for Junk......!");
			
			SystemClock.sleep(50);
		}while(!junkFlushed);
		
		stopJunkFlush();
		stopJunkFlush();
		
		if(help) Log.i(TAG, "Just a sleep......!");
		
		SystemClock.sleep(500);
		
	}catch(Exception ex)
	{
		ex.printStackTrace();
	}
	
}// End method

private TimerTask createWaitTask()
{
	return new WaitTimerTask(this);
}

    /**
     * Polls every 200 ms and ends at the first non-zero count. An exception is reported as a
     * timeout.
     */
    class AvailabilityThread extends Thread
    {
        public void run() 
        {
            int nSockBytes = 0;
            
            try
            {
                if(help) Log.e(TAG, "Checking the availability.......!");
                
                // A thread that cancelTimeoutTimer has dropped stops polling and leaves the flag to
                // the next call's thread.
                while(availabilityThread == this)
                {                                   
                    synchronized (inputStream)
                    {
                        nSockBytes = inputStream.available();  // to read data without wait
                    }
                    
                    SystemClock.sleep(200);
                    
                    // Might not be available in first cycle, must check later on
                    if(nSockBytes == 0 || availabilityThread != this)
                        continue;
                    else  
                        break;                          
                }
                    
                if(availabilityThread == this)
                    dataAvailable = true;
                    
                if(help) Log.d(TAG, "Something is Available.......: " + nSockBytes);                    
                
                
            }catch(Exception ex)
            {
                if(help) Log.e(TAG, "SUCCESSFULLY INTRODUCED ARTIFICIAL INTRUPT EXCEPTION");                
                dataAvailable = true;
                timedOut = true;
                returnCode = SP2_TIME_OUT;
                ex.printStackTrace();
            }
        
            super.run();
        }
    }
    /**
     * The thread is started before the timer, so data already waiting is noticed on the first
     * poll.
     */
    private void startTimeoutTimer()
	{
		try
		{
			if(help) Log.d(TAG, "Start Timer.........");
			
			availabilityThread = new AvailabilityThread();
			availabilityThread.start();
			
			timeoutTimer = new Timer();
			timeoutTask = createWaitTask();
			timeoutTimer.schedule(timeoutTask, timeoutMs);
			
		} catch(Exception ex)
		{
			returnCode = SP2_FAILED;
		}
	}// End start timer
	
	final void cancelTimeoutTimer()
	{
		try
		{
			if(help) Log.d(TAG, "Cancel Timer.........");
			timeoutTimer.cancel();
			timeoutTask = null;
			timeoutTimer = null;
			
			availabilityThread = null;
			
			// Set so a waiting loop ends even when no data arrived.
			dataAvailable = true;
			
		} catch(Exception ex)
		{
			returnCode = SP2_FAILED;
		}
	}//End method
	
	/**
	 * 
	 * @param lTimeOut Timeout value for read in milliseconds
	 * @param iRespLen Expected response size in bytes
	 * @return Buffer read of the length equal to iRespLen
	 */
	public byte[] bReadBinaryData(long lTimeOut, int iRespLen)
	{
		// The activation check comes before any stream or mode change, so an inactive library
		// leaves the device untouched.
		if(!gSetup.isFullyActivated())
		{
			returnCode = SP2_DEMO_VERSION;
			return null;
		}
		
		// Re-initialize the streams when required
		if(gSetup.isAllFeaturesEnabled())
		{
			if(gSetup.isBluetoothEnabled())
			{
				reinitStreams();
			}
		}
		
		// Checks the device state and hands the streams to Setup
		int nRet = checkDeviceState();

		if(nRet != SP2_SUCCESS)
		{
			returnCode = nRet;
			return null;
		}
		
		return readBinaryData(lTimeOut, iRespLen);
	}// End method

	/**
	 * The device I/O of the public call, once its licence and device checks have passed.
	 */
	private byte[] readBinaryData(long lTimeOut, int iRespLen)
	{
		if(inputStream != null && outputStream != null)
		{
			// Zero or negative timeouts are rejected before the mode changes.
			if(lTimeOut <1)
			{
				returnCode = SP2_PARAM_ERROR;
				return null;
			}
            
		    // Switch to raw mode if not already in it
		    if(!(gSetup.getModeIndex() == 6))
		        if(gSetup.changeMode(6, outputStream, inputStream) != Setup.SETUP_SUCCESS)
		        {
		            returnCode = SP2_INACTIVE_PERIPHERAL;
		            return null;
		        }
			
			// Initialization settings
			this.timeoutMs = lTimeOut;
			timedOut = false;
			dataAvailable = false;
			// A code left by an earlier call must not decide this one's outcome.
			returnCode = SP2_FAILED;
		
			// Read from input stream and copy to buffer
			byte [] bufferOut = null;
			try {
			    // Flushes pending output before the wait starts so the device is not left holding
			    // half a command.
			    outputStream.flush();
			    
			    SystemClock.sleep(50);
			    
				startTimeoutTimer();				
				
				startCompleteTimer(lTimeOut, " bReadBinaryData ");
				
				do
				{
					if(help) Log.e(TAG, "I am wating for input - Rcv : " + timedOut + ", Avi : " + dataAvailable);
					
					// Each exit after raw mode was entered switches back to mode 1 before
					// returning.
					if(timedOut == true)
                    {
	                    	cancelTimeoutTimer();
	                    	cancelCompleteTimer();
	            
	                    	returnCode = SP2_TIME_OUT;
	                    	
	                    	// Switch back to command mode if not already in it
	                    	if(!(gSetup.getModeIndex() == 1))
	            			    if(gSetup.changeMode(1, outputStream, inputStream) != Setup.SETUP_SUCCESS)
	            				{
	            					returnCode = SP2_INACTIVE_PERIPHERAL;
	            					return null;
	            				}
	                    	
	                    	return null;
                    }
                    else
                        SystemClock.sleep(100);
				}while(dataAvailable != true);
				
				// Stops the wait timer at once so it cannot fire during collection.
				cancelTimeoutTimer();
				
				if(timedOut == true)
				{
					cancelTimeoutTimer();
					cancelCompleteTimer();
			
					returnCode = SP2_TIME_OUT;
					
					// Switch back to command mode if not already in it
					if(!(gSetup.getModeIndex() == 1))
					    if(gSetup.changeMode(1, outputStream, inputStream) != Setup.SETUP_SUCCESS)
						{
							returnCode = SP2_INACTIVE_PERIPHERAL;
							return null;
						}
					
					return null;
				}
				
				// Create buffer with required size
				bufferOut = new byte[iRespLen];
				
				int bytesRead = 0;
				int moreToRead = iRespLen;
				
                ByteBuffer data = new ByteBuffer();

				while(moreToRead > 0)
				{
					int numAvailable = inputStream.available();
					
					if(help) Log.d(TAG, "> Reading...... " + numAvailable);
					
					if(completeExpired == false)
					{
						if(numAvailable == 0)
						{
							// The incoming data arrives in multiple chunks,
							// so the buffer can be empty for a while.
							SystemClock.sleep(30);
							
							if(help) Log.d(TAG, "> Continuing as NO DATA Available " + numAvailable);
						    
							continue;
						}
						
						// Never asks for more than is still missing, so at most iRespLen bytes are
						// collected. Example: iRespLen 10, reads of 4 then 6 leave moreToRead at
						// 0.
						byte[] tempNow = new byte[moreToRead];
						int reallyRead = inputStream.read(tempNow);
						bytesRead += reallyRead;
						data.appendBytes(tempNow, reallyRead);
						
						if(reallyRead > 0)
                            moreToRead -= reallyRead;
                        
						// Give the next chunk a bit of time to arrive
						SystemClock.sleep(30);
						
						if(help) Log.i(TAG, ">>> Expected  : " + iRespLen + ", Read Now : " + reallyRead);
						if(help) Log.d(TAG, ">>> ReadSoFar : " + bytesRead + ", Read Again.......? " + moreToRead);
											
					}// end if not expired
					else
					{
						cancelCompleteTimer();
						// The bytes gathered so far are still returned, padded with zeros up to
						// iRespLen.
						returnCode = SP2_PARTIAL_DATA_RECEIVED;
						
						if(help) Log.d(TAG, "> Incomplete data received " + bytesRead);
						
						break;
					}
				}// end while
				
				cancelCompleteTimer();
				
				byte[] received = data.getBuffer();
				
				int totalSize = received.length;

				// Caps the copy at iRespLen bytes.
				if(totalSize > bufferOut.length)
					totalSize = bufferOut.length;

				System.arraycopy(received, 0, bufferOut, 0, totalSize);

				if(help) Log.d(TAG, "> Total Response : " + HexString.bufferToHex(bufferOut, 0, totalSize));
				
				// Switch back to command mode if not already in it
				if(!(gSetup.getModeIndex() == 1))
				    if(gSetup.changeMode(1, outputStream, inputStream) != Setup.SETUP_SUCCESS)
					{
						returnCode = SP2_INACTIVE_PERIPHERAL;
						return null;
					}
				
				if(returnCode != SP2_PARTIAL_DATA_RECEIVED)
	                   returnCode = SP2_SUCCESS;
			} catch (Exception e) {
				if(help)
					Log.d(TAG, " bReadBinary SP1 Exception generated");
				
				e.printStackTrace();
				// A timeout code set by AvailabilityThread survives; any other exception becomes
				// SP2_FAILED.
				if(returnCode != SP2_TIME_OUT)
					returnCode = SP2_FAILED;
				
				// Switch back to command mode if not already in it
				if(!(gSetup.getModeIndex() == 1))
				    if(gSetup.changeMode(1, outputStream, inputStream) != Setup.SETUP_SUCCESS)
					{
						returnCode = SP2_INACTIVE_PERIPHERAL;
						return null;
					}
					
				// Any exception returns null even if some bytes were read.
				bufferOut = null;
			}
			
			return bufferOut;
		}//end if streams are valid
		else
		{
			returnCode = SP2_FAILED;
			return null;
		}
			
	}
	
	/**
	 * 
	 * @param lTimeOut The timeout value for read in milliseconds
	 * @param bDataToSend Buffer to send, must be non empty.
	 * @param iRespLen The length of expected response
	 * @return Response buffer of the length iRespLen only
	 */
	public byte[] bSendReceiveBinaryData(long lTimeOut, byte[] bDataToSend, int iRespLen)
	{
		if(!gSetup.isFullyActivated())
		{
			returnCode = SP2_DEMO_VERSION;
			return null;
		}
		
		// Re-initialize the streams when required
		if(gSetup.isAllFeaturesEnabled())
		{
			if(gSetup.isBluetoothEnabled())
			{
				reinitStreams();
			}
		}
		
		
		// Checks the device state and hands the streams to Setup
		int nRet = checkDeviceState();
		if(nRet != SP2_SUCCESS)
		{
			returnCode = nRet;
			return null;
		}
		
		return sendReceiveBinaryData(lTimeOut, bDataToSend, iRespLen);
	}// End method

	/**
	 * The device I/O of the public call, once its licence and device checks have passed.
	 */
	private byte[] sendReceiveBinaryData(long lTimeOut, byte[] bDataToSend, int iRespLen)
	{
		if(inputStream != null && outputStream != null)
		{
			if(lTimeOut <1)
			{
				returnCode = SP2_PARAM_ERROR;
				return null;
			}
			
			// An empty command is rejected before raw mode is entered.
			if(bDataToSend == null || bDataToSend.length == 0)
			{
				returnCode = SP2_PARAM_ERROR;
				return null;
			}

		    // Switch to raw mode if not already in it
		    if(!(gSetup.getModeIndex() == 6))
		        if(gSetup.changeMode(6, outputStream, inputStream) != Setup.SETUP_SUCCESS)
		        {
		            returnCode = SP2_INACTIVE_PERIPHERAL;
		            return null;
		        }
			
			// Initialization settings
			this.timeoutMs = lTimeOut;
			timedOut = false;
			dataAvailable = false;
			// A code left by an earlier call must not decide this one's outcome.
			returnCode = SP2_FAILED;
		
			// Read from input stream and copy to buffer
			byte [] bufferOut = null;
			try {
			    outputStream.flush();
			    
			    // Written after the flush so earlier pending output goes first.
			    outputStream.write(bDataToSend);
			    
			    SystemClock.sleep(50);
			    
				// Its timer is cancelled as soon as data is available
				startTimeoutTimer();
				
				startCompleteTimer(lTimeOut, " bReadBinaryData ");
				
				do
				{
					if(help) Log.e(TAG, "I am wating for input - Rcv : " + timedOut + ", Avi : " + dataAvailable);
					
					if(timedOut == true)
                    {
	                    	cancelTimeoutTimer();
	                    	cancelCompleteTimer();
	            
	                    	returnCode = SP2_TIME_OUT;
	                    	
	                    	// Switch back to command mode if not already in it
	                    	if(!(gSetup.getModeIndex() == 1))
	            			    if(gSetup.changeMode(1, outputStream, inputStream) != Setup.SETUP_SUCCESS)
	            				{
	            					returnCode = SP2_INACTIVE_PERIPHERAL;
	            					return null;
	            				}
	                    	
	                    	return null;
                    }
                    else
                        SystemClock.sleep(100);
				}while(dataAvailable != true);
				
				cancelTimeoutTimer();
				
				if(timedOut == true)
				{
					cancelTimeoutTimer();
					cancelCompleteTimer();
			
					returnCode = SP2_TIME_OUT;
					
					// Switch back to command mode if not already in it
					if(!(gSetup.getModeIndex() == 1))
					    if(gSetup.changeMode(1, outputStream, inputStream) != Setup.SETUP_SUCCESS)
						{
							returnCode = SP2_INACTIVE_PERIPHERAL;
							return null;
						}
					
					return null;
				}
				
				// Create buffer with required size
				bufferOut = new byte[iRespLen];
				
				int bytesRead = 0;
				int moreToRead = iRespLen;

                ByteBuffer data = new ByteBuffer();

				while(moreToRead > 0)
				{
					int numAvailable = inputStream.available();
					
					if(help) Log.d(TAG, "> Reading...... " + numAvailable);
					
					if(completeExpired == false)
					{
						if(numAvailable == 0)
						{
							// The incoming data arrives in multiple chunks,
							// so the buffer can be empty for a while.
							SystemClock.sleep(30);
							
							if(help) Log.d(TAG, "> Continuing as NO DATA Available " + numAvailable);
						    
							continue;
						}
						
						byte[] tempNow = new byte[moreToRead];
						int reallyRead = inputStream.read(tempNow);
						bytesRead += reallyRead;
						data.appendBytes(tempNow, reallyRead);
						
						if(reallyRead > 0)
						    moreToRead -= reallyRead;
						
						// Give the next chunk a bit of time to arrive
						SystemClock.sleep(30);
						
						if(help) Log.i(TAG, ">>> Expected  : " + iRespLen + ", Read Now : " + reallyRead);
						if(help) Log.d(TAG, ">>> ReadSoFar : " + bytesRead + ", Read Again.......? " + moreToRead);
											
					}// end if not expired
					else
					{
						cancelCompleteTimer();
						returnCode = SP2_PARTIAL_DATA_RECEIVED;
						
						if(help) Log.d(TAG, "> Incomplete data received " + bytesRead);
						
						break;
					}
				}// end while
				
				cancelCompleteTimer();
				
				byte[] received = data.getBuffer();
				
				int totalSize = received.length;
				
				if(totalSize > bufferOut.length)
					totalSize = bufferOut.length;
				
				System.arraycopy(received, 0, bufferOut, 0, totalSize);
				
				if(help) Log.d(TAG, "> Total Response : " + HexString.bufferToHex(bufferOut, 0, totalSize));

				// Switch back to command mode if not already in it
				if(!(gSetup.getModeIndex() == 1))
				    if(gSetup.changeMode(1, outputStream, inputStream) != Setup.SETUP_SUCCESS)
					{
						returnCode = SP2_INACTIVE_PERIPHERAL;
						return null;
					}
				
				if(returnCode != SP2_PARTIAL_DATA_RECEIVED)
                 returnCode = SP2_SUCCESS;
			} catch (Exception e) {
				if(help)
					Log.d(TAG, " bReadBinary SP1 Exception generated");
				e.printStackTrace();
				
				if(returnCode != SP2_TIME_OUT)
					returnCode = SP2_FAILED;
				
				// Switch back to command mode if not already in it
				if(!(gSetup.getModeIndex() == 1))
				    if(gSetup.changeMode(1, outputStream, inputStream) != Setup.SETUP_SUCCESS)
					{
						returnCode = SP2_INACTIVE_PERIPHERAL;
						return null;
					}
				
				bufferOut = null;
			}
			
			return bufferOut;
		}//end if streams
		else
		{
			returnCode = SP2_FAILED;
			return null;
		}
			
	}

	/**
	 * Returns the return code of last API called.
	 * @return Return Code of last API called
	 */
	public int iGetReturnCode()
	{
        if(gSetup.isAllFeaturesEnabled())
        {
            if(gSetup.isBluetoothEnabled())
            {
                reinitStreams();
            }
        }
	    
		return returnCode;
	}// End method

	/**
	 * 
	 * @param lTimeOut Timeout value for read in milliseconds
	 * @return The scanned barcode represented as String
	 */
	public String stScanBarCode(long lTimeOut)
	{
		if(!gSetup.isFullyActivated())
		{
			returnCode = SP2_DEMO_VERSION;
			return null;
		}
		
		// Re-initialize the streams when required
		if(gSetup.isAllFeaturesEnabled())
		{
			if(gSetup.isBluetoothEnabled())
			{
				reinitStreams();
			}
		}
		
		// Checks the device state and hands the streams to Setup
		int nRet = checkDeviceState();
		if(nRet != SP2_SUCCESS)
		{
			returnCode = nRet;
			return null;
		}
		
		return scanBarCode(lTimeOut);
	}//end method

	/**
	 * The device I/O of the public call, once its licence and device checks have passed.
	 */
	private String scanBarCode(long lTimeOut)
	{
		
		if(inputStream != null && outputStream != null)
		{
			if(lTimeOut <1)
			{
				returnCode = SP2_PARAM_ERROR;
				return null;
			}
                
		    // Switch to raw mode if not already in it
		    if(!(gSetup.getModeIndex() == 6))
		        if(gSetup.changeMode(6, outputStream, inputStream) != Setup.SETUP_SUCCESS)
		        {
		            returnCode = SP2_INACTIVE_PERIPHERAL;
		            return null;
		        }
			
			// Initialization settings
			this.timeoutMs = lTimeOut;
			timedOut = false;
			dataAvailable = false;
			
			String stOut = null;
            
			try {
			    // Reads at most 100 bytes of barcode data
			    byte [] output = new byte[100];
				
				outputStream.flush();
				
				SystemClock.sleep(50);
				
			    startTimeoutTimer();
				
				do
				{
					if(help) Log.e(TAG, "I am wating for input - Rcv : " + timedOut + ", Avi : " + dataAvailable);
					
					if(timedOut == true)
                    {
	                    	cancelTimeoutTimer();
	            
	                    	returnCode = SP2_TIME_OUT;
	                    	
	                    	// Switch back to command mode if not already in it
	                    	if(!(gSetup.getModeIndex() == 1))
	            			    if(gSetup.changeMode(1, outputStream, inputStream) != Setup.SETUP_SUCCESS)
	            				{
	            					returnCode = SP2_INACTIVE_PERIPHERAL;
	            					return null;
	            				}
	                    	
	                    	return null;
                    }
                    else
                        SystemClock.sleep(100);
				}while(dataAvailable != true);
				
				cancelTimeoutTimer();
				
				if(timedOut == true)
				{
					cancelTimeoutTimer();
					
					returnCode = SP2_TIME_OUT;
					
					// Switch back to command mode if not already in it
					if(!(gSetup.getModeIndex() == 1))
					    if(gSetup.changeMode(1, outputStream, inputStream) != Setup.SETUP_SUCCESS)
						{
							returnCode = SP2_INACTIVE_PERIPHERAL;
							return null;
						}
					
					return null;
				}
				
				new ByteBuffer();
				
				// Gives the rest of the barcode time to arrive before the single read.
				SystemClock.sleep(500);
			
				int reallyRead = inputStream.read(output);
				if(help)
				    Log.d("New Data"," Current read data length: " + reallyRead);

				    // The whole 100-byte array is converted, not only the bytes read; trim then
				    // drops characters up to space from both ends.
				    String str  = HexString.hexToString(HexString.bufferToHex(output));                    

				// Switch back to command mode if not already in it
				if(!(gSetup.getModeIndex() == 1))
				    if(gSetup.changeMode(1, outputStream, inputStream) != Setup.SETUP_SUCCESS)
					{
						returnCode = SP2_INACTIVE_PERIPHERAL;
						return null;
					}
				
				returnCode = SP2_SUCCESS;
				stOut = str.trim();
			} catch (Exception e) {
				if(help)
					Log.d(TAG, "SP1 stScanBarcode Exception generated");
				
				e.printStackTrace();
				
				// Switch back to command mode if not already in it
				if(!(gSetup.getModeIndex() == 1))
				    if(gSetup.changeMode(1, outputStream, inputStream) != Setup.SETUP_SUCCESS)
					{
						returnCode = SP2_INACTIVE_PERIPHERAL;
						return null;
					}
				
				if(returnCode != SP2_TIME_OUT)
					returnCode = SP2_FAILED;
			}
			
			return stOut;
		}// end if is valid
		else
		{
			returnCode = SP2_FAILED;
			return null;
		}
	}

	/**
	 * 
	 * @param stData - String representation of the hex data to send.
	 */
	public void vSendData(String stData)
	{
		if(!gSetup.isFullyActivated())
		{
			returnCode = SP2_DEMO_VERSION;
			return ;
		}
		
		// Re-initialize the streams when required
		if(gSetup.isAllFeaturesEnabled())
		{
			if(gSetup.isBluetoothEnabled())
			{
				reinitStreams();
			}
		}
		
		// Checks the device state and hands the streams to Setup
		int nRet = checkDeviceState();
		if(nRet != SP2_SUCCESS)
		{
			returnCode = nRet;
			return ;
		}
		
		sendData(stData);
	}// End method

	/**
	 * The device I/O of the public call, once its licence and device checks have passed.
	 */
	private void sendData(String stData)
	{
		if(inputStream != null && outputStream != null)
		{
			
			if(stData == null || stData.length() == 0)
			{
				returnCode = SP2_PARAM_ERROR;
				return ;
			}

		    // Switch to raw mode if not already in it
		    if(!(gSetup.getModeIndex() == 6))
		        if(gSetup.changeMode(6, outputStream, inputStream) != Setup.SETUP_SUCCESS)
		        {
		            returnCode = SP2_INACTIVE_PERIPHERAL;
		            return ;
		        }
			
		    byte[] buffer = null;
		    
			try {
			    buffer = HexString.hexToBuffer(stData);
			} catch (NumberFormatException e) {
			    e.printStackTrace();
			    returnCode = SP2_PARAM_ERROR;
			    
			    // Switch back to command mode if not already in it
				if(!(gSetup.getModeIndex() == 1))
				    if(gSetup.changeMode(1, outputStream, inputStream) != Setup.SETUP_SUCCESS)
					{
						returnCode = SP2_INACTIVE_PERIPHERAL;
						return ;
					}
				
			    return;
			}
			
            try {
                outputStream.flush();
                outputStream.write(buffer);
                    
                // Switch back to command mode if not already in it
                if(gSetup.getModeIndex() != 1 && gSetup.changeMode(1, outputStream, inputStream) != Setup.SETUP_SUCCESS)
                {
                    returnCode = SP2_INACTIVE_PERIPHERAL;
                    return ;
                }
                else
                {
                    returnCode = SP2_SUCCESS;
                    
                    if(help)
                        Log.d(TAG, "Send Data  cmd" + HexString.bufferToHex(buffer));
                }
                
            } catch (IOException e) {
                e.printStackTrace();
                
                // Switch back to command mode if not already in it
                if(!(gSetup.getModeIndex() == 1))
                    if(gSetup.changeMode(1, outputStream, inputStream) != Setup.SETUP_SUCCESS)
                    {
                        returnCode = SP2_INACTIVE_PERIPHERAL;
                        return ;
                    }
                returnCode = SP2_FAILED;
            }
			
			return ;
		}
		else
		{
			returnCode = SP2_FAILED;
			return ;
		}
			
	}
	
	/**
	 * The data to write to the device.
	 * 
	 * @param bData - The data to send.
	 */
	public void vSendData(byte[] bData)
	{
		if(!gSetup.isFullyActivated())
		{
			returnCode = SP2_DEMO_VERSION;
			return ;
		}
		
		// Re-initialize the streams when required
		if(gSetup.isAllFeaturesEnabled())
		{
			if(gSetup.isBluetoothEnabled())
			{
				reinitStreams();
			}
		}
		
		// Checks the device state and hands the streams to Setup
		int nRet = checkDeviceState();
		if(nRet != SP2_SUCCESS)
		{
			returnCode = nRet;
			return ;
		}
		
		sendData(bData);
	}// End method

	/**
	 * The device I/O of the public call, once its licence and device checks have passed.
	 */
	private void sendData(byte[] bData)
	{
		if(inputStream != null && outputStream != null)
		{
			
			if(bData == null || bData.length == 0)
			{
				returnCode = SP2_PARAM_ERROR;
				return ;
			}
			
		    // Switch to raw mode if not already in it
		    if(!(gSetup.getModeIndex() == 6))
		        if(gSetup.changeMode(6, outputStream, inputStream) != Setup.SETUP_SUCCESS)
		        {
		            returnCode = SP2_INACTIVE_PERIPHERAL;
		            return ;
		        }
			
			try {
			    outputStream.flush();
			    outputStream.write(bData);
                    
                // Switch back to command mode if not already in it
                if(gSetup.getModeIndex() != 1 && gSetup.changeMode(1, outputStream, inputStream) != Setup.SETUP_SUCCESS)
                {
                    returnCode = SP2_INACTIVE_PERIPHERAL;
                    return ;
                }
                else
                {
                    returnCode = SP2_SUCCESS;
                    
                    if(help)
                        Log.d(TAG, "Send Data  cmd" + HexString.bufferToHex(bData));
                }
			} catch (IOException e) {
				e.printStackTrace();
				// Switch back to command mode if not already in it
				if(!(gSetup.getModeIndex() == 1))
				    if(gSetup.changeMode(1, outputStream, inputStream) != Setup.SETUP_SUCCESS)
					{
						returnCode = SP2_INACTIVE_PERIPHERAL;
						return ;
					}
				
				returnCode = SP2_FAILED;
			}
			
			return ;
		}
		else
		{
			returnCode = SP2_FAILED;
			return ;
		}
			
	}
}
