package com.evdetra.api;
import android.os.SystemClock;
import android.util.Log;
import java.io.InputStream;

public class Printer {
	
	/**
	 * Read once when the class is initialised; later changes to Setup.help are not seen unless
	 * this field is assigned.
	 */
	static volatile boolean help = Setup.help;
	
	/**
	 * One row is width / 8 bytes of eight pixels each, and there are height rows in the raster.
	 */
	private int width;
	private int height;
	
	/**
	 * Set to 0 when buildRasterPackets returns packets and to -1 when it returns null.
	 */
	int lastError = 0;
	
	private InputStream inputStream;
	
	// Reads and discards whatever arrives on the input stream until readerStopped is set.
	class DrainThread extends Thread{
		private DrainThread()
		{
		}
		@Override
		public void run()
		{
			int avail=0;
			try
			{
				while(true)
				{
					// available() and read() each hold the stream's monitor, but the lock is
					// released during the sleeps.
					synchronized(inputStream)
					{
						avail=inputStream.available();
					}
					
					SystemClock.sleep(50);
					
					// An empty stream is polled again every 50 ms; once data arrives it waits a
					// further 25 ms so more of it can collect.
					if((avail==0)&& (!readerStopped))
					{
						continue;
					}else
						SystemClock.sleep(25);
					
					if(readerStopped)
						break;
					
					if((avail>0)&& (!readerStopped))
					{
						// The bytes are read only to empty the stream and are thrown away, so a
						// short read does no harm.
						byte[] temp=new byte[avail];
			
						synchronized(inputStream)
						{
							inputStream.read(temp);
						}
					}
					SystemClock.sleep(50);
				} // while end
			} // try block end
			catch (Exception e)
			{
				// Any read failure ends the loop and marks the reader as stopped.
				readerStopped=true;
				e.printStackTrace();
			}
			super.run();
		}
	};
	
