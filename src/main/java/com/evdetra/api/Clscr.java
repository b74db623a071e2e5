/*
 * Talks to an attached reader over a pair of byte streams. Each public call first swaps in fresh
 * streams when Setup asks for it, checks activation state through checkState, and switches Setup
 * to mode 7 if it is not already there, then runs one fixed request. Every request goes through
 * sendAndReceive, which drains stray input with a flusher thread and a 300 ms timer, writes the
 * frame, and polls for a reply under a 10 s timeout timer. Status lives in the shared returnCode
 * field: byte-array calls leave it for iGetReturnCode, while int calls return it directly.
 */
package com.evdetra.api;

import android.os.SystemClock;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

public class Clscr {
  /**
   * Supplies device state, mode switching, activation checks and replacement streams; the
   * constructor rejects null, so later calls use it without checks.
   */
  private Setup gSetup;
  public static final String TAG = "Prowess SDK 1.1.7 Clscr";
  public static final int SUCCESS = 0;
  public static final int PARAM_ERROR = -2;
  public static final int FAILURE = -3;
  public static final int READ_TIME_OUT = -1;
  public static final int ILLEGAL_LIBRARY = -50;
  public static final int DEMO_VERSION = -51;
  public static final int INACTIVE_PERIPHERAL = -52;
  public static final int INVALID_DEVICE_ID = -53;
  
  /**
   * Read once from Setup.help when this class initializes; every debug log below is gated on it,
   * except one line in flushJunkData.
   */
  static boolean help = Setup.help;
  
  //Junk Data Flusher Variables
  JunkFlusher junkFlusher;
  private Timer junkTimer;
  private TimerTask junkTask;
  /**
   * Length of the drain window in milliseconds: JunkTask fires this long after flushing starts and
   * ends the window.
   */
  private long junkDelay = 300;
  /**
   * Set by JunkTask, by cancelJunkTimer or by a failing flusher, and polled by both the
   * flushJunkData wait loop and JunkFlusher, so it is volatile across three threads.
   */
  volatile boolean junkDone = false;

  //Input-Output Streams
  private InputStream inputStream;
  private OutputStream outputStream;

  //Timer Variables
  private Timer timeoutTimer;
  private TimerTask timeoutTask;
  /**
   * Written by the timer thread in TimeoutTask and polled by the busy loop in sendAndReceive.
   */
  volatile boolean timedOut = false;
  /**
   * Status of the most recent operation, read through iGetReturnCode; sendAndReceive resets it to
   * 0 at the start of each exchange, and later steps overwrite it on failure.
   */
  int returnCode = 0;
  
  private static final String[] errorNames = { "Time_Out","CRC_error","Parity_error","erroneous_Bit_Count_has_been_detected","Framing_error","abnormal_bit-collision",
	  "Communication_buffer_size_insufficient","RF_Buffer_overflow","RF_field_has_not_beeN_switched_on_in_time","RF_Protocol_error","Temperature_error","Internal_buffer_overflow",
	  "Invalid_parameter","Reference_source_not_found","Bad_length_of_RF_received_frame","Authentication_error","UID_Check_byte_is_wrong","Invalid_device_state","Operation_not_allowed",
	  "not_acceptable","released","ID_of_the_card_doesnot_match","card_previously_activated_has_disappeared","Mismatch","over-current","NAD_missing" };
    
  
  /**
   * Stores the streams and Setup as given; any null argument throws before a field is set.
   */
  public Clscr(Setup _gSetup, OutputStream outStream, InputStream inStream) throws Exception {
    if (_gSetup == null || outStream == null || inStream == null)
    {
      throw new Exception("Null Parameters");
    }
    inputStream = inStream;
    outputStream = outStream;
    gSetup = _gSetup;
  }
    
