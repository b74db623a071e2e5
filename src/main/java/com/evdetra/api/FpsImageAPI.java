/*
 * Converts 8-bit grayscale images stored as a 12-byte header followed by one byte per pixel to and
 * from WSQ and BMP, swaps that header for a fixed one, and expands a compressed form of the same
 * layout. Decompression runs bGetUncompressedRawData, getUncompressedSize, decodeWSQData and
 * decodeBlock. For each band, decodeBlock calls readTable to build frequency tables, then
 * arithDecode with findSymbol to decode symbols, and finally reconstructPixels to rebuild 2x2
 * pixel blocks. The tables, their total and the arithDecode call counter are static fields shared
 * by every call, so initTables must run before the first band and releaseTables after the last.
 * WSQ conversions hand pixels to WsqEncoder and WsqDecoder with the row order reversed, and the
 * BMP writers build their headers byte by byte, low byte first.
 */
package com.evdetra.api;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The FpsImageAPI library provides all the necessary APIs for applications to use Fps Image Converters
 */
public class FpsImageAPI {

    /**
     * Tag for every log call; most debug output is gated by help, while the invalid-input Log.e
     * calls always print.
     */
    private static final String TAG = "Prowess SDK 1.1.7 FpsImageAPI";

    /**
     * Status codes used by the decoder; COMPRESS_RET_ALLOC_FAILED and COMPRESS_RET_OUT_OF_MEMORY
     * share the value -6, so a switch on the value treats them as one.
     */
    private static final int COMPRESS_RET_ALLOC_FAILED = -6;
    private static final int COMPRESS_RET_INVALID_INPUT = -5;
    private static final int COMPRESS_RET_BAD_SEGMENT = -376;
    /**
     * Returned by arithDecode when it needs another input byte after its byte count has already
     * reached zero.
     */
    private static final int COMPRESS_RET_END = -690;
    private static final int COMPRESS_RET_OUT_OF_MEMORY = -6;
    private static final int COMPRESS_RET_GENERIC = -1;
    private static final int COMPRESS_RET_SUCCESS = 0;

    /**
     * decodeBlock returns this value as a literal for a nonzero compress type or a null output
     * buffer; decodeWSQData maps it to COMPRESS_RET_GENERIC.
     */
    private static final int COMLIB_USE_INVALID_NBR_ERR = -691;
    /**
     * Returned by decodeBlock for an unusable band header; decodeWSQData maps it to
     * COMPRESS_RET_INVALID_INPUT.
     */
    private static final int COMLIB_SUBBAND_INVALID_ERR = -692;

    /**
     * Gates the debug logging throughout; its value is copied once when the class is initialised.
     */
    private static final boolean help = Setup.help;

    /**
     * After readTable, cumFreq[j] holds the sum of frequencies 0..j for the 256 symbols;
     * initTables allocates it and releaseTables sets it to null.
     */
    private static int[] cumFreq;
    /**
     * lowFreq[j] is the sum of the frequencies below j, so symbol j owns the interval from
     * lowFreq[j] up to, but not including, cumFreq[j] out of totalFreq.
     */
    private static int[] lowFreq;

    /**
     * Sum of all 256 frequencies (cumFreq[255]); every interval split in arithDecode divides by
     * it.
     */
    private static int totalFreq;
    /**
     * Counts arithDecode calls since decodeBlock last reset it, and selects where each band's
     * output starts.
     */
    private static int callCount = 0;

    /**
     * Number of equal quarters the decoded buffer is split into; each quarter holds one entry per
     * 2x2 pixel block.
     */
    private static final int SUBBAND_COUNT = 4;
    private static final int CHANNEL_COUNT = 3;


    /**
     * Bounds of the 16-bit coding interval in arithDecode: a quarter, a half and three quarters of
     * 65536, and the largest value.
     */
    private static final int QUARTER_RANGE = 16384;
    private static final int HALF_RANGE = 32768;
    private static final int THREE_QUARTER_RANGE = 49152;
    private static final int RANGE_MAX = 65535;
    private static int maxRetries = 5;



    /**
     * Decodes one compressed image whose band header sits in the first two bytes of outCompBuf,
     * writing iDataSize columns by iDecompressingSize rows into bOut_Buffer; returns 0 or a
     * negative code, and its only caller passes 0 as iCompressType.
     */
    private static int decodeBlock(int iCompressType, byte[] bOut_Buffer,int iDataSize,
                                               int iDecompressingSize, byte[] outCompBuf, int length)
    {

        int offset;
        int norm;
        byte[] out_px_buf;
        int l_ui_3ByteSz;
        int[] block_param = new int[4];
        int[] b_start = new int[4];
        int[] b_size = new int[4];

        int    l_i_Ret;

        byte[] L_Buffer;


        l_i_Ret =iCompressType ;


        // Only compress type 0 is accepted; any other value fails before any input is read.
        if(l_i_Ret != 0)
        {
            l_i_Ret = -691;
            return l_i_Ret;
        }

        if(bOut_Buffer == null)
        {
            l_i_Ret = -691;
            return l_i_Ret;
        }

        // From here the first two bytes are split into four nibbles: the high nibble of byte 0 is
        // the band level and the other three are steps. Because the bytes are signed, a first byte
        // of 0x80 or more shifts to a negative level, which reaches the default case and fails.
        l_i_Ret = 0;

        /* decode sub-bands */

        block_param[0]    = outCompBuf[0]>>4 ;
        block_param[1]    = outCompBuf[0]&0x0F;
        block_param[2]    = outCompBuf[1]>>4;
   		block_param[3]    = outCompBuf[1]&0x0F;

        offset = 2;
        // A zero first step fails, and so does a zero second step with a nonzero third, because
        // the third band is allowed only alongside the second.
        if(block_param[1] == 0)
        {
        	l_i_Ret = -692;
        }
        else if((block_param[2] == 0) && (block_param[3] != 0))
        {
            l_i_Ret = -692;
        }
        else{
   	        // Band heights are counted in rows: a quarter, a half and a quarter of the image. For
   	        // 400 rows these are 100, then 200 only when the second step is nonzero, then 100 only
   	        // when the third is nonzero.
   	        b_size[0] = iDecompressingSize/SUBBAND_COUNT;
   	        b_size[1] = (block_param[2] != 0) ? iDecompressingSize/2 : 0;
            b_size[2] = (block_param[3] != 0) ? iDecompressingSize/SUBBAND_COUNT : 0;
        	// The level sets how many decode passes run and how many rows each covers. With 400
        	// rows and all steps set, level 0 decodes 100+200+100 = 400 rows in one pass, level 1
        	// decodes 100 then 300, and level 2 decodes 100, 200 and 100.
        	switch (block_param[0]) {
        		case 0:
	            	b_start[0] = 0;
				    b_size[0]  = b_size[0]+b_size[1]+b_size[2];
                   	break;

                case 1:
                	if (block_param[1] == 0) {
                        return -692;
                    }
                    b_start[0] = 0;
                    b_size[0]  = b_size[0];
                    b_start[1] = b_start[0] + b_size[0]*iDataSize;/* start of bands 1 and 2*/
                    b_size[1]  = b_size[1]+ b_size[2]; /* size of bands 1 and 2*/
                    break;

                case 2:
                	// Level 2 needs the half-height band as a pass of its own, so a zero second
                	// step fails here.
                	if (block_param[2] == 0) {
                        return -692;
                    }
                    b_start[0] = 0;       /* start of band 0 */
                    b_size[0]  = b_size[0];
                    b_start[1] = b_start[0] + b_size[0]*iDataSize;
                    b_size[1]  = b_size[1];
                    b_start[2] = b_start[1] + b_size[1]*iDataSize;
                    b_size[2]  = b_size[2];
			   	    break;

                default:
                    return -692;
            }

            // Each nonzero step becomes a power of two. Binary minus binds tighter than the shift,
            // so a nibble of n gives 1 << (n - 1): 3 gives 4 and 1 gives 1. These become the
            // multipliers q0, q1 and q2 in reconstructPixels.
            if(block_param[1] != 0)
                             block_param[1] = 1<<block_param[1] - 1;
            if(block_param[2] != 0)
                             block_param[2] = 1<<block_param[2] - 1;
            if(block_param[3] != 0)
                             block_param[3] = 1<<block_param[3] - 1;

            /* decode each sub-band, then rebuild the pixels; the band count starts again for each image */
            callCount = 0;

            // Allocates fresh frequency tables. They stay in static fields until releaseTables
            // below, so any new exit between the two points must still release them.
            if((l_i_Ret = initTables()) < 0 )
            {
                return l_i_Ret;
            }
            // Holds the decoded bands back to back, one byte per symbol, iDataSize times
            // iDecompressingSize bytes in total.
            out_px_buf= new byte[iDataSize * iDecompressingSize];

	        if(out_px_buf!=null)
		    {
                // Runs block_param[0] + 1 passes. Each pass reads a frequency table and then the
                // arithmetic-coded symbols after it, and offset always marks the next unread byte
                // of outCompBuf.
                for (norm=0;norm<=block_param[0];norm++)
            		{

                        // Each pass gives readTable a copy of everything from offset to the end,
                        // so the table always starts at index 0 of L_Buffer.
                        L_Buffer = new byte[length-offset];
                        System.arraycopy(outCompBuf, offset, L_Buffer, 0, length - offset);


			            // readTable returns how many bytes the table used; for example 40 moves
			            // the start of the coded data to offset + 40. A negative result stops the
			            // loop.
			            if((l_i_Ret = readTable(L_Buffer))<0)
			            {
			                break;
			            }
			            l_ui_3ByteSz = offset + l_i_Ret;

                        // The symbol stream is copied from just past the table, and its length
                        // caps how many bytes arithDecode may consume.
                        L_Buffer = new byte[length-l_ui_3ByteSz];
                        System.arraycopy(outCompBuf, l_ui_3ByteSz, L_Buffer, 0, length - l_ui_3ByteSz);

			            // Decodes iDataSize times b_size[norm] symbols into out_px_buf and returns
			            // the bytes used; adding that to l_ui_3ByteSz gives the next band's table.
			            if((l_i_Ret = arithDecode(L_Buffer,length-l_ui_3ByteSz, iDataSize, b_size[norm], out_px_buf))<0)
			            {
			                break;
			            }
			            offset = l_ui_3ByteSz+l_i_Ret;
			          }				/* for each subband */

		        // A failed pass leaves l_i_Ret negative and skips reconstruction, but the tables
		        // are still released below.
		        if (l_i_Ret >= 0)
		        {
		            // block_param[1..3] now hold the power-of-two multipliers, and the rebuilt
		            // pixels go straight into the caller's buffer.
		            reconstructPixels(bOut_Buffer,iDataSize,iDecompressingSize,out_px_buf,block_param[1], block_param[2], block_param[3]);   /* reconstruct original pixels */
		            l_i_Ret = 0;
		        }

		        releaseTables();

                if(help)Log.d(TAG,"retval l_i_Ret : " + l_i_Ret);
                return l_i_Ret;
            } /* sub-band buffer allocated */

            if(help)Log.d(TAG,"COMPRESS_RET_ALLOC_FAILED");
            l_i_Ret = COMPRESS_RET_ALLOC_FAILED;
        }

        return l_i_Ret;
    }

