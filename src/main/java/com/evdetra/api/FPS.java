/*
 * Drives a fingerprint scanner over one input and one output byte stream, using a framed and
 * acknowledged serial protocol. A command frame is STX and a marker byte, then a byte-stuffed body
 * of sequence number, payload and CRC, closed by ESC ETX. The device usually acknowledges the
 * sequence number first, then answers with one or more such frames; each is CRC-checked, answered
 * with ACK or NAK, and joined until an end marker arrives. Public methods first check activation
 * and device state through Setup and switch the device to mode 2, then capture a template or an
 * image, or send templates for the device to match. Results land in fields (returnCode,
 * imageBuffer, fpTemplate, templateData, quality, fingerPosition) that the getters read later, so
 * a capture must come before bGetImageData or bGetMinutiaeData. A FlushThread drains stray input
 * before commands, and CaptureMode records which capture ran last.
 */
package com.evdetra.api;

import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Only checkReadiness and the async, position and quality getters are synchronized. Captures and
 * verifications are not, and they change static state that every instance shares: the two command
 * templates, sequence, retries, fpTemplate and nistHeader. Two operations running at once can
 * therefore overwrite each other's command bytes and sequence numbers.
 */
public class FPS {
   private static final String TAG = "Prowess SDK 1.1.7 FPS";
   /**
    * SUCCESS is -5, not 0, and 0 is also NO_FINGER, so success must be tested by comparing with
    * SUCCESS. Some calls return positive values: the verify-many and verify-match methods return
    * the 1-based index of the matching template, and the image captures return the length of the
    * template cut from the reply.
    */
   public static final int SUCCESS = -5;
   public static final int NO_FINGER = 0;
   public static final int MOVE_FINGER_UP = 1;
   public static final int MOVE_FINGER_DOWN = 2;
   public static final int MOVE_FINGER_LEFT = 3;
   public static final int MOVE_FINGER_RIGHT = 4;
   public static final int PRESS_FINGER_HARDER = 5;
   public static final int LATENT = 6;
   public static final int FINGER_OK = 8;
   public static final int REMOVE_FINGER = 7;
   /**
    * TIME_OUT is -2, the same number sendVerifyMatch uses internally for an invalid operation.
    * verifyMatch and its three siblings turn the internal codes -1, -2 and -4 into these public
    * codes before returning, so the internal codes never reach a public caller.
    */
   public static final int FAILURE = -1;
   public static final int TIME_OUT = -2;
   public static final int PARAMETER_ERROR = -3;
   public static final int VERIFYMATCH_INVALID_RESPONSE = -7;
   public static final int INVALID_OPERATION = -8;
   public static final int ENROLL_FAILED = -13;
   /**
    * checkReadiness, captureEnrollTemplate and the public methods write -50 to -53 as literal
    * numbers, not through these names. A search for the names alone misses those places.
    */
   public static final int FPS_ILLEGAL_LIBRARY = -50;
   public static final int FPS_DEMO_VERSION = -51;
   public static final int FPS_INACTIVE_PERIPHERAL = -52;
   public static final int FPS_INVALID_DEVICE_ID = -53;
   private static final int NO_ERROR = 0;
   /**
    * Holds the most recent template block cut out by processPacket. It is static, so every
    * instance sees the last one captured by any instance. sendPacketsMode resets it to an empty
    * array before each image command, and receive errors set it to null. bGetMinutiaeData returns
    * it for the three image modes.
    */
   private static byte[] fpTemplate;
   private InputStream inputStream;
   private OutputStream outputStream;
   /**
    * Source of activation state, licensing, mode switching and replacement streams. Every public
    * operation except iGetReturnCode consults it before touching the device.
    */
   Setup gSetup;
   /**
    * Result code of the last operation, read back through iGetReturnCode. Several paths set it and
    * then return a different value: a verify that gets the internal -2 stores INVALID_OPERATION
    * here but returns FAILURE.
    */
   int returnCode = 0;
   /**
    * Total size read from bytes 1 and 2 of the last packet that processPacket parsed. It starts at
    * 2, so packetCount works out to 2 / 1024 + 1 = 1 before any packet has been parsed.
    */
   private int totalSize = 2;
   /**
    * Every frame starts with STX and ends with ESC followed by ETX. ESC also introduces stuffed
    * bytes inside the body, so readFrame has to count runs of ESC to tell a real end from escaped
    * data.
    */
   private static final byte STX = 2;
   private static final byte ETX = 3;
   private static final byte ESC = 27;
   /**
    * Raw received frame kept by receiveResponseData for its final parse. It holds the first frame
    * longer than 25 bytes, unless a later frame of 25 bytes or fewer replaces it.
    */
   private byte[] rawResponse = null;
   /**
    * Payload of the latest frame whose marker was not MARK_LAST and whose command was not CMD_END.
    * receiveResponse returns it, and bGetMinutiaeData drops its first 12 bytes in Template_Mode.
    * It is an instance field and keeps its value across calls.
    */
   private byte[] templateData = null;
   private int count = 0;
   /**
    * These are the values at index 1 of the short reply the device sends after a command frame.
    * The frames this class sends to acknowledge device data use the markers 98 and 100 instead.
    */
   private static final byte ACK_RESPONSE = -30;
   private static final byte NAK_RESPONSE = -28;
   private static final byte CMD_MATCH = 97;
   /**
    * Image bytes assembled by receiveResponseData. The field is null until the first capture or
    * error path replaces it, and while it is null bGetImageData reports FAILURE through its
    * exception path. A failed capture leaves an empty buffer here.
    */
   private ByteBuffer imageBuffer = null;
   private byte rawQuality = 0;
   /**
    * These are the marker values found at frame[1] of device frames. A MARK_LAST frame is parsed
    * and trimmed by processPacket. MARK_MORE_1 and MARK_MORE_2 end a receive loop unless the
    * command is CMD_END. Any other marker keeps the loop reading.
    */
   private static final byte MARK_LAST = -63;
   private static final byte MARK_MORE_1 = -95;
   private static final byte MARK_MORE_2 = -31;
   /**
    * First payload byte that keeps a receive loop running whatever the marker is. The template,
    * verify and more-packets loops do not store payloads that carry it.
    */
   private static final byte CMD_END = 113;
   /**
    * Debug logging switch, copied from Setup.help once when this class is initialized. Later
    * changes to Setup.help do not reach it unless this field is assigned as well.
    */
   static volatile boolean help = Setup.help;
   /**
    * Sequence number placed in each command frame. It is static, so all instances share one
    * counter. checkAck advances it on a matching ACK, and sendVerifyMatch advances it itself after
    * each chunk that is not the last.
    */
   private static byte sequence = 1;
   /**
    * Count of consecutive CRC failures in the current receive loop. Each loop resets it to 0 at
    * its start and after every good frame.
    */
   private static int retries = 0;
   /**
    * Progress counters updated as frames arrive. packetCount is totalSize / 1024 + 1, for example
    * 5 for a totalSize of 5000. packetIndex follows the running frame number of the receive loop
    * and is set to 1 by processPacket.
    */
   private static int packetCount = 0;
   private static int packetIndex = 0;
   FlushThread flushThread;
   /**
    * Template command, edited in place before each use: byte 4 gets the timeout and byte 7 the
    * finger mode (1 or 3). Being static, these edits persist into later calls and other instances.
    * captureEnrollTemplate sets only byte 7, so it reuses whatever timeout captureTemplate last
    * wrote, which is 0 at start.
    */
   private static byte[] templateCommand = {
      33, 19, 0, 0, 0, 0, 0, 1, 1, 0, -1, 52, 4, 0, -63, 0,
      0, 0, 56, 1, 0, 110
   };
   /**
    * Image command, edited in place: byte 4 gets the timeout, and bytes 22 and 23 get the pair
    * chosen in buildImageCommand (44 and 0, 60 and 0, or -100 and the compression ratio). It is
    * static and shared, like templateCommand.
    */
   private static byte[] imageCommand = {
      33, 28, 0, 0, 0, 0, 0, 1, 1, 0, -1, 56, 1, 0, 110, 61,
      6, 0, 0, 62, 2, 0, 60, 0, 52, 4, 0, -63, 0, 0, 0
   };
   /**
    * Reply from the most recent sendPackets, sendPacketsMode or sendPacketsAwaitAck call; each of
    * those methods returns it.
    */
   private byte[] lastResponse;
   private TimerTask timeoutTask;
   /**
    * This timer is static, so startTimeout on any instance replaces the timer that cancelTimeout
    * on another instance would stop.
    */
   private static Timer timeoutTimer;
   // Lookup tables for the CRC-16 (polynomial 0x1021) used on every frame
   private static final byte[] crcLowTable = {
      0, 33, 66, 99, -124, -91, -58, -25, 8, 41, 74, 107, -116, -83, -50, -17,
      49, 16, 115, 82, -75, -108, -9, -42, 57, 24, 123, 90, -67, -100, -1, -34,
      98, 67, 32, 1, -26, -57, -92, -123, 106, 75, 40, 9, -18, -49, -84, -115,
      83, 114, 17, 48, -41, -10, -107, -76, 91, 122, 25, 56, -33, -2, -99, -68,
      -60, -27, -122, -89, 64, 97, 2, 35, -52, -19, -114, -81, 72, 105, 10, 43,
      -11, -44, -73, -106, 113, 80, 51, 18, -3, -36, -65, -98, 121, 88, 59, 26,
      -90, -121, -28, -59, 34, 3, 96, 65, -82, -113, -20, -51, 42, 11, 104, 73,
      -105, -74, -43, -12, 19, 50, 81, 112, -97, -66, -35, -4, 27, 58, 89, 120,
      -120, -87, -54, -21, 12, 45, 78, 111, -128, -95, -62, -29, 4, 37, 70, 103,
      -71, -104, -5, -38, 61, 28, 127, 94, -79, -112, -13, -46, 53, 20, 119, 86,
      -22, -53, -88, -119, 110, 79, 44, 13, -30, -61, -96, -127, 102, 71, 36, 5,
      -37, -6, -103, -72, 95, 126, 29, 60, -45, -14, -111, -80, 87, 118, 21, 52,
      76, 109, 14, 47, -56, -23, -118, -85, 68, 101, 6, 39, -64, -31, -126, -93,
      125, 92, 63, 30, -7, -40, -69, -102, 117, 84, 55, 22, -15, -48, -77, -110,
      46, 15, 108, 77, -86, -117, -24, -55, 38, 7, 100, 69, -94, -125, -32, -63,
      31, 62, 93, 124, -101, -70, -39, -8, 23, 54, 85, 116, -109, -78, -47, -16
   };
   private static final byte[] crcHighTable = {
      0, 16, 32, 48, 64, 80, 96, 112, -127, -111, -95, -79, -63, -47, -31, -15,
      18, 2, 50, 34, 82, 66, 114, 98, -109, -125, -77, -93, -45, -61, -13, -29,
      36, 52, 4, 20, 100, 116, 68, 84, -91, -75, -123, -107, -27, -11, -59, -43,
      54, 38, 22, 6, 118, 102, 86, 70, -73, -89, -105, -121, -9, -25, -41, -57,
      72, 88, 104, 120, 8, 24, 40, 56, -55, -39, -23, -7, -119, -103, -87, -71,
      90, 74, 122, 106, 26, 10, 58, 42, -37, -53, -5, -21, -101, -117, -69, -85,
      108, 124, 76, 92, 44, 60, 12, 28, -19, -3, -51, -35, -83, -67, -115, -99,
      126, 110, 94, 78, 62, 46, 30, 14, -1, -17, -33, -49, -65, -81, -97, -113,
      -111, -127, -79, -95, -47, -63, -15, -31, 16, 0, 48, 32, 80, 64, 112, 96,
      -125, -109, -93, -77, -61, -45, -29, -13, 2, 18, 34, 50, 66, 82, 98, 114,
      -75, -91, -107, -123, -11, -27, -43, -59, 52, 36, 20, 4, 116, 100, 84, 68,
      -89, -73, -121, -105, -25, -9, -57, -41, 38, 54, 6, 22, 102, 118, 70, 86,
      -39, -55, -7, -23, -103, -119, -71, -87, 88, 72, 120, 104, 24, 8, 56, 40,
      -53, -37, -21, -5, -117, -101, -85, -69, 74, 90, 106, 122, 10, 26, 42, 58,
      -3, -19, -35, -51, -67, -83, -99, -115, 124, 108, 92, 76, 60, 44, 28, 12,
      -17, -1, -49, -33, -81, -65, -113, -97, 110, 126, 78, 94, 46, 62, 14, 30
   };
   private static boolean capturing = false;
   /**
    * Whether the WSQ capture in progress should get the fixed header prefix. The public WSQ
    * methods set it just before captureWsqImage, and receiveResponseData reads it when the
    * MARK_LAST frame arrives.
    */
   private static boolean nistHeader = false;
   /**
    * Raw byte 10 of the last received frame whose byte 7 is 1. iGetCurrentFingerPosition returns
    * it only while asyncData is true.
    */
   private byte fingerPosition;
   /**
    * Two paths write this value. The receive loops store byte 10 of a status frame scaled to 0 to
    * 100, and processPacket later stores byte 26 of the template as a signed byte. After a capture
    * the value is whichever of the two came last.
    */
   private int quality = 0;
   /**
    * Set by vSetAsyncInstance, and cleared when receiveResponseData or receiveResponse finishes or
    * fails. While it is true, iGetCurrentFingerPosition returns the stored position.
    */
   boolean asyncData = false;
   static volatile boolean asyncReady = false;
   /**
    * Records which capture ran last. The capture helpers set it before sending and reset it to
    * INVALID_MODE on most failures. bGetMinutiaeData picks its source from it: fpTemplate for the
    * image modes, templateData for Template_Mode.
    */
   private CaptureMode captureMode = CaptureMode.INVALID_MODE;
   private Timer flushTimer;
   private TimerTask flushTask;
   /**
    * Delay in milliseconds given to the flush timer each time flushJunkData starts a drain.
    */
   private long flushDelay;
   /**
    * Stop signal for FlushThread and for the wait loop in flushJunkData. It is volatile because
    * both the flush thread and the calling thread read and write it.
    */
   volatile boolean stopFlag;

   /**
    * Keeps the given streams and setup, and fails unless all three are non-null. Nothing is sent
    * here; readiness checks and the mode switch happen on the first public call.
    */
   public FPS(Setup setup, OutputStream outSt, InputStream inSt) throws Exception {
      this.flushDelay = 200L;
      this.stopFlag = false;
      if(setup != null && outSt != null && inSt != null) {
         this.inputStream = inSt;
         this.outputStream = outSt;
         this.gSetup = setup;
      } else {
         throw new Exception("Null Parameters");
      }
   }