  /**
   * Returns the byte that, added to the low eight bits of the byte sum, gives zero mod 256.
   * Example: bytes summing to 0x1A3 have low byte 0xA3, 255 - 163 + 1 = 93 = 0x5D, and 0xA3 + 0x5D
   * = 0x100. A low byte of 0 gives 256, whose last of four bytes is 0x00.
   */
  private byte calcChecksum(byte[] dataBuff) {
    String sum = String.format("%08X", sumBytes(dataBuff));
    if(help)
    Log.d(TAG, "> 1 " + sum);
    byte[] sumBuff = HexString.hexToBuffer(sum);
    if(help)
    Log.d(TAG, "> 2 " + HexString.bufferToHex(sumBuff));
    String _1sComplement = String.format("%08X", ((0xFF - (sumBuff[3] & 0xFF)) + 1));
    byte[] _1scBuff = HexString.hexToBuffer(_1sComplement);
    if(help)
    Log.d(TAG, "> 3 " + HexString.bufferToHex(_1scBuff));
    byte chksmBuff = _1scBuff[3];
    if(help)
    Log.d(TAG, "> 4 " + "Dec: " + chksmBuff + ", Hex: " + HexString.bufferToHex(new byte[] { chksmBuff }));
    return chksmBuff;
  }

  /**
   * Returns the count of bytes read into rBuff, -1 on timeout with returnCode READ_TIME_OUT,
   * FAILURE on any exception, and SUCCESS (0) without sending anything when either stream is null.
   */
  private int sendAndReceive(byte[] _outCmdBuff, OutputStream outStream, InputStream inStream, byte[] rBuff){
    int len = -1;
    timedOut = false;
    returnCode = 0;
    if ((inStream != null) && (outStream != null))
    {
      try
      {
        // Draining first stops leftover bytes from an earlier reply from being taken as this
        // command's answer.
        flushJunkData();
        outStream.flush();
        outStream.write(_outCmdBuff);
        // The 10 s timeout timer starts only after this pause, so the total wait after writing is
        // about 10.1 s.
        SystemClock.sleep(100L);
        startTimeoutTimer();
        if(help)
        Log.d(TAG, "Sent Data:" + HexString.bufferToHex(_outCmdBuff));
        // Locks the same stream object that JunkFlusher locks while probing it, provided callers
        // pass the fields, as the public methods do.
        synchronized (inStream)
        {
          // Busy loop with no sleep: it exits on the timer flag or as soon as any byte is
          // available.
          while (true)
          {
            if (timedOut)
            {
            	if(help)
                Log.e(TAG, "Timeout Occourred");
              cancelTimeoutTimer();
              returnCode = READ_TIME_OUT;
              break;
            }
            if (inStream.available() > 0)
            {
              cancelTimeoutTimer();
              // Gives the rest of the reply 300 ms to arrive, because only one read is made; a
              // reply that arrives more slowly comes back cut short.
              SystemClock.sleep(300L);
              len = inStream.read(rBuff);
              if ((!help) || (len <= 0)) break;
              Log.e(TAG, ">>>>>Resp: " + HexString.bufferToHex(rBuff, 0, len)); break;
            }
          }
        }
      } catch (Exception ex)
      {
    	  if(help)
          Log.e(TAG, "Send Exception generated");
        this.returnCode = FAILURE;
        return FAILURE;
      }
    }else
    len = SUCCESS;
    return len;
  }