    /**
     * Arithmetic-decodes i_i_Width times i_i_Height byte symbols from the start of
     * i_i_CompressedBuffer using the static tables set by readTable. Returns the number of input
     * bytes consumed, or COMPRESS_RET_END if the input runs out.
     */
    private static int arithDecode(byte[] i_i_CompressedBuffer, int i_i_CompressedSize, int i_i_Width, int i_i_Height, byte[] l_i_ImageOutput)
    {


    	int k, bit, code, cum;
    	int      p;
        long hi, low, range;

    	int  l_ui_DeCompressBufferSize, l_ui_OutputPosition;
    	int  l_i_Compressif, l_i_CompressivePosition;
        int  l_i_Remaining = i_i_CompressedSize;

        // The count since decodeBlock's reset decides below where this band's output starts.
        callCount++;

		// k is the bit index within the current byte; bits are read from the most significant one
		// (7) downwards.
		k = 7 ;
        code = 0;
        l_i_CompressivePosition=0;
       		// Primes code with the first 16 input bits to match the 16-bit interval; both bytes
       		// count against l_i_Remaining.
       		for(l_i_Compressif=0; l_i_Compressif<16; l_i_Compressif++)
		 	{
                bit = (i_i_CompressedBuffer[l_i_CompressivePosition]>>(k))&0x01;
                code = (code<<1) + bit;

       	        if (--k<0)  {
       		    	k = 7 ;
       	        	l_i_CompressivePosition++;
                        // The test uses the value before the decrement, so the error comes only
                        // when a byte is needed after the count has already reached 0.
                        if(l_i_Remaining-- == 0)   {
                            return COMPRESS_RET_END;
			            }
	    			} /* to next byte */
			}
        // The first call writes from offset 0. The second call writes from 25600 and resets
        // callCount, so a third call counts as a first again and writes from 0.
        if(callCount == 1)
        {
            low  = 0;
            hi   = RANGE_MAX;
            l_ui_OutputPosition = 0;

        }
        else {
            if (callCount == 2) {
                callCount = 0;
                low  = 0;
                hi   = RANGE_MAX;
                l_ui_OutputPosition = 25600;  // second call writes after the first 25600 bytes

            } else {
                low  = 0;
                hi   = RANGE_MAX;
                l_ui_OutputPosition = 0;
            }
        }
        // Counts decoded symbols; the loop stops once width times height symbols have been
        // written.
        l_ui_DeCompressBufferSize = 0;

	    while (l_ui_DeCompressBufferSize<i_i_Width*i_i_Height)
        {

	        // Maps code back onto the frequency scale as cum = ((code - low + 1) * totalFreq - 1)
	        // / range, using long so the product cannot overflow. Example: low 0, hi 65535, code
	        // 40000 and totalFreq 100 give range 65536 and cum = 4000099 / 65536 = 61.
	        range       = (hi-low)+1;
			long num1			= code-low+1;
			long num2			= num1*totalFreq-1;
			long num3			= range;
			long num4			= num2/num3;
            cum         = (int)num4;
            // The symbol is the first index whose cumulative frequency exceeds cum. With
            // frequencies 5, 0, 0, 3 (cumFreq 5, 5, 5, 8), a cum of 6 selects symbol 3.
            p			= findSymbol(cum);


            // No bound is checked here; the caller's buffer must hold the start offset plus width
            // times height bytes.
            l_i_ImageOutput[l_ui_OutputPosition++]=(byte)p;

            				l_ui_DeCompressBufferSize++;

            // Narrows the interval to the symbol's share. hi is updated before low because both
            // formulas must use the old low. Example: low 0, range 65536, totalFreq 100, lowFreq 0
            // and cumFreq 50 give hi 32767 and low 0.
            hi = low+cumFreq[p]*range/totalFreq-1;
            low =low+lowFreq[p]*range/totalFreq;

            // Renormalises the interval. If it lies in the lower half it is simply doubled. If it
            // lies in the upper half, HALF_RANGE is subtracted first. If it straddles the middle
            // within the central half, QUARTER_RANGE is subtracted first. Any other straddling
            // interval ends the loop. In the example, hi 32767 is below the half, so one shift
            // gives low 0 and hi 65535, and the next pass breaks.
            for(;;)
            {
                if(hi>=HALF_RANGE)
                {
                    if(low>=HALF_RANGE)
                    {
                        code -= HALF_RANGE;
                        low -=  HALF_RANGE;
                        hi  -=  HALF_RANGE;
                    }
                    else if((low>=QUARTER_RANGE)&&(hi<THREE_QUARTER_RANGE))
                    {
                        code -= QUARTER_RANGE;
                        low -=  QUARTER_RANGE;
                        hi  -=  QUARTER_RANGE;
                    }
                    else
                        break;
                }

                low<<=1;								/* shift one bit left */

                hi = 1+(hi*2);							/* and add one to high end */
              	// Each shift pulls the next input bit into code, so code keeps tracking the same
              	// 16-bit window as low and hi.
              	bit = (i_i_CompressedBuffer[l_i_CompressivePosition]>>(k))&0x01;
				code = code<<1;
              	code +=  bit;								/* get comp bit */

                if(--k<0)  {

    	                    k=7;
                    				l_i_CompressivePosition++;
	                    // The input ran out in the middle of renormalising, so the band cannot be
	                    // completed.
	                    if(l_i_Remaining-- == 0)   {
          	                if(help)Log.d(TAG,"loop :end y " + l_i_CompressivePosition);
            	            if(help)Log.d(TAG,"loop :end " + l_i_Remaining);
                	        return COMPRESS_RET_END;
	                        }
    				} /* to next byte */

            } /* try again with new hi,lo and compressif bit if shifting */
		}/* while image not full */

    	// A partly read final byte is counted as consumed, so the next band's table starts on a
    	// byte boundary.
    	if(k!=7)
    	{
        		if(l_i_Remaining-- == 0)   {
              	if(help)Log.d(TAG,"COMP_arit_decode i_i_CompressedSize in if loop :end " +  l_i_Remaining);
	                return COMPRESS_RET_END;
			    }
    	}
        // Bytes consumed: two for the priming bits, plus one for each byte boundary crossed, plus
        // any partial last byte.
        return  i_i_CompressedSize - l_i_Remaining;
    }