   /**
    * Compressed-image capture. It validates the timeout, sends the image command in
    * Compresed_Mode, checks the reply for a timeout status and copies the reply into dataBuf. It
    * then asks bGetMinutiaeData for the template cut from the reply. On success it returns that
    * template's length, otherwise a negative code; the image itself stays in imageBuffer for
    * bGetImageData.
    */
   private int captureCompressedImage(OutputStream out, InputStream in, byte[] dataBuf, FpsConfig config) {
      int result = FAILURE;
      if(help) {
         Log.d(TAG, "FP1 ");
      }

      capturing = true;
      byte timeOutValid;
      // Only 0 to 120 is accepted. A timeout of 121 or -1, for example, ends in PARAMETER_ERROR
      // without sending anything.
      if(config.getTimeOut() >= 0 && config.getTimeOut() <= 120) {
         timeOutValid = 1;
      } else {
         timeOutValid = 0;
      }

      if(timeOutValid == 1) {
         byte[] response;
         try {
            if(config.getTimeOut() > 0) {
               // A non-zero timeout is written in the byte form held in timeOut; a timeout of
               // 0 is sent as 0.
               imageCommand[4] = config.timeOut;
            } else {
               imageCommand[4] = 0;
            }

            this.captureMode = CaptureMode.Compresed_Mode;
            response = this.sendCaptureCommand(out, in, CaptureMode.Compresed_Mode, (byte)0);
            if(response == null) {
               if(help) {
                  Log.e(TAG, "Exception occoured in l_getFpImage_new ");
               }

               this.imageBuffer = new ByteBuffer();
               this.captureMode = CaptureMode.INVALID_MODE;
               return result;
            }

            if(help && response != null && response.length > 7) {
               Log.d(TAG, "Resp l_getFpImage_new Data is :\n" + HexString.bufferToHex(response, 0, 7));
            }

            String statusByte = HexString.bufferToHex(response, 6, 1);
            if(help) {
               Log.d(TAG, "Check 1 resp6 : " + statusByte);
            }

            String statusBytes = HexString.bufferToHex(response, 4, 3);
            if(help) {
               Log.d(TAG, "Check 2 resp6 : " + statusBytes);
            }

            // Bytes 4 to 6 of the reply, read as hex text 05 00 FA, mark a device timeout.
            // receiveResponseData and processPacket make the same test on their own data.
            if(statusBytes.equalsIgnoreCase("0500FA")) {
               if(help) {
                  Log.d(TAG, "Capture FPS with image compressed Timeout");
               }

               this.imageBuffer = new ByteBuffer();
               this.captureMode = CaptureMode.INVALID_MODE;
               return TIME_OUT;
            }

            if(help) {
               Log.d(TAG, "Capture FPS with image compressed Success");
            }

            this.captureMode = CaptureMode.Compresed_Mode;
         } catch (Exception ex) {
            if(help) {
               Log.d(TAG, "Exception occoured in iGetCmpImg ");
            }

            ex.printStackTrace();
            this.captureMode = CaptureMode.INVALID_MODE;
            return result;
         }

         try {
            if(help) {
               Log.d(TAG, "continuing frm here am in try 2 " + response.length);
            }

            // dataBuf must be at least as long as the reply. A shorter or null buffer throws here
            // and gives PARAMETER_ERROR, even though the image is already in imageBuffer.
            System.arraycopy(response, 0, dataBuf, 0, response.length);
         } catch (Exception ex) {
            ex.printStackTrace();
            if(help) {
               Log.d(TAG, "Parameter Error  ARRAY OUT BOUND");
            }

            return PARAMETER_ERROR;
         }

         if(help && response != null && response.length > 10) {
            Log.d(TAG, " recv fps capture final data " + HexString.bufferToHex(dataBuf, 0, 10));
         }

         // bGetMinutiaeData repeats the readiness checks and, in this mode, returns fpTemplate.
         // Its length becomes the result; when it is empty, the code it left in returnCode is
         // returned instead.
         byte[] minutiae = this.bGetMinutiaeData();
         if(minutiae != null && minutiae.length > 0) {
            result = minutiae.length;
         } else {
            result = this.returnCode;
         }
      } else {
         if(help) {
            Log.d(TAG, "Parameter error");
         }

         this.captureMode = CaptureMode.INVALID_MODE;
         result = PARAMETER_ERROR;
      }

      return result;
   }

   /**
    * WSQ image capture. It follows the same send, timeout-check and copy steps as
    * captureCompressedImage, but sends the Wsq_Mode command with a compression ratio. When no
    * reply arrives it returns FAILURE.
    */
   private int captureWsqImage(OutputStream out, InputStream in, byte[] dataBuf, FpsConfig config, int compressionRatio, boolean withNistHeader) {
      if(help) {
         Log.d(TAG, "FP1 ");
      }

      // A NIST header request replaces the caller's ratio with 15. Otherwise 0 selects 15, and any
      // other value must lie in 2 to 255: a ratio of 1 or 300 returns PARAMETER_ERROR before
      // anything is sent.
      if(withNistHeader) {
         compressionRatio = 15;
      }

      if(compressionRatio == 0) {
         compressionRatio = 15;
      } else if(compressionRatio < 2 || compressionRatio > 255) {
         if(help) {
            Log.e(TAG, "WSQ Invalid iCompressionRatio : " + compressionRatio);
         }

         this.imageBuffer = new ByteBuffer();
         this.captureMode = CaptureMode.INVALID_MODE;
         return PARAMETER_ERROR;
      }

      int result;
      if(config.getTimeOut() >= 0 && config.getTimeOut() <= 120) {
         byte[] response;
         try {
            if(config.getTimeOut() > 0) {
               imageCommand[4] = config.timeOut;
            } else {
               imageCommand[4] = 0;
            }

            // The ratio travels as one byte. 200, for example, is stored as the byte -56, which
            // reads as 200 when taken unsigned.
            byte ratio = (byte)(compressionRatio & 255);
            this.captureMode = CaptureMode.Wsq_Mode;
            response = this.sendCaptureCommand(out, in, CaptureMode.Wsq_Mode, ratio);
            if(response == null) {
               if(help) {
                  Log.e(TAG, "Exception occoured in l_getFpImage_new WSQ ");
               }

               this.imageBuffer = new ByteBuffer();
               this.captureMode = CaptureMode.INVALID_MODE;
               return FAILURE;
            }

            if(help && response != null && response.length > 7) {
               Log.d(TAG, "Resp l_getFpImage_new WSQ Data is :\n" + HexString.bufferToHex(response, 0, 7));
            }

            String statusByte = HexString.bufferToHex(response, 6, 1);
            if(help) {
               Log.d(TAG, "Check 1 resp6 : " + statusByte);
            }

            String statusBytes = HexString.bufferToHex(response, 4, 3);
            if(help) {
               Log.d(TAG, "Check 2 resp6 : " + statusBytes);
            }

            if(statusBytes.equalsIgnoreCase("0500FA")) {
               if(help) {
                  Log.d(TAG, "Capture FPS with image compressed WSQ Timeout");
               }

               this.imageBuffer = new ByteBuffer();
               this.captureMode = CaptureMode.INVALID_MODE;
               return TIME_OUT;
            }

            if(help) {
               Log.d(TAG, "Capture FPS with image compressed WSQ Success");
            }

            this.captureMode = CaptureMode.Wsq_Mode;
         } catch (Exception ex) {
            if(help) {
               Log.d(TAG, "Exception occoured in iGetCmpImg WSQ ");
            }

            ex.printStackTrace();
            this.captureMode = CaptureMode.INVALID_MODE;
            return FAILURE;
         }

         try {
            if(help) {
               Log.d(TAG, "continuing frm here am in try 2 " + response.length);
            }

            System.arraycopy(response, 0, dataBuf, 0, response.length);
         } catch (Exception ex) {
            ex.printStackTrace();
            if(help) {
               Log.d(TAG, "Parameter Error  ARRAY OUT BOUND");
            }

            return PARAMETER_ERROR;
         }

         if(help && response != null && response.length > 10) {
            Log.d(TAG, " recv fps capture final data " + HexString.bufferToHex(dataBuf, 0, 10));
         }

         byte[] minutiae = this.bGetMinutiaeData();
         if(minutiae != null && minutiae.length > 0) {
            result = minutiae.length;
         } else {
            result = this.returnCode;
         }
      } else {
         if(help) {
            Log.d(TAG, "Parameter error");
         }

         this.captureMode = CaptureMode.INVALID_MODE;
         result = PARAMETER_ERROR;
      }

      return result;
   }

   /**
    * Reads a two-byte length at offset. With bigEndian false the byte at offset is the low one,
    * and the pair is reordered high byte first, turned into hex text and parsed with radix 16.
    * Bytes 0x2C and 0x01 at offset give 0x012C, which is 300.
    */
   private static int readLengthField(byte[] data, int offset, boolean bigEndian) {
      byte[] lengthBytes = new byte[2];
      if(bigEndian) {
         lengthBytes[0] = data[offset];
         lengthBytes[1] = data[offset + 1];
      } else {
         lengthBytes[0] = data[offset + 1];
         lengthBytes[1] = data[offset];
      }

      return Integer.parseInt(HexString.bufferToHex(lengthBytes), 16);
   }

   /**
    * Builds one match request holding the probe and templateCount stored templates, sends it as a
    * single frame or in 1024-byte chunks, and decodes the reply. It returns the 1-based index of
    * the matching stored template, or 0 for no match. It returns -1 when a chunk is not written or
    * not acknowledged, -4 for a device timeout, and -2 for bad input, an unknown reply or any
    * exception.
    */
   private int sendVerifyMatch(byte[] findTemplate, byte[][] templates, int templateCount, OutputStream out, InputStream in) {
      byte[] findHeader = new byte[]{64, 2, 0, 0, 0, 110};
      byte[] templateHeader = new byte[]{64, 2, 0, -1, 1, 110};

      try {
         byte[] response = null;
         // Each flushJunkData call takes at least half a second. This method calls it here and
         // again before every frame it sends.
         this.flushJunkData();
         int findLength = findTemplate.length;
         int result;
         if(findTemplate == null) {
            result = -2;
         } else if(templateCount <= 0 && templateCount >= 20) {
            result = -2;
         } else {
            byte[] frameBuffer = new byte[13500];
            // Sized at 650 bytes for each stored template plus one more slot for the probe. The
            // 600-byte limit on stored blocks below keeps each one, at most 603 bytes with its tag
            // and lengths, inside its slot.
            byte[] command = new byte[650 * (templateCount + 1)];
            if(command != null) {
               // Bytes 1 and 2 are placeholders for the total length, filled in after the
               // templates are appended. Byte 5 tags the probe block, whose length (probe length +
               // 8, low byte first) follows at bytes 6 and 7.
               command[0] = 35;
               command[1] = 0;
               command[2] = 0;
               command[3] = 5;
               command[4] = 0;
               command[5] = 63;
               byte[] lengthBytes = intToHexBytes(findLength + 8, false);
               command[6] = lengthBytes[0];
               command[7] = lengthBytes[1];

               int headerIndex;
               for(headerIndex = 0; headerIndex < 6; ++headerIndex) {
                  command[headerIndex + 8] = findHeader[headerIndex];
               }

               // After the 8 request bytes and the 6 probe header bytes, the offset is 14; the
               // probe length and the probe data follow.
               int offset = headerIndex + 8;
               byte[] findLengthBytes = intToHexBytes(findLength, false);
               command[offset++] = findLengthBytes[0];
               command[offset++] = findLengthBytes[1];

               int dataIndex;
               for(dataIndex = 0; dataIndex < findLength; ++dataIndex) {
                  command[offset + dataIndex] = findTemplate[dataIndex];
               }

               int commandLength = offset + dataIndex;

               // Each stored template adds a 63 tag, its block length (template length + 8, low
               // byte first), the 6-byte templateHeader, its own length and its data. That makes
               // 11 bytes more than the template itself.
               for(int templateIndex = 0; templateIndex < templateCount; ++templateIndex) {
                  byte[] template = templates[templateIndex];
                  command[commandLength++] = 63;
                  int blockLength = template.length + 8;
                  // A stored template longer than 592 bytes gives a block over 600 and aborts with
                  // -2 before anything is sent.
                  if(blockLength > 600) {
                     return -2;
                  }

                  byte[] blockLengthBytes = intToHexBytes(blockLength, false);
                  command[commandLength++] = blockLengthBytes[0];
                  command[commandLength++] = blockLengthBytes[1];

                  int index;
                  for(index = 0; index < 6; ++index) {
                     command[commandLength + index] = templateHeader[index];
                  }

                  commandLength += index;
                  byte[] templateLengthBytes = intToHexBytes(template.length, false);
                  command[commandLength++] = templateLengthBytes[0];
                  command[commandLength++] = templateLengthBytes[1];

                  for(index = 0; index < template.length; ++index) {
                     command[commandLength + index] = template[index];
                  }

                  commandLength += index;
               }

               // The total leaves out the first three bytes, the 35 and the length field itself.
               // Example: a 400-byte probe and two 300-byte templates give 16 + 400 + 2 × 311 =
               // 1038 bytes, so the field holds 1035.
               byte[] totalLengthBytes = intToHexBytes(commandLength - 3, false);
               command[1] = totalLengthBytes[0];
               command[2] = totalLengthBytes[1];
               if(help) {
                  Log.e(TAG, "=============================");
               }

               if(help) {
                  Log.e(TAG, "The real Verify Match Command length : " + commandLength);
               }

               // The device accepts at most 1024 payload bytes per frame
               if(commandLength <= 1024) {
                  if(help) {
                     Log.d(TAG, "Only One Packet");
                  }

                  if(help) {
                     Log.e(TAG, ">>>>>>>=============================");
                  }

                  // A request of up to 1024 bytes goes out as one frame with marker 97.
                  // sendPackets waits for the ACK and then reads the reply frames.
                  System.arraycopy(command, 0, frameBuffer, 3, commandLength);
                  byte[] payload = new byte[commandLength];
                  System.arraycopy(command, 0, payload, 0, commandLength);
                  byte[] crc = computeCrc(payload);
                  int frameLength = commandLength + 3;
                  byte[] packet = new byte[payload.length + 3];
                  packet[0] = sequence;
                  System.arraycopy(payload, 0, packet, 1, payload.length);
                  packet[packet.length - 2] = crc[0];
                  packet[packet.length - 1] = crc[1];
                  // The sequence byte, the request and the CRC are stuffed together, but the CRC
                  // covers only the request bytes.
                  byte[] stuffed = stuffBytes(packet);
                  byte[] frame = new byte[stuffed.length + 4];
                  System.arraycopy(stuffed, 0, frame, 2, stuffed.length);
                  frame[0] = STX;
                  frame[1] = 97;
                  frame[frame.length - 2] = ESC;
                  frame[frame.length - 1] = ETX;
                  if(help) {
                     Log.d(TAG, "First data packet :\n" + HexString.bufferToHex(frame));
                  }

                  this.flushJunkData();
                  // sendPackets returns the last raw frame received. Unstuffing the whole frame
                  // keeps STX and the marker at indexes 0 and 1 and drops the closing ESC ETX
                  // pair, which leaves the sequence at index 2 and the reply payload from index 3.
                  // A missing reply ends in the exception path and -2.
                  response = unstuffBytes(this.sendPackets(new byte[][]{frame}, sequence, out, in));
                  if(help) {
                     Log.d(TAG, "responseBuffer is :" + HexString.bufferToHex(response));
                  }
               } else {
                  if(help) {
                     Log.d(TAG, "More than One Packet");
                  }

                  // The chunk count rounds up. In the 1038-byte example, 1038 / 1024 is 1 with
                  // remainder 14, so there are 2 frames: a full first chunk and a 14-byte last
                  // chunk.
                  int totalPackets = commandLength / 1024;
                  int remainder = commandLength % 1024;
                  if(remainder != 0) {
                     ++totalPackets;
                  }

                  if(help) {
                     Log.d(TAG, "Total Packets: " + totalPackets + ", : ");
                  }

                  if(help) {
                     Log.e(TAG, ">>>>>>>=============================");
                  }

                  // Frame markers tell the device where a chunk sits: 65 for the first, 1 for each
                  // middle chunk and 33 for the last. Every chunk gets its own sequence byte and
                  // its own CRC.
                  for(int packetNumber = 0; packetNumber < totalPackets; ++packetNumber) {
                     byte[] packetBuffer = new byte[10500];
                     if(packetNumber == 0) {
                        if(help) {
                           Log.d(TAG, "Expecting First Packet n=0 :" + packetNumber);
                        }

                        if(help) {
                           Log.e(TAG, "=============================");
                        }

                        System.arraycopy(command, 0, packetBuffer, 3, 1024);
                        byte[] chunk = new byte[1024];
                        System.arraycopy(command, 0, chunk, 0, 1024);
                        byte[] crc = computeCrc(chunk);
                        byte[] packet = new byte[chunk.length + 3];
                        packet[0] = sequence;
                        System.arraycopy(chunk, 0, packet, 1, chunk.length);
                        packet[packet.length - 2] = crc[0];
                        packet[packet.length - 1] = crc[1];
                        byte[] stuffed = stuffBytes(packet);
                        byte[] frame = new byte[stuffed.length + 4];
                        System.arraycopy(stuffed, 0, frame, 2, stuffed.length);
                        frame[0] = STX;
                        frame[1] = 65;
                        frame[frame.length - 2] = ESC;
                        frame[frame.length - 1] = ETX;
                        if(help) {
                           Log.d(TAG, "First data packet :\n" + HexString.bufferToHex(frame));
                        }

                        this.flushJunkData();
                        // With a response length of 0, sendAndReceive only writes, so the
                        // acknowledgement is read separately below. A null return means the write
                        // threw.
                        if(this.sendAndReceive("FPS Mode", frame, (byte)0, out, in) == null) {
                           return -1;
                        }

                        if(help) {
                           Log.i(TAG, "Data is Sent.....");
                        }

                        // These chunks do not go through checkAck, so the shared sequence is
                        // advanced here. After a fixed 1.5 s wait, the 3-byte reply is checked
                        // only for the ACK marker at index 1, not for its sequence number.
                        ++sequence;
                        SystemClock.sleep(1500L);
                        if(this.readBytes(3, in)[1] != ACK_RESPONSE) {
                           return -1;
                        }
                     } else if(packetNumber == totalPackets - 1) {
                        if(help) {
                           Log.d(TAG, "Expecting Last Packet n=noofPackets " + packetNumber);
                        }

                        if(help) {
                           Log.e(TAG, ">>>>>>>=============================");
                        }

                        int chunkLength;
                        byte[] chunk;
                        if(remainder == 0) {
                           if(help) {
                              Log.i(TAG, "Current offsets> j: " + commandLength);
                           }

                           // Both branches take the tail from (totalPackets - 1) × 1024 up to
                           // commandLength. With remainder 0 the tail is a full 1024 bytes; in the
                           // 1038-byte example it is 1038 - 1024 = 14 bytes.
                           chunkLength = commandLength - (totalPackets - 1) * 1024;
                           if(help) {
                              Log.i(TAG, "Current offsets>  packetLength: " + chunkLength);
                           }

                           System.arraycopy(command, (totalPackets - 1) * 1024, packetBuffer, 3, chunkLength);
                           chunk = new byte[chunkLength];
                           System.arraycopy(command, (totalPackets - 1) * 1024, chunk, 0, chunkLength);
                        } else {
                           if(help) {
                              Log.i(TAG, "Current offsets> j: " + commandLength);
                           }

                           chunkLength = commandLength - (totalPackets - 1) * 1024;
                           if(help) {
                              Log.i(TAG, "Current offsets>  packetLength: " + chunkLength);
                           }

                           System.arraycopy(command, (totalPackets - 1) * 1024, packetBuffer, 3, chunkLength);
                           chunk = new byte[chunkLength];
                           System.arraycopy(command, (totalPackets - 1) * 1024, chunk, 0, chunkLength);
                        }

                        byte[] crc = computeCrc(chunk);
                        int frameLength = chunkLength + 3;
                        byte[] packet = new byte[chunk.length + 3];
                        packet[0] = sequence;
                        System.arraycopy(chunk, 0, packet, 1, chunk.length);
                        packet[packet.length - 2] = crc[0];
                        packet[packet.length - 1] = crc[1];
                        byte[] stuffed = stuffBytes(packet);
                        byte[] frame = new byte[stuffed.length + 4];
                        System.arraycopy(stuffed, 0, frame, 2, stuffed.length);
                        frame[0] = STX;
                        frame[1] = 33;
                        frame[frame.length - 2] = ESC;
                        frame[frame.length - 1] = ETX;
                        if(help) {
                           Log.d(TAG, "Last data packet :\n" + HexString.bufferToHex(frame));
                        }

                        this.flushJunkData();
                        // Only the final chunk goes through sendPackets, so only its
                        // acknowledgement is matched against the sequence, and only its reply
                        // frames are read.
                        response = unstuffBytes(this.sendPackets(new byte[][]{frame}, sequence, out, in));
                        if(help) {
                           Log.d(TAG, "responseBuffer is :" + HexString.bufferToHex(response));
                        }
                     } else {
                        if(help) {
                           Log.d(TAG, "Expecting Intermediate Packets n= " + packetNumber);
                        }

                        if(help) {
                           Log.e(TAG, ">>>>>>>=============================");
                        }

                        // Middle chunk k covers request bytes k × 1024 through k × 1024 + 1023.
                        int start = packetNumber * 1024;
                        byte[] chunk = new byte[1024];
                        System.arraycopy(command, start, chunk, 0, 1024);
                        byte[] crc = computeCrc(chunk);
                        byte[] packet = new byte[chunk.length + 3];
                        packet[0] = sequence;
                        System.arraycopy(chunk, 0, packet, 1, chunk.length);
                        packet[packet.length - 2] = crc[0];
                        packet[packet.length - 1] = crc[1];
                        byte[] stuffed = stuffBytes(packet);
                        byte[] frame = new byte[stuffed.length + 4];
                        System.arraycopy(stuffed, 0, frame, 2, stuffed.length);
                        frame[0] = STX;
                        frame[1] = 1;
                        frame[frame.length - 2] = ESC;
                        frame[frame.length - 1] = ETX;
                        if(help) {
                           Log.d(TAG, "Intermidiate data packet :\n" + HexString.bufferToHex(frame));
                        }

                        this.flushJunkData();
                        if(this.sendAndReceive("FPS Mode", frame, (byte)0, out, in) == null) {
                           return -1;
                        }

                        ++sequence;
                        SystemClock.sleep(1500L);
                        if(this.readBytes(3, in)[1] != ACK_RESPONSE) {
                           return -1;
                        }
                     }
                  }
               }

               // The status 5 is read at index 5 when the sequence byte at index 2 is ESC, and at
               // index 4 otherwise. With that status, -6 at index 6 or 7 means timeout (-4);
               // anything else counts as no match (0).
               if(response[2] == ESC && response[5] == 5 || response[2] != ESC && response[4] == 5) {
                  if(response[6] != -6 && response[7] != -6) {
                     return 0;
                  }

                  result = -4;
                  if(help) {
                     Log.e(TAG, "Resbuff FA Timeout happened Verify Match : " + -4);
                  }

                  return result;
               }

               // A reply whose first payload byte, at index 3, is 35 and whose index 4 is 3
               // carries a match result. When index 7 is 1, index 8 holds the 0-based position of
               // the stored template, so 0 becomes 1. An index 8 of -1, or any other flag, means
               // no match. A different first payload byte returns -2.
               if(response[3] == 35) {
                  if(response[4] == 3) {
                     if(response[7] == 1 && response[8] != -1) {
                        result = response[8] + 1;
                        if(help) {
                           Log.d(TAG, "Resbuff Verify Match : " + result + ", resbuf: " + response[8]);
                        }
                     } else {
                        result = 0;
                        if(help) {
                           Log.d(TAG, "In else Verify DID NOT Match : " + 0);
                        }
                     }
                  } else {
                     result = 0;
                  }

                  if(help) {
                     Log.e(TAG, "Result of Verify Match : " + result);
                  }

                  return result;
               }

               return -2;
            }

            result = -2;
         }

         return result;
      } catch (Exception ex) {
         if(help) {
            Log.d(TAG, ">>> Exception in Verify Match : " + ex);
            ex.printStackTrace();
         }

         return -2;
      }
   }