  /**
   * Wraps apduBuf in a frame, sends it and returns the reply data. It returns null with returnCode
   * PARAM_ERROR for empty input, and with FAILURE for a short reply or an exception. After a
   * timeout, returnCode stays at the READ_TIME_OUT set by sendAndReceive.
   */
  private byte[] sendRecvApdu(OutputStream outStream, InputStream inStream, byte[] apduBuf){
    byte[] outData = null;
    try
    {
      if ((apduBuf == null) || (apduBuf.length == 0))
      {
        this.returnCode = PARAM_ERROR;
      }
      else
      {
        ByteBuffer outCmdBuff = new ByteBuffer();
        byte[] pnPhPrefix = HexString.hexToBuffer("0000FF");
        outCmdBuff.appendBytes(pnPhPrefix);

        // The 3 counts the three fixed bytes appended before the APDU; the cast keeps only the low
        // eight bits of the total.
        byte lenBuff = (byte)(apduBuf.length + 3);

        // Two's complement of the length byte, so that length plus this byte is 0 mod 256.
        // Example: a 5-byte APDU gives length 8, and 256 - 8 = 248 (0xF8).
        String twoLS = String.format("%08X", 255 - ((apduBuf.length + 3) & 0xFF) + 1);
        if(help)
        Log.d(TAG, "> 3 " + HexString.bufferToHex(HexString.hexToBuffer(twoLS)));
        byte twoLSBuff = HexString.hexToBuffer(twoLS)[3];

        outCmdBuff.appendByte(lenBuff);

        outCmdBuff.appendByte(twoLSBuff);

        byte[] checkBuff = HexString.hexToBuffer("D44001");
        outCmdBuff.appendBytes(checkBuff);
        outCmdBuff.appendBytes(apduBuf);

        // The checksum covers only the three fixed bytes and the APDU, not the prefix or the two
        // length bytes.
        ByteBuffer chk = new ByteBuffer();
        chk.appendBytes(checkBuff);
        chk.appendBytes(apduBuf);
        outCmdBuff.appendByte(calcChecksum(chk.getBuffer()));

        outCmdBuff.appendByte((byte)0);
        byte[] _outCmdBuff = outCmdBuff.getBuffer();
        // Fixed 1000-byte reply buffer; a single read fills at most this many bytes.
        byte[] rBuf = new byte[1000];

        if(help)
        Log.d(TAG, "APDU Command : " + HexString.bufferToHex(_outCmdBuff));
        int rLen = sendAndReceive(_outCmdBuff, outStream, inStream, rBuf);
        if(help)
        Log.e(TAG, "Data received len....." + rLen);
        if (rLen < 0){
        	if(help)
            Log.e(TAG, "Error Occoured  " + rLen);
        }
        else if (rLen < 10){
        	if(help)
            Log.e(TAG, "Less Data Received Len : " + rLen);
          this.returnCode = FAILURE;
        }else{
          // Byte 9 of the reply is taken as the length; values from 0 to 2 are raised to 2, so at
          // least one byte is copied.
          int oDataLen = rBuf[9] & 0xFF;
          if(help)
          Log.d(TAG, "Out Data Len: " + oDataLen);
          if(oDataLen <= 2)
          oDataLen = 2 + 0;
          // A reply that ends before its data does is a short reply too.
          if(rLen < 12 + oDataLen - 1) {
            this.returnCode = FAILURE;
            return null;
          }
          // Copies oDataLen - 1 bytes starting at offset 12. Example: a length byte of 6 needs
          // rLen of at least 17 and yields rBuf[12..16].
          outData = new byte[oDataLen - 1];
          System.arraycopy(rBuf, 12, outData, 0, oDataLen - 1);
          if(help)
          Log.d(TAG, "Final Out Data : " + HexString.bufferToHex(outData));
          this.returnCode = 0;
        }
      }
    }
    catch (Exception ex)
    {
    	if(help){
        Log.e(TAG, "Exception in SendRecvAPDU " + ex);
        ex.printStackTrace();
    	}
      this.returnCode = FAILURE;
    }
    return outData;
  }