	/*
	 * Compresses the raster rows (bottom row first) into printer packets.
	 * Row codes: 0x24 raw bytes, 0x5E run of 0x00, 0x40 run of 0xFF, 0x25 end of row.
	 * Identical consecutive rows are counted in element 0 of the stored row.
	 */
	private byte[][] buildRasterPackets( int[] rasterPixels ) {
		
		if(help)
			Log.d( "Prowess SDK 1.1.7 Printer", "finalPacketFnNew..." );
		
		int packetNo = 1;
		
		// The raster may produce at most 2000 packets.
		byte[][] tmpPacketBuff = new byte[2000][];
		int packetCount = 0;
		
		// The first three header bytes are fixed; lp[3] is set to the data length of each packet
		// before it is built.
		int[] lp = new int[4];
		lp[0] = 0x8A;
		lp[1] = 0xC6;
		lp[2] = 0x94;
		
		int[] rowCheckSumBytes = new int[2];
		
		// These 48-entry buffers limit a row to 48 bytes, so width can be at most 384 pixels.
		int[] rowIdx = new int[48];
		int[] rowBuf = new int[48];
		// The 290 entries leave room for a packet of up to 240 data bytes plus one more encoded
		// row.
		int[] prevRowBuf = new int[290];
		int[] currRowBuf = new int[290];
		
		// rows collected for the next packet
		int packetDataLen = 0;
		int[] packetData = new int[290];
		
		int prevRowBufLen = 0;
		
		// Rows are encoded from the last row up to row 0.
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
			// Element 0 is kept free because prevRowBuf uses it for the repeat count.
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
						// When the third zero follows pending raw bytes, those bytes are written
						// out, so the zeros can then be sent as a run.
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
							// A run of one or two 0xFF bytes at the start of the row becomes raw
							// bytes rather than a run entry.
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
							// A run of one or two zeros at the start of the row becomes raw bytes
							// rather than a run entry.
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
				if( rawCnt != 0 )
				{
					// At the end of a row, a run of three or more is written as a run entry, and a
					// shorter one is appended to the raw bytes.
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
				// This also covers a row shorter than 8 pixels, which is encoded as 0x24 with a
				// count of 0.
				currRowBuf[currRowBufIdx++] = 0x24;
				currRowBuf[currRowBufIdx++] = rawCnt;
				for( int x = 0; x < rawCnt; x++ )
				{
					currRowBuf[currRowBufIdx++] = rowBuf[x];
				}
			}
			
			// Example: a 48-byte row of 0x00 becomes 0x5E, 48, 0x25 after the reserved element, so
			// currRowBufIdx is 4. The bytes 0x12, 0x00, 0x34 become 0x24, 3, 0x12, 0x00, 0x34,
			// 0x25.
			currRowBuf[currRowBufIdx++] = 0x25;
			
			boolean isRowRepeated = false;
			// Element 0 holds the repeat count, so the comparison starts at index 1.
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
					// Adding the held row would push the packet past 240 data bytes, so the packet
					// collected so far is sealed first as header, data, 0x04 and checksum.
					if( packetDataLen + prevRowBufLen > 240 ) {
						
						lp[3] = packetDataLen;
						
						try {
							tmpHeaderPacket = new byte[lp.length];
							for( int i = 0; i < lp.length; i++ )
								tmpHeaderPacket[i] = (byte) lp[i];
							
							// If building fails, the partly built pieces stay null and the length
							// checks below leave them out.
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
				// The new row starts with a count of 1.
				prevRowBuf[ 0 ] = 0x01;
				
				repeatHeaderPacket = null;
				repeatRowPacket = null;
			}
			else
			{
				// the repeat count is flushed into the packet every 60 rows
				if( prevRowBuf[ 0 ] >= 60 )
				{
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
					// Set to 0 so the increment below counts the current row as 1; this keeps the
					// count at or below 60.
					prevRowBuf[ 0 ] = 0x00;
				}
				else
				{
					repeatCheckSumBytes = null;
					repeatRowPacket = null;
					repeatHeaderPacket = null;
				}
				
				// Example: 130 identical rows are stored as entries with counts of 60, 60 and 10.
				prevRowBuf[ 0 ]++;
			}
			
			int packetLen = 0;
			
			// At most one of the repeat and non-repeat packets is built for a row, because they
			// come from separate branches. Most rows build neither, so tmp ends up empty.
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
			
			// An empty tmp is skipped, which also keeps tmp.length - 1 from going negative.
			if( tmp != null && tmp.length > 0 ) {
				
				if(help)
					Log.d("Prowess SDK 1.1.7 Printer","==================================================");
				
				if(help)
					Log.d("Prowess SDK 1.1.7 Printer","Packet :" + packetNo++ + " Length : " + tmp.length);
				
				if(help)
					Log.d("Prowess SDK 1.1.7 Printer","Packet Data :\n" + HexString.bufferToHex(tmp, 0, tmp.length));
				
				// Only tmp.length - 1 bytes are stored, so the last byte of the assembled packet
				// is left out.
				tmpPacketBuff[packetCount] = new byte[ tmp.length - 1 ];
				System.arraycopy( tmp, 0, tmpPacketBuff[ packetCount ], 0, tmp.length - 1 );
				packetCount++;
				
			}
			
			prevRowBufLen = currRowBufIdx;
			
		}	// for...
		
		
		//		 Transmit the remaining packet
		System.arraycopy(prevRowBuf, 0, packetData, packetDataLen, prevRowBufLen);
		// The final packet holds the data not yet sent plus the last row with its repeat count.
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
					Log.d("Prowess SDK 1.1.7 Printer", "Error in logo packet...");
				e.printStackTrace();
			}
		} // if ends here...
		
		if( tmp != null && tmp.length > 0 ) {
			
			// As with the earlier packets, the last byte of the assembled packet is not stored.
			tmpPacketBuff[packetCount] = new byte[ tmp.length - 1 ];
			System.arraycopy(tmp, 0, tmpPacketBuff[ packetCount ], 0, tmp.length - 1 );
			packetCount++;
		}
		
		if(help)
			Log.d("Prowess SDK 1.1.7 Printer","Total packets : "+packetCount);
		
		byte[][] buf;
		
		try 
		{
			buf = new byte[packetCount][];
			
			if(help)
				Log.d("Prowess SDK 1.1.7 Printer","\n<><><><><><><><><><><><><><><><><><><><><><><>");
			if(help)
				Log.d("Prowess SDK 1.1.7 Printer","Total Packets: " + buf.length );
			
			for( int j = 0; j < packetCount; j++ ) 
			{
				int k = tmpPacketBuff[j].length;
				buf[j] = new byte[k];
				if(help)
					Log.d("Prowess SDK 1.1.7 Printer","Row : "+ j + " Curr Len : "+k);
				System.arraycopy(tmpPacketBuff[j], 0, buf[j], 0,k);
				if(help)
					Log.d("Prowess SDK 1.1.7 Printer","Content : " + HexString.bufferToHex(buf[j]) );
			}			
			
			if(help)
				Log.d("Prowess SDK 1.1.7 Printer","\n************************************************");
		} catch (Exception ex)
		{
			ex.printStackTrace();
			// If copying out the packets fails, the method returns null instead of a partial set.
			lastError = -1;
			return (null);
		}
		
		lastError = 0;
		return buf;
		
	} // method ends here...
}