   /**
    * Matching with the caller's arrays used as they are, with no 12-byte header removed; probe and
    * stored templates are copied and passed to sendVerifyMatch. A positive result, the 1-based
    * index of the match, is returned unchanged with returnCode SUCCESS. 0 becomes
    * VERIFYMATCH_INVALID_RESPONSE, -1 becomes FAILURE, -2 becomes FAILURE while recording
    * INVALID_OPERATION, -4 becomes TIME_OUT, and anything else becomes FAILURE.
    */
   private int verifyMatch(byte[] findTemplate, byte[][] templates, OutputStream out, InputStream in) {
      int templateCount = templates.length;
      byte[][] copies = new byte[templateCount][];

      for(int i = 0; i < templateCount; ++i) {
         copies[i] = this.copyTemplate(templates[i]);
      }

      int result = this.sendVerifyMatch(this.copyTemplate(findTemplate), copies, templateCount, out, in);
      if(result > 0) {
         this.returnCode = SUCCESS;
         if(help) {
            Log.d(TAG, "Verify Match Success ");
         }
      } else if(result == 0) {
         this.returnCode = VERIFYMATCH_INVALID_RESPONSE;
         if(help) {
            Log.d(TAG, "Verify Match Failed ");
         }

         result = VERIFYMATCH_INVALID_RESPONSE;
      } else if(result == -1) {
         this.returnCode = FAILURE;
         if(help) {
            Log.d(TAG, "Invalid Response for Verify Match Operation ");
         }

         result = FAILURE;
      } else if(result == -2) {
         this.returnCode = INVALID_OPERATION;
         if(help) {
            Log.d(TAG, "Verify Match Invalid Operation");
         }

         result = FAILURE;
      } else if(result == -4) {
         this.returnCode = TIME_OUT;
         if(help) {
            Log.d(TAG, "Verify Match Operation timeout.....!");
         }

         result = TIME_OUT;
      } else {
         result = FAILURE;
      }

      return result;
   }

   /**
    * Captures a fresh template through captureEnrollTemplate with finger mode 0 and matches it
    * against the stored templates. Both sides lose their 12-byte header through extractTemplate.
    * If the capture fails, the code it left in returnCode is returned; match results are
    * translated as in verifyMatch.
    */
   private int captureAndVerify(byte[][] templates, OutputStream out, InputStream in) {
      int templateCount = templates.length;
      byte[][] extracted = new byte[templateCount][];

      for(int i = 0; i < templateCount; ++i) {
         extracted[i] = this.extractTemplate(templates[i]);
      }

      byte[] captured = this.captureEnrollTemplate(out, in, 0);
      int result;
      if(captured == null) {
         if(help) {
            Log.e(TAG, "Comparision Template Capture Failed");
         }

         result = this.returnCode;
      } else {
         result = this.sendVerifyMatch(this.extractTemplate(captured), extracted, templateCount, out, in);
         if(result > 0) {
            this.returnCode = SUCCESS;
            if(help) {
               Log.d(TAG, "Verify Match Success ");
            }
         } else if(result == 0) {
            this.returnCode = VERIFYMATCH_INVALID_RESPONSE;
            if(help) {
               Log.d(TAG, "Verify Match Failed ");
            }

            result = VERIFYMATCH_INVALID_RESPONSE;
         } else if(result == -1) {
            this.returnCode = FAILURE;
            if(help) {
               Log.d(TAG, "Invalid Response for Verify Match Operation ");
            }

            result = FAILURE;
         } else if(result == -2) {
            this.returnCode = INVALID_OPERATION;
            if(help) {
               Log.d(TAG, "Verify Match Invalid Operation");
            }

            result = FAILURE;
         } else if(result == -4) {
            this.returnCode = TIME_OUT;
            if(help) {
               Log.d(TAG, "Verify Match Operation timeout.....!");
            }

            result = TIME_OUT;
         } else {
            result = FAILURE;
         }
      }

      return result;
   }

   /**
    * Acknowledges a device frame by echoing its sequence byte in an ACK frame and writes it
    * without waiting for any answer.
    */
   private void sendAck(byte seq, OutputStream out, InputStream in) throws Exception {
      byte[] frame = this.buildAckFrame(seq);
      out.flush();
      out.write(frame);
   }

   private void sleep(int millis) {
      try {
         SystemClock.sleep(millis);
      } catch (Exception ex) {
         ex.printStackTrace();
         this.returnCode = FAILURE;
      }

   }

   /**
    * Creates a new static timer that runs a ReplyTimeoutTask for this instance after delay
    * milliseconds; cancelTimeout stops it.
    */
   private void startTimeout(long delay) {
      try {
         timeoutTimer = new Timer();
         this.timeoutTask = this.createTimeoutTask();
         if(help) {
            Log.d(TAG, "<<<<< <<<< <<< << < Timer Started > >> >>> >>>> >>>>>");
         }

         timeoutTimer.schedule(this.timeoutTask, delay);
      } catch (Exception ex) {
         this.returnCode = FAILURE;
      }

   }

   /**
    * Only ACK_RESPONSE (-30) whose unstuffed sequence equals seq is accepted. A match advances the
    * static sequence counter, which all instances and commands share; as a byte it wraps from 127
    * to -128. A NAK or a different number leaves sequence unchanged and returns false, and the
    * send methods then return null without reading a reply.
    */
   private boolean checkAck(byte seq, InputStream in) throws Exception {
      boolean acknowledged = false;
      byte[] response = this.readAckOrNak(in);
      // The three bytes read are STX, the ACK or NAK marker and at least the first byte of the
      // stuffed sequence. Bytes from index 2 on are unstuffed to recover the sequence, so a
      // sequence of 17, sent as ESC 18, still compares equal.
      if(response.length >= 3) {
         byte[] body = new byte[response.length - 2];
         System.arraycopy(response, 2, body, 0, body.length);
         if(response[1] == ACK_RESPONSE && unstuffBytes(body)[0] == seq) {
            ++sequence;
            acknowledged = true;
         }
      }

      return acknowledged;
   }

   /**
    * An ACK frame is STX, marker 98 and the stuffed sequence byte. It has no CRC and no ESC ETX
    * trailer.
    */
   private byte[] buildAckFrame(byte seq) throws Exception {
      byte[] stuffed = stuffSingleByte(seq);
      byte[] frame = new byte[stuffed.length + 2];
      frame[0] = STX;
      frame[1] = 98;
      System.arraycopy(stuffed, 0, frame, 2, stuffed.length);
      return frame;
   }

   // Reads one frame from startByte up to an unescaped endByte
   private byte[] readFrame(byte startByte, byte endByte, InputStream in) throws Exception {
      ByteBuffer buffer = new ByteBuffer();
      // The stream's monitor is held for the whole frame. Every caller passes this.inputStream,
      // which FlushThread also locks, so the drain cannot take bytes from the middle of a frame.
      synchronized(in) {
         byte current;
         do {
            // Bytes before the start byte are discarded. If the stream ends first, readFrameByte
            // throws.
            current = readFrameByte(in);
         } while(current != startByte);

         buffer.appendByte(current);
         byte previous = 0;

         while(true) {
            byte next = readFrameByte(in);
            buffer.appendByte(next);
            // A frame ends only at an ETX that directly follows an ESC. When the byte before that
            // ESC is not also ESC, the end is certain.
            if(next == endByte && current == ESC) {
               if(previous != ESC) {
                  break;
               }

               // Otherwise the run of ESC bytes may be stuffed data, where a pair of ESC stands
               // for one literal ESC. The loop counts further ESC bytes before the last two; an
               // odd count means the whole run is odd, its last ESC is unpaired, and this ETX ends
               // the frame. ESC ESC ESC ETX gives a count of 1 and ends the frame; ESC ESC ETX
               // gives 0, and the 3 is data. Counting stops at the STX at index 0.
               byte[] received = buffer.getBuffer();
               int index = received.length - 4;
               int escapeCount = 0;
               for(; received[index] == ESC; --index) {
                  ++escapeCount;
               }

               if(escapeCount % 2 != 0) {
                  break;
               }
            }

            previous = current;
            current = next;
         }
      }

      byte[] data = buffer.getBuffer();
      return data.length == 0 ? null : data;
   }

   // One byte of a frame; the end of the stream throws, since no frame can end there
   private static byte readFrameByte(InputStream in) throws IOException {
      int value = in.read();
      if(value < 0) {
         throw new IOException("End of stream inside a frame");
      }

      return (byte)value;
   }

   /**
    * Any fingerMode other than 0 writes 3 into byte 7. captureTemplate and captureEnrollTemplate
    * pass only 0 or 3.
    */
   private byte[] buildTemplateCommand(byte seq, int fingerMode) {
      if(fingerMode == 0) {
         templateCommand[7] = 1;
      } else {
         templateCommand[7] = 3;
      }

      return this.wrapCommand(templateCommand, seq);
   }

   /**
    * Chooses the image format by writing bytes 22 and 23 of the shared imageCommand, then frames
    * it. Template_Mode and INVALID_MODE get null, which sendCaptureCommand passes back as a null
    * reply.
    */
   private byte[] buildImageCommand(byte seq, CaptureMode mode, byte compressionRatio) {
      if(mode == CaptureMode.Uncompressed_Mode) {
         imageCommand[22] = 44;
         imageCommand[23] = 0;
         capturing = false;
      } else if(mode == CaptureMode.Compresed_Mode) {
         imageCommand[22] = 60;
         imageCommand[23] = 0;
      } else {
         if(mode != CaptureMode.Wsq_Mode) {
            if(help) {
               Log.e(TAG, "Invalid Command request....! " + mode.toString());
            }

            return null;
         }

         imageCommand[22] = -100;
         imageCommand[23] = compressionRatio;
      }

      return this.wrapCommand(imageCommand, seq);
   }

   /**
    * This blocks until exactly length bytes are read; a failed read is logged and ends the read,
    * which then gives what came before it, or null. It throws when no stream is given.
    */
   private byte[] readBytes(int length, InputStream in) {
      byte[] data;
      if(in == null) {
         throw new RuntimeException("Device is not connected...");
      } else {
         ByteBuffer buffer = new ByteBuffer();
         synchronized(in) {
            int readCount = 0;

            while(readCount < length) {
               try {
                  buffer.appendByte((byte)in.read());
                  ++readCount;
               } catch (Exception ex) {
                  if(help) {
                     Log.d(TAG, "Exception is " + ex);
                  }

                  break;
               }
            }
         }

         data = buffer.getBuffer();
         if(data.length == 0) {
            data = null;
         } else if(help) {
            Log.d(TAG, "Response: " + HexString.bufferToHex(data));
         }

         return data;
      }
   }

