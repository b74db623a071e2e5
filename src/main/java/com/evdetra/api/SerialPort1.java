/*
 * Drives a serial peripheral over a pair of byte streams that come from a Setup object. It offers
 * a barcode scan, a binary write-then-read, a binary read, and raw or text writes. Each public
 * call first checks activation through Setup, may swap in Setup's streams when its Bluetooth flag
 * is set, and runs prepareDevice before handing off to a private method that does the I/O. Those
 * I/O methods switch the peripheral to mode 5 with Setup.changeMode and switch it back to mode 1
 * on their way out. Reads wait on volatile flags that an AvailabilityThread and Timer tasks share
 * with the calling thread, then collect bytes until a count is reached or a read timer expires;
 * each outcome code is kept in returnCode for iGetReturnCode.
 */
package com.evdetra.api;

import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

/**
 * All public calls on one instance share returnCode, the wait flags and the static timer fields,
 * so each call's outcome must be read with iGetReturnCode before the next call replaces it.
 */
public class SerialPort1
{
    private static final String TAG = "Prowess SDK 1.1.7 SerialPort1";

    /**
     * Codes set when a call is refused before any I/O, either by the activation check at the top
     * of each public method or by prepareDevice.
     */
    public static final int SP1_DEMO_VERSION = -51;
    public static final int SP1_INACTIVE_PERIPHERAL = -52;
    public static final int SP1_ILLEGAL_LIBRARY = -50;
    public static final int SP1_INVALID_DEVICE_ID = -53;

    /**
     * Codes for the I/O itself. The binary reads return the bytes they got together with
     * SP1_PARTIAL_DATA_RECEIVED, while the time-out and failure paths return null.
     */
    public static final int SP1_SUCCESS = 0;
    public static final int SP1_FAILED = -1;
    public static final int SP1_NO_DATA = -2;
    public static final int SP1_TIME_OUT = -6;
    public static final int SP1_PARAM_ERROR = -7;
    public static final int SP1_PARTIAL_DATA_RECEIVED = -8;

    /**
     * Replaced by reloadStreams; the read loops, the flush thread and the availability thread all
     * read from whichever stream is current when they run.
     */
    private InputStream inputStream;
    private OutputStream outputStream;
    /**
     * Source of activation state, mode switching and replacement streams; set once by the
     * constructor.
     */
    Setup gSetup;

    /**
     * Set by startFlush and cleared by stopFlush.
     */
    JunkFlushThread flushThread;
    /**
     * Volatile because the running thread compares itself to this field on every pass; when
     * cancelTimeoutTimer nulls it, the thread's loop ends.
     */
    volatile AvailabilityThread availabilityThread;

    /**
     * Outcome of the last call, read through iGetReturnCode. The availability thread's catch block
     * also writes it, so it can change while a call is running.
     */
    int returnCode = SP1_FAILED;

    /**
     * Delay in milliseconds for the main timer. Every caller of startTimeoutTimer in this class
     * overwrites it with its own lTimeOut first.
     */
    private long timeout = 60 * 60 * 1000;

    /**
     * Set together with dataAvailable by the availability thread's catch block. A wait loop that
     * sees it true ends with SP1_TIME_OUT and returns null.
     */
    volatile boolean dataReceived = false;
    /**
     * Ends the wait loops. It is set when the availability thread sees bytes, when that thread
     * fails, and by cancelTimeoutTimer.
     */
    private volatile boolean dataAvailable = false;

    /**
     * A copy of Setup.help taken when this class is initialised, so later changes to Setup.help do
     * not switch logging on or off here.
     */
    static volatile boolean help = Setup.help;

    private TimerTask readTimerTask;
    /**
     * Static, so every instance shares one read timer reference. cancelReadTimer nulls it, which
     * makes a repeated cancel throw inside its try block and do nothing else.
     */
    private static Timer readTimer;
    /**
     * Reset to false by startReadTimer. Once it is true, the byte-collecting loops stop and report
     * SP1_PARTIAL_DATA_RECEIVED.
     */
    static volatile boolean timerExpired = false;
    /**
     * Holds the delay of the most recently started read timer; this class only logs it.
     */
    static volatile long timerDelay = 0;

    /**
     * Milliseconds after startFlush at which the flush timer task runs.
     */
    private long flushDelay = 300;
    private Timer flushTimer;
    private TimerTask flushTimerTask;
    /**
     * Stops the junk flush thread and ends flushJunkData's wait. It is set by stopFlush and by the
     * flush thread's catch block.
     */
    volatile boolean flushDone = false;

    /**
     * Static like readTimer. A repeated cancelTimeoutTimer throws on the null reference and leaves
     * SP1_FAILED in returnCode.
     */
    private static Timer mainTimer;
    private TimerTask mainTimerTask;

    /**
     * Rejects a null setup or stream with a plain Exception. The streams given here stay in use
     * until reloadStreams replaces them.
     */
    public SerialPort1(Setup setup, OutputStream outSt,
            InputStream inSt) throws Exception
    {
        if((setup == null) || (outSt == null)
                || (inSt == null))
            throw new Exception("Null Parameters");


        this.inputStream = inSt;
        this.outputStream = outSt;
        this.gSetup = setup;
    }

    /**
     * Takes the input from Setup's junk stream and the output from Setup's output stream, then
     * clears Setup's Bluetooth flag. The swap therefore happens once and repeats only after that
     * flag is set again. Callers reach this method only when Setup reports all features enabled
     * and the flag set.
     */
    private void reloadStreams()
    {
        this.inputStream = gSetup.getJunkStream();
        this.outputStream = gSetup.getOutputStream();
        gSetup.setBluetoothEnabled(false);
        if (help)
            Log.d(TAG, "IO streams Serial Port re initialized");

    }

