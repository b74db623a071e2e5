/*
 * Drives a card reader over a pair of byte streams: each public method first passes device and
 * activation checks kept in Setup, then frames a command, sends it and parses the reply.
 * formatCommand wraps a command as header byte, toggle byte, length byte, payload and XOR
 * checksum. sendReceive drains stale input with a helper thread, writes the frame and busy-waits
 * for data until a timer sets timedOut. Results come back as an int, or as a byte array with
 * returnCode holding the payload length or a negative error that iGetReturnCode exposes. The
 * toggle byte, flags and returnCode are instance state changed by every exchange.
 */
package com.evdetra.api;

import android.os.SystemClock;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

public class SAM {
    /**
     * Copied from Setup.help when the class is initialised; it gates every log call and some stack
     * traces in this class.
     */
    static volatile boolean help = Setup.help;
    public static final int SUCCESS = 0;
    public static final int PARAM_ERROR = -2;
    public static final int READ_TIME_OUT = -1;
    public static final int FAILURE = -3;
    public static final int ILLEGAL_LIBRARY = -50;
    public static final int DEMO_VERSION = -51;
    public static final int INACTIVE_PERIPHERAL = -52;
    public static final int INVALID_DEVICE_ID = -53;
    public static final int INSERTED_BUT_NOT_POWERED = -11;
    public static final int INSERTED_AND_POWERED = -12;
    public static final int BYTE_READING_ERR = -2008;
    private static final String TAG = "Prowess SDK 1.1.7 Sam";
    public static final int UNKNOWN_DRIVER = -2001;
    public static final int IMPOSSIBLE_OP_DRIVER = -2002;
    public static final int INCORRECT_ARGUMENTS = -2003;
    public static final int UNKNOWN_READER_CMD = -2004;
    public static final int RESP_BUFFER_OVERFLOW = -2005;
    public static final int WRONG_RES_UPON_RESET = -2006;
    public static final int MSG_LEN_EXCEEDS = -2007;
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
    public static final int NOT_INSERTED = -2027;
    // Status byte at index n maps to error code -(2000 + n)
    private static final byte[] errorBytes = new byte[]{(byte) 0, (byte) 1, (byte) 2, (byte) 3, (byte) 4, (byte) 5, (byte) 16, (byte) 18, (byte) 19, (byte) 21, (byte) 27, (byte) 29, (byte) 160, (byte) 161, (byte) 162, (byte) 163, (byte) 164, (byte) 165, (byte) 166, (byte) 167, (byte) 168, (byte) 176, (byte) 228, (byte) 229, (byte) 231, (byte) 247, (byte) 248, (byte) 251};
    /**
     * Both streams start as the constructor arguments and may be swapped by reinitStreams before a
     * request.
     */
    private InputStream inputStream;
    private OutputStream outputStream;
    private TimerTask timeoutTask;
    private TimerTask flushTask;
    /**
     * Static, so one timer slot is shared by every instance; startTimeout overwrites it and
     * cancelTimeout nulls it.
     */
    private static Timer timeoutTimer;
    private Timer flushTimer;
    JunkFlushThread junkFlushThread;
    String name;
    /**
     * Second frame byte; formatCommand flips it between 0 and 64 after every frame, so consecutive
     * frames alternate.
     */
    private byte pcbToggle = 0;
    /**
     * First byte of every frame; resetPcb restores it to 66.
     */
    private byte cmdHeader = 66;
    private Setup setup;
    private long defaultTimeout = 5000;
    /**
     * Result of the last byte-array request: payload length on success, a negative code on error,
     * or 6 internally while a timeout is being reported.
     */
    int returnCode = 0;
    /**
     * Set false by sendReceive before waiting; the wait loop polls it, and only the timeout task
     * can end a wait with no input.
     */
    volatile boolean timedOut = false;
    /**
     * Milliseconds after which startFlushThread runs the flush stop task.
     */
    private long flushDelay = 300;
    /**
     * Volatile because it is written by the flush thread or timer and read by flushJunkData's wait
     * loop.
     */
    volatile boolean flushStopped = false;