   /**
    * Turns a non-negative value into two bytes through its hex text. A value below 256 yields one
    * byte, which goes in the low position; with bigEndian false the pair is then swapped so the
    * low byte comes first. 200 gives {0, -56} and, low byte first, {-56, 0}. 4660 gives {0x12,
    * 0x34} and, low byte first, {0x34, 0x12}.
    */
   private static byte[] intToHexBytes(int value, boolean bigEndian) {
      byte[] result = new byte[2];
      byte[] hexBytes = HexString.hexToBuffer(Integer.toHexString(value));
      if(hexBytes.length == 1) {
         result[1] = hexBytes[0];
      } else {
         result = hexBytes;
      }

      if(!bigEndian) {
         byte first = result[0];
         result[0] = result[1];
         result[1] = first;
      }

      return result;
   }

   /**
    * Reads the device's short answer to a command: exactly three bytes, plus a fourth when the
    * third is ESC, because a stuffed sequence byte takes two. A stream exception is logged and
    * gives null.
    */
   private byte[] readAckOrNak(InputStream in) throws Exception {
      byte[] response = null;

      try {
         ByteBuffer buffer = new ByteBuffer();
         int readCount = 0;
         if(help) {
            Log.d(TAG, "inside in ACKrNAK: ");
         }

         while(true) {
            synchronized(in) {
               byte value = (byte)in.read();
               buffer.appendByte(value);
               ++readCount;
               if(readCount != 3) {
                  continue;
               }

               // an escaped third byte carries one more byte
               if(value == ESC) {
                  buffer.appendByte((byte)in.read());
               }
            }

            response = buffer.getBuffer();
            break;
         }

         if(help) {
            Log.d(TAG, "ACKrNAK: " + HexString.bufferToHex(response));
         }

         if(response.length == 0) {
            response = null;
         }

         return response;
      } catch (Exception ex) {
         if(help) {
            Log.d(TAG, "Exc in ACKrNAK: " + ex);
         }
      }

      return response;
   }

   /**
    * The order of checks decides the code: illegal library -50, not fully activated -51, scanner
    * disabled -52, bad finger mode -13. fingerMode 1 is sent as 3. A reply with 0xFA at byte 3
    * sets ENROLL_FAILED and gives null.
    */
   private byte[] captureEnrollTemplate(OutputStream out, InputStream in, int fingerMode) {
      byte[] template;
      if(!this.gSetup.isLibLegal()) {
         this.returnCode = -50;
         template = null;
      } else if(!this.gSetup.isFullyActivated()) {
         this.returnCode = -51;
         template = null;
      } else if(!this.gSetup.isFpsEnabled()) {
         this.returnCode = -52;
         template = null;
      } else {
         template = new byte[0];
         if(fingerMode != 0 && fingerMode != 1) {
            if(help) {
               Log.d(TAG, "Enroll FPS Failed ");
            }

            this.returnCode = ENROLL_FAILED;
            template = null;
         } else {
            try {
               template = this.sendEnrollCommand(out, in, fingerMode != 0 ? 3 : 0);
               if(template == null) {
                  if(help) {
                     Log.e(TAG, "Exception occoured in l_getFPTemplate ");
                  }

                  this.captureMode = CaptureMode.INVALID_MODE;
                  this.returnCode = FAILURE;
                  template = null;
               } else {
                  if(help && template != null && template.length > 2) {
                     Log.d(TAG, "Resp l_getFPTemplate Data is :\n" + HexString.bufferToHex(template, 0, 2));
                  }

                  // Byte 3 of the returned payload equal to 0xFA marks a failed enrolment. Any
                  // other value is accepted as a template.
                  if(!HexString.bufferToHex(template, 3, 1).equalsIgnoreCase("FA")) {
                     if(help) {
                        Log.d(TAG, "Enroll FPS Success ");
                     }
                  } else {
                     if(help) {
                        Log.d(TAG, "Enroll FPS Failed ");
                     }

                     this.returnCode = ENROLL_FAILED;
                     template = null;
                  }
               }
            } catch (Exception ex) {
               if(help) {
                  Log.d(TAG, "Exception in Capture " + ex);
               }

               this.returnCode = FAILURE;
            }
         }
      }

      return template;
   }

   /**
    * Receives the reply frames of an image command. Frames with a marker other than MARK_LAST are
    * appended to imageBuffer; a MARK_LAST frame restarts it with its trimmed contents. Afterwards
    * the kept raw frame is parsed: a timeout sets TIME_OUT, otherwise the template from
    * bGetMinutiaeData, or one cut from the frame, is returned. Any read error clears the shared
    * results and returns null.
    */
   private byte[] receiveResponseData(OutputStream out, InputStream in, CaptureMode mode) throws Exception {
      boolean hasNextPacket = false;
      this.imageBuffer = new ByteBuffer();
      int packetNumber = 0;
      int storedCount = 0;
      retries = 0;
      ++this.count;

      try {
         do {
            if(help) {
               Log.e(TAG, ">>>>>>>>>>>>> Receiving DATA START ");
            }

            byte[] frame = this.readFrame(STX, ETX, in);
            if(frame.length == 0 || frame == null) {
               if(help) {
                  Log.e(TAG, "NO DATA RECEIVED THROWING RUNTIME EXCEPTION ");
               }

               throw new RuntimeException("Not able to receive Response");
            }

            if(help) {
               Log.d(TAG, ">>>>>>>>>>>>> Received Data START\n" + HexString.bufferToHex(frame));
            }

            if(help) {
               Log.e(TAG, ">>>>>>>>>>>>> Received Data DONE");
            }

            // The first frame longer than 25 bytes is kept, but any frame of 25 bytes or fewer
            // replaces it. A short frame arriving later is therefore what gets parsed at the end.
            if(frame.length > 25) {
               if(storedCount < 1) {
                  this.rawResponse = frame;
                  ++storedCount;
               }
            } else {
               this.rawResponse = frame;
            }

            // Byte 7 of the raw frame selects a status report. A value of 1 carries the finger
            // position in byte 10; -128 or 64 carry a quality byte there. These positions are
            // counted in the still-stuffed frame.
            if(frame[7] == 1) {
               this.fingerPosition = frame[10];
            } else if(frame[7] == -128 || frame[7] == 64) {
               this.rawQuality = frame[10];
               if(help) {
                  Log.d(TAG, "print value of bytequality" + this.rawQuality);
               }

               // Quality is scaled from 0 to 255 down to 0 to 100 and truncated. A raw byte of
               // -52, which is 204 unsigned, gives 204 / 255 × 100 = 80.
               this.quality = (int)((this.rawQuality & 255) / 255.0F * 100.0F);
            }

            // The body between the marker and the closing ESC ETX unstuffs into a sequence byte,
            // the payload and two CRC bytes.
            byte marker = frame[1];
            byte[] stuffed = new byte[frame.length - 4];
            System.arraycopy(frame, 2, stuffed, 0, stuffed.length);
            byte[] unstuffed = unstuffBytes(stuffed);
            if(help) {
               Log.d(TAG, "Unstuffed Response New : " + HexString.bufferToHex(unstuffed, 0, 5));
            }

            // The CRC is recomputed over the payload alone, without the sequence byte. It is
            // compared with the two trailing bytes in the order computeCrc produces them.
            byte[] crcData = new byte[unstuffed.length - 3];
            System.arraycopy(unstuffed, 1, crcData, 0, crcData.length);
            byte[] crc = computeCrc(crcData);
            if(crc[0] == unstuffed[unstuffed.length - 2] && crc[1] == unstuffed[unstuffed.length - 1]) {
               this.sendAck(unstuffed[0], out, in);
               retries = 0;
               if(help) {
                  Log.d(TAG, "CRC OK : <" + packetNumber + "> Packet Over");
               }

               byte command = unstuffed[1];
               // Markers MARK_MORE_1 and MARK_MORE_2 end the loop unless the command byte is
               // CMD_END. Any other marker keeps reading.
               if(!hasMorePackets(marker) && command != CMD_END) {
                  hasNextPacket = false;
               } else {
                  hasNextPacket = true;
               }

               if(help) {
                  Log.i(TAG, "hasNextPacket: " + hasNextPacket);
               }

               byte[] payload = new byte[unstuffed.length - 3];
               System.arraycopy(unstuffed, 1, payload, 0, payload.length);
               // A MARK_LAST marker restarts imageBuffer, and its payload goes through
               // processPacket, which cuts off the template part. Frames with any other marker
               // are appended whole.
               if(marker != MARK_LAST) {
                  ++packetNumber;
                  if(help) {
                     Log.d(TAG, "Packet : " + packetNumber);
                  }

                  this.imageBuffer.appendBytes(payload);
                  packetCount = this.totalSize / 1024 + 1;
                  packetIndex = packetNumber;
               } else {
                  packetNumber = 1;
                  this.imageBuffer = new ByteBuffer();
                  if(mode == CaptureMode.Wsq_Mode) {
                     if(help) {
                        Log.e(TAG, ">>>>> Modified for Wsq_Mode ");
                     }

                     // In WSQ mode the MARK_LAST payload is trimmed by processPacket, 24 more
                     // bytes are dropped, and only the rest becomes the image.
                     byte[] processed = this.processPacket(payload, false, false);
                     byte[] wsqData = new byte[processed.length - 24];
                     System.arraycopy(processed, 24, wsqData, 0, wsqData.length);
                     this.imageBuffer.appendBytes(wsqData);
                     // With the NIST option, 10 more bytes are dropped and a fixed header built
                     // from a hex literal is put in front. The buffer is rebuilt so that the
                     // header comes first.
                     if(nistHeader) {
                        byte[] wsqBody = new byte[wsqData.length - 10];
                        System.arraycopy(wsqData, 10, wsqBody, 0, wsqBody.length);
                        byte[] header = HexString.hexToBuffer("FFA0FFA8007a4e4953545f434f4d20390a5049585f5749445448203235360a5049585f484549474854203430300a5049585f444550544820380a505049203530300a4c4f53535920310a434f4c4f52535041434520475241590a434f4d5052455353494f4e205753510a5753515f4249545241544520302e373530303030");
                        this.imageBuffer = new ByteBuffer();
                        this.imageBuffer.appendBytes(header);
                        this.imageBuffer.appendBytes(wsqBody);
                     }
                  } else {
                     if(help) {
                        Log.e(TAG, ">>>>> Original Code");
                     }

                     this.imageBuffer.appendBytes(this.processPacket(payload, false, false));
                  }
               }
            } else {
               // A bad frame gets a NAK, so the device can resend it, up to three times in a row.
               // The fourth consecutive bad frame is acknowledged anyway and its data is dropped.
               // A bad frame also leaves hasNextPacket as the last good frame set it, which is
               // false if none has arrived yet.
               if(retries >= 3) {
                  this.sendAck(unstuffed[0], out, in);
                  retries = 0;
               } else {
                  this.sendNak(unstuffed[0], out, in);
                  ++retries;
               }

               if(help) {
                  Log.d(TAG, "CRC Failed : " + packetNumber);
               }
            }
         } while(hasNextPacket);

         this.asyncData = false;
      } catch (IOException ex) {
         if(help) {
            Log.e(TAG, ">>> >> > IOException in recvResponseData_new " + ex);
            ex.printStackTrace();
         }

         // An IOException, for example a stream ending inside a frame, clears imageBuffer,
         // rawResponse, fpTemplate and quality so that no earlier result survives. The general
         // catch below does the same.
         this.imageBuffer = new ByteBuffer();
         this.rawResponse = null;
         fpTemplate = null;
         this.quality = 0;
         this.asyncData = false;
         return null;
      } catch (Exception ex) {
         if(help) {
            Log.e(TAG, ">>> >> > Exception in recvResponseData_new " + ex);
            ex.printStackTrace();
         }

         this.imageBuffer = new ByteBuffer();
         this.rawResponse = null;
         fpTemplate = null;
         this.quality = 0;
         this.asyncData = false;
         return null;
      }

      this.asyncData = false;
      byte[] result;

      try {
         // The kept raw frame is unstuffed whole, leaving STX, the marker and the sequence byte in
         // front of the payload.
         byte[] responseCopy = new byte[this.rawResponse.length];
         System.arraycopy(this.rawResponse, 0, responseCopy, 0, this.rawResponse.length);
         result = unstuffBytes(responseCopy);
         String responseStart = HexString.bufferToHex(result, 0, 5);
         if(help) {
            Log.d(TAG, "<><><> <><> <> Data in resp: " + responseStart);
         }

         if(result != null && result[4] == 5 && result[5] == 0 && result[6] == -6) {
            if(help) {
               Log.e(TAG, ">>> >> > Timeout has Occourred");
            }

            this.returnCode = TIME_OUT;
         } else {
            // When bGetMinutiaeData finds a template, which is fpTemplate for the image modes,
            // that template replaces the parsed frame as the return value.
            byte[] minutiae = this.bGetMinutiaeData();
            if(result != null && minutiae != null) {
               if(help) {
                  Log.e(TAG, ">>> >> > Just returning back");
               }

               result = minutiae;
            } else {
               // Otherwise the template is located after the 5-byte pattern FF FF FF FF 6E within
               // the first 25 bytes, and the hex index is halved to a byte index. A pattern at hex
               // index 10 (byte 5) gives (10 + 10) / 2 = 10, the first byte after it, where a
               // two-byte length starts. If the pattern is absent, indexOf is -1 and the offset
               // becomes 4.
               int offset = (HexString.bufferToHex(result, 0, 25).indexOf("FFFFFFFF6E") + 10) / 2;
               if(help) {
                  Log.e(TAG, "Current offset 1 : " + offset);
               }

               if(help) {
                  Log.e(TAG, "Current resp Length: " + result.length);
               }

               int templateLength = readLengthField(result, offset, false);
               if(help) {
                  Log.d(TAG, "Current data at offset: " + HexString.bufferToHex(result, 0, offset));
               }

               offset += 2;
               int endOffset = offset + templateLength;
               if(help) {
                  Log.e(TAG, "Current offset 2 : " + endOffset);
               }

               if(help) {
                  Log.d(TAG, "========\nFinal Packet Data upto offset : \n" + HexString.bufferToHex(result, 0, 7));
               }

               // The result is cut so it ends where the template ends, at offset + 2 + length, by
               // going through hex text and back.
               result = HexString.hexToBuffer(HexString.bufferToHex(result, 0, endOffset));
               if(help) {
                  Log.e(TAG, ">>>>>>>>> Returning Template.......!");
               }
            }
         }
      } catch (Exception ex) {
         if(help) {
            Log.e(TAG, "Exception in parsing data recvResponseData_new : " + ex);
         }

         if(help) {
            ex.printStackTrace();
         }

         // A parse failure returns null and clears imageBuffer and rawResponse.
         this.imageBuffer = new ByteBuffer();
         this.rawResponse = null;
         result = this.rawResponse;
      }

      return result;
   }

   /**
    * Builds the image command for the given mode with the current shared sequence, drains stale
    * input, then sends it and collects the reply through receiveResponseData.
    */
   private byte[] sendCaptureCommand(OutputStream out, InputStream in, CaptureMode mode, byte compressionRatio) throws Exception {
      byte[] command = this.buildImageCommand(sequence, mode, compressionRatio);
      byte[] response;
      if(command == null) {
         response = null;
      } else {
         this.flushJunkData();
         if(help) {
            Log.e(TAG, ">>> The Command is :\n" + HexString.bufferToHex(command));
         }

         response = this.sendPacketsMode(new byte[][]{command}, sequence, out, in, mode);
      }

      return response;
   }