  /**
   * Sends a fixed command and returns 0 only when the reply is at least 14 bytes long with bytes
   * 12 and 13 equal to 21 and 22. A negative result from sendAndReceive is passed through, and any
   * other reply, including the 0 returned for null streams, gives FAILURE.
   */
  private int initiatorCommand(OutputStream outStream, InputStream inStream){
    int respLen = 0;
    try
    {
      byte[] outCmdBuff = HexString.hexToBuffer("55550000000000FF03FDD414011700");
      byte[] rData = new byte[300];
      if(help)
      Log.d(TAG, "Initiaer Command:\n" + HexString.bufferToHex(outCmdBuff));
      respLen = sendAndReceive(outCmdBuff, outStream, inStream, rData);
      if (respLen < 0){
    	  if(help)
        Log.e(TAG, "Error Occoured ");
      }else{
          if(!((respLen < 14) || (rData[12] != 21 || rData[13] != 22))){
	          if (respLen > 0){
		            if(help)
		            Log.d(TAG, "Initiator Respose is: " + respLen + "\n" + HexString.bufferToHex(rData, 0, respLen));
		            respLen = 0;
	          }
          }else{
          this.returnCode = FAILURE;
          respLen = FAILURE;
        }

      }

    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      respLen = 0;
    }
    return respLen;
  }



  /**
   * Sums the bytes as unsigned values from 0 to 255; the int total cannot overflow for buffers
   * shorter than about 8.4 million bytes.
   */
  private int sumBytes(byte[] buffer){
    int sum = 0;
    for (int i = 0; i < buffer.length; ++i)
    {
      int temp = buffer[i] & 0xFF;
      sum += temp;
    }

    return sum;
  }

  private TimerTask createJunkTask() {
    return new JunkTask();
  }

  /**
   * Timer task that ends the drain window: it only raises junkDone, which stops both JunkFlusher
   * and the wait loop in flushJunkData.
   */
  class JunkTask extends TimerTask{
    public void run(){
      try
      {
        if(help)
        Log.e(TAG, "JUNK NOT AVAILABLE FOR 300 MiliSecond, MOVING AHEAD");
        Clscr.this.junkDone = true;
      }
      catch (Exception ex){
        ex.printStackTrace();
      }
    }
  }
  
  /**
   * Sends a fixed query and returns oDataLen - 2 bytes copied from offset 13, where oDataLen is
   * reply byte 9 raised to at least 2. Example: a length byte of 10 needs rlen of at least 21 and
   * yields rData[13..20]; a length of 2 or less yields an empty array with returnCode 0.
   */
  private byte[] getAtqAndUid(OutputStream outStream, InputStream inStream){
	    int rlen = 0;
	    byte[] oData = null;
	    try
	    {
	      byte[] outCmdBuff = HexString.hexToBuffer("0000FF05FBD460010100CA00");
	      byte[] rData = new byte[300];
	      if(help)
	      Log.d(TAG, "GetATQ&UID Command:\n" + HexString.bufferToHex(outCmdBuff));
	      rlen = sendAndReceive(outCmdBuff, outStream, inStream, rData);
	      if(help)
	      Log.d(TAG, "GetATQ&UID Respose is: " + rData.length + "\n" + HexString.bufferToHex(rData, 0, rlen));
	      if (rlen < 0)
	      {
	    	  if(help)
	        Log.e(TAG, "Error Occoured : " + rlen);
	      }
	      else if (rlen < 10)
	      {
	    	  if(help)
	        Log.e(TAG, "Less Data received : " + rlen);
	        this.returnCode = FAILURE;
	      }
	      else
	      {
	        int oDataLen = rData[9] & 0xFF;
	        if(help)
	        Log.d(TAG, "Out Data Len: " + oDataLen);
	        if (oDataLen <= 2)
	          oDataLen = 2 + 0;
	        // A reply that ends before its data does is a short reply too.
	        if (rlen < 13 + oDataLen - 2) {
	          this.returnCode = FAILURE;
	          return null;
	        }
	        oData = new byte[oDataLen - 2];
	        System.arraycopy(rData, 13, oData, 0, oDataLen - 2);
	        if(help)
	        Log.d(TAG, "Final Out Data : " + HexString.bufferToHex(oData));
	        this.returnCode = 0;
	      }
	    }
	    catch (Exception ex){
	      ex.printStackTrace();
	      this.returnCode = FAILURE;
	    }
	    return oData;
	  }
  