    /**
     * Discards whatever bytes arrive on the input stream until flushStopped turns true, so stale
     * data is not taken as the next reply.
     */
    class JunkFlushThread extends Thread {
        @Override
        public void run() {
            try {
                while (true) {
                    int avail;
                    // Locks the same stream object sendReceive locks, so available() is not read
                    // while a reply is being consumed.
                    synchronized (SAM.this.inputStream) {
                        avail = SAM.this.inputStream.available();
                    }
                    SystemClock.sleep(50);
                    // With no data and no stop request, it keeps polling every 50 ms.
                    if (avail == 0 && !SAM.this.flushStopped) {
                        continue;
                    }
                    SystemClock.sleep(25);
                    // Checked after a further 25 ms pause so a stop request set during the sleep
                    // ends the loop before any read.
                    if (SAM.this.flushStopped) {
                        break;
                    }
                    if (avail > 0 && !SAM.this.flushStopped) {
                        // Reads exactly the count seen by available(), so the read should not
                        // block waiting for more.
                        byte[] junk = new byte[avail];
                        SAM.this.inputStream.read(junk);
                    }
                    SystemClock.sleep(50);
                }
            } catch (Exception e) {
                if (SAM.help) {
                    Log.e(SAM.TAG, "SUCCESSFULLY FLUSHED JUNK DATA AND INTRODUCED ARTIFICIAL INTRUPT EXCEPTION");
                }
                // An exception from the stream ends the loop and sets flushStopped, which releases
                // the wait in flushJunkData.
                SAM.this.flushStopped = true;
                e.printStackTrace();
            }
            super.run();
        }

        private JunkFlushThread() {
        }
    }

    /**
     * Switches to the streams Setup hands out and clears the beeper flag, so the public methods'
     * condition for calling this stays false until that flag is set again.
     */
    private void reinitStreams() {
        this.inputStream = this.setup.getJunkStream();
        this.outputStream = this.setup.getOutputStream();
        this.setup.setBeeperEnabled(false);
        if (help) {
            Log.d(TAG, "IO streams SmartCard re initialized");
        }
    }

    /**
     * Restores frame state to header 66 and toggle 0, as on a new instance.
     */
    private void resetPcb() {
        this.pcbToggle = 0;
        this.cmdHeader = 66;
    }

    private void togglePcb() {
        if (this.pcbToggle == 0) {
            this.pcbToggle = 64;
        } else {
            this.pcbToggle = 0;
        }
    }

    /**
     * Acts only when Setup's barcode flag is set: framing restarts at toggle 0, or at 64 if the
     * keypad flag was also set, and both flags are cleared so this runs once per set.
     */
    private void resetPcbs() {
        if (this.setup.isBarcodeEnabled()) {
            resetPcb();
            if (help) {
                Log.d(TAG, "The PCBs are Reset....!");
            }
            if (this.setup.isKeypadEnabled()) {
                togglePcb();
                this.setup.setKeypadEnabled(false);
                if (help) {
                    Log.d(TAG, "The PCBs are Toggled....!");
                }
            }
            this.setup.setBarcodeEnabled(false);
        }
    }

    /**
     * Rejects any null argument with an Exception; the streams given here are used until
     * reinitStreams replaces them.
     */
    public SAM(Setup setupHandle, OutputStream outputStream, InputStream inputStream) throws Exception {
        if (setupHandle == null || outputStream == null || inputStream == null) {
            throw new Exception("Null Parameters");
        }
        this.inputStream = inputStream;
        this.outputStream = outputStream;
        this.setup = setupHandle;
    }

    /**
     * Asks Setup to switch to mode index 8 over the current streams; maps SETUP_SUCCESS to 0 and
     * anything else to -3.
     */
    private int probeDevice() {
        return this.setup.changeMode(8, this.outputStream, this.inputStream) == Setup.SETUP_SUCCESS ? 0 : -3;
    }