    /*
     * @Method Name     : reconstructPixels
     * @param           : byte[] bImageDecompBuffer as Output , int l_i_Width as Input Image Widht,
     *                  : int l_i_Height as Input Image Height, byte[] bDecompBuffer as Input Image Buffer,
     *                  : int q0, int q1, int q2 as Input Constant Values
     * @Return Type     : int
     * @Description     : To Cosntruct the Rows & Columns of Output buffer Values from
     *                  : Input Image array and Width & Height
     */

    private static int reconstructPixels(byte[] bImageDecompBuffer, int l_i_Width , int l_i_Height,
                                         byte[] bDecompBuffer, int q0, int q1, int q2)
    {

        int                                     j , k , l, l_i_z0, l_i_z1, l_i_z2, l_i_z3, l_i_v;
        byte[] s0, s1, s2, s3;

        // Each of the four bands has one entry per 2x2 block; an 8 x 4 image, for example, gives 8
        // entries per band.
        s0 = new byte[(l_i_Width * l_i_Height) / SUBBAND_COUNT];
        s1 = new byte[(l_i_Width * l_i_Height) / SUBBAND_COUNT];
        s2 = new byte[(l_i_Width * l_i_Height) / SUBBAND_COUNT];
        s3 = new byte[(l_i_Width * l_i_Height) / SUBBAND_COUNT];

	    	// Band 0 always starts at the beginning of the decoded buffer; bands 1 and 2 follow at
	    	// one and two quarters, and band 3 at three quarters.
	    	System.arraycopy(bDecompBuffer, 0,
	    			s0, 0, (l_i_Width * l_i_Height)/SUBBAND_COUNT);

        // q1 covers bands 1 and 2 together and q2 covers band 3; a zero multiplier leaves its
        // bands all zero.
        if (q1 != 0)
		{
			/*copy s1 from source */
            System.arraycopy(bDecompBuffer, (l_i_Width * l_i_Height)/SUBBAND_COUNT,
        			s1, 0, (l_i_Width * l_i_Height)/SUBBAND_COUNT);

			/*copy s2 from source */
            System.arraycopy(bDecompBuffer, (l_i_Width * l_i_Height * 2)/SUBBAND_COUNT,
        			s2, 0, (l_i_Width * l_i_Height)/SUBBAND_COUNT );
		}
        if (q2 != 0)
		{
			/*copy s3 from source */
            System.arraycopy(bDecompBuffer, (l_i_Width * l_i_Height * 3)/SUBBAND_COUNT,
        			s3, 0, (l_i_Width * l_i_Height)/SUBBAND_COUNT);
		}




        // z1, z2 and z3 are zeroed once here and set only inside the q1 and q2 guards, so with a
        // zero multiplier they stay 0 for the whole image.
        j = 0;
        l_i_z1= 0;l_i_z2= 0;
        l_i_z3= 0;
        // k and l step by two over rows and columns, so each inner pass fills one 2x2 block and
        // consumes entry j of every band.
        for (k = 0; k < l_i_Height; k += 2)
        {
            for (l = 0; l < l_i_Width; l += 2)
            {

                	// Band 0 is stored as differences: each entry after the first adds the
                	// previous, already restored entry, wrapping within a byte. Entries 10, 5, -3
                	// become 10, 15, 12.
                	if (j!=0)
				{

					l_i_z0 = (int)(s0[j]) + (int)(s0[j-1]);
					s0[j] = (byte)(l_i_z0 & 0xFF);
				}
                	// The restored base value is scaled by q0 and reduced to its low 8 bits, while
                	// the other bands are scaled and cast to a signed byte, so they can be
                	// negative.
                	l_i_z0 = (int)(s0[j]);
            		l_i_z0 *= q0;
            		l_i_z0 &= 0xFF;
		        if (q1 != 0)
		        {
                   		l_i_z1 = (byte)(s1[j] * q1);
                   		l_i_z2 = (byte)(s2[j] * q1);
		        }

		        if (q2 != 0)
		        {
                   		l_i_z3 = (byte)(s3[j] * q2);
		        }
		        j++;
		        // Each of the four outputs adds the base to the three detail values with its own
		        // signs and is clamped to 0..255. Top-left uses +z1 +z2 +z3, top-right -z1 +z2
		        // -z3, bottom-left +z1 -z2 -z3 and bottom-right -z1 -z2 +z3. Example: z0 100 and
		        // z1 10 give 110, 90, 110, 90.
		        l_i_v = l_i_z0 + l_i_z1 + l_i_z2 + l_i_z3;
		    	if (l_i_v < 0)
		    		l_i_v = 0;
		    	else
		    		if (l_i_v > 255)
		    			l_i_v = 255;
		    	// Output is row-major with l_i_Width bytes per row; this writes the top-left of
		    	// the block at row k, column l.
		    	bImageDecompBuffer[l_i_Width*k + l] = (byte)(l_i_v & 0xFF);
		    	l_i_v = l_i_z0 - l_i_z1 + l_i_z2 - l_i_z3;
		    	if (l_i_v < 0)
		    		l_i_v = 0;
		    	else
		    		if (l_i_v > 255)
		    			l_i_v = 255;
		    	bImageDecompBuffer[l_i_Width*k + l + 1] = (byte)(l_i_v & 0xFF);
		    	l_i_v = l_i_z0 + l_i_z1 - l_i_z2 - l_i_z3;
		    	if (l_i_v < 0)
		    		l_i_v = 0;
		    	else
		    		if (l_i_v > 255)
		    			l_i_v = 255;
		    	// The block's second row is row k + 1.
		    	bImageDecompBuffer[l_i_Width*(k + 1) + l] = (byte)(l_i_v & 0xFF);
		    	l_i_v = l_i_z0 - l_i_z1 - l_i_z2 + l_i_z3;
		    	if (l_i_v < 0)
		    		l_i_v = 0;
		    	else
		    		if (l_i_v > 255)
		    			l_i_v = 255;
		    	bImageDecompBuffer[l_i_Width*(k + 1) + l + 1] = (byte)(l_i_v & 0xFF);

        	}
    	}

		// Always returns 0, and decodeBlock ignores the result.
		return 0;
    }