   /**
    * Template capture for bFpsCaptureTemplate. The config must give 0 or 1 fingers (sent as finger
    * mode 0 or 3) and a timeout of 0 to 120, which is written into the shared templateCommand. It
    * returns the payload from receiveResponse with returnCode SUCCESS. Otherwise it returns null
    * with FAILURE, TIME_OUT (byte 3 of the payload is 0xFA) or PARAMETER_ERROR.
    */
   private byte[] captureTemplate(OutputStream out, InputStream in, FpsConfig config) {
      byte[] template = null;
      int fingerMode = 0;
      if(help) {
         Log.d(TAG, "bFPsCaptureTemplate ");
      }

      boolean validFingerCount = config.getNoOfFinger() == 0 || config.getNoOfFinger() == 1;
      if(validFingerCount && config.getTimeOut() >= 0 && config.getTimeOut() <= 120) {
         byte[] response;
         try {
            if(config.getNoOfFinger() != 0) {
               fingerMode = 3;
            }

            if(config.getTimeOut() > 0) {
               templateCommand[4] = config.timeOut;
            } else {
               templateCommand[4] = 0;
            }

            this.captureMode = CaptureMode.Template_Mode;
            response = this.sendEnrollCommand(out, in, fingerMode);
            if(response == null) {
               if(help) {
                  Log.e(TAG, "Exception occoured in l_getFPTemplate ");
               }

               this.imageBuffer = new ByteBuffer();
               this.captureMode = CaptureMode.INVALID_MODE;
               this.returnCode = FAILURE;
               return template;
            }

            if(help && response != null && response.length > 2) {
               Log.d(TAG, "Resp l_getFPTemplate Data is :\n" + HexString.bufferToHex(response, 0, 2));
            }

            if(HexString.bufferToHex(response, 3, 1).equalsIgnoreCase("FA")) {
               if(help) {
                  Log.d(TAG, "Enroll FPS Time out occured");
               }

               this.captureMode = CaptureMode.INVALID_MODE;
               this.returnCode = TIME_OUT;
               return template;
            }

            if(help) {
               Log.d(TAG, "Enroll FPS Success");
            }

            this.captureMode = CaptureMode.Template_Mode;
            this.returnCode = SUCCESS;
         } catch (Exception ex) {
            if(help) {
               Log.d(TAG, "Exception in Capture " + ex);
            }

            this.captureMode = CaptureMode.INVALID_MODE;
            this.returnCode = FAILURE;
            return template;
         }

         if(help) {
            Log.d(TAG, "Recv fpscapture" + HexString.bufferToHex(response));
         }

         this.returnCode = SUCCESS;
         template = response;
      } else {
         if(help) {
            Log.d(TAG, "Parameter Error ");
         }

         this.captureMode = CaptureMode.INVALID_MODE;
         this.returnCode = PARAMETER_ERROR;
      }

      return template;
   }

   /**
    * Receives the reply frames of a template or verify command, with the same CRC, ACK and NAK
    * handling as receiveResponseData. CMD_END payloads are skipped. Every other payload goes to
    * processPacket, which refreshes fpTemplate and quality unless skipTemplate is set. The method
    * returns templateData; errors clear rawResponse, fpTemplate and quality and return null.
    */
   private byte[] receiveResponse(OutputStream out, InputStream in, boolean skipTemplate) throws Exception {
      byte[] result = null;
      ByteBuffer buffer = new ByteBuffer();
      retries = 0;
      int packetNumber = 0;
      boolean hasNextPacket = false;

      try {
         do {
            byte[] frame = this.readFrame(STX, ETX, in);
            if(frame.length == 0 || frame == null) {
               throw new RuntimeException("Not able to receive Sagem Response");
            }

            if(help) {
               Log.d(TAG, "Got STX & ETX ");
            }

            if(help) {
               Log.d(TAG, "Respnse " + HexString.bufferToHex(frame));
            }

            if(frame[7] == 1) {
               this.fingerPosition = frame[10];
            } else if(frame[7] == -128 || frame[7] == 64) {
               this.rawQuality = frame[10];
               if(help) {
                  Log.d(TAG, "print value of bytequality" + this.rawQuality);
               }

               this.quality = (int)((this.rawQuality & 255) / 255.0F * 100.0F);
            }

            byte marker = frame[1];
            byte[] stuffed = new byte[frame.length - 4];
            System.arraycopy(frame, 2, stuffed, 0, stuffed.length);
            byte[] unstuffed = unstuffBytes(stuffed);
            byte[] crcData = new byte[unstuffed.length - 3];
            System.arraycopy(unstuffed, 1, crcData, 0, crcData.length);
            byte[] crc = computeCrc(crcData);
            if(crc[0] == unstuffed[unstuffed.length - 2] && crc[1] == unstuffed[unstuffed.length - 1]) {
               this.sendAck(unstuffed[0], out, in);
               retries = 0;
               if(help) {
                  Log.d(TAG, "CRC OK : " + packetNumber);
               }

               byte command = unstuffed[1];
               if(!hasMorePackets(marker) && command != CMD_END) {
                  hasNextPacket = false;
               } else {
                  hasNextPacket = true;
               }

               if(command != CMD_END) {
                  byte[] payload = new byte[unstuffed.length - 3];
                  System.arraycopy(unstuffed, 1, payload, 0, payload.length);
                  if(marker != MARK_LAST) {
                     ++packetNumber;
                     buffer.appendBytes(payload);
                     packetCount = this.totalSize / 1024 + 1;
                     packetIndex = packetNumber;
                     this.templateData = payload;
                     this.processPacket(payload, true, skipTemplate);
                  } else {
                     // A MARK_LAST payload passes through processPacket with keepPacket true, so
                     // it is not trimmed, and it does not replace templateData.
                     buffer.appendBytes(this.processPacket(payload, true, skipTemplate));
                     packetNumber = 1;
                  }
               }
            } else {
               if(retries >= 3) {
                  this.sendAck(unstuffed[0], out, in);
                  retries = 0;
               } else {
                  this.sendNak(unstuffed[0], out, in);
                  ++retries;
               }

               if(help) {
                  Log.d(TAG, "CRC Failed : " + packetNumber);
               }
            }
         } while(hasNextPacket);

         this.asyncData = false;
         if(help) {
            Log.d(TAG, "recvResponse1 asyndata liblog1" + this.asyncData);
         }
      } catch (Exception ex) {
         if(help) {
            Log.e(TAG, ">>> >> > IOException in l_recvResponseData1 " + ex);
            ex.printStackTrace();
         }

         this.rawResponse = null;
         fpTemplate = null;
         this.quality = 0;
         this.asyncData = false;
         return result;
      }

      this.asyncData = false;
      if(help) {
         Log.d(TAG, "recvResponse1 asyndata liblog2" + this.asyncData);
      }

      result = this.templateData;
      return result;
   }

   /**
    * This writes data and, when responseLength is positive, reads exactly that many bytes. It
    * returns an empty array when no reply is asked for, and null when the write or read throws.
    */
   private byte[] sendAndReceive(String description, byte[] data, byte responseLength, OutputStream out, InputStream in) {
      ByteBuffer buffer = new ByteBuffer();
      byte[] response = null;

      try {
         out.write(data);
         out.flush();
         if(help) {
            Log.e(TAG, ">>>>>>> Sent Length: " + data.length);
         }

         if(help) {
            Log.e(TAG, "Sent data : " + HexString.bufferToHex(data));
         }

         // responseLength is a byte, so at most 127 reply bytes can be read this way.
         if(responseLength > 0) {
            for(byte i = 0; i < responseLength; i++) {
               buffer.appendByte((byte)in.read());
            }

            response = buffer.getBuffer();
            if(help) {
               Log.d(TAG, "Response: " + HexString.bufferToHex(response));
            }

            return response;
         }

         if(help) {
            Log.d(TAG, "Not reading any Response");
         }

         response = buffer.getBuffer();
      } catch (IOException ex) {
         if(help) {
            Log.e(TAG, "...Exc in Sending: " + ex);
         }
      } catch (NumberFormatException ex) {
         if(help) {
            Log.e(TAG, "...no excep Exc in Sending: " + ex);
         }
      } catch (Exception ex) {
         if(help) {
            Log.e(TAG, "...Exception Caught " + ex);
         }
      }

      return response;
   }

   /**
    * Builds the single-frame verify request for the templates in the vector. Each template becomes
    * a block of the 6-byte isoHeader, its length (low byte first) and its data. An 8-byte header
    * carries the timeout and a block length. The whole request is framed with sequence byte, CRC,
    * stuffing and marker 97, in the same layout wrapCommand produces.
    */
   private byte[] buildVerifyCommand(Vector vector, byte seq, FpsConfig config) {
      if(help) {
         Log.d(TAG, "Inside verify FP ");
      }

      if(help) {
         Log.d(TAG, "v: " + vector);
      }

      byte[][] blocks = new byte[vector.size()][];
      // In the header, byte 0 holds the timeout, byte 2 is 5, byte 5 is 63, and bytes 6 and 7 hold
      // a block length.
      byte[] header = new byte[8];
      header[2] = 5;
      header[5] = 63;
      byte[] isoHeader = new byte[6];
      isoHeader[0] = 64;
      isoHeader[1] = 2;
      isoHeader[4] = 1;
      isoHeader[5] = 110;
      isoHeader[3] = -1;
      byte[] blockSize = null;
      int totalLength = 0;

      for(int i = 0; i < vector.size(); ++i) {
         byte[] template = (byte[])vector.elementAt(i);
         if(help) {
            Log.d(TAG, "template is : " + HexString.bufferToHex(template));
         }

         int length = template.length;
         if(help) {
            Log.d(TAG, "Int to Hex " + Integer.toHexString(template.length));
         }

         if(help) {
            Log.d(TAG, "template length is : " + length);
         }

         byte[] sizeBytes = intToHexBytes(length, false);
         if(help) {
            Log.d(TAG, "template size is : " + HexString.bufferToHex(sizeBytes));
         }

         totalLength = totalLength + length + 8;
         blocks[i] = new byte[length + 8];
         blocks[i][0] = isoHeader[0];
         blocks[i][1] = isoHeader[1];
         blocks[i][2] = isoHeader[2];
         blocks[i][3] = isoHeader[3];
         blocks[i][4] = isoHeader[4];
         blocks[i][5] = isoHeader[5];
         blocks[i][6] = sizeBytes[0];
         blocks[i][7] = sizeBytes[1];
         System.arraycopy(template, 0, blocks[i], 8, length);
         if(help) {
            Log.d(TAG, "data in loop  is : " + HexString.bufferToHex(blocks[i]));
         }

         blockSize = intToHexBytes(blocks[i].length, false);
         if(help) {
            Log.d(TAG, "templatesize2  is : " + HexString.bufferToHex(blockSize));
         }
      }

      header[0] = config.getTimeOut();
      if(help) {
         Log.d(TAG, "Verify time out is : " + config.getTimeOut());
      }

      header[1] = 0;
      // Bytes 6 and 7 take the size of the last block built. That is the only block when one
      // template is passed, as verifyFingerTemplate does.
      header[6] = blockSize[0];
      header[7] = blockSize[1];
      if(help) {
         Log.d(TAG, "ISOTemp loop  is : " + HexString.bufferToHex(isoHeader));
      }

      // The length field counts the blocks plus the 8 header bytes. It is computed high byte first
      // and stored low byte first at bytes 4 and 5. One 300-byte template gives a 308-byte block
      // and a field of 316.
      byte[] totalLengthBytes = intToHexBytes(totalLength + 8, true);
      if(help) {
         Log.d(TAG, "totlen  is : " + HexString.bufferToHex(totalLengthBytes));
      }

      // Room for 14 fixed bytes (STX, marker, sequence, 32, two length bytes and the 8-byte
      // header), then the blocks and 2 CRC bytes.
      byte[] command = new byte[totalLength + 6 + 10];
      if(help) {
         Log.d(TAG, "findata  length is : " + command.length);
      }

      command[0] = STX;
      command[1] = 97;
      command[2] = seq;
      command[3] = 32;
      command[4] = totalLengthBytes[1];
      command[5] = totalLengthBytes[0];
      if(help) {
         Log.d(TAG, "HERD2  length is : " + HexString.bufferToHex(header));
      }

      System.arraycopy(header, 0, command, 6, header.length);
      if(help) {
         Log.d(TAG, "findata  is : " + HexString.bufferToHex(command));
      }

      int offset = 14;

      for(int i = 0; i < vector.size(); ++i) {
         System.arraycopy(blocks[i], 0, command, offset, blocks[i].length);
         offset += blocks[i].length;
      }

      if(help) {
         Log.d(TAG, "findata  is :" + HexString.bufferToHex(command));
      }

      byte[] crc = null;
      // The CRC covers everything from byte 3 (the 32) to the end of the blocks, leaving out STX,
      // the marker and the sequence.
      int crcLength = offset - 3;

      try {
         byte[] crcData = new byte[crcLength];
         System.arraycopy(command, 3, crcData, 0, crcData.length);
         crc = computeCrc(crcData);
      } catch (Exception ex) {
         if(help) {
            Log.d(TAG, "Exc : " + ex);
         }

         System.out.println("Exc :" + ex);
      }

      command[offset] = crc[0];
      command[offset + 1] = crc[1];
      // The unframed body is the sequence byte, the payload and the CRC: offset bytes starting at
      // index 2. The STX and marker written at indexes 0 and 1 are left out here and written again
      // around the stuffed body.
      byte[] body = new byte[offset];
      System.arraycopy(command, 2, body, 0, body.length);
      byte[] stuffed = stuffBytes(body);
      byte[] frame = new byte[stuffed.length + 4];
      System.arraycopy(stuffed, 0, frame, 2, stuffed.length);
      frame[0] = STX;
      frame[1] = 97;
      frame[frame.length - 2] = ESC;
      frame[frame.length - 1] = ETX;
      return frame;
   }

   /**
    * Builds the verify request, drains stale input and sends it. It returns the payload from
    * receiveResponse, with template extraction skipped.
    */
   private byte[] verifyVector(Vector vector, OutputStream out, InputStream in, FpsConfig config) throws Exception {
      byte[] command = this.buildVerifyCommand(vector, sequence, config);
      this.flushJunkData();
      if(help) {
         Log.d(TAG, "Verify FP Command: " + HexString.bufferToHex(command));
      }

      return this.sendPacketsAwaitAck(new byte[][]{command}, sequence, out, in, true);
   }

   // Frames a command: sequence byte, payload and CRC, byte-stuffed between STX and ESC ETX
   private byte[] wrapCommand(byte[] command, byte seq) {
      byte[] packet = new byte[command.length + 3];
      packet[0] = seq;
      System.arraycopy(command, 0, packet, 1, command.length);
      // The CRC covers only the command, not the sequence byte placed before it.
      byte[] crc = computeCrc(command);
      packet[packet.length - 2] = crc[0];
      packet[packet.length - 1] = crc[1];
      byte[] stuffed = stuffBytes(packet);
      byte[] frame = new byte[stuffed.length + 2 + 2];
      frame[0] = STX;
      frame[1] = 97;
      System.arraycopy(stuffed, 0, frame, 2, stuffed.length);
      frame[frame.length - 2] = ESC;
      frame[frame.length - 1] = ETX;
      return frame;
   }