  /**
   * Returns 0 when any reply bytes arrive, whatever their content; otherwise it returns the 0 or
   * negative value from sendAndReceive. An exception gives FAILURE.
   */
  private int powerDown(OutputStream outStream, InputStream inStream){
	    int respLen = 0;
	    try
	    {
	      byte[] outCmdBuff = HexString.hexToBuffer("0000FF04FCD41610000600");
	      byte[] rData = new byte[300];
	      if(help)
	      Log.d(TAG, "Powerdown Command:\n" + HexString.bufferToHex(outCmdBuff));
	      int rLen = sendAndReceive(outCmdBuff, outStream, inStream, rData); 
	      if (rLen > 0){
	    	  if(help)
	        Log.d(TAG, "Powerdown Respose is: " + rData.length + "\n" + HexString.bufferToHex(rData, 0, rLen));
	      }
	      else
	      {
	        respLen = rLen;
	      }
	    }
	    catch (Exception ex)
	    {
	      ex.printStackTrace();
	      respLen = FAILURE;
	    }
	    return respLen;
	  }
  
  /**
   * Reads and discards whatever input turns up until junkDone is set. SystemClock.sleep does not
   * end on interrupt, so the loop relies on junkDone or a stream exception to stop.
   */
  class JunkFlusher extends Thread{
	    private JunkFlusher(){
	    }

	    public void run(){
	      try
	      {
	    	  if(help)
	        Log.e(TAG, "Checking the JUNK availability.......!");
	        while (true)
	        {
	          int avail = 0;
	          do
	          {
	        	  if(help)
	            Log.i(TAG, "Check availability : " + avail);
	            synchronized (Clscr.this.inputStream)
	            {
	              // Probed under the stream's lock, the same monitor that sendAndReceive holds
	              // while it waits.
	              avail = Clscr.this.inputStream.available();
	            }
	            SystemClock.sleep(50L);
	          }while ((avail == 0) && (!Clscr.this.junkDone));
	          // Short pause so that a burst of stray bytes is more complete before the single read
	          // below.
	          SystemClock.sleep(25L);
	          if (Clscr.this.junkDone)
	            break;
	          if ((avail > 0) && (!Clscr.this.junkDone))
	          {
	            byte[] junkBuff = new byte[avail];
	            // Reads at most avail bytes, and the data is dropped.
	            int probe = Clscr.this.inputStream.read(junkBuff);
	            if(help)
	            Log.i(TAG, "Something Junk is Available.......: " + avail + ", and read: " + probe);
	          }
	          SystemClock.sleep(50L);
	        }
	      }
	      catch (Exception ex)
	      {
	    	  if(help)
	        Log.e(TAG, "SUCCESSFULLY FLUSHED JUNK DATA AND INTRODUCED ARTIFICIAL INTRUPT EXCEPTION");
	        Clscr.this.junkDone = true;
	        ex.printStackTrace();
	      }
	      super.run();
	    }
	  }
  
  /**
   * Starts the flusher thread and a one-shot timer that sets junkDone after junkDelay, which is
   * 300 ms.
   */
  private void startJunkTimer(){
    try
    {
    	if(help)
      Log.i(TAG, "Start Junk Timer.........");
      junkFlusher = new JunkFlusher();
      junkFlusher.start();
      junkTimer = new Timer();
      junkTask = createJunkTask();
      junkTimer.schedule(junkTask, junkDelay);
    }
    catch (Exception ex)
    {
      returnCode = FAILURE;
    }


  }

  /**
   * Stops the drain: it requests an interrupt on the flusher, cancels the timer and forces
   * junkDone to true, so the flusher loop exits on its next check.
   */
  private void cancelJunkTimer(){
    try
    {
    	if(help)
      Log.i(TAG, "Cancel Junk Timer.........");
      junkFlusher.interrupt();
      junkFlusher = null;
      junkTimer.cancel();
      junkTask = null;
      junkTimer = null;
      junkFlusher = null;
      junkDone = true;
    } catch (Exception ex){
      returnCode = FAILURE;
    }
    
  }