    /**
     * Returns 0 when the device may be used: -50 if the library is not legal, -52 if SAM is
     * disabled, -53 if a DEVICE_LIST device fails verification, and -50 for any activation mode
     * not tested here.
     */
    private synchronized int checkDevice() {
        int devCheckResult;
        devCheckResult = -50;
        if (this.setup.isLibLegal()) {
            if (this.setup.isSamEnabled()) {
                this.setup.initDevice(this.outputStream, this.inputStream);
                if (this.setup.getActivationMode() == Setup.ActivationMode.DEVICE_LIST) {
                    if (this.setup.isDeviceVerified()) {
                        devCheckResult = 0;
                    } else if (this.setup.verifyDevice(null, this.outputStream, this.inputStream) == 10) {
                        devCheckResult = 0;
                    } else {
                        devCheckResult = -53;
                    }
                } else if (this.setup.getActivationMode() == Setup.ActivationMode.FULL_VERSION) {
                    devCheckResult = 0;
                } else if (this.setup.getActivationMode() == Setup.ActivationMode.DEMO_MODE) {
                    devCheckResult = 0;
                }
            } else {
                devCheckResult = -52;
            }
        }
        return devCheckResult;
    }

    /**
     * Returns the count of bytes read into responceBuffer, -1 on timeout (with returnCode 6), -2
     * on an exception after a timeout, and 0 for null streams or other exceptions.
     */
    private int sendReceive(byte[] reqpacket, byte expectedResponseCode, OutputStream outputStream, InputStream inputStream, byte[] responceBuffer) {
        this.timedOut = false;
        this.returnCode = 0;
        int responceLength;
        if (inputStream != null && outputStream != null) {
            try {
                // Stale input is drained before writing so the wait below only sees bytes that
                // follow this request.
                flushJunkData();
                outputStream.flush();
                SystemClock.sleep(50);
                outputStream.write(reqpacket);
                SystemClock.sleep(100);
                if (help) {
                    Log.e(TAG, "Sent Data  : " + HexString.bufferToHex(reqpacket));
                }
                synchronized (inputStream) {
                    // Wait for data until the timeout task sets timedOut
                    do {
                        if (this.timedOut) {
                            if (help) {
                                Log.e(TAG, ">>>Timeout Occourred");
                            }
                            this.returnCode = 6;
                            return -1;
                        }
                    } while (inputStream.available() <= 0);
                    // Every caller passes 2 or 5, so a reply is always read; the 400 ms pause lets
                    // more of it arrive, since a single read takes only what is buffered.
                    if (expectedResponseCode > 0) {
                        SystemClock.sleep(400);
                        responceLength = inputStream.read(responceBuffer);
                    } else {
                        responceLength = 0;
                    }
                    if (help && responceLength > 0) {
                        Log.e(TAG, "Response is: " + responceBuffer.length + ", " + HexString.bufferToHex(responceBuffer, 0, responceLength));
                    }
                }
            } catch (Exception e) {
                if (help) {
                    Log.d(TAG, "Send Exception generated");
                }
                // returnCode 6 here means a timeout was seen before the exception, which callers
                // turn into READ_TIME_OUT.
                if (this.returnCode == 6) {
                    responceLength = -2;
                } else {
                    responceLength = 0;
                }
            }
        } else {
            responceLength = 0;
        }
        return responceLength;
    }