   /**
    * Parses a payload that carries a template and may trim it off. Bytes 1 and 2 give totalSize,
    * low byte first. Unless the payload shows the timeout status or skipTemplate is set, the
    * template after the FF FF FF FF 6E pattern is copied into the static fpTemplate, and its byte
    * 26 into quality. With keepPacket false the payload is cut to what follows the template.
    * Exceptions are only logged, and the payload is returned as it stood.
    */
   private byte[] processPacket(byte[] packet, boolean keepPacket, boolean skipTemplate) {
      try {
         // Example: packet[1] = 0x88 and packet[2] = 0x13 read as 0x1388, a totalSize of 5000 and
         // a packetCount of 5.
         this.totalSize = Integer.parseInt(HexString.bufferToHex(new byte[]{packet[2], packet[1]}), 16);
         if(help) {
            Log.d(TAG, "ProcessPacket totalSize : " + this.totalSize);
         }

         packetCount = this.totalSize / 1024 + 1;
         packetIndex = 1;
         if(packet != null && packet[4] == 5 && packet[5] == 0 && packet[6] == -6) {
            if(help) {
               Log.e(TAG, ">>> >> processPacket > Timeout has Occourred");
            }

            this.returnCode = TIME_OUT;
         } else if(!skipTemplate) {
            // Only the first 20 bytes are searched. The offset lands just after the pattern, where
            // a two-byte template length starts, low byte first.
            int offset = (HexString.bufferToHex(packet, 0, 20).indexOf("FFFFFFFF6E") + 10) / 2;
            if(help) {
               Log.e(TAG, "ProcessPacket offset : " + offset);
            }

            if(help) {
               Log.e(TAG, "ProcessPacket Data Length: " + packet.length);
            }

            if(help) {
               Log.e(TAG, "ProcessPacket Data Received at ZERO   : " + HexString.bufferToHex(packet));
            }

            if(help) {
               Log.d(TAG, "ProcessPacket Data at offset : " + HexString.bufferToHex(packet, offset, 20));
            }

            fpTemplate = new byte[readLengthField(packet, offset, false)];
            offset += 2;
            System.arraycopy(packet, offset, fpTemplate, 0, fpTemplate.length);
            if(help) {
               Log.e(TAG, "ProcessPacket Current offset : " + offset);
            }

            if(help) {
               Log.e(TAG, "ProcessPacket Current fpTemplate Length : " + fpTemplate.length);
            }

            if(help) {
               Log.d(TAG, "ProcessPacket Current fpTemplate : " + HexString.bufferToHex(fpTemplate));
            }

            String qualityHex = String.format("%X", fpTemplate[26]);
            // Byte 26 of the template is signed, so it overwrites the scaled frame quality, and
            // values above 127 come out negative.
            this.quality = fpTemplate[26];
            if(!keepPacket) {
               if(help) {
                  Log.e(TAG, "ProcessPacket Current Quality : " + qualityHex + ", Val: " + fpTemplate[26]);
               }

               // The image data starts a few bytes past the end of the template: 7 bytes past when
               // the bytes 7 and 8 past the end are 0 and 10, otherwise 3. With an offset of 12
               // after the length bytes and a 250-byte template, the end is at 262 and the cut
               // falls at 269 or 265.
               int dataOffset = offset + fpTemplate.length;
               if(packet[dataOffset + 7] == 0 && packet[dataOffset + 8] == 10) {
                  dataOffset += 7;
               } else {
                  dataOffset += 3;
               }

               byte[] trailer = new byte[12];
               System.arraycopy(packet, dataOffset, trailer, 0, trailer.length);
               byte[] remaining = new byte[packet.length - dataOffset];
               System.arraycopy(packet, dataOffset, remaining, 0, remaining.length);
               packet = remaining;
            }
         }
      } catch (Exception ex) {
         if(help) {
            Log.e(TAG, "Ignore Exception during verify template ");
            Log.e(TAG, "Exception in ProcessPacket " + ex);
            ex.printStackTrace();
         }
      }

      return packet;
   }

   /**
    * Sends each frame and, once its ACK arrives, reads the reply frames with receiveMorePackets.
    * The return value is the last raw frame of the last exchange.
    */
   private byte[] sendPackets(byte[][] frames, byte seq, OutputStream out, InputStream in) throws Exception {
      for(int i = 0; i < frames.length; ++i) {
         if(help) {
            Log.d(TAG, "resp12 and 13 ");
         }

         byte[] frame = frames[i];
         out.flush();
         if(help) {
            Log.e(TAG, "SendFpPackets Command :\n" + HexString.bufferToHex(frame));
         }

         out.write(frame);
         // The device's reply is read only after the frame has been acknowledged.
         // A NAK or another sequence number leaves no reply, not the one before it.
         this.lastResponse = null;
         if(this.checkAck(seq, in)) {
            this.lastResponse = this.receiveMorePackets(out, in);
         }
      }

      return this.lastResponse;
   }

   /**
    * Works like sendPackets, but clears fpTemplate to an empty array before each exchange. It
    * collects the reply through receiveResponseData and returns that method's parsed result.
    */
   private byte[] sendPacketsMode(byte[][] frames, byte seq, OutputStream out, InputStream in, CaptureMode mode) throws Exception {
      for(int i = 0; i < frames.length; ++i) {
         byte[] frame = frames[i];
         out.flush();
         out.write(frame);
         fpTemplate = new byte[0];
         // A NAK or another sequence number leaves no reply, not the one before it.
         this.lastResponse = null;
         if(this.checkAck(seq, in)) {
            this.lastResponse = this.receiveResponseData(out, in, mode);
         }
      }

      return this.lastResponse;
   }

   /**
    * Variant for template and verify commands. It waits 50 ms after flushing, before each write,
    * and collects the reply with receiveResponse.
    */
   private byte[] sendPacketsAwaitAck(byte[][] frames, byte seq, OutputStream out, InputStream in, boolean skipTemplate) throws Exception {
      for(int i = 0; i < frames.length; ++i) {
         if(help) {
            Log.e(TAG, "Packet i: " + i + "\n" + HexString.bufferToHex(frames[i]));
         }

         byte[] frame = frames[i];
         out.flush();
         SystemClock.sleep(50L);
         out.write(frame);
         // A NAK or another sequence number leaves no reply, not the one before it.
         this.lastResponse = null;
         if(this.checkAck(seq, in)) {
            if(help) {
               Log.d(TAG, "ack rcvd");
            }

            this.lastResponse = this.receiveResponse(out, in, skipTemplate);
         }
      }

      return this.lastResponse;
   }

   /**
    * Uncompressed-image capture. It follows the compressed path, but sends the Uncompressed_Mode
    * command.
    */
   private int captureUncompressedImage(OutputStream out, InputStream in, byte[] dataBuf, FpsConfig config) {
      int result = FAILURE;
      capturing = false;

      byte timeOutValid;
      if(config.getTimeOut() >= 0 && config.getTimeOut() <= 120) {
         timeOutValid = 1;
      } else {
         timeOutValid = 0;
      }

      if(timeOutValid != 1) {
         if(help) {
            Log.d(TAG, "Parameter error");
         }

         this.captureMode = CaptureMode.INVALID_MODE;
         return PARAMETER_ERROR;
      }

      byte[] response;
      try {
         if(config.getTimeOut() > 0) {
            imageCommand[4] = config.timeOut;
         } else {
            imageCommand[4] = 0;
         }

         this.captureMode = CaptureMode.Uncompressed_Mode;
         response = this.sendCaptureCommand(out, in, CaptureMode.Uncompressed_Mode, (byte)0);
         if(response != null) {
            if(help && response != null && response.length > 7) {
               Log.d(TAG, "Resp l_getFpImage_new Data is :\n" + HexString.bufferToHex(response, 0, 7));
            }

            String statusByte = HexString.bufferToHex(response, 6, 1);
            if(help) {
               Log.d(TAG, "Check 1 resp6 : " + statusByte);
            }

            String statusBytes = HexString.bufferToHex(response, 4, 3);
            if(help) {
               Log.d(TAG, "Check 2 resp6 : " + statusBytes);
            }

            if(statusBytes.equalsIgnoreCase("0500FA")) {
               if(help) {
                  Log.d(TAG, "Uncompressed Enroll FPS Timeout");
               }

               this.imageBuffer = new ByteBuffer();
               this.captureMode = CaptureMode.INVALID_MODE;
               return TIME_OUT;
            }

            if(help) {
               Log.d(TAG, "Uncompressed Enroll FPS Success");
            }

            this.captureMode = CaptureMode.Uncompressed_Mode;
         } else {
            if(help) {
               Log.e(TAG, "Exception occoured in uncmp l_getFpImage_new ");
            }

            this.imageBuffer = new ByteBuffer();
            this.captureMode = CaptureMode.INVALID_MODE;
            return result;
         }
      } catch (Exception ex) {
         if(help) {
            Log.d(TAG, "Exception occoured iGetUncmpImg  " + ex);
            ex.printStackTrace();
         }

         this.captureMode = CaptureMode.INVALID_MODE;
         return result;
      }

      try {
         System.arraycopy(response, 0, dataBuf, 0, response.length);
      } catch (Exception ex) {
         ex.printStackTrace();
         if(help) {
            Log.d(TAG, "Parameter Error  ARRAY OUT BOUND");
         }

         return PARAMETER_ERROR;
      }

      if(help) {
         Log.d(TAG, "recv fpscapture" + HexString.bufferToHex(dataBuf, 0, response.length));
      }

      byte[] minutiae = this.bGetMinutiaeData();
      if(minutiae != null && minutiae.length > 0) {
         result = minutiae.length;
      } else {
         result = this.returnCode;
      }

      return result;
   }

   /**
    * Matching for iFpsVerifyMatch. The probe and the stored templates all carry the 12-byte
    * header, which extractTemplate removes before sendVerifyMatch runs. Results are translated as
    * in verifyMatch.
    */
   private int verifyMatchData(byte[] findTemplate, byte[][] templates, OutputStream out, InputStream in) {
      int templateCount = templates.length;
      byte[][] extracted = new byte[templateCount][];

      for(int i = 0; i < templateCount; ++i) {
         extracted[i] = this.extractTemplate(templates[i]);
      }

      int result = this.sendVerifyMatch(this.extractTemplate(findTemplate), extracted, templateCount, out, in);
      if(result > 0) {
         this.returnCode = SUCCESS;
         if(help) {
            Log.d(TAG, "Verify Match Success ");
         }
      } else if(result == 0) {
         this.returnCode = VERIFYMATCH_INVALID_RESPONSE;
         if(help) {
            Log.d(TAG, "Verify Match Failed ");
         }

         result = VERIFYMATCH_INVALID_RESPONSE;
      } else if(result == -1) {
         this.returnCode = FAILURE;
         if(help) {
            Log.d(TAG, "Invalid Response for Verify Match Operation ");
         }

         result = FAILURE;
      } else if(result == -2) {
         this.returnCode = INVALID_OPERATION;
         if(help) {
            Log.d(TAG, "Verify Match Invalid Operation");
         }

         result = FAILURE;
      } else if(result == -4) {
         this.returnCode = TIME_OUT;
         if(help) {
            Log.d(TAG, "Verify Match Operation timeout.....!");
         }

         result = TIME_OUT;
      } else {
         result = FAILURE;
      }

      return result;
   }

   /**
    * Works like captureAndVerify, but the stored templates are sent as given, with no header
    * removed. Only the newly captured template passes through extractTemplate.
    */
   private int captureAndVerifyMinutiae(byte[][] templates, OutputStream out, InputStream in) {
      int templateCount = templates.length;
      byte[][] copies = new byte[templateCount][];

      for(int i = 0; i < templateCount; ++i) {
         copies[i] = this.copyTemplate(templates[i]);
      }

      byte[] captured = this.captureEnrollTemplate(out, in, 0);
      int result;
      if(captured == null) {
         if(help) {
            Log.e(TAG, "Comparision Template Capture Failed");
         }

         result = this.returnCode;
      } else {
         result = this.sendVerifyMatch(this.extractTemplate(captured), copies, templateCount, out, in);
         if(result > 0) {
            this.returnCode = SUCCESS;
            if(help) {
               Log.d(TAG, "Verify Match Success ");
            }
         } else if(result == 0) {
            this.returnCode = VERIFYMATCH_INVALID_RESPONSE;
            if(help) {
               Log.d(TAG, "Verify Match Failed ");
            }

            result = VERIFYMATCH_INVALID_RESPONSE;
         } else if(result == -1) {
            this.returnCode = FAILURE;
            if(help) {
               Log.d(TAG, "Invalid Response for Verify Match Operation ");
            }

            result = FAILURE;
         } else if(result == -2) {
            this.returnCode = INVALID_OPERATION;
            if(help) {
               Log.d(TAG, "Verify Match Invalid Operation");
            }

            result = FAILURE;
         } else if(result == -4) {
            this.returnCode = TIME_OUT;
            if(help) {
               Log.d(TAG, "Verify Match Operation timeout.....!");
            }

            result = TIME_OUT;
         } else {
            result = FAILURE;
         }
      }

      return result;
   }

   /**
    * Asks the device to resend a frame by echoing its sequence byte in a NAK frame.
    */
   private void sendNak(byte seq, OutputStream out, InputStream in) throws Exception {
      byte[] frame = this.buildNakFrame(seq);
      out.flush();
      out.write(frame);
   }

   /**
    * A NAK frame has the same shape as an ACK frame, with marker 100 in place of 98.
    */
   private byte[] buildNakFrame(byte seq) throws Exception {
      byte[] stuffed = stuffSingleByte(seq);
      byte[] frame = new byte[stuffed.length + 2];
      frame[0] = STX;
      frame[1] = 100;
      System.arraycopy(stuffed, 0, frame, 2, stuffed.length);
      return frame;
   }

   /**
    * Builds the template command with the shared sequence and the finger mode, drains input and
    * sends it. It returns the reply payload; the template is also parsed into fpTemplate.
    */
   private byte[] sendEnrollCommand(OutputStream out, InputStream in, int fingerMode) throws Exception {
      byte[] command = this.buildTemplateCommand(sequence, fingerMode);
      this.flushJunkData();
      if(help) {
         Log.e(TAG, "Command is : " + HexString.bufferToHex(command));
      }

      return this.sendPacketsAwaitAck(new byte[][]{command}, sequence, out, in, false);
   }

   /**
    * Sends one stored template in a verify request. fpData must start with a 12-byte header whose
    * bytes 10 and 11 give the template length (low byte first), followed by the template. In the
    * reply payload, a byte 3 of 0xFA means TIME_OUT, a byte 4 of 1 means SUCCESS, and anything
    * else means FAILURE. A timeout outside 0 to 120 returns PARAMETER_ERROR without changing
    * returnCode.
    */
   private int verifyFingerTemplate(OutputStream out, InputStream in, byte[] fpData, FpsConfig config) {
      int result;
      if(config.getTimeOut() >= 0 && config.getTimeOut() <= 120) {
         try {
            if(help) {
               Log.d(TAG, "fpdata is : " + HexString.bufferToHex(fpData));
            }

            int templateLength = readLengthField(fpData, 10, false);
            if(help) {
               Log.d(TAG, "Length is " + templateLength);
            }

            byte[] template = new byte[templateLength];
            System.arraycopy(fpData, 12, template, 0, templateLength);
            if(help) {
               Log.d(TAG, "Template: " + HexString.bufferToHex(template));
            }

            Vector vector = new Vector<>();
            vector.addElement(template);
            byte[] response = this.verifyVector(vector, out, in, config);
            if(response == null) {
               if(help) {
                  Log.e(TAG, "Exception occoured in l_getFPTemplate ");
               }

               this.imageBuffer = new ByteBuffer();
               this.captureMode = CaptureMode.INVALID_MODE;
               this.returnCode = FAILURE;
               result = FAILURE;
            } else {
               if(help && response != null && response.length > 2) {
                  Log.d(TAG, "Resp l_getFPTemplate Data is :\n" + HexString.bufferToHex(response, 0, 2));
               }

               // A fixed 500 ms pause comes after every reply, before the reply is inspected.
               this.sleep(500);
               if(response[3] == -6) {
                  this.returnCode = TIME_OUT;
                  result = TIME_OUT;
               } else if(response != null && response.length > 4 && response[4] == 1) {
                  if(help) {
                     Log.d(TAG, "Verify FPS Success ");
                  }

                  this.returnCode = SUCCESS;
                  result = SUCCESS;
               } else {
                  if(help) {
                     Log.d(TAG, "Verify FPS Failed ");
                  }

                  this.returnCode = FAILURE;
                  result = FAILURE;
               }
            }
         } catch (Exception ex) {
            if(help) {
               Log.d(TAG, "" + ex);
            }

            this.returnCode = FAILURE;
            result = FAILURE;
         }
      } else {
         result = PARAMETER_ERROR;
      }

      return result;
   }

   /**
    * Creates the task that the flush timer runs after flushDelay.
    */
   private TimerTask createFlushTask() {
      return new FlushStopTask(this);
   }

   /**
    * Stuffs a single byte: 17, 19 and ESC become two bytes each; any other value stays one byte.
    */
   private static byte[] stuffSingleByte(byte value) {
      return stuffBytes(new byte[]{value});
   }

   /**
    * Plain copy of a template, with no header handling.
    */
   private byte[] copyTemplate(byte[] template) {
      int length = template.length;
      byte[] copy = new byte[length];
      System.arraycopy(template, 0, copy, 0, length);
      if(help) {
         Log.d(TAG, "Template: " + HexString.bufferToHex(copy));
      }

      return copy;
   }

   /**
    * Starts a new drain thread and a new timer that runs the flush task after flushDelay
    * milliseconds. Any exception sets returnCode to FAILURE.
    */
   private void startFlushThread() {
      try {
         this.flushThread = new FlushThread();
         this.flushThread.start();
         this.flushTimer = new Timer();
         this.flushTask = this.createFlushTask();
         this.flushTimer.schedule(this.flushTask, this.flushDelay);
      } catch (Exception ex) {
         this.returnCode = FAILURE;
      }

   }