  /**
   * Blocks the caller for the 300 ms drain window, polled every 50 ms, then for another 300 ms.
   * Each exchange therefore starts writing about 600 ms after it is requested, and any stray bytes
   * in that window are discarded.
   */
  private void flushJunkData(){
    try
    {
    	if(help)
      Log.i(TAG, "FlushJunkData");

      Log.i(TAG, "FlushJunkData");
      // Must be cleared before the timer starts, or a true left over from the last call would end
      // the wait at once.
      junkDone = false;
      startJunkTimer();
      do
      {
    	  if(help)
        Log.e(TAG, "Waiting for Junk......!");
        SystemClock.sleep(50L);
      }while (!junkDone);
      cancelJunkTimer();
      cancelJunkTimer();
      if(help)
      Log.i(TAG, "Just a sleep......!");
      SystemClock.sleep(300L);
    }
    catch (Exception ex){
      ex.printStackTrace();
    }
  }
  
  private TimerTask createTimeoutTask() {
    return new TimeoutTask();
  }

  /**
   * Sets timedOut when the 10 s timer fires; sendAndReceive sees it on its next loop pass.
   */
  class TimeoutTask extends TimerTask {
    TimeoutTask() {
    }

    public void run() {
    	if(help)
      Log.i(TAG, "Timeout runnable is called for ...........");
      Clscr.this.timedOut = true;
    }
  }
  
  /**
   * One-shot 10 s timer; a new Timer is made on each call, and cancelTimeoutTimer cancels it,
   * which also ends its thread.
   */
  private void startTimeoutTimer(){
    try
    {
    	if(help)
      Log.i(TAG, "Start the Timeout Timer");
      timeoutTimer = new Timer();
      timeoutTask = createTimeoutTask();
      timeoutTimer.schedule(timeoutTask, 10000L);
    }
    catch (Exception ex)
    {
      returnCode = 10;
    }

  }

  private void cancelTimeoutTimer(){
    try
    {
    	if(help)
      Log.i(TAG, "Cancel the Timeout Timer");
      timeoutTimer.cancel();
      timeoutTask = null;
      timeoutTimer = null;
    }
    catch (Exception ex)
    {
      returnCode = 10;
    }

  }

  /**
   * Replaces both streams with those from Setup and calls setNfcEnabled(false), the flag that the
   * public methods check through isNfcEnabled before calling this.
   */
  private void reinitStreams(){
    inputStream = gSetup.getJunkStream();
    outputStream = gSetup.getOutputStream();
    gSetup.setNfcEnabled(false);
    if(help)
    Log.d(TAG, "IO streaif (help) ms FPS re initialized");
  }


  /**
   * Returns INACTIVE_PERIPHERAL when Setup reports the peripheral disabled. Otherwise it runs
   * initDevice on the current streams. In DEVICE_LIST mode it returns INVALID_DEVICE_ID unless the
   * device is already verified or verifyDevice returns 10, and in any mode other than FULL_VERSION
   * and DEMO_MODE it returns ILLEGAL_LIBRARY.
   */
  private synchronized int checkState() {
	    int result = SUCCESS;
	    if (!gSetup.isClsclrEnabled()) {
	      result = INACTIVE_PERIPHERAL;
	    } else {
	      if (!gSetup.isLibLegal()) returnCode = -50; 
	      gSetup.initDevice(outputStream, inputStream);

	      if (gSetup.getActivationMode() == Setup.ActivationMode.DEVICE_LIST) {
	        if ((!gSetup.isDeviceVerified()) && (gSetup.verifyDevice(null, outputStream, inputStream) != 10)) {
	          result = INVALID_DEVICE_ID;
	        }
	      }
	      else if ((gSetup.getActivationMode() != Setup.ActivationMode.FULL_VERSION) && (gSetup.getActivationMode() != Setup.ActivationMode.DEMO_MODE))
	      {
	        result = ILLEGAL_LIBRARY;
	      }
	    }
	    return result;
	  }
  