    /**
     * Returns the bytes after the status byte on success and sets returnCode to their count; on
     * error it returns null (or the raw tail) and returnCode holds the error.
     */
    private byte[] powerUp(OutputStream outputStream, InputStream inputStream, byte powerUpVoltage) {
        byte[] retByteArray = null;
        byte[] cmd;
        if (powerUpVoltage == 0) {
            cmd = HexString.hexToBuffer("12");
        } else {
            // A non-zero level is appended as one two-digit hex byte, e.g. level 1 gives command
            // text "1201".
            cmd = HexString.hexToBuffer("12" + String.format("%02X", powerUpVoltage));
        }
        byte[] response = new byte[300];
        // Runs before formatCommand because it may change the header and toggle the frame will
        // use.
        resetPcbs();
        byte[] cmdArray = formatCommand(cmd);
        if (help) {
            Log.d(TAG, "PowerUp Command:\n" + HexString.bufferToHex(cmdArray));
        }
        startTimeout();
        int responseLen = sendReceive(cmdArray, (byte) 2, outputStream, inputStream, response);
        cancelTimeout();
        // The wait is bounded by the 10 s timer from startTimeout; returnCode 6 from sendReceive
        // becomes READ_TIME_OUT.
        if (responseLen <= 0) {
            if (this.returnCode == 6) {
                this.returnCode = READ_TIME_OUT;
            } else {
                this.returnCode = FAILURE;
            }
        } else {
            if (help) {
                Log.d(TAG, "PowerUp Respose is: " + response.length + "\n" + HexString.bufferToHex(response, 0, responseLen));
            }
            int pri_error = statusToError(response[3]);
            // Index 3 is the status byte; with status 0 and 10 bytes read, indices 4 to 8 (5
            // bytes) are returned and returnCode becomes 5, dropping the last byte.
            if (response[3] == 0 && responseLen >= 5) {
                if (help) {
                    Log.d(TAG, "> Power UP 00 Received");
                }
                retByteArray = new byte[(responseLen - 5)];
                System.arraycopy(response, 4, retByteArray, 0, responseLen - 5);
                this.returnCode = responseLen - 5;
            } else if (response[3] != 0 && responseLen == 5) {
                if (help) {
                    Log.d(TAG, "> Power UP 00 NOT Received Only one byte Recd");
                }
                this.returnCode = pri_error;
            } else if (response[3] != 0 && responseLen >= 4) {
                if (help) {
                    Log.d(TAG, "> Power UP 00 NOT Received More than one byte Recd");
                }
                retByteArray = new byte[(responseLen - 4)];
                System.arraycopy(response, 3, retByteArray, 0, responseLen - 4);
                this.returnCode = responseLen - 4;
            } else {
                this.returnCode = FAILURE;
            }
        }
        return retByteArray;
    }

    /**
     * Prefixes the APDU with command byte 15 and parses the reply the same way as powerUp.
     */
    private byte[] sendApdu(OutputStream outputStream, InputStream inputStream, byte[] stApduCommand) {
        byte[] cmd = HexString.hexToBuffer("15" + HexString.bufferToHex(stApduCommand));
        byte[] retByteArray = null;
        byte[] response = new byte[300];
        resetPcbs();
        byte[] cmdArray = formatCommand(cmd);
        SystemClock.sleep(100);
        int responseLen = 0;
        try {
            startTimeout();
            responseLen = sendReceive(cmdArray, (byte) 5, outputStream, inputStream, response);
            cancelTimeout();
        } catch (Exception e) {
            if (this.returnCode == 6) {
                this.returnCode = READ_TIME_OUT;
                return null;
            }
        }
        // A zero count falls through to the parsing below, where the fresh buffer's zero at index
        // 3 and length 0 match no branch, giving FAILURE.
        if (responseLen < 0) {
            this.returnCode = READ_TIME_OUT;
        } else {
            if (help) {
                Log.d(TAG, "Respose is: " + response.length + ", " + HexString.bufferToHex(response, 0, responseLen));
            }
            int pri_error = statusToError(response[3]);
            if (response[3] == 0 && responseLen >= 5) {
                if (help) {
                    Log.d(TAG, "> APDU 00 Received");
                }
                retByteArray = new byte[(responseLen - 5)];
                System.arraycopy(response, 4, retByteArray, 0, responseLen - 5);
                this.returnCode = responseLen - 5;
            } else if (response[3] != 0 && responseLen == 5) {
                if (help) {
                    Log.d(TAG, "> APDU 00 NOT Received Only one byte Recd");
                }
                this.returnCode = pri_error;
            } else if (response[3] != 0 && responseLen >= 4) {
                if (help) {
                    Log.d(TAG, "> APDU 00 NOT Received More than one byte Recd");
                }
                retByteArray = new byte[(responseLen - 4)];
                System.arraycopy(response, 3, retByteArray, 0, responseLen - 4);
                this.returnCode = responseLen - 4;
            } else {
                this.returnCode = FAILURE;
            }
        }
        return retByteArray;
    }