    /*
     * @Method Name     : decodeWSQData
     * @param           : byte[] bImageDecompBuffer as Input Compressed Image Buffer, int iDecompressingSize as its Length,
     *                  : byte[] bOut_Buffer as Output Image Buffer, int iDataSize as Output Image Buffer Length
     * @Return Type     : int
     * @Description     : To decode the compressed image into the output buffer behind a 12 byte Raw Header
     */
    private static int decodeWSQData( byte[] bImageDecompBuffer, int iDecompressingSize, byte[] bOut_Buffer, int iDataSize)
    {
        int	   l_i_Ret = 0;
    	int    l_i_Size = 0;
        int    l_i_NoofRows, l_i_NoofColumns;
    	byte[] bCompData, ROW_LOCATION;

        // The input must hold at least the 12 header bytes, and the output must be strictly longer
        // than the input, so compressed data the same size as the raw image or larger is refused.
        if(bImageDecompBuffer == null)
        {
            l_i_Ret = COMPRESS_RET_INVALID_INPUT;
        }
        else if(iDecompressingSize < 12)
        {
            l_i_Ret = COMPRESS_RET_INVALID_INPUT;
        }
        else if(bOut_Buffer == null)
        {
            l_i_Ret = COMPRESS_RET_INVALID_INPUT;
        }
        else if(iDataSize <= iDecompressingSize)
        {
            l_i_Ret = COMPRESS_RET_INVALID_INPUT;
        }
        else if((long)((0xFF&bImageDecompBuffer[4]) + ((0xFF&bImageDecompBuffer[5])*256))
                * ((bImageDecompBuffer[2] & 0xff) + ((bImageDecompBuffer[3] & 0xff)*256)) != (long)iDataSize - 12L)
        {
            // Bytes 4-5 (columns) and 2-3 (rows) are little-endian, and their product, computed in
            // long, must equal the output length minus 12. Example: 256 columns by 400 rows
            // requires iDataSize 102412.
            l_i_Ret = COMPRESS_RET_INVALID_INPUT;
        }
        else
        {
            // ROW_LOCATION receives the decoded pixels. bCompData is sized like the output, but
            // only the compressed bytes after the header are filled in; the rest stay zero.
            bCompData = new byte[iDataSize-12];
	    	ROW_LOCATION = new byte[iDataSize - 12];
	    	System.arraycopy(bImageDecompBuffer, 12, bCompData, 0, iDecompressingSize-12);

   		/***********************To find the row and column size of the image **************/
	    	l_i_NoofColumns = (0xFF&bImageDecompBuffer[4])+
                                  ((0xFF&bImageDecompBuffer[5])*256);
	    	l_i_NoofRows    = (bImageDecompBuffer[2] & 0xff)+
                                  ((bImageDecompBuffer[3] & 0xff)*256);

                if(help)Log.d(TAG, "NoofRows : " + l_i_NoofRows);
                if(help)Log.d(TAG, "NoofColumns: " + l_i_NoofColumns);

 		// Passes 0 as compress type, columns as width and rows as height, and limits decoding to
 		// the bytes after the header.
 		l_i_Ret = decodeBlock(l_i_Size, ROW_LOCATION, l_i_NoofColumns,l_i_NoofRows, bCompData, iDecompressingSize-12);


            if (l_i_Ret < 0)
            {
  		        // Collapses the internal codes into three public ones. A bad band header,
  		        // exhausted input or bad segment becomes INVALID_INPUT, -6 stays as it is, and
  		        // everything else, including readTable's -11, becomes GENERIC.
  		        switch(l_i_Ret)
	            {
	            case COMLIB_SUBBAND_INVALID_ERR:
	            case COMPRESS_RET_END:
	            case COMPRESS_RET_BAD_SEGMENT:
		                l_i_Ret = COMPRESS_RET_INVALID_INPUT;
    		            break;
	            case COMLIB_USE_INVALID_NBR_ERR:    l_i_Ret = COMPRESS_RET_GENERIC; break;
	            case COMPRESS_RET_OUT_OF_MEMORY:
		                l_i_Ret = COMPRESS_RET_OUT_OF_MEMORY;
    		            break;
	            default:                            l_i_Ret = COMPRESS_RET_GENERIC; break;
	            }
            }
            else
            {
	            // Bytes 0-9 of the output header are copied from the input and bytes 10 and 11 get
	            // fixed values; bConvertRaw2bmp later reads byte 11 as the bit count.
	            System.arraycopy(bImageDecompBuffer, 0, bOut_Buffer, 0, 10);
                bOut_Buffer[10] = 44;
                bOut_Buffer[11] = 8;

                System.arraycopy(ROW_LOCATION, 0, bOut_Buffer, 12, iDataSize - 12);
                l_i_Ret = 0;
            }

		}

        return l_i_Ret;
    }


    /*
     * @Method Name     : toRgb565
     * @param           : Bitmap bmp as Input Bitmap
     * @Return Type     : Bitmap
     * @Description     : To Convert the input bitmap into RGB565 format
     */
    private static Bitmap toRgb565(Bitmap bmp) {

        Bitmap rgb565 = null;

        try {
            // An input that is not RGB_565 is drawn onto a new RGB_565 bitmap of the same size;
            // one already in that format is returned as the same instance, not a copy.
            if(bmp.getConfig() != Bitmap.Config.RGB_565)
            {
                rgb565 = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.RGB_565);
                Canvas canvas = new Canvas(rgb565);
                Paint paint = new Paint();
                paint.setColor(Color.BLACK);
                canvas.drawBitmap(bmp, 0f, 0f, paint);
            }else{
                rgb565 = bmp;
            }
        } catch (Exception e) {
            // Any failure, including a null input, yields null.
            e.printStackTrace();
            rgb565 = null;
        }