  /**
   * Returns the reply bytes from getAtqAndUid, or null with the reason left in returnCode; a
   * failed change to mode 7 records -52.
   */
  public byte[] bGetATQ(){
	    byte[] ret = null;
	    if ((gSetup.isAllFeaturesEnabled()) && (gSetup.isNfcEnabled()))
	    {
	      reinitStreams();
	    }
	    int result = checkState();
	    if (result != SUCCESS)
	    {
	      returnCode = result;
	    }
	    else if ((inputStream == null) || (outputStream == null))
	    {
	      returnCode = FAILURE;
	    }
	    else {
	      if ((gSetup.getModeIndex() != 7) && 
	        (gSetup.changeMode(7, this.outputStream, this.inputStream) != Setup.SETUP_SUCCESS))
	      {
	        returnCode = -52;
	      }
	      else ret = getAtqAndUid(this.outputStream, this.inputStream);
	    }
	    return ret;
	  }
  
  /**
   * Runs the same checks as bGetATQ, then frames apduBuf through sendRecvApdu; callers must check
   * for null and then read iGetReturnCode.
   */
  public byte[] bSendRecvAPDU(byte[] apduBuf){
	    byte[] ret = null;
	    if ((gSetup.isAllFeaturesEnabled()) && (gSetup.isNfcEnabled())) reinitStreams();
	    int result = checkState();
	    if (result != SUCCESS)
	    {
	      returnCode = result;
	    }
	    else if ((inputStream == null) || (outputStream == null))
	    {
	      returnCode = FAILURE;
	    }
	    else
	    {
	      if ((gSetup.getModeIndex() != 7) && (gSetup.changeMode(7, outputStream, inputStream) != Setup.SETUP_SUCCESS))
	      {
	        returnCode = -52;
	      }
	      else {
	        ret = sendRecvApdu(outputStream, inputStream, apduBuf);
	      }
	    }
	    return ret;
  }
  
  public int iGetReturnCode(){
	  return returnCode;
  }
  
  /**
   * Returns the status directly: the checkState code, FAILURE for a missing stream,
   * INACTIVE_PERIPHERAL when the mode change fails, or else the initiatorCommand result. A
   * checkState failure here is not copied into returnCode.
   */
  public int iInitialize(){
	    if ((gSetup.isAllFeaturesEnabled()) && (gSetup.isNfcEnabled()))
	      reinitStreams();
	    int result = checkState();
	    if (result != SUCCESS)
	    {
	    }
	    else if ((inputStream == null) || (outputStream == null))
	    {
	      result = FAILURE;
	    }
	    else
	    {
	      if ((gSetup.getModeIndex() != 7) && 
	        (gSetup.changeMode(7, outputStream, inputStream) != Setup.SETUP_SUCCESS))
	      {
	        result = INACTIVE_PERIPHERAL;
	      } else {
	        result = initiatorCommand(outputStream, inputStream);
	      }
	    }
	    return result;
  }
  
  /**
   * Follows the same sequence as iInitialize but ends with powerDown, so any reply bytes count as
   * success.
   */
  public int iPowerdown(){  
	    if ((gSetup.isAllFeaturesEnabled()) && (gSetup.isNfcEnabled()))
	      reinitStreams();
	    int result = checkState();
	    if (result != SUCCESS){
	    }
	    else if ((inputStream == null) || (outputStream == null)){
	      result = FAILURE;
	    }
	    else
	    {
	      if ((gSetup.getModeIndex() != 7) && (gSetup.changeMode(7, outputStream, inputStream) != Setup.SETUP_SUCCESS)){
	        result = INACTIVE_PERIPHERAL;
	      }else{
	        result = powerDown(outputStream, inputStream);
	      }
	    }
	    return result;
  }
  
}