   /**
    * This returns false only for MARK_MORE_1 and MARK_MORE_2.
    */
   private static boolean hasMorePackets(byte marker) {
      return marker != MARK_MORE_1 && marker != MARK_MORE_2;
   }

   /**
    * Strips the 12-byte header: bytes 10 and 11 give the length (low byte first), and that many
    * bytes from index 12 are returned. Header bytes 44 and 1 give 300 bytes starting at index 12.
    */
   private byte[] extractTemplate(byte[] data) {
      int length = readLengthField(data, 10, false);
      if(help) {
         Log.d(TAG, "Length is " + length);
      }

      byte[] template = new byte[length];
      System.arraycopy(data, 12, template, 0, length);
      if(help) {
         Log.d(TAG, "Template: " + HexString.bufferToHex(template));
      }

      return template;
   }

   /**
    * Interrupts the drain thread, cancels the flush timer, drops the references and raises
    * stopFlag. SystemClock.sleep ignores interrupts, so the thread actually ends when it sees
    * stopFlag.
    */
   private void stopFlushThread() {
      try {
         this.flushThread.interrupt();
         this.flushThread = null;
         this.flushTimer.cancel();
         this.flushTask = null;
         this.flushTimer = null;
         this.flushThread = null;
         this.stopFlag = true;
      } catch (Exception ex) {
         this.returnCode = FAILURE;
      }

   }

   /**
    * Reads reply frames with the same CRC and retry handling as receiveResponseData. It returns
    * the last frame read, still stuffed and framed. The MARK_LAST payload still passes through
    * processPacket, which updates totalSize, fpTemplate and quality.
    */
   private byte[] receiveMorePackets(OutputStream out, InputStream in) throws Exception {
      int hasNextPacket = 0;
      ByteBuffer buffer = new ByteBuffer();
      int packetNumber = 0;
      retries = 0;

      try {
         byte[] frame;
         do {
            frame = this.readFrame(STX, ETX, in);
            if(frame.length == 0 || frame == null) {
               throw new RuntimeException("Not able to receive Sagem Response");
            }

            if(help) {
               Log.d(TAG, "Got STX & ETX ");
            }

            if(help) {
               Log.d(TAG, "Respnse " + HexString.bufferToHex(frame));
            }

            byte marker = frame[1];
            byte[] stuffed = new byte[frame.length - 4];
            System.arraycopy(frame, 2, stuffed, 0, stuffed.length);
            byte[] unstuffed = unstuffBytes(stuffed);
            byte[] crcData = new byte[unstuffed.length - 3];
            System.arraycopy(unstuffed, 1, crcData, 0, crcData.length);
            byte[] crc = computeCrc(crcData);
            if(crc[0] == unstuffed[unstuffed.length - 2] && crc[1] == unstuffed[unstuffed.length - 1]) {
               this.sendAck(unstuffed[0], out, in);
               retries = 0;
               byte command = unstuffed[1];
               hasNextPacket = !hasMorePackets(marker) && command != CMD_END ? 0 : 1;
               if(command != CMD_END) {
                  byte[] payload = new byte[unstuffed.length - 3];
                  System.arraycopy(unstuffed, 1, payload, 0, payload.length);
                  if(marker != MARK_LAST) {
                     ++packetNumber;
                     buffer.appendBytes(payload);
                     packetCount = this.totalSize / 1024 + 1;
                     packetIndex = packetNumber;
                  } else {
                     packetNumber = 1;
                     buffer.appendBytes(this.processPacket(payload, false, false));
                  }
               }
            } else if(retries >= 3) {
               this.sendAck(unstuffed[0], out, in);
               retries = 0;
            } else {
               this.sendNak(unstuffed[0], out, in);
               ++retries;
            }
         } while(hasNextPacket != 0);

         return frame;
      } catch (Exception ex) {
         throw ex;
      }
   }

   // Escapes 0x11, 0x13 and 0x1B with a leading 0x1B
   private static byte[] stuffBytes(byte[] data) {
      int outIndex = 0;
      // The output length is counted first. Example: {17, 5, 27} becomes {27, 18, 5, 27, 27}, five
      // bytes.
      byte[] stuffed = new byte[countStuffedLength(data)];
      int index = 0;

      try {
         for(; index < data.length; ++index) {
            switch(data[index]) {
            case 17:
               stuffed[outIndex] = ESC;
               ++outIndex;
               stuffed[outIndex] = 18;
               ++outIndex;
               break;
            case 19:
               stuffed[outIndex] = ESC;
               ++outIndex;
               stuffed[outIndex] = 20;
               ++outIndex;
               break;
            case ESC:
               stuffed[outIndex] = ESC;
               ++outIndex;
               stuffed[outIndex] = ESC;
               ++outIndex;
               break;
            default:
               stuffed[outIndex] = data[index];
               ++outIndex;
               break;
            }
         }

         return stuffed;
      } catch (Exception ex) {
      }

      return stuffed;
   }

   /**
    * Replaces both streams with those from gSetup and turns its display flag off. FlushThread
    * locks whichever stream inputStream holds at the moment it runs.
    */
   private void reinitStreams() {
      this.inputStream = this.gSetup.getJunkStream();
      this.outputStream = this.gSetup.getOutputStream();
      this.gSetup.setDisplayEnabled(false);
      if(help) {
         Log.d(TAG, "IO streams FPS re initialized");
      }

   }

   /**
    * Checks that the scanner is enabled, initializes the device on the current streams, and checks
    * activation. It returns -52 for a disabled scanner. It returns -53 when device-list activation
    * is not yet verified and verifyDevice does not answer 10. It returns -50 for an activation
    * mode other than device list, full or demo, and SUCCESS otherwise. An illegal library only
    * sets returnCode to -50 here and does not change the result.
    */
   private synchronized int checkReadiness() {
      int result = SUCCESS;
      if(!this.gSetup.isFpsEnabled()) {
         result = -52;
      } else {
         if(!this.gSetup.isLibLegal()) {
            this.returnCode = -50;
         }

         this.gSetup.initDevice(this.outputStream, this.inputStream);
         if(this.gSetup.getActivationMode() == Setup.ActivationMode.DEVICE_LIST) {
            if(!this.gSetup.isDeviceVerified() && this.gSetup.verifyDevice(null, this.outputStream, this.inputStream) != 10) {
               result = -53;
            }
         } else if(this.gSetup.getActivationMode() != Setup.ActivationMode.FULL_VERSION && this.gSetup.getActivationMode() != Setup.ActivationMode.DEMO_MODE) {
            result = -50;
         }
      }

      return result;
   }

   // Drains pending input until the flush timer sets stopFlag
   private void flushJunkData() {
      try {
         if(help) {
            Log.i(TAG, "FlushJunkData");
         }

         // stopFlag is lowered before the thread starts, so a value left over from the previous
         // flush does not end this one at once.
         this.stopFlag = false;
         this.startFlushThread();

         do {
            SystemClock.sleep(50L);
         } while(!this.stopFlag);

         this.stopFlushThread();
         this.stopFlushThread();
         // A further 500 ms pause follows the drain, so every flush takes at least half a second.
         SystemClock.sleep(500L);
      } catch (Exception ex) {
         ex.printStackTrace();
      }

   }

   /**
    * Reverses stuffBytes: ESC 18 gives 17, ESC 20 gives 19, and ESC ESC gives ESC. An ESC followed
    * by any other byte drops both, which is how the closing ESC ETX disappears when a whole frame
    * is unstuffed. An ESC as the very last byte ends decoding with what was gathered so far.
    */
   private static byte[] unstuffBytes(byte[] data) {
      ByteBuffer buffer = new ByteBuffer();

      try {
         for(int index = 0; index < data.length; ++index) {
            switch(data[index]) {
            case ESC:
               switch(data[index + 1]) {
               case 18:
                  buffer.appendByte((byte)17);
                  break;
               case 20:
                  buffer.appendByte((byte)19);
                  break;
               case ESC:
                  buffer.appendByte(ESC);
                  break;
               default:
                  break;
               }

               ++index;
               break;
            default:
               buffer.appendByte(data[index]);
               break;
            }
         }
      } catch (Exception ex) {
         if(help) {
            Log.d(TAG, "Exception while unstuffing: " + ex);
         }
      }

      return buffer.getBuffer();
   }

   private TimerTask createTimeoutTask() {
      return new ReplyTimeoutTask(this);
   }

   /**
    * Table-driven CRC that starts from zero. Each input byte is XORed with crc[1] to pick a table
    * entry; the new crc[1] is the high-table entry XOR the old crc[0], and crc[0] becomes the
    * low-table entry. An empty input gives {0, 0}. Frames carry the two bytes in this array order.
    */
   private static byte[] computeCrc(byte[] data) {
      byte[] crc = new byte[2];

      for(int i = 0; i < data.length; ++i) {
         short index = (short)((crc[1] ^ data[i]) & 255);
         crc[1] = (byte)(crcHighTable[index] ^ crc[0]);
         crc[0] = crcLowTable[index];
      }

      return crc;
   }

   /**
    * Each byte that stuffBytes escapes (17, 19 or ESC) adds one to the length; for {17, 5, 27}
    * that is 3 + 2 = 5.
    */
   private static int countStuffedLength(byte[] data) {
      int length = data.length;

      for(int i = 0; i < data.length; ++i) {
         switch(data[i]) {
         case 17:
         case 19:
         case ESC:
            ++length;
            break;
         default:
            break;
         }
      }

      return length;
   }

   /**
    * Cancels the static timer and drops it. The method is final and package-visible, so code
    * outside this class can call it.
    */
   final void cancelTimeout() {
      try {
         timeoutTimer.cancel();
         this.timeoutTask = null;
         timeoutTimer = null;
         if(help) {
            Log.d(TAG, "<<<<< <<<< <<< << < Timer canceled > >> >>> >>>> >>>>>");
         }
      } catch (Exception ex) {
         this.returnCode = FAILURE;
      }

   }

   /**
    * Captures a template as bFpsCaptureTemplate does and drops its first 12 bytes. An empty or
    * null capture gives null.
    */
   public byte[] bFpsCaptureMinutiae(FpsConfig fpsConfig) {
      byte[] template = this.bFpsCaptureTemplate(fpsConfig);
      byte[] minutiae;
      if(template != null && template.length > 0) {
         minutiae = new byte[template.length - 12];
         System.arraycopy(template, 12, minutiae, 0, minutiae.length);
      } else {
         minutiae = null;
      }

      return minutiae;
   }

   /**
    * Public template capture. It refreshes the streams when gSetup asks, checks readiness,
    * switches the device to mode 2 if it is not already there, then runs captureTemplate. The
    * payload comes back whole; bFpsCaptureMinutiae and bGetMinutiaeData drop its first 12 bytes.
    * Failures give null, with the reason in returnCode.
    */
   public byte[] bFpsCaptureTemplate(FpsConfig fpsConfig) {
      byte[] template = null;
      if(this.gSetup.isAllFeaturesEnabled() && this.gSetup.isDisplayEnabled()) {
         this.reinitStreams();
      }

      int readiness = this.checkReadiness();
      if(readiness != SUCCESS) {
         this.returnCode = readiness;
      } else if(this.inputStream != null && this.outputStream != null) {
         // Mode 2 is the mode every device operation here requires. A failed switch is reported as
         // -52, the same code as a disabled scanner.
         if(this.gSetup.getModeIndex() != 2 && this.gSetup.changeMode(2, this.outputStream, this.inputStream) != Setup.SETUP_SUCCESS) {
            this.returnCode = -52;
         } else {
            this.captureMode = CaptureMode.INVALID_MODE;
            template = this.captureTemplate(this.outputStream, this.inputStream, fpsConfig);
         }
      } else {
         this.returnCode = FAILURE;
      }

      return template;
   }

   /**
    * Returns the image assembled by the last image capture. It requires full activation and runs
    * the readiness and mode checks again, but sends no capture command.
    */
   public byte[] bGetImageData() {
      byte[] imageData = null;
      if(!this.gSetup.isFullyActivated()) {
         this.returnCode = -51;
      } else {
         if(this.gSetup.isAllFeaturesEnabled() && this.gSetup.isDisplayEnabled()) {
            this.reinitStreams();
         }

         int readiness = this.checkReadiness();
         if(readiness != SUCCESS) {
            this.returnCode = readiness;
         } else if(this.gSetup.getModeIndex() != 2 && this.gSetup.changeMode(2, this.outputStream, this.inputStream) != Setup.SETUP_SUCCESS) {
            this.returnCode = -52;
         } else {
            try {
               byte[] buffer = this.imageBuffer.getBuffer();
               if(help && buffer != null && buffer.length > 10) {
                  Log.d(TAG, "Image Data Length = " + buffer.length);
                  Log.d(TAG, "Obtained Image Data is <" + HexString.bufferToHex(buffer, 0, 7) + ">");
               }

               this.returnCode = SUCCESS;
               imageData = buffer;
            } catch (Exception ex) {
               this.returnCode = FAILURE;
               if(help) {
                  Log.e(TAG, "Get Image Data Exception");
               }
            }
         }
      }

      return imageData;
   }

   /**
    * Returns the template from the last capture, chosen by captureMode. The three image modes use
    * fpTemplate, with FAILURE if it is empty. Template_Mode uses templateData without its first 12
    * bytes. With no capture recorded the result is FAILURE. The activation, readiness and mode
    * checks run on every call, including the calls the capture helpers make themselves.
    */
   public byte[] bGetMinutiaeData() {
      byte[] minutiae = null;
      if(help) {
         Log.d(TAG, "bGetMinutiaeData");
      }

      if(!this.gSetup.isFullyActivated()) {
         this.returnCode = -51;
      } else {
         if(this.gSetup.isAllFeaturesEnabled() && this.gSetup.isDisplayEnabled()) {
            this.reinitStreams();
         }

         int readiness = this.checkReadiness();
         if(readiness != SUCCESS) {
            this.returnCode = readiness;
         } else if(this.gSetup.getModeIndex() != 2 && this.gSetup.changeMode(2, this.outputStream, this.inputStream) != Setup.SETUP_SUCCESS) {
            this.returnCode = -52;
         } else {
            if(help) {
               Log.e(TAG, "> Lcl Mode of API : " + this.captureMode.toString());
            }

            if(this.captureMode == CaptureMode.Uncompressed_Mode) {
               if(help) {
                  Log.d(TAG, "UN COMPRESSED");
               }

               if(fpTemplate != null && fpTemplate.length != 0) {
                  this.returnCode = SUCCESS;
                  minutiae = fpTemplate;
               } else {
                  this.returnCode = FAILURE;
               }
            } else if(this.captureMode == CaptureMode.Compresed_Mode) {
               if(help) {
                  Log.d(TAG, "COMPRESSED");
               }

               if(fpTemplate != null && fpTemplate.length != 0) {
                  this.returnCode = SUCCESS;
                  minutiae = fpTemplate;
               } else {
                  this.returnCode = FAILURE;
               }
            } else if(this.captureMode == CaptureMode.Wsq_Mode) {
               if(help) {
                  Log.d(TAG, "WSQ MODE");
               }

               if(fpTemplate != null && fpTemplate.length != 0) {
                  this.returnCode = SUCCESS;
                  minutiae = fpTemplate;
               } else {
                  this.returnCode = FAILURE;
               }
            } else if(this.captureMode == CaptureMode.Template_Mode) {
               if(help) {
                  Log.d(TAG, "TEMPLATE");
               }

               int length = this.templateData.length;
               minutiae = new byte[length - 12];
               System.arraycopy(this.templateData, 12, minutiae, 0, length - 12);
               this.returnCode = SUCCESS;
               if(help) {
                  Log.d(TAG, "Inside Get minutiae data() value = " + HexString.bufferToHex(minutiae));
               }
            } else {
               if(help) {
                  Log.d(TAG, "INVALID");
               }

               this.returnCode = FAILURE;
            }
         }
      }

      return minutiae;
   }

   /**
    * Reports asyncData after the usual readiness and mode checks. It also returns false when a
    * check fails.
    */
   public synchronized boolean blGetAsyncInstance() {
      boolean async = false;
      if(this.gSetup.isAllFeaturesEnabled() && this.gSetup.isDisplayEnabled()) {
         this.reinitStreams();
      }

      int readiness = this.checkReadiness();
      if(readiness != SUCCESS) {
         this.returnCode = readiness;
      } else if(this.gSetup.getModeIndex() != 2 && this.gSetup.changeMode(2, this.outputStream, this.inputStream) != Setup.SETUP_SUCCESS) {
         this.returnCode = -52;
      } else {
         async = this.asyncData;
      }

      return async;
   }

