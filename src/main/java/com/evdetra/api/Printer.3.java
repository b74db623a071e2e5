package com.evdetra.api;

import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Printer {
	/** Enables debug logging. */
	static volatile boolean help = Setup.help;
	/** Set to abort the wait for a printer response. */
	static volatile boolean cancelled = false;
   private int width;
   private int height;
	int lastError = 0;
   private int packetCount = 0;
   /** When true, image pixels are 3 bytes wide instead of 4. */
   private boolean closed = false;

   private InputStream inputStream;
   private OutputStream outputStream;


   /**
    * Polls inputStream about every 50 ms and discards whatever bytes arrive. It exits once
    * readerStopped is set, and any exception sets readerStopped. Each read is done while holding
    * the stream's lock, so it does not run during another locked wait on the same stream.
    */
   class DrainThread extends Thread {
      private DrainThread() {
      }

      @Override
      public void run() {
         try {
            int len = 0;

            while (true) {
               synchronized(Printer.this.inputStream) {
                  len = inputStream.available();
               }

               SystemClock.sleep(50);
               if (len != 0 || readerStopped) {
                  SystemClock.sleep(25);
                  if (readerStopped) {
                     break;
                  }

                  if (len > 0 && !readerStopped) {
                      byte[] readData = new byte[len];
                       synchronized(Printer.this.inputStream) {
                         inputStream.read(readData);
                      }
                  }
                  SystemClock.sleep(50);
               }
            }
         } catch (Exception ex) {
            readerStopped = true;
            ex.printStackTrace();
         }

         super.run();
      }
   }

   private class PrintJob {
      public byte[] binaryData = null;
      public byte fontCode;
      public String text;
      public boolean done;
      public boolean textMode = true;
   }

   /**
    * Dithers the image read from r into 1-bit rows 48 bytes wide and sends them. Only a width of
    * 384 with an even height is accepted; any other size returns -9. Returns -1 on any failure
    * during conversion, otherwise the result of the last sendBytes call. The file argument is not
    * read.
    */
   private int ditherAndPrintImage(File file, OutputStream s, InputStream r) {
      int ret = 0;
      int bytesPerPixel = 0;
      byte[] imagePixels = null;
      int[] rgb = new int[4];

      try {
         int[] bmpBuffer = null;
         bmpBuffer = new int[width * height / 8];

         if (help)
            Log.d("Prowess SDK 1.1.7 Printer", "Width: " + this.width + ", Height: " + this.height);
         if (this.width == 384 && (this.height % 2 == 0)) {
            if (closed) {
               bytesPerPixel = 3;
            } else {
               bytesPerPixel = 4;
            }

            if (help)
               Log.d("Prowess SDK 1.1.7 Printer", ">>>>>>>> AFTER new size.....< 2 >....!");
             byte[] readData = new byte[8192];
            int len = 0;
            if (help)
               Log.d("Prowess SDK 1.1.7 Printer", ">>>>>>>> AFTER new size.....< 2a >....!");

            ByteBuffer byteBuffer = new ByteBuffer();

            // Reads until end of stream. r must supply at least width * height * bytesPerPixel
            // bytes, or the pixel loop throws and the method returns -1.
            while ((len = r.read(readData)) >= 0) {
               byteBuffer.appendBytes(readData, len);
            }

            imagePixels = byteBuffer.getBuffer();

            if (help)
               Log.d("Prowess SDK 1.1.7 Printer", ">>>>>>>> AFTER new size.....< 2b >....!");
            int srcOffset = 0;
            int[] intConv = new int[width * height];

            for (int intPx = 0; intPx < width * height; ++intPx) {
               // Only the first three bytes of each pixel are used. When bytesPerPixel is 4, the
               // fourth byte is skipped.
               rgb[0] = (imagePixels[srcOffset] & 255);
               rgb[1] = (imagePixels[srcOffset + 1] & 255);
               rgb[2] = (imagePixels[srcOffset + 2] & 255);
               srcOffset += bytesPerPixel;
               int avg = midpoint3(rgb[0], rgb[1], rgb[2]);
               // Clamps the combined value to 0..255 before it is thresholded.
               if (avg < 0) {
                  avg = 0;
               }

               if (avg > 255) {
                  avg = 255;
               }

               intConv[intPx] = avg;
            }
            if (help)
               Log.e("Prowess SDK 1.1.7 Printer", "Dither Relative Pixel Idea....! " + intConv.length);

            try {
               int origHeight = this.height;
               int blockSize = 3;
               int paddedHeight = origHeight;
               if (origHeight % blockSize != 0) {
                  // Rounds the height up to a multiple of 3; for example, 100 becomes 102. The
                  // block loop still covers only height / 3 full block rows.
                  paddedHeight = origHeight + (blockSize - origHeight % blockSize); /** new height*/
               }

               // Zero-filled and padded to whole 3-row blocks, so the reads at +384 and +768 in
               // the last block row stay inside the array. Because the width is 384, those offsets
               // point one and two rows down.
               int[] tmpBmpBuffer = new int[paddedHeight * 384];
               int lineSize = 48;
               bmpBuffer = new int[paddedHeight * lineSize];
               System.arraycopy(intConv, 0, tmpBmpBuffer, 0, intConv.length);
               ByteBuffer byteBuffer2 = new ByteBuffer();
               int pixelIndex = 0;

               for (int i = 0; i < this.height / blockSize; ++i) {
                  ByteBuffer line1 = new ByteBuffer();
                  ByteBuffer line2 = new ByteBuffer();
                  ByteBuffer line3 = new ByteBuffer();
                  int e1Data = 0;
                  int e2Data = 0;
                  int e3Data = 0;
                  int bIndex = 0;

                  for (int j = 0; j < this.width; j += blockSize) {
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
                     int c8 = tmpBmpBuffer[pixelIndex + 766];
                     c8 = this.heightToRange(c8);
                     int c9 = tmpBmpBuffer[pixelIndex + 767];
                     c9 = this.heightToRange(c9);
                     pixelIndex += blockSize;
                     int[] rBlock = packNineThresholds(c1, c2, c3, c4, c5, c6, c7, c8, c9);
                     int e1Entry = rBlock[0];
                     int e2Entry = rBlock[1];
                     int e3Entry = rBlock[2];
                     // Eight 3-pixel blocks make a 24-bit group, which is 3 output bytes per line.
                     // One block row of 128 blocks gives 16 groups, so 48 bytes per line, which
                     // equals 384 / 8.
                     int bitsPerGroup = 8 * blockSize;
                     switch (bIndex % bitsPerGroup) {
                        case 0:
                        case 3:
                        case 6:
                        case 9:
                        case 12:
                        case 15:
                        case 18:
                        case 21:

                           // Each entry is shifted right by the block's bit position within the
                           // group, then ORed in. bIndex only ever takes the values 0, 3, ..., 21,
                           // so one of these cases always matches.
                           e1Data |= e1Entry >> bIndex % bitsPerGroup;
                           e2Data |= e2Entry >> bIndex % bitsPerGroup;
                           e3Data |= e3Entry >> bIndex % bitsPerGroup;
                           break;
                     }

                     bIndex += blockSize;
                     if (bIndex == bitsPerGroup) {
                        // The group is written most significant byte first. The three lines are
                        // built in parallel and later appended in order 1, 2, 3.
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
                     Log.d("Prowess SDK 1.1.7 Printer", "DITHER bLine1 = :" + bLine1.length);
                     Log.d("Prowess SDK 1.1.7 Printer", "DITHER bLine2 = :" + bLine2.length);
                     Log.d("Prowess SDK 1.1.7 Printer", "DITHER bLine3 = :" + bLine3.length);
                  }
                  byteBuffer2.appendBytes(bLine1);
                  byteBuffer2.appendBytes(bLine2);
                  byteBuffer2.appendBytes(bLine3);
               }
               byte[] byteArr = byteBuffer2.getBuffer();
               if (help)
                  Log.d("Prowess SDK 1.1.7 Printer", "DITHER Ends.... : " + byteArr.length + ", LenExp: " + bmpBuffer.length);
               for (int i = 0; i < byteArr.length; ++i) {
                  bmpBuffer[i] = (byteArr[i] & 255);
               }

            } catch (Exception e) {
               if (help) {
                  Log.e("Prowess SDK 1.1.7 Printer", "DIETHER RELATIVE IDEA FAILED....!");
                  e.printStackTrace();
               }
               return -1;
            }
         } else {
            Log.e("Prowess SDK 1.1.7 Printer", "Size not Supported  Width: " + this.width + ", Height: " + this.height);
            return -9;
         }
         // Only the successful conversion path reaches this close. The earlier -1 and -9 returns
         // leave r open.
         if (r != null) {
            try {
               r.close();
            } catch (Exception ignored) {
            }
         }

         // bmpBuffer is sized as paddedHeight * 48 in the dither path, so this check only rejects
         // buffers sized some other way.
         int mod = bmpBuffer.length % 48;
         int outIndex = 0;
         if (help) Log.d("Prowess SDK 1.1.7 Printer", "~~~~~~~~~~~~~~~~~~~~");
         if (help) Log.e("Prowess SDK 1.1.7 Printer", "infoWidth : " + this.width + ", infoHeight : " + this.height);
         if (help)
            Log.e("Prowess SDK 1.1.7 Printer", "The bmpbuffer after decoding - Length: " + bmpBuffer.length + ", is multiple of 48....> " + mod);
         if (help) Log.d("Prowess SDK 1.1.7 Printer", "~~~~~~~~~~~~~~~~~~~~");
         if (mod != 0) {
            return -9;
         } else {
            int dstW = this.width / 8;
            byte[] hexBuff = new byte[bmpBuffer.length];
            byte[] newBuff = new byte[bmpBuffer.length];
            int k = 0;

            for (k = 0; k < bmpBuffer.length; ++k) {
               hexBuff[k] = (byte) (bmpBuffer[k] & 255);
            }
            if (help) Log.d("Prowess SDK 1.1.7 Printer", "~~~~~~~~~~~~~~~~~~~~");
            if (help) Log.d("Prowess SDK 1.1.7 Printer", "TRY....\n");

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

            // 9984 bytes is exactly 208 rows of 48 bytes, so no row is split between packets.
            int MAX_SIZE_OF_PACKET = 9984;
            if (help)
               Log.e("Prowess SDK 1.1.7 Printer", new StringBuilder(" = = = = = = = = = = = ============ PACKET SIZE is : ").append(MAX_SIZE_OF_PACKET).toString());

            int i;
            if (help) Log.d("Prowess SDK 1.1.7 Printer", "\n OlD is stoppedTRY....\n");
            if (help) Log.d("Prowess SDK 1.1.7 Printer", "The Command is: ");
            if (newBuff.length <= MAX_SIZE_OF_PACKET) {
                byte[] fdc = frameDiagnoseCommand(newBuff);
                if (help) Log.d("Prowess SDK 1.1.7 Printer", ">>>>>>>>>> " + HexString.bufferToHex(fdc));
                ret = sendBytes(s, fdc);
            } else {
               if (help)
                  Log.d("Prowess SDK 1.1.7 Printer", "BigFile: " + newBuff.length);

               int packetLength;
               // Ceiling division. For example, height 400 pads to 402 rows, giving 19296 bytes,
               // which splits into packets of 9984 and 9312 bytes.
               int len = packetLength = newBuff.length / MAX_SIZE_OF_PACKET;

               if (newBuff.length % (MAX_SIZE_OF_PACKET) > 0) {
                  packetLength = len + 1;
               }

               byte[][] packetArray = new byte[packetLength][];
               int size = newBuff.length;
               int itr = 0;
               if (help)
                  Log.e("Prowess SDK 1.1.7 Printer", new StringBuilder(">>> >> > Making Packets :").append(MAX_SIZE_OF_PACKET).toString());

               while (itr < packetArray.length) {
                  int bSize = MAX_SIZE_OF_PACKET;

                  // Only the last packet can be shorter than the maximum, because size drops by a
                  // full packet on each pass.
                  if (size < bSize) {
                     bSize = size;
                  }

                  packetArray[itr] = new byte[bSize];
                  System.arraycopy(newBuff, itr * MAX_SIZE_OF_PACKET, packetArray[itr], 0, bSize);
                  size -= MAX_SIZE_OF_PACKET;
                  if (help)
                     Log.d("Prowess SDK 1.1.7 Printer", "totlen: " + size);
                  ++itr;
               }

               if (help)
                  Log.d("Prowess SDK 1.1.7 Printer", new StringBuilder(">>>>> >>>> >>> >> > CONVERSION COMPLETED NOW PRINTING @ ").append(MAX_SIZE_OF_PACKET).toString());
               ret = -1;
               i = 0;
               // Packets are sent in order, and sending stops at the first one whose status is
               // non-zero. That status is returned.
               while (i < packetArray.length) {
                  byte[] cmd = frameDiagnoseCommand(packetArray[i]);
                  if (help)
                      Log.e("Prowess SDK 1.1.7 Printer", " ");
                  if (help)
                     Log.e("Prowess SDK 1.1.7 Printer", ">>>>>>>>>> i: " + (i + 1));
                  if (help)
                     Log.d("Prowess SDK 1.1.7 Printer", ">>>>>>>>>> " + HexString.bufferToHex(cmd, 0, 10));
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
         ret = -1;
      }
      return ret;
   }

   private int printImage(OutputStream s, File file, InputStream r, boolean isDither) {
      int ret = 0;

      // Returns -9 when the header cannot be loaded, before any bytes are sent. Junk data is
      // flushed after the header read and before the converted image goes out.
      if (!loadBmpHeader(file, r)) {
         return -9;
      }

      flushJunkData();


      if(isDither){
         if (help)
           Log.e("Prowess SDK 1.1.7 Printer", "<<<<<<<<<< NEW DITHERING GREYSCALE WAY 1 >>>>>>>>>>>>");
         ret = ditherAndPrintImage(null, s, r);
      } else {
         if (help)
            Log.e("Prowess SDK 1.1.7 Printer", "<<<<<<<<<< OLD IMAGE PRINT WAY 2>>>>>>>>>>>>");
         ret = convertAndPrint(s, r);
      }

        if(help) Log.d("Prowess SDK 1.1.7 Printer", "Conv And Print Value reg" + ret);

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
        int ret = -1;
        // packetCount is reset at the start of each identity query.
        this.packetCount = 0;
        if (Printer.help) Log.d("inside","identity command");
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
                if(help) Log.d("Prowess SDK 1.1.7 Printer","inside1 identity command1");
              startTimeout();
              SystemClock.sleep(50);
              s.write(command);
              // Gives the device time to reply before the wait loop starts polling available().
              SystemClock.sleep(500);
                synchronized (r) {
                    // Polls without sleeping until a byte arrives or cancelled becomes true. On
                    // cancel, lastError is set to -1 and -11 is returned.
                    do {
                        if (cancelled) {
                            this.lastError = -1;
                            stopTimeout();
                            return -11;
                        }
                    } while (r.available() <= 0);
                    stopTimeout();
                    r.read(IOBuffer);
                }
                if (Printer.help) Log.d("response of","identity command"+HexString.bufferToHex(IOBuffer));
            } catch (IOException e) {
                if (help) Log.d("Prowess SDK 1.1.7 Printer", "Exception Generated...!");
                return ret;
            }
            // Returns the fifth reply byte as 0..255. If fewer than five bytes were read, that
            // byte is still 0.
            ret = 0 | (IOBuffer[4] & 0xFF);
           if (help) Log.d("Prowess SDK 1.1.7 Printer", "Response of identity command : " + Integer.toHexString(ret));
        } else {
            ret = -10;
        }
        return ret;
    }


   /** ===============================================================
    *                  Barcode Related Functions
    *  =============================================================== */

   private int printBarcode(OutputStream s, InputStream r, byte barType, String data) {
      int ret = -13;
      byte[] command = null;
      byte[] readData = new byte[1];
      if (s == null || r == null || data == null || data.length() == 0) {
         return -10;
      }
      int dataLength = data.length();
      if (barType > 0 && barType <= 5) {

         flushJunkData();
         Printer.cancelled = false;
         if (barType == 1) {
            if (dataLength > 25) {
               return ret;
            }

            if (!this.isNumeric(data, 25)) {
               return -14;
            }

            // The command is three header bytes, then the data bytes as hex, then a trailing 0x04.
            String barcmd = "8AC492" + HexString.stringToHex(data) + "04";
            command = HexString.hexToBuffer(barcmd);
            if (Printer.help) {
               Log.d("Prowess SDK 1.1.7 Printer", "Barcode print 1 command :\n" + HexString.bufferToHex(command));
            }
         } else if (barType == 2) {
            if (dataLength > 12) {
               return ret;
            }

            if (!this.isNumeric(data, 12)) {
               return -14;
            }

            String barcmd = "8AC493" + HexString.stringToHex(data) + "04";
            command = HexString.hexToBuffer(barcmd);
            if (Printer.help) {
               Log.d("Prowess SDK 1.1.7 Printer", "Barcode print 2 command :\n" + HexString.bufferToHex(command));
            }
         } else if (barType == 3) {
            if (dataLength > 25) {
               return ret;
            }

            if (!isAllWhite(data.getBytes())) {
               return -14;
            }

            String barcmd = "8AC490" + HexString.stringToHex(data) + "04";
            command = HexString.hexToBuffer(barcmd);
            if (Printer.help) {
               Log.d("Prowess SDK 1.1.7 Printer", "Barcode print 3 command :\n" + HexString.bufferToHex(command));
            }
         } else if (barType == 4) {
            if (dataLength > 12) {
               return ret;
            }

            if (!isAllWhite(data.getBytes())) {
               return -14;
            }

            String barcmd = "8AC491" + HexString.stringToHex(data) + "04";
            command = HexString.hexToBuffer(barcmd);
            if (Printer.help) {
               Log.d("Prowess SDK 1.1.7 Printer", "Barcode print 4 command :\n" + HexString.bufferToHex(command));
            }
         } else {
            if (barType != 5) {
               return -10;
            }

            if (dataLength > 12) {
               return ret;
            }

            if (!this.isNumeric(data, 12)) {
               return -14;
            }

            String barcmd = "8AC494" + HexString.stringToHex(data) + "04";
            command = HexString.hexToBuffer(barcmd);
            if (Printer.help) {
               Log.d("Prowess SDK 1.1.7 Printer", "Barcode print 5 command :\n" + HexString.bufferToHex(command));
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
                          lastError = -1;
                          stopTimeout();
                          return -11;
                      }
                  } while (r.available() <= 0);
                  stopTimeout();
                  r.read(readData);
              }
            if (help) Log.d("Prowess SDK 1.1.7 Printer","barcode print success" + HexString.bufferToHex(readData));
         } catch (IOException e) {
            if (help) Log.d("Prowess SDK 1.1.7 Printer", "Exception Generated...!");
            e.printStackTrace();
         }
         // After an IOException, readData[0] is still 0 and is decoded as the status.
         ret = decodeStatus(readData[0]);
      } else {
         ret = -10;
      }
      return ret;
   }

   /** ===============================================================
    *                  Graphics Related Functions
    *  =============================================================== */

   private int printGraphicsPackets(OutputStream OS, InputStream IS,
         byte[][] Cmd) {
      int ret = -11;
      packetCount = 0;
      byte[] readData = new byte[10];

      if (IS == null || OS == null || Cmd == null) {
         return -10;
      }
      int cmLen = Cmd.length;
      try {
         flushJunkData();
         for (int i = 0; i < cmLen; i++) {
            Printer.cancelled = false;
            OS.flush();
            startTimeout();
            OS.write(Cmd[i]);
            synchronized (IS) {
               do {
                  if (cancelled) {
                     lastError = -11;
                     stopTimeout();
                     return ret;
                  }
               } while (IS.available() <= 0);
               stopTimeout();
               // Gives the rest of the reply time to arrive before the read.
               SystemClock.sleep(100);
               IS.read(readData);
            }

            // stop at the first packet that is not acknowledged with 0x80
            if (readData[0] != (byte) 0x80) {
               break;
            }
         }

         if (help)
            Log.d("Prowess SDK 1.1.7 Printer", "Graphics print success" + HexString.bufferToHex(readData));
      } catch (IOException e) {
         if (help)
            Log.d("Prowess SDK 1.1.7 Printer", "Exception Generated...!");
         e.printStackTrace();
      }
      ret = decodeStatus(readData[0]);
      return ret;
   }

   /**
    * Writes cmd to s, but the reply is read from this.inputStream, not from a stream passed in.
    * The wait polls without sleeping until a byte arrives or cancelled becomes true, and a cancel
    * returns -11. After an IOException, byteResp[0] stays 0 and is still decoded.
    */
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
                  return -11;
               }
            } while (this.inputStream.available() <= 0);
            stopTimeout();
            this.inputStream.read(byteResp);
         }

         if (help) {
            Log.d("Prowess SDK 1.1.7 Printer", "SendPrinterPackets Success" + HexString.bufferToHex(byteResp));
         }
      } catch (IOException e) {
         e.printStackTrace();
      }
      response = decodeStatus(byteResp[0]);
      return response;
   }
}