    /**
     * Synchronized, so two threads cannot run initDevice and verification on the same instance at
     * once. The local returnCode shadows the field; the public caller copies the result into the
     * field when it is not SP1_SUCCESS.
     */
    private synchronized int prepareDevice()
    {
        int returnCode;

        // Checked before the licence, so a disabled port reports SP1_INACTIVE_PERIPHERAL even when
        // the library is also illegal.
        if (!gSetup.isSerialPort1Enabled())
        {
            returnCode = SP1_INACTIVE_PERIPHERAL;

        } else
        {

            if (gSetup.isLibLegal())
            {
                // initDevice runs with the current streams on each call that passes the licence
                // check, before any activation mode is looked at.
                gSetup.initDevice(outputStream, inputStream);

                if (gSetup.getActivationMode() == Setup.ActivationMode.DEVICE_LIST)
                {
                    // A device that is already verified skips verifyDevice, so verification I/O
                    // runs only while isDeviceVerified returns false.
                    if (gSetup.isDeviceVerified())
                        returnCode = SP1_SUCCESS;
                    else
                    {
                        int verifiedMode = gSetup.verifyDevice(null,
                                outputStream, inputStream);
                        // Only a result of exactly 10 counts as verified; any other value gives
                        // SP1_INVALID_DEVICE_ID.
                        if (verifiedMode == 10)
                            returnCode = SP1_SUCCESS;
                        else
                            returnCode = SP1_INVALID_DEVICE_ID;
                    }
                } else if (gSetup.getActivationMode() == Setup.ActivationMode.FULL_VERSION)
                    returnCode = SP1_SUCCESS;
                else if (gSetup.getActivationMode() == Setup.ActivationMode.DEMO_MODE)
                    returnCode = SP1_SUCCESS;
                else
                    returnCode = SP1_ILLEGAL_LIBRARY;
            } else
            {
                // Reached when isLibLegal is false. A legal library whose activation mode is none
                // of the three tested above gets the same code from the else branch above.
                returnCode = SP1_ILLEGAL_LIBRARY;

            }

        }

        return returnCode;

    }

    // SP/1 read with time out Timer

    private TimerTask createReadTask()
    {
        // A fresh task is needed each time, because a java.util.TimerTask can be scheduled only
        // once.
        return new ReadTimerTask(this);
    }

    /**
     * Cancels the whole Timer rather than just the task, so that Timer cannot be used again and
     * startReadTimer builds a new one. Once readTimer is null, a repeated call throws inside the
     * try block and is ignored, which makes the double cancels in the read methods harmless.
     */
    private void cancelReadTimer()
    {
        try
        {
            readTimer.cancel();
            readTimerTask = null;
            readTimer = null;

            if (help)
                Log.v(TAG,
                        " ### <<<<< <<<< Complete Timer Canceled >>>> >>>>>");
        } catch (Exception e)
        {

        }
    }

    /**
     * Clears timerExpired before scheduling, so an expiry left by an earlier read does not end the
     * new read at once. lTimeOut is in milliseconds, as Timer.schedule takes it. Any exception
     * here is swallowed.
     */
    private void startReadTimer(long lTimeOut, String apiName)
    {

        try
        {
            timerExpired = false;
            readTimer = new Timer();
            readTimerTask = createReadTask();
            timerDelay = lTimeOut;
            if (help)
                Log.v(TAG, " ### <<<<< <<<< " + apiName
                        + " Complete Timer Started " + timerDelay
                        + " >>>> >>>>>");
            readTimer.schedule(readTimerTask, lTimeOut);
        } catch (Exception e)
        {

        }
    }

    /**
     * Reads whatever arrives on the input stream and throws it away until flushDone is set.
     */
    class JunkFlushThread extends Thread
    {

        private JunkFlushThread()
        {
            super();
        }

        public void run()
        {
            int bytesAvailable = 0;
            try
            {

                while (true)
                {
                    // The available() count is taken while holding the stream's monitor. The read
                    // below uses this count after the sleeps, so bytes that arrive in between are
                    // left for the next pass.
                    synchronized (inputStream)
                    {
                        bytesAvailable = inputStream.available();
                    }

                    SystemClock.sleep(50);

                    // An idle pass costs about 50 ms. The 25 ms sleep and the flushDone check
                    // below are only reached once bytes are waiting or the flush is over.
                    if ((bytesAvailable == 0) && (!flushDone))
                        continue;

                    SystemClock.sleep(25);

                    if (flushDone)
                        break;

                    if ((bytesAvailable > 0) && (!flushDone))
                    {

                        // Exactly the counted bytes are requested and then dropped. For example,
                        // 12 bytes seen gives one read into a 12-byte array that is never used.
                        byte[] databytes = new byte[bytesAvailable];

                        inputStream.read(databytes);

                    }

                    SystemClock.sleep(50);
                }

            } catch (Exception e)
            {
                // Any exception, such as a failed read, ends the flush by setting flushDone, which
                // also releases flushJunkData's wait.
                if (help)
                    Log.e(TAG, "SUCCESSFULLY FLUSHED JUNK DATA"
                            + " AND INTRODUCED ARTIFICIAL INTRUPT EXCEPTION");
                flushDone = true;
                e.printStackTrace();
            }

            // The thread was built without a Runnable, so super.run() does nothing.
            super.run();
        }

    }

    private TimerTask createFlushTask()
    {
        // A fresh task each time, for the same once-only scheduling rule as the read task.
        return new FlushTimerTask(this);
    }