        return rgb565;

    }

    /*
     * @Method Name     : mergeBitmaps
     * @param           : Bitmap first as Input Bitmap, Bitmap second as Input Bitmap, Bitmap third as Input Bitmap
     * @Return Type     : Bitmap
     * @Description     : To place the three input bitmaps side by side in one RGB565 bitmap
     */
    private static Bitmap mergeBitmaps(Bitmap first, Bitmap second, Bitmap third) {
        Bitmap merged = null;

        if (help) Log.d(TAG, "mergeBitmap");

        // All three bitmaps must share a height; otherwise null is returned and nothing is drawn.
        if(first.getHeight() == second.getHeight() && first.getHeight() == third.getHeight()){

            int Width =  first.getWidth() + second.getWidth() + third.getWidth();

            if (help) Log.d(TAG, "Resultant Width : " + Width);

            // The width is the sum of the three widths, for example 64 + 256 + 64 = 384.
            merged = Bitmap.createBitmap(Width, first.getHeight(), Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(merged);
            canvas.drawBitmap(first, 0f, 0f, null);
            // Each bitmap is drawn at the x offset where the previous ones end.
            canvas.drawBitmap(second, first.getWidth(), 0f, null);
            canvas.drawBitmap(third, first.getWidth()+ second.getWidth(), 0f, null);

        }else{
            merged = null;
        }

        return merged;

    }



    /*
     * @Method Name     : isLastInRow
     * @param           : int l_i_Width as Input Image Width, int dwPos as Corresponding Width Positions of given Image
     * @Return Type     : boolean
     * @Description     : To get the Position of Last byte of corresponding Image Row
     */
    private static boolean isLastInRow(int l_i_Width, int dwPos)
    {
        // True for positive positions that are multiples of l_i_Width - 1. bGetBmpFileData accepts
        // only width 384, which needs no padding, so it never reaches this call.
        return (dwPos > 0) && ((dwPos % (l_i_Width - 1)) == 0);
    }


    /*
     * @Method Name     : buildWSQRawData
     * @param           : WsqImage img as Input WSQ Image
     * @Return Type     : byte[]
     * @Description     : To get the Raw Data of corresponding WSQ Image
     */
    private static byte[] buildWSQRawData(WsqImage img) {
        if (help) Log.d(TAG, "convertBit");

        byte[] encodedImg;
        byte[] rawData;
        byte[] hexBin;

        // Width and height are read only for logging; the header is the same for every image.
        int l_i_Width = img.getWidth();
        int l_i_Height = img.getHeight();

        // Get the encoded data
        encodedImg = img.getPixelData();

        // Fixed header bytes, identical for every image; the pixel copy below starts right after
        // them, at index 12.
        hexBin = HexString.hexToBuffer("000a900100" + "01f4" + "01f4" + "012c" + "08");

        if (help) Log.d(TAG, "Header Data : " + HexString.bufferToHex(hexBin));

        // Header plus pixels; the pixels are copied unchanged, in the order img holds them.
        rawData = new byte[encodedImg.length + 12];

        System.arraycopy(hexBin, 0, rawData, 0, hexBin.length);
        System.arraycopy(encodedImg, 0, rawData, 12, encodedImg.length);

        if (help) Log.e(TAG, "Processed Image Width:" + l_i_Width + ", Height:" + l_i_Height + ", Len:" + encodedImg.length);
        if (help) Log.w(TAG, "Processed Raw Data Len : " + rawData.length);

        return rawData;
    }


    /*
     * @Method Name     : shortToBytes
     * @param           : short ch as Input Value
     * @Return Type     : byte[]
     * @Description     : To get the little-endian bytes of a 16 bit value
     */
    private static byte[] shortToBytes(short ch) throws IOException
    {
    	byte[] buffer;
		buffer = new byte[2];

		// Little-endian, low byte first, so 24 becomes 0x18, 0x00.
		buffer[0] = (byte)(ch & 255);
	    buffer[1] = (byte)((ch & 65280) >> 8);

        return buffer;
    }

    /**
     * Scans the 256 cumulative frequencies linearly for the first one above cum, and falls back to
     * symbol 0 if none is.
     */
    private static int findSymbol(int cum)
    {
        int mid;

        for(mid = 0; mid < 256; mid++)
        {
            if(cumFreq[mid] > cum)
            {
                return mid;
            }
        }

        return 0;
    }



    /*
     * @Method Name     : getUncompressedSize
     * @param           : byte[] outImgbuf, int i_i_Size  inputs
     * @Return Type     : int
     * @Description     : To get Size of the uncompressed image including the 12 byte header
     */
    private static int getUncompressedSize(byte[] outImgbuf, int i_i_Size)
    {
    	int l_i_Ret;

		int l_i_NoOfRows;
		int l_i_NoOfCols;

		l_i_Ret = COMPRESS_RET_INVALID_INPUT;

		if(outImgbuf != null && i_i_Size > 0)
		{
			// Only a header starting with bytes 0 and 10 is accepted; anything else keeps
			// COMPRESS_RET_INVALID_INPUT.
			if(outImgbuf[0] == 0 && outImgbuf[1] == 10)
			{
			  // The two little-endian 16-bit dimensions are multiplied, so which one is called
			  // rows does not change the result; for example 256 x 400 + 12 = 102412.
			  l_i_NoOfRows =  (0xFF&outImgbuf[4])+
                            ((0xFF&outImgbuf[5])*256);
		      l_i_NoOfCols = (0xFF&outImgbuf[2])+
                            ((0xFF&outImgbuf[3])*256);

              long l_l_PixelCount = (long)l_i_NoOfCols*l_i_NoOfRows;
              // The product is computed in long so a header-derived size cannot wrap, and a total
              // above Integer.MAX_VALUE is refused.
              if(l_l_PixelCount + (24/2) <= Integer.MAX_VALUE)
              {
                  l_i_Ret = (int)l_l_PixelCount + (24/2);
              }
			}
		}

	    return l_i_Ret;
    }

	/**
	 * Replaces the first 12 bytes of a raw image with a fixed header and keeps the pixels; returns
	 * null for null or empty input or when a copy fails.
	 */
	public static byte[] bConvertRaw2ISOFIR(byte[] bUncompressedRawImageData) {

        byte[] bData = null;
        byte[] bHeader;
        byte[] bTemp;
        int iLen;

        try{

            if (help) Log.d(TAG, "ConvertRaw2ISOFIR");

            if(bUncompressedRawImageData != null && bUncompressedRawImageData.length != 0)
            {

                iLen = bUncompressedRawImageData.length;
                bTemp = new byte[iLen];
                System.arraycopy(bUncompressedRawImageData, 0, bTemp, 0, iLen);
                bData = new byte[iLen + 46 -12];                    // 46 byte ISO FIR header replaces the 12 byte raw header

                // Fixed header bytes, the same for every image; the pixels are placed right after
                // them, at bHeader.length.
                bHeader = HexString.hexToBuffer("464952003031300000000001902e0000001f010101f401f401f401f4080000000001900e00010100000100019000");

                System.arraycopy(bHeader, 0, bData, 0, bHeader.length);
                // An input shorter than 12 bytes makes this length negative; the resulting
                // exception is caught and null is returned.
                System.arraycopy(bTemp, 12, bData, bHeader.length, iLen-12);


            }
            else{

                if (bUncompressedRawImageData == null)
                    Log.e(TAG, "Invalid bUncompressedRawImageData ");
                else
                    Log.e(TAG, "Invalid bUncompressedRawImageData Length " + bUncompressedRawImageData.length);
            }

        }catch (Exception e){

            e.printStackTrace();
            bData = null;
        }

        return bData;

    }






    /*----------------------------------------------------------------------------------------------------
                                    PUBLIC APIS
    -----------------------------------------------------------------------------------------------------*/




    /*
     * @Method Name     : FpsImageAPI. bConvertRaw2Wsq
     * @param           : byte[] bRAWImageData which is Input Raw Image Data, float fBitrate
     *                  : which is Input Bitrate Value to be Compressed with
     *                  : boolean blNistHdrRequired is to identify Nist Header is Reqired or Not
     *                  : if it true Normal WSQ Fomat is maintained and if false only Compressed Image
     * @Return Type     : byte[]
     * @Description     : This function is used to Compress a RAW Image to WSQ File Format
     */
    public static byte[] bConvertRaw2Wsq(byte[] bRAWImageData, float fBitrate, boolean blNistHdrRequired)
    {
        byte[] bWSQData = null;

        try{

            // Only a 256 x 400 image with its 12-byte header is accepted; the header contents are
            // not checked.
            if(bRAWImageData != null && bRAWImageData.length == 102412) // 256 * 400 + 12
            {
                // Both bitrate limits are inclusive, so 0.75 and 2.25 both pass.
                if((fBitrate>= 0.75f)&&(fBitrate<=2.25f))
                {
                    if(help) Log.i(TAG, "fBitrate is in Range [0.75 - 2.25]");

                    if (help) Log.i(TAG, "bConvertRAW2WSQ Raw_Len: " + bRAWImageData.length);
                    if (help)
                    {
                        if(blNistHdrRequired)
                            Log.i(TAG, "NIST Header is Required");
                        else
                            Log.i(TAG, "NIST Header is NOT Required");
                    }

                    // The pixels without the header, 102400 bytes.
                    byte[] bTemp = new byte[bRAWImageData.length - 12];

                    System.arraycopy(bRAWImageData, 12, bTemp, 0, bTemp.length);
                    int         zz = 0;


                    if(help)Log.e(TAG, "Creating Bitmap");

                    byte[] bData = new byte[bTemp.length];

                    // Reverses the row order, so output row 0 is input row 399. bConvertWsq2Raw
                    // reverses again after decoding, so a raw to WSQ to raw round trip keeps the
                    // original order.
                    for(int iIncv = 399; iIncv >= 0; iIncv--){

                        for(int jIncv = 0; jIncv < 256; jIncv++){


                            bData[zz++] = bTemp[((iIncv*256)+jIncv)];

                        }

                    }
                    if(help) Log.e(TAG, "Bitmap Rotated");

                    // The dimensions 256 and 400 match the row loop above.
                    WsqImage img = new WsqImage(bData, 256, 400, -1, 8, 1);

                    if(help)Log.e(TAG, "Bitmap Generated.... Encoding WSQ.... ");

                    // Convert the image to WSQ and write it to the output stream
                    ByteArrayOutputStream wsqImageStream = new ByteArrayOutputStream();
                    // Writes the encoded image into the memory stream; blNistHdrRequired is passed
                    // through unchanged.
                    WsqEncoder.encode(wsqImageStream, img, fBitrate, blNistHdrRequired,"");

                    // Get the WSQ array
                    bWSQData = wsqImageStream.toByteArray();

                    if (help)
                    {
                        if (bWSQData != null)
                            Log.e(TAG, "Error bout len ....... " + bWSQData.length);
                        else
                            Log.e(TAG, "Error due to bytos.......");
                    }

                }else{

                    Log.e(TAG, "fBitrate out of Range [0.75 - 2.25]");
                    bWSQData = null;
                }

            }else{

                if (bRAWImageData == null)
                    Log.e(TAG, "Invalid bRAWImageData ");
                else
                    Log.e(TAG, "Invalid bRAWImageData Length " + bRAWImageData.length);
            }

        }catch (Exception e){

            // bWSQData is assigned only after encoding finishes, so any exception, including one
            // inside the encoder, leads to a null return.
            if(help)Log.e(TAG, "Exception in conversion.... ");

            if(help)e.printStackTrace();
        }

        // Return Result
        return bWSQData;
    }


    /**
     * API to Convert RAW to BMP Image
     *
     * @param          byte[] bUncompressedRawImageData  	: Uncompressed RAW Image Data
     *
     * @return 		   byte[]							: BMP Image
     *
     */
    public static byte[] bConvertRaw2bmp(byte[] bUncompressedRawImageData) {

        byte[] bData = null;
        int iLen;

        if(help)Log.d(TAG, "ConvertRaw2bmp");

        // Any non-empty input passes; its length is not checked against the dimensions in its
        // header.
        if(bUncompressedRawImageData != null && bUncompressedRawImageData.length != 0){

            try{

            	iLen = bUncompressedRawImageData.length;
                byte[] bTemp = new byte[iLen];
                // Has room for the 54 header bytes, the 1024-byte palette and the whole input,
                // though only the iLen - 12 pixel bytes are copied in.
                byte[] bHeader = new byte[iLen + 54 + 1024];

                BmpFileHeader bmpFileHeader = new	BmpFileHeader();
                BmpInfoHeader bmpInfoHeader = new	BmpInfoHeader();


                System.arraycopy(bUncompressedRawImageData, 0, bTemp,	0, iLen);

                bmpFileHeader.signature1=  0x42;
                bmpFileHeader.signature2=  0x4D;
                // The recorded size leaves out the dropped 12-byte raw header: a 102412-byte input
                // gives 102412 + 1078 - 12 = 103478.
                bmpFileHeader.fileSize = (iLen + 54 + 1024) - 12;
                bmpFileHeader.reserved = 0x00000000;
                // Pixels start after both headers and the palette, at byte 1078.
                bmpFileHeader.dataOffset = 1024 + 54;

                bmpInfoHeader.headerSize = 40;

                // Width comes from raw header bytes 4-5 and height from bytes 2-3, the same
                // positions decodeWSQData reads columns and rows from.
                bmpInfoHeader.width=	0x0000|bTemp[5]	<< 8|bTemp[4];
				bmpInfoHeader.height=	0x0000|bTemp[3]	<< 8|bTemp[2];
				bmpInfoHeader.planes = 1;

                bmpInfoHeader.bitCount = bTemp[11];
				bmpInfoHeader.compression = 0;
				bmpInfoHeader.imageSize = 0;
				bmpInfoHeader.xPixelsPerMeter = 0;
				bmpInfoHeader.yPixelsPerMeter = 0;
				bmpInfoHeader.colorsUsed = 0;
				bmpInfoHeader.colorsImportant = 0;

                bHeader[0x00] = (byte) (bmpFileHeader.signature1);
                bHeader[0x01] = (byte) (bmpFileHeader.signature2);
                // Multi-byte fields are written low byte first, as the BMP format requires.
                bHeader[0x02] = (byte) (bmpFileHeader.fileSize);
                bHeader[0x03] = (byte) (bmpFileHeader.fileSize >> 8);
                bHeader[0x04] = (byte) (bmpFileHeader.fileSize >> 16);
                bHeader[0x05] = (byte) (bmpFileHeader.fileSize >> 24);
                bHeader[0x06] = (byte) (bmpFileHeader.reserved);
                bHeader[0x07] = (byte) (bmpFileHeader.reserved);
                bHeader[0x08] = (byte) (bmpFileHeader.reserved);
                bHeader[0x09] = (byte) (bmpFileHeader.reserved);
                bHeader[0x0A] = (byte) (bmpFileHeader.dataOffset);
                bHeader[0x0B] = (byte) (bmpFileHeader.dataOffset >> 8);
                bHeader[0x0C] = (byte) (bmpFileHeader.dataOffset >> 16);
                bHeader[0x0D] = (byte) (bmpFileHeader.dataOffset >> 24);

                /*Writing Bitmap Information Header*/
                bHeader[0x0E] = (byte) (bmpInfoHeader.headerSize);
                bHeader[0x0F] = (byte) (bmpInfoHeader.headerSize >>  8);
                bHeader[0x10] = (byte) (bmpInfoHeader.headerSize >>  16);
                bHeader[0x11] = (byte) (bmpInfoHeader.headerSize >>  24);
                bHeader[0x12] = (byte) (bmpInfoHeader.width);
                bHeader[0x13] = (byte) (bmpInfoHeader.width >>  8);
                bHeader[0x14] = (byte) (bmpInfoHeader.width >>  16);
                bHeader[0x15] = (byte) (bmpInfoHeader.width >>  24);
                // The height is copied straight from raw header bytes 2 and 3, which are already
                // little-endian, and its upper two bytes are zero.
                bHeader[0x16] = (byte) (bTemp[2]);
                bHeader[0x17] = (byte) (bTemp[3]);
                bHeader[0x18] = (byte) (0);
                bHeader[0x19] = (byte) (0);
                bHeader[0x1A] = (byte) (bmpInfoHeader.planes);
				bHeader[0x1B] = (byte) (bmpInfoHeader.planes >> 8);
				// The bit count is written as a fixed 8 for one byte per pixel, matching the
				// 256-entry palette.
				bHeader[0x1C] = (byte) (8);
				bHeader[0x1D] = (byte) (0);
				bHeader[0x1E] = (byte) (bmpInfoHeader.compression);
				bHeader[0x1F] = (byte) (bmpInfoHeader.compression >> 8);
				bHeader[0x20] = (byte) (bmpInfoHeader.compression >> 16);
				bHeader[0x21] = (byte) (bmpInfoHeader.compression >> 24);
				bHeader[0x22] = (byte) (bmpInfoHeader.imageSize);
				bHeader[0x23] = (byte) (bmpInfoHeader.imageSize >> 8);
				bHeader[0x24] = (byte) (bmpInfoHeader.imageSize >> 16);
				bHeader[0x25] = (byte) (bmpInfoHeader.imageSize >> 24);
				bHeader[0x26] = (byte) (bmpInfoHeader.xPixelsPerMeter);
				bHeader[0x27] = (byte) (bmpInfoHeader.xPixelsPerMeter >> 8);
				bHeader[0x28] = (byte) (bmpInfoHeader.xPixelsPerMeter >> 16);
				bHeader[0x29] = (byte) (bmpInfoHeader.xPixelsPerMeter >> 24);
				bHeader[0x2A] = (byte) (bmpInfoHeader.yPixelsPerMeter);
				bHeader[0x2B] = (byte) (bmpInfoHeader.yPixelsPerMeter >> 8);
				bHeader[0x2C] = (byte) (bmpInfoHeader.yPixelsPerMeter >> 16);
				bHeader[0x2D] = (byte) (bmpInfoHeader.yPixelsPerMeter >> 24);
				bHeader[0x2E] = (byte) (bmpInfoHeader.colorsUsed);
				bHeader[0x2F] = (byte) (bmpInfoHeader.colorsUsed >> 8);
				bHeader[0x30] = (byte) (bmpInfoHeader.colorsUsed >> 16);
				bHeader[0x31] = (byte) (bmpInfoHeader.colorsUsed >> 24);
				bHeader[0x32] = (byte) (bmpInfoHeader.colorsImportant);
				bHeader[0x33] = (byte) (bmpInfoHeader.colorsImportant >> 8);
				bHeader[0x34] = (byte) (bmpInfoHeader.colorsImportant >> 16);
				bHeader[0x35] = (byte) (bmpInfoHeader.colorsImportant >> 24);


				// The palette starts at 0x36, right after the 54 header bytes.
				int zz=0x36;

                // Entry i sets blue, green and red all to i and adds a zero byte, so pixel value v
                // displays as gray level v; 256 entries of 4 bytes make 1024.
                for(int iIncv = 0; iIncv <= 255; iIncv++)
				{
			    	bHeader[zz++] = (byte)iIncv;
	        		bHeader[zz++] = (byte)iIncv;
	        		bHeader[zz++] = (byte)iIncv;
	        		bHeader[zz++] = (byte)(0x00);
				}

                iLen = iLen - 12;

                // zz is now 0x36 + 1024 = 1078, matching dataOffset, and the pixel bytes are
                // copied in their raw order.
                System.arraycopy(bTemp, 12, bHeader, zz, iLen);


			    bData  = bHeader;

            } catch (Exception e) {
                e.printStackTrace();
                bData = null;
            }

        }else{

            if (bUncompressedRawImageData == null)
                Log.e(TAG, "Invalid bUncompressedRawImageData ");
            else
                Log.e(TAG, "Invalid bUncompressedRawImageData Length " + bUncompressedRawImageData.length);
        }

        return bData;
	}


    /*
     * @Method Name     : bConvertWsq2Bmp
     * @param           : byte[] bWSQImageData as Input Image Buffer
     * @Return Type     : byte[]
     * @Description     : To convert a WSQ Image to a BMP Image
     */
    public static byte[] bConvertWsq2Bmp(byte[] bWSQImageData){
        byte[] bUncompressedRawImageData;
        byte[] bFPSRawImageData;

        bUncompressedRawImageData = null;
        bFPSRawImageData = null;

        // Any exception here is swallowed and null is returned.
        try{


            if (help)
                Log.d(TAG, "bConvertWSQ2BMP");

            if(bWSQImageData != null && bWSQImageData.length != 0){

                // A decode failure gives null, which bConvertRaw2bmp rejects with a log, returning
                // null.
                bUncompressedRawImageData =  bConvertWsq2Raw(bWSQImageData);
                bFPSRawImageData = bConvertRaw2bmp(bUncompressedRawImageData);
            }else{


                if(bWSQImageData == null)
                    Log.e(TAG, "Invalid bWSQImageData ");
                else
                    Log.e(TAG, "Invalid bWSQImageData Length " + bWSQImageData.length);
            }

        }catch (Exception e){
        }

        return bFPSRawImageData;

    }

    /*
     * @Method Name     : bConvertWsq2Raw
     * @param           : byte[] bWSQImageData as Input Image Buffer
     * @Return Type     : byte[]
     * @Description     : To convert a WSQ Image to Raw Data with a 12 byte Raw Header
     */
    public static byte[] bConvertWsq2Raw(byte[] bWSQImageData){

        byte[] rawData = null;
        byte[] hexBin;
        byte[] bData;
        byte[] bInverted;
        int i;
        int j;
        int zz = 0;


        try{

            // WSQ to RAW Conversion
            if (help)
                Log.d(TAG, "bConvertWSQ2RAW");

            if(bWSQImageData != null && bWSQImageData.length != 0){


                // Decodes the WSQ stream into pixels; buildWSQRawData then puts the fixed 12-byte
                // header in front of them.
                WsqImage wsqImage = WsqDecoder.readImage(new ByteArrayInputStream(bWSQImageData));

                rawData = buildWSQRawData(wsqImage);

                if (help)
                    Log.e(TAG, ">>>>> Len of bOut : " + rawData.length);

                // Keep the 12 byte Raw Header
                hexBin = new byte[12];
                // The header is set aside so the pixels can be flipped on their own and the header
                // restored unchanged.
                System.arraycopy(rawData, 0, hexBin, 0, hexBin.length);

                bData = new byte[rawData.length - 12];
                bInverted = new byte[rawData.length - 12];
                System.arraycopy(rawData, 12, bData, 0, bData.length);

                if (help)
                    Log.e(TAG, "Copy Complete....");


                // Reverses the row order, assuming 400 rows of 256 bytes; pixel data shorter than
                // 102400 bytes throws, and the catch returns null.
                for(i = 399; i >= 0; i--){

                    for(j = 0; j < 256; j++){

                        bInverted[zz++] = bData[((i*256)+j)];
                    }
                }

                if(help)
                    Log.e(TAG, "INVERT Complete....");

                // Same length as rawData, with the header at 0-11 and the flipped pixels from 12.
                bData = new byte[rawData.length];

                System.arraycopy(hexBin, 0, bData, 0, hexBin.length);
                System.arraycopy(bInverted, 0, bData, 12, bInverted.length);

                if(help)
                    Log.e(TAG, "Hdr + Data Complete....");

            }else{


                if(bWSQImageData == null)
                    Log.e(TAG, "Invalid bWSQImageData ");
                else
                    Log.e(TAG, "Invalid bWSQImageData Length " + bWSQImageData.length);
                bData = null;
            }

        }catch (Exception e){
            e.printStackTrace();
            bData = null;
        }

        return bData;

    }

    /*
     * @Method Name     : bGetBmpFileData
     * @param           : Bitmap bmpInput as Input FpsImage Bitmap
     * @Return Type     : byte[]
     * @Description     : To create a Image of 24 BPP BMP Image Data
     */
    public static byte[] bGetBmpFileData(Bitmap bmpInput){

        byte[] bData = null;
        Bitmap bmpResult;
        int l_i_Width;
        int l_i_Height;

        if (bmpInput != null)
        {
            // Only 384-pixel-wide bitmaps are accepted; other widths are logged and return null.
            if(bmpInput.getWidth() == 384)
            {
                try
                {
                    // Generate RGB565 Bitmap
                    if(bmpInput.getConfig() == Bitmap.Config.RGB_565) {
                        bmpResult = bmpInput;
                    }else{
                        // toRgb565 returns null on failure; the next getWidth call then throws,
                        // the catch handles it, and null is returned.
                        bmpResult = toRgb565(bmpInput);
                    }

                    l_i_Width = bmpResult.getWidth();
                    l_i_Height = bmpResult.getHeight();

                    int     l_i_Padding, l_i_Offset, l_i_ImageSize, l_i_FileSize;
                    byte[] bPadding = null;

                    // Each 24-bit row must be a multiple of 4 bytes. At width 384 a row is 1152
                    // bytes, so this is false and no padding is written.
                    boolean bHasPadding = needsPadding(l_i_Width);
                    int[] bmpContent = null;

                    if(bHasPadding)
                    {
                        // Example: width 383 gives a padding of 1, so 3 bytes of 0xFF are added
                        // after each row.
                        l_i_Padding = 4-(l_i_Width % 4);
                        bPadding = new byte[l_i_Padding * 3];

                        for (int i = 0; i < bPadding.length; i++) {
                            bPadding[i] = (byte)0xFF;
                        }
                    }
                    else
                    {
                        l_i_Padding = 0;
                    }

                    // Holds ARGB values, one int per pixel, row by row from the top.
                    bmpContent = new int[l_i_Width * l_i_Height];

                    // 3 Bytes Per Pixel and Padding if present
                    l_i_ImageSize = ((l_i_Width * 3) * l_i_Height) + (l_i_Padding * l_i_Height * 3);

                    // + 54 size of Header
                    l_i_FileSize = l_i_ImageSize + 54;

                    // Pixels follow the 54 header bytes directly, because 24-bit images carry no
                    // palette.
                    l_i_Offset = 54;

                    bmpResult.getPixels(bmpContent, 0, l_i_Width, 0, 0, l_i_Width, l_i_Height);

                    // Sized to the exact file length; for 384 x 400 that is 1152 x 400 + 54 =
                    // 460854 bytes, and a put beyond this capacity would throw.
                    ByteBuffer buf = ByteBuffer.allocate(l_i_FileSize);
                    byte[] bb;

                    /* BITMAPFILEHEADER */
                    // `BM` marks bitmap file
                    // This is stored in little-endian
                    buf.put((byte)0x42);
                    buf.put((byte)0x4D);

                    // 4 bytes of file size
                    buf.put(intToBytes(l_i_FileSize));

                    // 2 bytes reserved 1, must be zero
                    buf.put(shortToBytes((short)0));

                    // 2 bytes reserved 2, must be zero
                    buf.put(shortToBytes((short)0));

                    // 4 bytes of bitmap data offset
                    buf.put(intToBytes(l_i_Offset));

                    /*
                     * BITMAPINFOHEADER
                     */
                    // Size of this header is 40 bytes
                    buf.put(intToBytes(40));

                    // Width as 4 bytes
                    buf.put(intToBytes(l_i_Width));

                    // Height as 4 bytes
                    buf.put(intToBytes(l_i_Height));

                    // biPlanes - number of color planes in the image - must be 1
                    buf.put(shortToBytes((short)1));

                    // biBitCount - number of bits per pixel
                    // 24 bits per pixel equals true color image
                    buf.put(shortToBytes((short)24));

                    // biCompression - 0 BI_RGB, no pixel array compression used
                    buf.put(intToBytes(0));

                    // biSizeImage - image size in bytes including padding
                    bb = intToBytes(l_i_ImageSize);
                    buf.put(bb);

                    // biXPelsPerMeter
                    bb = intToBytes(0);
                    buf.put(bb);

                    // biYPelsPerMeter
                    bb = intToBytes(0);
                    buf.put(bb);

                    // biClrUsed
                    bb = intToBytes(0);
                    buf.put(bb);

                    // biClrImportant
                    bb = intToBytes(0);
                    buf.put(bb);

                    int pixel;

                    // Bitmap contents in BGR format with 4 byte padding
                    // Rows are scanned left to right
                    // Rows are stacked bottom to top
                    for (int i = l_i_Height; i > 0; i--) {

                        // stride is the index of the first pixel of row i - 1 in bmpContent, so
                        // the bottom row is written first, as a positive BMP height expects.
                        int stride = (i - 1) * l_i_Width;
                        for (int pix = stride; pix < (l_i_Width + stride); pix++)
                        {
                            pixel = bmpContent[pix];
                            // Emits blue, green and red from the low three bytes of the ARGB int,
                            // dropping alpha; 0xFF112233 becomes 0x33, 0x22, 0x11.
                            bb = pixelToBytes(pixel);
                            buf.put(bb);
                            if (bHasPadding && isLastInRow(l_i_Width, pix)) {
                                buf.put(bPadding);
                            }
                        }
                    }

                    // Return final bytes array
                    byte bFinal[] = buf.array();
                    return bFinal;

                }
                catch (Exception e)
                {
                    // bData stays null, so any failure returns null.
                    e.printStackTrace();
                }
            } else {

                Log.e(TAG, "Invalid Input BMP Image,  Width:" + bmpInput.getWidth() + ", Height:" + bmpInput.getHeight());
            }

        }

        return bData;

    }


    /*
     * @Method Name     : bGetFpsImageBmpData
     * @param           : Bitmap bFpsImage as Input FpsImage Bitmap
     * @Return Type     : byte[]
     * @Description     : To create a Image of 24 BPP BMP Image Data
     */
    public static byte[] bGetFpsImageBmpData(Bitmap bFpsImage){

        byte[] bData;
        Bitmap bmpDataImgLeft, bmpDataImgRight, bmpResult;

        // Only 256 x 400 is accepted. The image gets a 64-pixel white strip on each side to reach
        // the 384 width that bGetBmpFileData requires.
        if(bFpsImage.getWidth() == 256 && bFpsImage.getHeight() == 400)
        {

         /*Convert 256 X 400 ... TO 384 X 400*/

            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);

            // Each strip is filled white by drawPaint and is 400 rows high, so mergeBitmaps
            // accepts it.
            bmpDataImgLeft = Bitmap.createBitmap(64, 400, Bitmap.Config.RGB_565);
            Canvas canvasLeft = new Canvas(bmpDataImgLeft);
            canvasLeft.drawPaint(paint);   //draw background
            canvasLeft.save();
            canvasLeft.restore();


            bmpDataImgRight = Bitmap.createBitmap(64, 400, Bitmap.Config.RGB_565);
            Canvas canvasRight = new Canvas(bmpDataImgRight);
            canvasRight.drawPaint(paint);   //draw background
            canvasRight.save();
            canvasRight.restore();



            bmpResult = mergeBitmaps(bmpDataImgLeft, bFpsImage, bmpDataImgRight);

            if (help) {
                Log.d(TAG, "The Final bitmap is" + "   Width:" + bmpResult.getWidth()
                        + ", Height:" + bFpsImage.getHeight());
            }

            bData = bGetBmpFileData(bmpResult);


        }else{

            Log.e(TAG, "Invalid Input Fps Image,  Width:" + bFpsImage.getWidth() + ", Height:" + bFpsImage.getHeight());
            bData = null;
        }

        return bData;
    }


    /*
     * @Method Name     : bGetUncompressedRawData
     * @param           : byte[] bCompressedRawData as Input Compressed Image Data
     * @Return Type     : byte[]
     * @Description     : To create a Uncompressed Raw Data of Input Compressed Images
     */
    public static byte[] bGetUncompressedRawData( byte[] bCompressedRawData){

        byte[] bUncompressedRawImageData;
        int iUncompressedRawImageDataLen=0;

        if (help)
            Log.d(TAG, "bGetUncompressedRawData");

        bUncompressedRawImageData = null;



        if (bCompressedRawData != null && bCompressedRawData.length != 0){

            try{


                // The output size comes from the header as width x height + 12, or a negative code
                // for a bad header.
                iUncompressedRawImageDataLen = getUncompressedSize(bCompressedRawData, bCompressedRawData.length);
                if(iUncompressedRawImageDataLen < 0)
                {
                    Log.e(TAG, "Invalid bCompressedRawData Header");
                }
                else
                {
                    bUncompressedRawImageData = new byte[iUncompressedRawImageDataLen];

                    // Any negative decode result discards the buffer, so callers see either null
                    // or a fully decoded image.
                    if(decodeWSQData(bCompressedRawData, bCompressedRawData.length, bUncompressedRawImageData, bUncompressedRawImageData.length) < 0)
                        bUncompressedRawImageData = null;
                }


            }catch(Exception e)
            {
                e.printStackTrace();
                bUncompressedRawImageData = null;
            }

        }else{
            if(bCompressedRawData == null)
                Log.e(TAG, "Invalid bCompressedRawData ");
            else
                Log.e(TAG, "Invalid bCompressedRawData Length " + bCompressedRawData.length);
        }


        return bUncompressedRawImageData;
    }


    /**
     * True when width % 4 is nonzero, so 383 gives true and 384 gives false.
     */
    private static boolean needsPadding(int width)
    {
        return (width % 4) > 0;
    }

    /**
     * Four bytes, low first; 54 becomes 0x36, 0, 0, 0.
     */
    private static byte[] intToBytes(int val) throws IOException
    {
        byte[] buffer;
        buffer = new byte[4];
        buffer[0] = (byte)(val & 255);
        buffer[1] = (byte)((val & 65280) >> 8);
        buffer[2] = (byte)((val & 16711680) >> 16);
        buffer[3] = (byte)((val & 4278190080L) >> 24);

        return buffer;
    }



    /**
     * The low three bytes of val, low first; the top byte is dropped.
     */
    private static byte[] pixelToBytes(int val) throws IOException
    {
        byte[] buffer;
        buffer = new byte[3];
        buffer[0] = (byte)(val & 255);
        buffer[1] = (byte)((val & 65280) >> 8);
        buffer[2] = (byte)((val & 16711680) >> 16);

        return buffer;
    }


    /**
     * Reads 256 symbol frequencies from the start of table into cumFreq, turns them into running
     * sums in cumFreq and lowFreq, and sets totalFreq. Returns the number of bytes read, or -11
     * when a zero run goes past symbol 255.
     */
    private static int readTable(byte[] table) {
        int j;
        int retrv_val = 0;

        for(j = 0; j < 256; j++)
        {
            // retrv_val is the read position and next is the byte after it.
            int next = retrv_val + 1;
            byte value = table[retrv_val];

            // There are three encodings. A byte below 0x80 is a frequency from 0 to 127. A byte
            // with 0x80 set and 0x40 clear starts a run of value & 0x3f zero frequencies. A byte
            // with both bits set combines with the following byte as (next << 6) + (value & 0x3f).
            if((value & 0x80) != 0)
            {
                int k;

                k = value & 0x7f;
                if((k & 0x40) == 0)
                {
                    /* run of zero frequencies */
                    for(; k != 0; k--)
                    {
                        // A run that would write past symbol 255 fails with -11.
                        if(j == 256)
                        	return -11;
                        if(cumFreq != null)
                        {
                            cumFreq[j++] = 0;
                        }
                    }
                    // The run has moved j one past its last slot, so stepping back lets the loop's
                    // j++ land on the next symbol. Example: 0x83 at j = 1 fills 1, 2 and 3, and
                    // the next byte is read for symbol 4. A run length of 0 writes nothing, so the
                    // same symbol is read again from the next byte.
                    j--;
                    retrv_val = next;
                    continue;
                }
                if(cumFreq != null)
                {
                    retrv_val = next + 1;
                    // Example: 0xC5 followed by 0x02 gives (2 << 6) + 5 = 133, and retrv_val skips
                    // both bytes.
                    cumFreq[j] = (table[next] << 6) + (k & 0x3f);
                    continue;
                }
            }
            else if(cumFreq != null)
            {
                // The value is below 0x80 here, so the mask leaves it unchanged.
                cumFreq[j] = value & 0x7f;
            }
            retrv_val = next;
        }

        if(lowFreq != null)
        {
            lowFreq[0] = 0;
        }
        // Running sums: frequencies 5, 0, 0, 3 give cumFreq 5, 5, 5, 8 and lowFreq 0, 5, 5, 5, so
        // symbol 3 owns the range from 5 up to 8.
        for(j = 1; j < 256; j++)
        {
            if(cumFreq != null && lowFreq != null)
            {
                cumFreq[j] += cumFreq[j-1];
                lowFreq[j] = cumFreq[j-1];
            }
        }
        if(cumFreq != null)
        {
            // An all-zero table leaves this at 0; arithDecode then divides by zero, and the catch
            // in bGetUncompressedRawData turns that into null.
            totalFreq = cumFreq[255];
        }

        // Bytes consumed, which decodeBlock adds to offset to find where the coded symbols start.
        return retrv_val;
    }

    /**
     * Allocates zeroed tables and clears totalFreq. decodeBlock calls this once per image, so
     * every band reuses these arrays, and each readTable overwrites the first 256 entries, the
     * only ones the decoder touches.
     */
    private static int initTables() {

		totalFreq = 0;

		cumFreq = new int[1024];
	   	lowFreq = new int[1024];

        return (0);
    }

    /**
     * Drops both tables; it always returns 0, and decodeBlock ignores the result.
     */
    private static int releaseTables() {

		lowFreq = null;
		cumFreq = null;

        return(0);
    }


}