    private TimerTask createFlushTask() {
        return new FlushStopTask(this);
    }

    /**
     * XORs bytes 0 to lastIndex-1 in place into byteArray[lastIndex]; for frame 42 00 01 12 the
     * checksum is 0x51.
     */
    private static byte[] appendXorChecksum(byte[] byteArray, int lastIndex) {
        byte checksum = 0;
        for (int i = 0; i < lastIndex; i++) {
            checksum = (byte) (checksum ^ byteArray[i]);
        }
        byteArray[lastIndex] = checksum;
        return byteArray;
    }

    /**
     * Starts the draining thread and schedules the flush stop task flushDelay ms later; any
     * failure sets returnCode to FAILURE.
     */
    private void startFlushThread() {
        try {
            this.junkFlushThread = new JunkFlushThread();
            this.junkFlushThread.start();
            this.flushTimer = new Timer();
            this.flushTask = createFlushTask();
            this.flushTimer.schedule(this.flushTask, this.flushDelay);
        } catch (Exception ex) {
            this.returnCode = FAILURE;
        }
    }

    /**
     * Interrupts the thread, cancels the timer and sets flushStopped; a null thread or timer
     * throws, which is caught and sets FAILURE.
     */
    private void stopFlushThread() {
        try {
            this.junkFlushThread.interrupt();
            this.junkFlushThread = null;
            this.flushTimer.cancel();
            this.flushTask = null;
            this.flushTimer = null;
            this.junkFlushThread = null;
            this.flushStopped = true;
        } catch (Exception ex) {
            this.returnCode = FAILURE;
        }
    }