    /**
     * Starts the draining thread first, then schedules the flush task flushDelay (300 ms) later on
     * a new Timer. A failure leaves SP1_FAILED in returnCode.
     */
    private void startFlush()
    {
        try
        {
            flushThread = new JunkFlushThread();
            flushThread.start();
            flushTimer = new Timer();
            flushTimerTask = createFlushTask();
            flushTimer.schedule(flushTimerTask, flushDelay);
        } catch (Exception e)
        {

            returnCode = SP1_FAILED;

        }

    }

    /**
     * Interrupts the thread and cancels the timer, then sets flushDone. The thread's loop waits in
     * SystemClock.sleep, which does not throw on interruption, so the flag is what ends that loop.
     */
    private void stopFlush()
    {
        try
        {
            flushThread.interrupt();
            flushThread = null;
            flushTimer.cancel();
            flushTimerTask = null;
            flushTimer = null;
            flushThread = null;
            flushDone = true;
        } catch (Exception e)
        {

            returnCode = SP1_FAILED;

        }
    }

    /**
     * Blocks the caller while the flush thread drains the stream, polling flushDone every 50 ms.
     * This method never sets the flag before stopFlush, so it returns only after another thread
     * has set it.
     */
    private void flushJunkData()
    {
        try
        {
            if (help)
                Log.i(TAG, "FlushJunkData");

            flushDone = false;
            startFlush();

            while (true)
            {
                SystemClock.sleep(50);

                if (flushDone)
                    break;
            }

            stopFlush();
            stopFlush();
            SystemClock.sleep(50);

        } catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Polls until at least one byte is available, then sets dataAvailable. On any exception it
     * sets both flags and SP1_TIME_OUT, which the read methods report as a time-out. A thread that
     * cancelTimeoutTimer has dropped stops polling and leaves the flag to the next call's thread.
     */
    class AvailabilityThread extends Thread
    {

        /**
         * Polls available() every 200 ms while holding the stream's monitor, until bytes show up
         * or this thread is replaced.
         */
        public void run()
        {
            int bytesAvailable = 0;
            try
            {
                if (help)
                    Log.e(TAG, "Checking the availability.......!");

                while (availabilityThread == this)
                {
                    synchronized (inputStream)
                    {
                        bytesAvailable = inputStream.available();
                    }

                    SystemClock.sleep(200);

                    // Checked again after the sleep, so a thread that a newer call replaced during
                    // those 200 ms does not report bytes meant for the newer wait.
                    if (bytesAvailable == 0 || availabilityThread != this)
                        continue;

                    dataAvailable = true;
                    if (help)
                        Log.d(TAG, "Something is Available.......: "
                                + bytesAvailable);

                    break;

                }

            } catch (Exception e)
            {
                if (help)
                    Log.e(TAG,
                            "SUCCESSFULLY INTRODUCED ARTIFICIAL INTRUPT EXCEPTION");
                dataAvailable = true;
                dataReceived = true;
                returnCode = SP1_TIME_OUT;
                e.printStackTrace();
            }

            super.run();
        }

    }

    private TimerTask createTimeoutTask()
    {
        // A fresh task each time, since a TimerTask cannot be scheduled twice.
        return new TimeoutTimerTask(this);
    }

    /**
     * Starting a new availability thread replaces availabilityThread, so any thread left from an
     * earlier wait stops polling. The timeout task is then scheduled timeout milliseconds later on
     * a new Timer.
     */
    private void startTimeoutTimer()
    {
        try
        {
            if (help)
                Log.d(TAG, "Start Timer.........");

            availabilityThread = new AvailabilityThread();
            availabilityThread.start();
            mainTimer = new Timer();
            mainTimerTask = createTimeoutTask();
            mainTimer.schedule(mainTimerTask, timeout);
        } catch (Exception e)
        {

            returnCode = SP1_FAILED;

        }
    }

    /**
     * Nulling availabilityThread ends the running thread's loop, and setting dataAvailable lets a
     * wait loop that is still running fall through. A second call throws on the null mainTimer and
     * leaves SP1_FAILED in returnCode, which the read methods overwrite right after their double
     * calls.
     */
    final void cancelTimeoutTimer()
    {
        try
        {
            if (help)
                Log.d(TAG, "Cancel Timer.........");

            mainTimer.cancel();
            mainTimerTask = null;
            mainTimer = null;
            availabilityThread = null;
            dataAvailable = true;
        } catch (Exception e)
        {

            returnCode = SP1_FAILED;

        }

    }

    /*
     * Returns One Complete Barcode Data If coming from Barcode Perhiperal
     */
    public String stScanBarCode(long lTimeOut)
    {
        // Returns null unless the scan succeeds; only returnCode says why. lTimeOut is the wait
        // for data in milliseconds.
        String parsedString = null;

        // The same gate guards each public call. Without full activation the call gives
        // SP1_DEMO_VERSION and does no I/O; otherwise the streams may be reloaded, and
        // prepareDevice must return SP1_SUCCESS before the private method runs.
        if (!gSetup.isFullyActivated())
        {
            returnCode = SP1_DEMO_VERSION;
        } else
        {
            if (gSetup.isAllFeaturesEnabled())
                if (gSetup.isBluetoothEnabled())
                    reloadStreams();

            int prepareStatus = prepareDevice();

            if (prepareStatus != SP1_SUCCESS)
            {
                returnCode = prepareStatus;

            } else
            {
                parsedString = scanBarCode(lTimeOut);
            }
        }
        return parsedString;
    }

    /**
     * The device I/O of the public call, once its licence and device checks have passed.
     */
    private String scanBarCode(long lTimeOut)
    {
        String parsedString = null;

                if ((inputStream == null) || (outputStream == null))
                {
                    returnCode = SP1_FAILED;
                } else
                {

                    // The timeout is checked after the stream check, so null streams report
                    // SP1_FAILED even when the timeout is also bad.
                    if (lTimeOut < 1)
                    {

                        returnCode = SP1_PARAM_ERROR;

                    } else
                    {
                        // Mode 5 is set before any I/O. If the switch fails, the call returns at
                        // once with SP1_INACTIVE_PERIPHERAL and does not try to switch back.
                        if (gSetup.getModeIndex() != 5)
                        {
                            int setStatus = gSetup.changeMode(5, outputStream,
                                    inputStream);

                            if (setStatus != Setup.SETUP_SUCCESS)
                            {
                                returnCode = SP1_INACTIVE_PERIPHERAL;
                                return parsedString;
                            }
                        }

                        // This value becomes the main timer's delay. No read timer is started on
                        // this path, so the scan is bounded only by this wait.
                        timeout = lTimeOut;

                        // Both flags are cleared before the availability thread starts, so flags
                        // left by an earlier call cannot end this wait.
                        dataReceived = false;
                        dataAvailable = false;
                        // Only one read of at most 100 bytes is made, so a longer barcode is cut
                        // at 100 bytes.
                        byte[] recData = new byte[100];
                        try
                        {
                            outputStream.flush();
                            SystemClock.sleep(50);

                            startTimeoutTimer();

                            // Polls every 100 ms. Bytes that arrive just after the thread's count
                            // is taken are seen about 200 ms later, flagged after its next 200 ms
                            // sleep, and noticed here within another 100 ms, so up to about 500 ms
                            // in all.
                            do
                            {
                                if (help)
                                    Log.e(TAG,
                                            "I am wating for input - Rcv : "
                                                    + dataReceived + ", Avi : "
                                                    + dataAvailable);

                                if (dataReceived)
                                {
                                    cancelTimeoutTimer();

                                    returnCode = SP1_TIME_OUT;

                                    if (gSetup.getModeIndex() != 1)
                                    {
                                        int setStatus = gSetup.changeMode(1,
                                                outputStream, inputStream);

                                        if (setStatus != Setup.SETUP_SUCCESS)
                                        {
                                            returnCode = SP1_INACTIVE_PERIPHERAL;
                                            return parsedString;
                                        }
                                    }

                                    return parsedString;

                                }

                                SystemClock.sleep(100);
                            } while (!dataAvailable);

                            // Reached once dataAvailable is set by arriving bytes, by a thread
                            // failure or by a cancel. It stops the timer and the thread before
                            // reading.
                            cancelTimeoutTimer();

                            // Checked again because the availability thread's catch block sets
                            // both flags, and the loop can end on dataAvailable before its
                            // dataReceived check sees the other flag.
                            if (dataReceived)
                            {
                                cancelTimeoutTimer();

                                returnCode = SP1_TIME_OUT;

                                if (gSetup.getModeIndex() != 1)
                                {
                                    int setStatus = gSetup.changeMode(1,
                                            outputStream, inputStream);

                                    if (setStatus != Setup.SETUP_SUCCESS)
                                    {
                                        returnCode = SP1_INACTIVE_PERIPHERAL;
                                        return parsedString;
                                    }
                                }

                                return parsedString;

                            }

                            ByteBuffer byteBuffer = new ByteBuffer();

                            // The 500 ms pause gives the rest of the barcode time to arrive before
                            // the single read.
                            SystemClock.sleep(500);
                            int bytesRead = 0;
                            bytesRead = inputStream.read(recData);
                            if (help)
                                Log.d("New Data", " Current read data length: "
                                        + bytesRead);

                            // The whole 100-byte buffer is converted, not just the bytesRead
                            // filled part. trim below strips leading and trailing characters at or
                            // below U+0020.
                            String hexString = HexString
                                    .bufferToHex(recData);

                            String decodedString = HexString.hexToString(hexString);

                            // The mode is restored before success is recorded. A failed restore
                            // returns null with SP1_INACTIVE_PERIPHERAL even though a barcode was
                            // read.
                            if (gSetup.getModeIndex() != 1)
                            {
                                int setStatus = gSetup.changeMode(1,
                                        outputStream, inputStream);

                                if (setStatus != Setup.SETUP_SUCCESS)
                                {
                                    returnCode = SP1_INACTIVE_PERIPHERAL;
                                    return parsedString;
                                }
                            }

                            returnCode = SP1_SUCCESS;
                            parsedString = decodedString.trim();

                        } catch (Exception e)
                        {

                            if (help)
                                Log.d(TAG, "SP1 stScanBarcode Exception generated");

                            e.printStackTrace();

                            if (gSetup.getModeIndex() != 1)
                            {
                                int setStatus = gSetup.changeMode(1,
                                        outputStream, inputStream);

                                if (setStatus != Setup.SETUP_SUCCESS)
                                {
                                    returnCode = SP1_INACTIVE_PERIPHERAL;
                                    return parsedString;
                                }
                            }

                            // An SP1_TIME_OUT already left in returnCode is kept. Any other
                            // exception becomes SP1_FAILED, unless the mode restore above failed
                            // first and returned.
                            if (returnCode != SP1_TIME_OUT)
                                returnCode = SP1_FAILED;

                        }
                    }
                }
        return parsedString;
    }

    public byte[] bSendReceiveBinaryData(long lTimeOut, byte[] bDataToSend,
            int iRespLen)
    {

        // Writes bDataToSend once, then waits up to lTimeOut milliseconds for iRespLen reply
        // bytes. Returns null on refusal, time-out or failure.
        byte[] binaryData = null;

        if (!gSetup.isFullyActivated())
        {
            returnCode = SP1_DEMO_VERSION;
        } else
        {
            if (gSetup.isAllFeaturesEnabled())
                if (gSetup.isBluetoothEnabled())
                    reloadStreams();

            int prepareStatus = prepareDevice();

            if (prepareStatus != SP1_SUCCESS)
            {
                returnCode = prepareStatus;

            } else
            {
                binaryData = sendReceiveBinaryData(lTimeOut, bDataToSend, iRespLen);
            }
        }
        return binaryData;
    }

    /**
     * The device I/O of the public call, once its licence and device checks have passed.
     */
    private byte[] sendReceiveBinaryData(long lTimeOut, byte[] bDataToSend, int iRespLen)
    {
        byte[] binaryData = null;

                if ((inputStream == null) || (outputStream == null))
                {
                    returnCode = SP1_FAILED;
                } else
                {

                    if (lTimeOut < 1)
                    {

                        returnCode = SP1_PARAM_ERROR;

                    } else if ((bDataToSend == null) || (bDataToSend.length == 0))
                    {
                        // A null or empty payload is refused before the mode switch, so the
                        // peripheral's mode is left untouched.
                        returnCode = SP1_PARAM_ERROR;
                    } else
                    {

                        if (gSetup.getModeIndex() != 5)
                        {
                            int setStatus = gSetup.changeMode(5, outputStream,
                                    inputStream);

                            if (setStatus != Setup.SETUP_SUCCESS)
                            {
                                returnCode = SP1_INACTIVE_PERIPHERAL;
                                return binaryData;
                            }
                        }

                        timeout = lTimeOut;

                        dataReceived = false;
                        dataAvailable = false;
                        // A code left by an earlier call must not decide this one's outcome.
                        returnCode = SP1_FAILED;

                        try
                        {
                            outputStream.flush();
                            // Written before the timers start, so a fast reply is already waiting
                            // when the availability thread first polls.
                            outputStream.write(bDataToSend);

                            SystemClock.sleep(50);
                            startTimeoutTimer();

                            // The read timer starts together with the main timer and uses the same
                            // lTimeOut. Its period therefore covers the wait loop and the
                            // collection loop together.
                            startReadTimer(lTimeOut, " bReadBinaryData ");

                            do
                            {
                                if (help)
                                    Log.e(TAG,"I am wating for input - Rcv : "+ dataReceived + ", Avi : "+ dataAvailable);

                                if (dataReceived)
                                {
                                    cancelTimeoutTimer();
                                    cancelReadTimer();
                                    returnCode = SP1_TIME_OUT;

                                    if (gSetup.getModeIndex() != 1)
                                    {
                                        int setStatus = gSetup.changeMode(1,
                                                outputStream, inputStream);

                                        if (setStatus != Setup.SETUP_SUCCESS)
                                        {
                                            returnCode = SP1_INACTIVE_PERIPHERAL;
                                            return binaryData;
                                        }
                                    }

                                    return binaryData;

                                }

                                SystemClock.sleep(100);
                            } while (!dataAvailable);

                            cancelTimeoutTimer();

                            if (dataReceived)
                            {
                                cancelTimeoutTimer();
                                cancelReadTimer();
                                returnCode = SP1_TIME_OUT;

                                if (gSetup.getModeIndex() != 1)
                                {
                                    int setStatus = gSetup.changeMode(1,
                                            outputStream, inputStream);

                                    if (setStatus != Setup.SETUP_SUCCESS)
                                    {
                                        returnCode = SP1_INACTIVE_PERIPHERAL;
                                        return binaryData;
                                    }
                                }

                                return binaryData;

                            }

                            // Sized to the requested length. A negative iRespLen throws
                            // NegativeArraySizeException, which the catch block below turns into a
                            // null result.
                            binaryData = new byte[iRespLen];

                            ByteBuffer byteBuffer = new ByteBuffer();

                            int totalBytesRead = 0;
                            int remainingBytes = iRespLen;

                            // Each pass reads at most the bytes still missing. For iRespLen 10, a
                            // read of 6 leaves 4, a read of 4 leaves 0, and the loop ends. If
                            // timerExpired turns true after the first 6, the loop breaks with
                            // SP1_PARTIAL_DATA_RECEIVED.
                            while (remainingBytes > 0)
                            {
                                int bytesAvailable = inputStream
                                        .available();

                                if (help)
                                    Log.d(TAG, "> Reading...... "
                                            + bytesAvailable);

                                // The expiry test comes before the available() test, so an expired
                                // timer ends the loop even while bytes are still arriving.
                                if (timerExpired)
                                {
                                    cancelReadTimer();
                                    returnCode = SP1_PARTIAL_DATA_RECEIVED;
                                    if (help)
                                        Log.d(TAG,
                                                "> Incomplete data received "
                                                        + totalBytesRead);
                                    break;

                                } else if (bytesAvailable == 0)
                                {
                                    // With nothing available, the loop sleeps 30 ms and tries
                                    // again. Only a full count or the timer's expiry ends this
                                    // loop.
                                    SystemClock.sleep(30);

                                    if (help)
                                        Log.d(TAG,
                                                "> Continuing as NO DATA Available "
                                                        + bytesAvailable);
                                    continue;
                                } else
                                {
                                    // A buffer of remainingBytes keeps the total read from going
                                    // past iRespLen.
                                    byte[] junkArray = new byte[remainingBytes];
                                    int bytesRead =
                                            inputStream.read(junkArray);

                                    totalBytesRead += bytesRead;
                                    byteBuffer.appendBytes(junkArray, bytesRead);

                                    if (bytesRead > 0)
                                        remainingBytes = remainingBytes - bytesRead;

                                    SystemClock.sleep(30);

                                    if (help)
                                        Log.i(TAG, ">>> Expected  : " + iRespLen
                                                + ", Read Now : " + bytesRead);

                                    if (help)
                                        Log.d(TAG, ">>> ReadSoFar : "
                                                + totalBytesRead
                                                + ", Read Again.......? "
                                                + remainingBytes);
                                }
                            }

                            cancelReadTimer();
                            byte[] readBytes = byteBuffer.getBuffer();
                            int actualLength = readBytes.length;

                            // The copy is capped at binaryData.length. After a partial read the
                            // tail stays zero; in the example above, the last 4 of the 10 bytes.
                            if (actualLength > binaryData.length)
                                actualLength = binaryData.length;

                            System.arraycopy(readBytes, 0, binaryData, 0,
                                    actualLength);

                            if (help)
                                Log.d(TAG,
                                        "> Total Response : "
                                                + HexString.bufferToHex(
                                                        binaryData, 0,
                                                        actualLength));

                            // A failed restore returns null even after a full read, dropping the
                            // collected bytes.
                            if (gSetup.getModeIndex() != 1)
                            {
                                int setStatus = gSetup.changeMode(1,
                                        outputStream, inputStream);

                                if (setStatus != Setup.SETUP_SUCCESS)
                                {
                                    returnCode = SP1_INACTIVE_PERIPHERAL;
                                    return null;
                                }
                            }

                            // A partial result keeps its code; any other run that reaches here
                            // counts as a success.
                            if (returnCode != SP1_PARTIAL_DATA_RECEIVED)
                                returnCode = SP1_SUCCESS;

                        } catch (Exception e)
                        {

                            if (help)
                                Log.d(TAG, " bReadBinary SP1 Exception generated");

                            e.printStackTrace();

                            // A time-out already in returnCode is kept; other exceptions become
                            // SP1_FAILED, and the data is dropped.
                            if (returnCode != SP1_TIME_OUT)
                                returnCode = SP1_FAILED;

                            binaryData = null;

                            if (gSetup.getModeIndex() != 1)
                            {
                                int setStatus = gSetup.changeMode(1,
                                        outputStream, inputStream);

                                if (setStatus != Setup.SETUP_SUCCESS)
                                {
                                    returnCode = SP1_INACTIVE_PERIPHERAL;
                                    return binaryData;
                                }
                            }
                        }
                    }

                }
        return binaryData;
    }

    public byte[] bReadBinaryData(long lTimeOut, int iRespLen)
    {
        // Reads iRespLen bytes without sending anything first. Otherwise it follows
        // bSendReceiveBinaryData step by step, including the shared static timers.
        byte[] binaryData = null;

        if (!gSetup.isFullyActivated())
        {
            returnCode = SP1_DEMO_VERSION;
        } else
        {
            if (gSetup.isAllFeaturesEnabled())
                if (gSetup.isBluetoothEnabled())
                    reloadStreams();

            int prepareStatus = prepareDevice();

            if (prepareStatus != SP1_SUCCESS)
            {
                returnCode = prepareStatus;

            } else
            {
                binaryData = readBinaryData(lTimeOut, iRespLen);
            }
        }

        return binaryData;
    }

    /**
     * The device I/O of the public call, once its licence and device checks have passed.
     */
    private byte[] readBinaryData(long lTimeOut, int iRespLen)
    {
        byte[] binaryData = null;

                if ((inputStream == null) || (outputStream == null))
                {
                    returnCode = SP1_FAILED;
                } else
                {

                    if (lTimeOut < 1)
                    {

                        returnCode = SP1_PARAM_ERROR;

                    } else
                    {
                        if (gSetup.getModeIndex() != 5)
                        {
                            int setStatus = gSetup.changeMode(5, outputStream,
                                    inputStream);

                            if (setStatus != Setup.SETUP_SUCCESS)
                            {
                                returnCode = SP1_INACTIVE_PERIPHERAL;
                                return binaryData;
                            }
                        }

                        // The main timer and the read timer both get this value, so one lTimeOut
                        // covers waiting for the first byte and collecting the rest.
                        timeout = lTimeOut;

                        dataReceived = false;
                        dataAvailable = false;
                        // A code left by an earlier call must not decide this one's outcome.
                        returnCode = SP1_FAILED;

                        try
                        {
                            // Nothing is written on this path; the flush only pushes out output
                            // that is still pending.
                            outputStream.flush();
                            SystemClock.sleep(50);
                            startTimeoutTimer();

                            startReadTimer(lTimeOut, " bReadBinaryData ");

                            do
                            {
                                if (help)
                                    Log.e(TAG,"I am wating for input - Rcv : "
                                                    + dataReceived +", Avi : "+ dataAvailable);

                                if (dataReceived)
                                {
                                    cancelTimeoutTimer();
                                    cancelReadTimer();
                                    returnCode = SP1_TIME_OUT;

                                    if (gSetup.getModeIndex() != 1)
                                    {
                                        int setStatus = gSetup.changeMode(1,
                                                outputStream, inputStream);

                                        if (setStatus != Setup.SETUP_SUCCESS)
                                        {
                                            returnCode = SP1_INACTIVE_PERIPHERAL;
                                            return binaryData;
                                        }
                                    }

                                    return binaryData;

                                }

                                // Polls every 50 ms, half the interval of the other two wait
                                // loops.
                                SystemClock.sleep(50);
                            } while (!dataAvailable);

                            cancelTimeoutTimer();

                            if (dataReceived)
                            {
                                cancelTimeoutTimer();
                                cancelReadTimer();
                                returnCode = SP1_TIME_OUT;

                                if (gSetup.getModeIndex() != 1)
                                {
                                    int setStatus = gSetup.changeMode(1,
                                            outputStream, inputStream);

                                    if (setStatus != Setup.SETUP_SUCCESS)
                                    {
                                        returnCode = SP1_INACTIVE_PERIPHERAL;
                                        return binaryData;
                                    }
                                }

                                return binaryData;

                            }

                            // A negative iRespLen throws here and ends in the catch block with a
                            // null result.
                            binaryData = new byte[iRespLen];

                            ByteBuffer byteBuffer = new ByteBuffer();

                            int totalBytesRead = 0;
                            int remainingBytes = iRespLen;

                            while (remainingBytes > 0)
                            {
                                int bytesAvailable = inputStream
                                        .available();

                                if (help)
                                    Log.d(TAG, "> Reading...... "
                                            + bytesAvailable);

                                // Bytes are read only while the read timer has not expired; the
                                // expiry branch below ends the loop with a partial code.
                                if (!timerExpired)
                                {
                                    if (bytesAvailable == 0)
                                    {
                                        SystemClock.sleep(30);

                                        if (help)
                                            Log.d(TAG,
                                                    "> Continuing as NO DATA Available "
                                                            + bytesAvailable);
                                        continue;
                                    }

                                    // Sized to the bytes still missing, so the total never goes
                                    // past iRespLen.
                                    byte[] junkArray = new byte[remainingBytes];
                                    int bytesRead =
                                            inputStream.read(junkArray);

                                    totalBytesRead += bytesRead;
                                    byteBuffer.appendBytes(junkArray, bytesRead);

                                    if (bytesRead > 0)
                                        remainingBytes = remainingBytes - bytesRead;

                                    SystemClock.sleep(30);

                                    if (help)
                                        Log.i(TAG, ">>> Expected  : " + iRespLen
                                                + ", Read Now : " + bytesRead);

                                    if (help)
                                        Log.d(TAG, ">>> ReadSoFar : "
                                                + totalBytesRead
                                                + ", Read Again.......? "
                                                + remainingBytes);

                                } else
                                {

                                    cancelReadTimer();
                                    returnCode = SP1_PARTIAL_DATA_RECEIVED;
                                    if (help)
                                        Log.d(TAG,
                                                "> Incomplete data received "
                                                        + totalBytesRead);
                                    break;
                                }
                            }

                            cancelReadTimer();
                            byte[] readBytes = byteBuffer.getBuffer();
                            int actualLength = readBytes.length;

                            // Capped at iRespLen; bytes that never arrived stay zero at the end of
                            // the result.
                            if (actualLength > binaryData.length)
                                actualLength = binaryData.length;

                            System.arraycopy(readBytes, 0, binaryData, 0,
                                    actualLength);

                            if (help)
                                Log.d(TAG,
                                        "> Total Response : "
                                                + HexString.bufferToHex(
                                                        binaryData, 0,
                                                        actualLength));

                            if (gSetup.getModeIndex() != 1)
                            {
                                int setStatus = gSetup.changeMode(1,
                                        outputStream, inputStream);

                                // A failed restore returns null and drops bytes that were already
                                // collected.
                                if (setStatus != Setup.SETUP_SUCCESS)
                                {
                                    returnCode = SP1_INACTIVE_PERIPHERAL;
                                    return null;
                                }
                            }

                            if (returnCode != SP1_PARTIAL_DATA_RECEIVED)
                                returnCode = SP1_SUCCESS;

                        } catch (Exception e)
                        {

                            if (help)
                                Log.d(TAG, " bReadBinary SP1 Exception generated");

                            e.printStackTrace();

                            // A time-out already in returnCode survives; other exceptions become
                            // SP1_FAILED.
                            if (returnCode != SP1_TIME_OUT)
                                returnCode = SP1_FAILED;

                            binaryData = null;

                            if (gSetup.getModeIndex() != 1)
                            {
                                int setStatus = gSetup.changeMode(1,
                                        outputStream, inputStream);

                                if (setStatus != Setup.SETUP_SUCCESS)
                                {
                                    returnCode = SP1_INACTIVE_PERIPHERAL;
                                    return binaryData;
                                }
                            }
                        }
                    }
                }
        return binaryData;
    }

    /**
     * Writes bData once and expects no reply; only returnCode reports the outcome.
     */
    public void vSendData(byte[] bData)
    {
        if (!gSetup.isFullyActivated())
        {

            returnCode = SP1_DEMO_VERSION;

        } else
        {
            if (gSetup.isAllFeaturesEnabled())
                if (gSetup.isBluetoothEnabled())
                    reloadStreams();

            int prepareStatus = prepareDevice();

            if (prepareStatus != SP1_SUCCESS)
            {
                returnCode = prepareStatus;

            } else
            {
                sendData(bData);
            }
        }
    }

    /**
     * The device I/O of the public call, once its licence and device checks have passed.
     */
    private void sendData(byte[] bData)
    {

                if ((inputStream == null) || (outputStream == null))
                {
                    returnCode = SP1_FAILED;
                } else
                {
                    // Null or empty data is refused before the mode switch.
                    if ((bData == null) || (bData.length == 0))
                    {
                        returnCode = SP1_PARAM_ERROR;
                    } else
                    {
                        if (gSetup.getModeIndex() != 5)
                        {
                            int setStatus = gSetup.changeMode(5, outputStream,
                                    inputStream);

                            if (setStatus != Setup.SETUP_SUCCESS)
                            {
                                returnCode = SP1_INACTIVE_PERIPHERAL;
                                return;
                            }
                        }

                        try
                        {

                            // The flush before the write only pushes out earlier pending output;
                            // the new bytes are not flushed afterwards in this method.
                            outputStream.flush();
                            outputStream.write(bData);

                            // The mode is switched back before SP1_SUCCESS is set, so a failed
                            // restore reports SP1_INACTIVE_PERIPHERAL even though the bytes were
                            // written.
                            if (gSetup.getModeIndex() != 1)
                            {
                                int setStatus = gSetup.changeMode(1,
                                        outputStream, inputStream);

                                if (setStatus != Setup.SETUP_SUCCESS)
                                {
                                    returnCode = SP1_INACTIVE_PERIPHERAL;
                                    return;
                                }
                            }

                            returnCode = SP1_SUCCESS;

                            if (help)
                                Log.d(TAG,
                                        "Send Data  cmd" + HexString.bufferToHex(bData));

                        } catch (IOException ioException)
                        {
                            // On a write failure the mode is restored first; SP1_FAILED is set
                            // only if that restore succeeded.
                            ioException.printStackTrace();
                            if (gSetup.getModeIndex() != 1)
                            {
                                int setStatus = gSetup.changeMode(1,
                                        outputStream, inputStream);

                                if (setStatus != Setup.SETUP_SUCCESS)
                                {
                                    returnCode = SP1_INACTIVE_PERIPHERAL;
                                    return;
                                }
                            }

                            returnCode = SP1_FAILED;
                        }

                    }
                }
    }

    /**
     * Works like the byte[] form, but stData is first converted to bytes with
     * HexString.hexToBuffer.
     */
    public void vSendData(String stData)
    {
        if (!gSetup.isFullyActivated())
        {

            returnCode = SP1_DEMO_VERSION;

        } else
        {
            if (gSetup.isAllFeaturesEnabled())
                if (gSetup.isBluetoothEnabled())
                    reloadStreams();

            int prepareStatus = prepareDevice();

            if (prepareStatus != SP1_SUCCESS)
            {
                returnCode = prepareStatus;

            } else
            {
                sendData(stData);
            }
        }
    }

    /**
     * The device I/O of the public call, once its licence and device checks have passed.
     */
    private void sendData(String stData)
    {

                if ((inputStream == null) || (outputStream == null))
                {
                    returnCode = SP1_FAILED;
                } else
                {

                    // Null or empty text is refused before the mode switch.
                    if (((stData == null) || (stData.length() == 0)))
                    {
                        returnCode = SP1_PARAM_ERROR;
                    } else
                    {
                        if (gSetup.getModeIndex() != 5)
                        {
                            int setStatus = gSetup.changeMode(5, outputStream,
                                    inputStream);

                            if (setStatus != Setup.SETUP_SUCCESS)
                            {
                                returnCode = SP1_INACTIVE_PERIPHERAL;
                                return;
                            }
                        }

                        try
                        {

                            // The conversion runs after the switch to mode 5, so text that fails
                            // to convert still passes through the mode restore in the catch block
                            // below.
                            byte[] commandBytes =

                            HexString.hexToBuffer(stData);

                            outputStream.flush();
                            outputStream.write(commandBytes);

                            if (gSetup.getModeIndex() != 1)
                            {
                                int setStatus = gSetup.changeMode(1,
                                        outputStream, inputStream);

                                if (setStatus != Setup.SETUP_SUCCESS)
                                {
                                    returnCode = SP1_INACTIVE_PERIPHERAL;
                                    return;
                                }
                            }

                            returnCode = SP1_SUCCESS;

                            if (help)
                                Log.d(TAG,
                                        "Send Data  cmd" + HexString
                                                .bufferToHex(commandBytes));

                        } catch (NumberFormatException nfe)
                        {
                            nfe.printStackTrace();
                            // A conversion failure is reported as SP1_PARAM_ERROR, unless the mode
                            // restore then fails and replaces it with SP1_INACTIVE_PERIPHERAL.
                            returnCode = SP1_PARAM_ERROR;

                            if (gSetup.getModeIndex() != 1)
                            {
                                int setStatus = gSetup.changeMode(1,
                                        outputStream, inputStream);

                                if (setStatus != Setup.SETUP_SUCCESS)
                                {
                                    returnCode = SP1_INACTIVE_PERIPHERAL;
                                    return;
                                }
                            }

                        } catch (IOException ioException)
                        {
                            // Same order as the byte[] form: restore the mode, then record
                            // SP1_FAILED if the restore worked.
                            ioException.printStackTrace();
                            if (gSetup.getModeIndex() != 1)
                            {
                                int setStatus = gSetup.changeMode(1,
                                        outputStream, inputStream);

                                if (setStatus != Setup.SETUP_SUCCESS)
                                {
                                    returnCode = SP1_INACTIVE_PERIPHERAL;
                                    return;
                                }
                            }

                            returnCode = SP1_FAILED;
                        }

                    }
                }
    }

    /**
     * Reports the outcome of the most recent call. Before returning, it can also swap the streams
     * through reloadStreams, under the same conditions as the public calls.
     */
    public int iGetReturnCode()
    {
        if (gSetup.isAllFeaturesEnabled())
            if (gSetup.isBluetoothEnabled())
                reloadStreams();

        return returnCode;
    }
}