   /**
    * Captures a finger and matches it against stored templates that carry the 12-byte header. It
    * returns the 1-based index of the match, or a negative code that is also left in returnCode.
    */
   public int iFpsVerifyMany(byte[][] bTemplates) {
      if(!this.gSetup.isFullyActivated()) {
         this.returnCode = -51;
         return -51;
      } else {
         if(this.gSetup.isAllFeaturesEnabled() && this.gSetup.isDisplayEnabled()) {
            this.reinitStreams();
         }

         int readiness = this.checkReadiness();
         if(readiness != SUCCESS) {
            this.returnCode = readiness;
            return readiness;
         } else if(this.inputStream != null && this.outputStream != null) {
            if(this.gSetup.getModeIndex() != 2 && this.gSetup.changeMode(2, this.outputStream, this.inputStream) != Setup.SETUP_SUCCESS) {
               this.returnCode = -52;
               return -52;
            } else {
               return this.captureAndVerify(bTemplates, this.outputStream, this.inputStream);
            }
         } else {
            this.returnCode = FAILURE;
            return FAILURE;
         }
      }
   }

   /**
    * Works like iFpsVerifyMany, but the stored templates are raw minutiae without the header.
    */
   public int iFpsVerifyManyMinutiae(byte[][] bTemplates) {
      if(!this.gSetup.isFullyActivated()) {
         this.returnCode = -51;
         return -51;
      } else {
         if(this.gSetup.isAllFeaturesEnabled() && this.gSetup.isDisplayEnabled()) {
            this.reinitStreams();
         }

         int readiness = this.checkReadiness();
         if(readiness != SUCCESS) {
            this.returnCode = readiness;
            return readiness;
         } else if(this.inputStream != null && this.outputStream != null) {
            if(this.gSetup.getModeIndex() != 2 && this.gSetup.changeMode(2, this.outputStream, this.inputStream) != Setup.SETUP_SUCCESS) {
               this.returnCode = -52;
               return -52;
            } else {
               return this.captureAndVerifyMinutiae(bTemplates, this.outputStream, this.inputStream);
            }
         } else {
            this.returnCode = FAILURE;
            return FAILURE;
         }
      }
   }

   /**
    * Matches a given probe against stored templates, all of which carry the 12-byte header,
    * without capturing a finger.
    */
   public int iFpsVerifyMatch(byte[] bFindTemplateData, byte[][] bTemplates) {
      if(!this.gSetup.isFullyActivated()) {
         this.returnCode = -51;
         return -51;
      } else {
         if(this.gSetup.isAllFeaturesEnabled() && this.gSetup.isDisplayEnabled()) {
            this.reinitStreams();
         }

         int readiness = this.checkReadiness();
         if(readiness != SUCCESS) {
            this.returnCode = readiness;
            return readiness;
         } else if(this.inputStream != null && this.outputStream != null) {
            if(this.gSetup.getModeIndex() != 2 && this.gSetup.changeMode(2, this.outputStream, this.inputStream) != Setup.SETUP_SUCCESS) {
               this.returnCode = -52;
               return -52;
            } else {
               return this.verifyMatchData(bFindTemplateData, bTemplates, this.outputStream, this.inputStream);
            }
         } else {
            this.returnCode = FAILURE;
            return FAILURE;
         }
      }
   }

   /**
    * Works like iFpsVerifyMatch, but the probe and the stored templates are raw minutiae and are
    * sent as given.
    */
   public int iFpsVerifyMatchMinutiae(byte[] bFindTemplateData, byte[][] bTemplates) {
      if(!this.gSetup.isFullyActivated()) {
         this.returnCode = -51;
         return -51;
      } else {
         if(this.gSetup.isAllFeaturesEnabled() && this.gSetup.isDisplayEnabled()) {
            this.reinitStreams();
         }

         int readiness = this.checkReadiness();
         if(readiness != SUCCESS) {
            this.returnCode = readiness;
            return readiness;
         } else if(this.inputStream != null && this.outputStream != null) {
            if(this.gSetup.getModeIndex() != 2 && this.gSetup.changeMode(2, this.outputStream, this.inputStream) != Setup.SETUP_SUCCESS) {
               this.returnCode = -52;
               return -52;
            } else {
               return this.verifyMatch(bFindTemplateData, bTemplates, this.outputStream, this.inputStream);
            }
         } else {
            this.returnCode = FAILURE;
            return FAILURE;
         }
      }
   }

   /**
    * Verifies raw minutiae by wrapping them in the 12-byte header that verifyFingerTemplate
    * expects, then sending them with the config's timeout. Null minutiae or null streams give
    * FAILURE.
    */
   public int iFpsVerifyMinutiae(byte[] bMinutiaedata, FpsConfig fpsConfig) {
      int result = FAILURE;
      if(this.inputStream != null && this.outputStream != null && bMinutiaedata != null) {
         if(this.gSetup.isAllFeaturesEnabled() && this.gSetup.isDisplayEnabled()) {
            this.reinitStreams();
         }

         result = this.checkReadiness();
         if(result != SUCCESS) {
            this.returnCode = result;
         } else if(this.gSetup.getModeIndex() != 2 && this.gSetup.changeMode(2, this.outputStream, this.inputStream) != Setup.SETUP_SUCCESS) {
            this.returnCode = -52;
            result = -52;
         } else {
            byte[] templateData = null;

            try {
               ByteBuffer buffer = new ByteBuffer();
               // 12-byte header whose last two bytes hold the little-endian minutiae length
               byte[] header = new byte[12];
               int length = bMinutiaedata.length;
               // Example: 300 bytes of minutiae put 44 at byte 10 and 1 at byte 11, since 300 =
               // 256 + 44.
               header[10] = (byte)(length & 255);
               header[11] = (byte)(length >> 8 & 255);
               buffer.appendBytes(header);
               buffer.appendBytes(bMinutiaedata);
               templateData = buffer.getBuffer();
            } catch (Exception ex) {
               if(help) {
                  Log.d(TAG, "The Minutae conversion error occoured");
               }

               ex.printStackTrace();
            }

            result = this.verifyFingerTemplate(this.outputStream, this.inputStream, templateData, fpsConfig);
         }
      } else {
         this.returnCode = FAILURE;
      }

      return result;
   }

   /**
    * Verifies a template that already carries the 12-byte header.
    */
   public int iFpsVerifyTemplate(byte[] bFpdata, FpsConfig fpsConfig) {
      int result = FAILURE;
      if(this.inputStream != null && this.outputStream != null && bFpdata != null) {
         if(this.gSetup.isAllFeaturesEnabled() && this.gSetup.isDisplayEnabled()) {
            this.reinitStreams();
         }

         result = this.checkReadiness();
         if(result != SUCCESS) {
            this.returnCode = result;
         } else if(this.gSetup.getModeIndex() != 2 && this.gSetup.changeMode(2, this.outputStream, this.inputStream) != Setup.SETUP_SUCCESS) {
            this.returnCode = -52;
            result = -52;
         } else {
            result = this.verifyFingerTemplate(this.outputStream, this.inputStream, bFpdata, fpsConfig);
         }
      } else {
         this.returnCode = FAILURE;
      }

      return result;
   }

   /**
    * Returns the raw position byte from the last status frame as a signed value, but only while
    * asynchronous mode is on; otherwise it returns FAILURE.
    */
   public synchronized int iGetCurrentFingerPosition() {
      if(this.gSetup.isAllFeaturesEnabled() && this.gSetup.isDisplayEnabled()) {
         this.reinitStreams();
      }

      int result;
      if(this.inputStream != null && this.outputStream != null) {
         result = this.checkReadiness();
         if(result != SUCCESS) {
            this.returnCode = result;
         } else if(this.gSetup.getModeIndex() != 2 && this.gSetup.changeMode(2, this.outputStream, this.inputStream) != Setup.SETUP_SUCCESS) {
            this.returnCode = -52;
            result = -52;
         } else if(this.asyncData) {
            if(help) {
               Log.d(TAG, "asyncdata libpos" + this.asyncData);
            }

            result = this.fingerPosition;
         } else {
            result = FAILURE;
         }
      } else {
         result = FAILURE;
      }

      return result;
   }

   /**
    * Returns the last stored quality after the usual checks, whether or not asynchronous mode is
    * on. After a receive error has reset it, the value is 0.
    */
   public synchronized int iGetCurrentFingerQuality() {
      if(this.gSetup.isAllFeaturesEnabled() && this.gSetup.isDisplayEnabled()) {
         this.reinitStreams();
      }

      int result;
      if(this.inputStream != null && this.outputStream != null) {
         result = this.checkReadiness();
         if(result != SUCCESS) {
            this.returnCode = result;
         } else if(this.gSetup.getModeIndex() != 2 && this.gSetup.changeMode(2, this.outputStream, this.inputStream) != Setup.SETUP_SUCCESS) {
            this.returnCode = -52;
            result = -52;
         } else {
            if(help) {
               Log.d(TAG, "asyncdata liblog3qual" + this.asyncData);
            }

            if(help) {
               Log.d(TAG, "print value of iGlbFingerQuality" + this.quality);
            }

            result = this.quality;
         }
      } else {
         result = FAILURE;
      }

      return result;
   }

   /**
    * Public compressed capture: activation check, stream refresh, readiness and mode checks, then
    * captureCompressedImage. Unlike the template and verify methods, it returns the failure codes
    * from these checks without storing them in returnCode.
    */
   public int iGetFingerImageCompressed(byte[] bDatabuf, FpsConfig fpsConfig) {
      int result;
      if(!this.gSetup.isFullyActivated()) {
         result = -51;
      } else {
         if(this.gSetup.isAllFeaturesEnabled() && this.gSetup.isDisplayEnabled()) {
            this.reinitStreams();
         }

         result = this.checkReadiness();
         if(result == SUCCESS) {
            if(this.inputStream != null && this.outputStream != null) {
               if(this.gSetup.getModeIndex() != 2 && this.gSetup.changeMode(2, this.outputStream, this.inputStream) != Setup.SETUP_SUCCESS) {
                  result = -52;
               } else {
                  this.captureMode = CaptureMode.INVALID_MODE;
                  result = this.captureCompressedImage(this.outputStream, this.inputStream, bDatabuf, fpsConfig);
               }
            } else {
               result = FAILURE;
            }
         }
      }

      return result;
   }

   /**
    * WSQ capture without the NIST header. nistHeader is cleared first, so receiveResponseData does
    * not add the header.
    */
   public int iGetFingerImageCompressedWSQ(byte[] bDatabuf, FpsConfig fpsConfig, int iCompressionRatio) {
      int result;
      if(!this.gSetup.isFullyActivated()) {
         result = -51;
      } else {
         if(this.gSetup.isAllFeaturesEnabled() && this.gSetup.isDisplayEnabled()) {
            this.reinitStreams();
         }

         result = this.checkReadiness();
         if(result == SUCCESS) {
            if(this.inputStream != null && this.outputStream != null) {
               if(this.gSetup.getModeIndex() != 2 && this.gSetup.changeMode(2, this.outputStream, this.inputStream) != Setup.SETUP_SUCCESS) {
                  result = -52;
               } else {
                  this.captureMode = CaptureMode.INVALID_MODE;
                  nistHeader = false;
                  result = this.captureWsqImage(this.outputStream, this.inputStream, bDatabuf, fpsConfig, iCompressionRatio, false);
               }
            } else {
               result = FAILURE;
            }
         }
      }

      return result;
   }

   /**
    * WSQ capture in which blNISTHeader, when true, forces a compression ratio of 15 and makes
    * receiveResponseData put the fixed header in front.
    */
   public int iGetFingerImageCompressedWSQ(byte[] bDatabuf, FpsConfig fpsConfig, int iCompressionRatio, boolean blNISTHeader) {
      int result;
      if(!this.gSetup.isFullyActivated()) {
         result = -51;
      } else {
         if(this.gSetup.isAllFeaturesEnabled() && this.gSetup.isDisplayEnabled()) {
            this.reinitStreams();
         }

         result = this.checkReadiness();
         if(result == SUCCESS) {
            if(this.inputStream != null && this.outputStream != null) {
               if(this.gSetup.getModeIndex() != 2 && this.gSetup.changeMode(2, this.outputStream, this.inputStream) != Setup.SETUP_SUCCESS) {
                  result = -52;
               } else {
                  this.captureMode = CaptureMode.INVALID_MODE;
                  nistHeader = blNISTHeader;
                  result = this.captureWsqImage(this.outputStream, this.inputStream, bDatabuf, fpsConfig, iCompressionRatio, blNISTHeader);
               }
            } else {
               result = FAILURE;
            }
         }
      }

      return result;
   }

   /**
    * Public uncompressed capture, with the same checks and return rules as
    * iGetFingerImageCompressed.
    */
   public int iGetFingerImageUnCompressed(byte[] bDatabuf, FpsConfig fpsConfig) {
      int result;
      if(!this.gSetup.isFullyActivated()) {
         result = -51;
      } else {
         if(this.gSetup.isAllFeaturesEnabled() && this.gSetup.isDisplayEnabled()) {
            this.reinitStreams();
         }

         result = this.checkReadiness();
         if(result == SUCCESS) {
            if(this.inputStream != null && this.outputStream != null) {
               if(this.gSetup.getModeIndex() != 2 && this.gSetup.changeMode(2, this.outputStream, this.inputStream) != Setup.SETUP_SUCCESS) {
                  result = -52;
               } else {
                  this.captureMode = CaptureMode.INVALID_MODE;
                  result = this.captureUncompressedImage(this.outputStream, this.inputStream, bDatabuf, fpsConfig);
               }
            } else {
               result = FAILURE;
            }
         }
      }

      return result;
   }

   /**
    * Code left by the last operation. It is meaningful only right after a call, since every
    * operation may overwrite it.
    */
   public int iGetReturnCode() {
      return this.returnCode;
   }

   /**
    * Turns on asynchronous mode after the usual checks, so that iGetCurrentFingerPosition reports
    * positions. The next call to receiveResponseData or receiveResponse to finish turns it off
    * again.
    */
   public synchronized void vSetAsyncInstance() {
      if(this.gSetup.isAllFeaturesEnabled() && this.gSetup.isDisplayEnabled()) {
         this.reinitStreams();
      }

      int readiness = this.checkReadiness();
      if(readiness != SUCCESS) {
         this.returnCode = readiness;
      } else if(this.gSetup.getModeIndex() != 2 && this.gSetup.changeMode(2, this.outputStream, this.inputStream) != Setup.SETUP_SUCCESS) {
         this.returnCode = -52;
      } else {
         this.asyncData = true;
      }

   }

   /**
    * Records which capture produced the stored results. It decides the command bytes in
    * buildImageCommand and the template source in bGetMinutiaeData.
    */
   private static enum CaptureMode {
      INVALID_MODE,
      Template_Mode,
      Compresed_Mode,
      Uncompressed_Mode,
      Wsq_Mode;

      private CaptureMode() {
      }
   }

   // Discards whatever arrives on the input stream until stopFlag is set
   class FlushThread extends Thread {
      private FlushThread() {
      }

      /**
       * Polls available() every 50 ms. When bytes are waiting it pauses 25 ms more, then reads and
       * discards the count it saw, until it sees stopFlag. Both the poll and the read hold the
       * stream's monitor, so the drain cannot take bytes while readFrame or readBytes holds the
       * stream.
       */
      @Override
      public void run() {
         try {
            while(true) {
               int available;
               synchronized(FPS.this.inputStream) {
                  available = FPS.this.inputStream.available();
               }

               SystemClock.sleep(50L);
               // stopFlag is checked again after the 25 ms pause, so a stop raised in the meantime
               // ends the loop before any read.
               if(available != 0 || FPS.this.stopFlag) {
                  SystemClock.sleep(25L);
                  if(FPS.this.stopFlag) {
                     break;
                  }

                  if(available > 0 && !FPS.this.stopFlag) {
                     byte[] junk = new byte[available];
                     synchronized(FPS.this.inputStream) {
                        FPS.this.inputStream.read(junk);
                     }
                  }

                  SystemClock.sleep(50L);
               }
            }
         } catch (Exception ex) {
            // Any stream error raises stopFlag, which also ends the wait in flushJunkData.
            FPS.this.stopFlag = true;
            ex.printStackTrace();
         }

         super.run();
      }
   }
}