    /**
     * Blocks, polling every 50 ms, until flushStopped turns true, then stops the draining and
     * waits another 300 ms before the caller writes.
     */
    private void flushJunkData() {
        try {
            if (help) {
                Log.i(TAG, "FlushJunkData");
            }
            this.flushStopped = false;
            startFlushThread();
            do {
                SystemClock.sleep(50);
            } while (!this.flushStopped);
            stopFlushThread();
            stopFlushThread();
            SystemClock.sleep(300);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private TimerTask createTimeoutTask() {
        return new ReplyTimeoutTask(this);
    }

    /**
     * Linear search of errorBytes; a match at index 6 returns -2006, and a status not in the table
     * returns FAILURE.
     */
    private int statusToError(byte status) {
        for (int i = 0; i < errorBytes.length; i++) {
            if (errorBytes[i] == status) {
                return (i + 2000) * -1;
            }
        }
        return FAILURE;
    }

    /**
     * Arms a 10 000 ms one-shot task on a new timer; a scheduling failure sets returnCode to 10.
     */
    private void startTimeout() {
        try {
            if (help) {
                Log.d(TAG, "Start the Timeout Timer");
            }
            timeoutTimer = new Timer();
            this.timeoutTask = createTimeoutTask();
            timeoutTimer.schedule(this.timeoutTask, 10000L);
        } catch (Exception ex) {
            this.returnCode = 10;
        }
    }

    /**
     * Must follow every startTimeout so a late timeout task cannot disturb the next exchange; an
     * exception sets returnCode to 10.
     */
    private void cancelTimeout() {
        try {
            if (help) {
                Log.d(TAG, "Cancel the Timeout Timer");
            }
            timeoutTimer.cancel();
            this.timeoutTask = null;
            timeoutTimer = null;
        } catch (Exception ex) {
            this.returnCode = 10;
        }
    }

    /**
     * Returns 0 when the reply's status byte is 0, the mapped error for any other status,
     * READ_TIME_OUT on timeout and FAILURE otherwise.
     */
    private int powerDown(OutputStream o, InputStream i) {
        int result;
        byte[] cmdArray;
        int responseLen;
        byte[] response = new byte[100];
        if (i == null || o == null) {
            return FAILURE;
        }
        resetPcbs();
        cmdArray = formatCommand(HexString.hexToBuffer("11"));
        if (i == null || o == null) {
            return FAILURE;
        }
        startTimeout();
        responseLen = sendReceive(cmdArray, (byte) 2, o, i, response);
        cancelTimeout();
        if (responseLen <= 0) {
            if (this.returnCode == 6) {
                result = READ_TIME_OUT;
            } else {
                result = FAILURE;
            }
        } else {
            if (help) {
                Log.d(TAG, "Respose is: " + response.length + "\n" + HexString.bufferToHex(response));
            }
            if (response.length <= 3 || response[3] != 0) {
                if (response[3] != 0) {
                    result = statusToError(response[3]);
                } else {
                    result = FAILURE;
                }
            } else {
                result = 0;
            }
        }
        return result;
    }

    /**
     * Builds header, toggle, length, payload and checksum, then flips the toggle for the next
     * frame, so each call consumes one toggle step even if the frame is never sent.
     */
    private byte[] formatCommand(byte[] inputPri) {
        int lengthToSend = inputPri.length;
        // The length must fit one byte: 256 becomes 255 and the last payload byte is dropped;
        // longer inputs are masked, so 300 bytes send only the first 44.
        if (lengthToSend == 256) {
            lengthToSend--;
        }
        int cmdLen = lengthToSend & 255;
        if (help) {
            Log.d(TAG, "makeCmdFmtPri Gbp i/p Size of Command : " + cmdLen + ", ipLen: " + inputPri.length + ", crLen: " + lengthToSend);
        }
        byte[] beforeChecksum = new byte[(cmdLen + 4)];
        beforeChecksum[0] = this.cmdHeader;
        beforeChecksum[1] = this.pcbToggle;
        // The length byte is taken from the hex text of the length, e.g. "ff" for 255.
        beforeChecksum[2] = HexString.hexToBuffer(Integer.toHexString(lengthToSend))[0];
        for (int i = 0; i < cmdLen; i++) {
            beforeChecksum[i + 3] = inputPri[i];
        }
        beforeChecksum = appendXorChecksum(beforeChecksum, cmdLen + 3);
        if (this.pcbToggle == 0) {
            this.pcbToggle = 64;
        } else {
            this.pcbToggle = 0;
        }
        byte[] withChecksum = new byte[(cmdLen + 4)];
        System.arraycopy(beforeChecksum, 0, withChecksum, 0, cmdLen + 4);
        return withChecksum;
    }

    /**
     * Sends command 17 and maps the byte at index 4 of the reply to a card state; 6 and 7 both
     * mean inserted and powered, and unlisted values count as malfunction.
     */
    private int getCardStatus(OutputStream outputStream, InputStream inputStream) {
        byte[] cmd = HexString.hexToBuffer("17");
        byte[] response = new byte[100];
        if (inputStream == null || outputStream == null) {
            return PARAM_ERROR;
        }
        resetPcbs();
        byte[] cmdArray = formatCommand(cmd);
        startTimeout();
        int responseLen = sendReceive(cmdArray, (byte) 5, outputStream, inputStream, response);
        cancelTimeout();
        if (responseLen > 0) {
            int sw;
            if (help) {
                Log.d(TAG, "Respose is: " + response.length + "\n" + HexString.bufferToHex(response));
            }
            // response is the 100-byte buffer, not the reply length, so this tests buffer size
            // rather than bytes received.
            if (response.length <= 4) {
                sw = FAILURE;
            } else if (response[4] == 0) {
                sw = NOT_INSERTED;
            } else if (response[4] == 4) {
                sw = INSERTED_BUT_NOT_POWERED;
            } else if (response[4] == 6 || response[4] == 7) {
                sw = INSERTED_AND_POWERED;
            } else if (response[4] == -94) {
                sw = CARD_MALFUNCTION;
            } else if (response[4] == -8) {
                sw = CARD_CONSUMING_MORE_POWER;
            } else {
                sw = CARD_MALFUNCTION;
            }
            return sw;
        } else if (this.returnCode != 6) {
            return FAILURE;
        } else {
            return READ_TIME_OUT;
        }
    }

    /**
     * Needs no full activation, unlike bSendReceiveApduCmd; skips probing when Setup already
     * reports mode index 8, and otherwise leaves -52 when the probe fails.
     */
    public byte[] bPowerUpCommand(byte bLevel) {
        byte[] resp = null;
        int result;
        if (this.setup.isAllFeaturesEnabled() && this.setup.isBeeperEnabled()) {
            reinitStreams();
        }
        result = checkDevice();
        if (result != 0) {
            this.returnCode = result;
        } else if (this.setup.getModeIndex() == 8 || probeDevice() == 0) {
            if (this.inputStream == null || this.outputStream == null) {
                this.returnCode = FAILURE;
            } else {
                resp = powerUp(this.outputStream, this.inputStream, bLevel);
            }
        } else {
            this.returnCode = -52;
        }
        return resp;
    }

    /**
     * Requires full activation (else -51), then the same device and mode checks as
     * bPowerUpCommand; returns the reply data with returnCode as its length or the error.
     */
    public byte[] bSendReceiveApduCmd(String stApduCommand) {
        int result;
        byte[] resp = null;
        byte[] cmd;
        if (this.setup.isFullyActivated()) {
            if (this.setup.isAllFeaturesEnabled() && this.setup.isBeeperEnabled()) {
                reinitStreams();
            }
            result = checkDevice();
            if (result != 0) {
                this.returnCode = result;
            } else if (this.setup.getModeIndex() == 8 || probeDevice() == 0) {
                if (this.inputStream == null || this.outputStream == null) {
                    this.returnCode = FAILURE;
                } else {
                    try {
                        // A string that is not valid hex sets PARAM_ERROR and returns null before
                        // anything is sent.
                        cmd = HexString.hexToBuffer(stApduCommand);
                    } catch (NumberFormatException ex) {
                        if (help) {
                            ex.printStackTrace();
                        }
                        this.returnCode = PARAM_ERROR;
                        return resp;
                    }
                    resp = sendApdu(this.outputStream, this.inputStream, cmd);
                }
            } else {
                this.returnCode = -52;
            }
        } else {
            this.returnCode = -51;
        }
        return resp;
    }

    /**
     * Returns the state code directly rather than through returnCode, so a check failure is
     * returned as is, e.g. -53 from checkDevice.
     */
    public int iGetCardStatus() {
        if (this.setup.isAllFeaturesEnabled() && this.setup.isBeeperEnabled()) {
            reinitStreams();
        }
        int result = checkDevice();
        if (result != 0) {
            return result;
        }
        if (!this.setup.isSamEnabled()) {
            return -52;
        }
        if (this.setup.getModeIndex() == 8 || probeDevice() == 0) {
            return (this.inputStream == null || this.outputStream == null) ? -3 : getCardStatus(this.outputStream, this.inputStream);
        } else {
            return -52;
        }
    }

    /**
     * Reports returnCode from the last byte-array call, e.g. 5 after a power-up that returned 5
     * bytes.
     */
    public int iGetReturnCode() {
        return this.returnCode;
    }

    /**
     * Checks the streams before checkDevice, so null streams give FAILURE without any device
     * checks.
     */
    public int iPowerDown() {
        int result;
        if (this.setup.isAllFeaturesEnabled() && this.setup.isBeeperEnabled()) {
            reinitStreams();
        }
        if (this.inputStream == null || this.outputStream == null) {
            result = FAILURE;
        } else {
            result = checkDevice();
            if (result != 0) {
                return result;
            }
            if (this.setup.isSamEnabled()) {
                if (this.setup.getModeIndex() == 8 || probeDevice() == 0) {
                    result = powerDown(this.outputStream, this.inputStream);
                } else {
                    result = -52;
                }
            } else {
                result = -52;
            }
        }
        return result;
    }
}
