package com.evdetra.api;
import android.os.SystemClock;
import android.util.Log;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Printer management.
 */

public class Printer 
{	
	/**
	 * Copied from Setup.help once, when this class is initialised.
	 */
	static volatile boolean help = Setup.help;
	private InputStream inputStream;
	private OutputStream outputStream;
	
	private class PrintJob
	{
		public boolean done;
		public byte fontCode;
		public String text;
		public byte[] binaryData = null;
		public boolean textMode = true;		
	}
	
	private static boolean busy;

	/**
	 * Static, so all Printer instances share one queue.
	 */
	static private Vector<PrintJob> jobQueue;

	/**
	 * Discards any pending input until the reader is stopped.
	 */
	class DrainThread extends Thread
    {
		private DrainThread() {}
    	
		public void run()
		{
			try
			{        		
        		for ( ;; )
        		{
        			int toDiscard  = 0;
        			
        	    	// Access to the stream is synchronized on the stream itself, so this thread
        	    	// does not interleave with other code holding the same lock.
        	    	synchronized (inputStream)
        	    	{
        	    		toDiscard = inputStream.available();
        	    	}
        			
        	    	SystemClock.sleep ( 50 );
        	    	
            		// Nothing pending: poll again, so an idle loop checks about every 50 ms.
            		if ( toDiscard == 0 && readerStopped != true)
            		{
            			continue;
            		}
            		
            		SystemClock.sleep ( 25 );
            		            		
            		// The stop flag is checked again after the short wait so no read starts once
            		// the reader is stopped.
            		if (readerStopped == true)
            		{
            			break;
            		}
            		
            		if ( toDiscard > 0 && readerStopped != true)
            		{
            			byte discardBuffer[] = new byte [toDiscard];
            			synchronized (inputStream)
            	    	{
            				// Reads only the byte count seen by available(), so the read should
            				// not block waiting for more.
            				inputStream.read(discardBuffer);            			
            	    	}             			
            		}
            		
            		SystemClock.sleep ( 50 );
            		
        		}
			}
			catch (Exception e)
			{
				// Any failure stops draining and also marks the reader as stopped.
				readerStopped = true;
				e.printStackTrace();
			}
			
			super.run();
		}
    }
    
    /**
     * Builds the packets of the queued jobs and sends them, grouped four
     * messages to a command.
     */
    private int loopToPrintRev()
    {
    	if (help) Log.e("Prowess SDK 1.1.7 Printer", ">>>>>>>>>>>>>>>>>>> loopToPrintRev ");
    	int returnValue;
 
    	int totalSize = jobQueue.size();
    	
    
		// An empty queue returns -8 without sending anything; an exception while building or
		// sending returns 10.
		if(jobQueue.isEmpty())
    	{
    		returnValue = -8;
    	}
    	else
    	{
        	
    		if (help) Log.d("Prowess SDK 1.1.7 Printer", ">>Total Elements: "+totalSize);
    		
	    	try
	    	{
	    		
	    		List<byte[]> arrayMessages = new ArrayList<byte[]>();
	    		
	    		PrintJob tmp;
	    		byte fontCode;
	    		byte[] message = null;
	    		
	    		for(int i=0;i < jobQueue.size();i=i+1)
		    	{
	    			if(help)  Log.d("Prowess SDK 1.1.7 Printer", ">>> ");
	    			tmp = jobQueue.get(i);
		    		fontCode = tmp.fontCode;
		    		
		    		// Binary jobs are sent as one message with the font code in front, without
		    		// line splitting or chunking.
		    		if (tmp.textMode == false)
		        	{
		    			arrayMessages.add(prependByte(fontCode,tmp.binaryData));
		        		if (help) Log.d("Prowess SDK 1.1.7 Printer", ">>> >> > CONTINUING DUE TO BINARY DATA ");
		        		continue;
		        	}
		    		boolean valDone;
			    	// The limit of -1 keeps trailing empty strings, so trailing newlines still
			    	// yield their lines.
			    	String[] aLongerStringsToPush = tmp.text.split("\n", -1);
			    	valDone   = tmp.done;
			    	boolean fontRotated = isFontRotated(tmp.fontCode);		    	
			    	 
			    	if (help) Log.d("Prowess SDK 1.1.7 Printer", "     >>> Current Font <"+HexString.bufferToHex(new byte[]{fontCode})+">, Orientation rev: "+fontRotated);
			    	
			    	String []sp = null ;
			    	String line;
			    	if (!fontRotated)
					{
				    	for (int j=0;j<aLongerStringsToPush.length;j=j+1)
				    	{ 	
				    		line = aLongerStringsToPush[j];    		
				    		// A done job is cut into chunks of 42 characters, any other text job
				    		// into chunks of 24.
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
				        		if (help) Log.d("Prowess SDK 1.1.7 Printer", ">>> >> > "+sp[q]);
				        		arrayMessages.add(message);
				        		if (help) Log.d("Prowess SDK 1.1.7 Printer", ">>> "+HexString.bufferToHex(message));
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
				        		if (help) Log.d("Prowess SDK 1.1.7 Printer", "<<< << < "+sp[q]);
				        		arrayMessages.add(message);
				        		if (help) Log.d("Prowess SDK 1.1.7 Printer", "<<< "+HexString.bufferToHex(message));
				        	}			    		
				    	}					
					}		    	
		    	}
	    		
	    		if (help) Log.d("Prowess SDK 1.1.7 Printer", "");
	    		if (help) Log.d("Prowess SDK 1.1.7 Printer", "<><><><><><><><><><><><><><><><><><><><><><><><><><><><>");
	    		if (help) Log.d("Prowess SDK 1.1.7 Printer", "");
	    			    		
	    		byte[][] arrayPackets = new byte[arrayMessages.size()][];
	    		for(int p = 0;p<arrayMessages.size();p=p+1)
				{		
	    			arrayPackets[p] = arrayMessages.get(p);
	    			// The first byte of each packet is the font code, so the text shown starts at
	    			// offset 1.
	    			if (help) Log.d("Prowess SDK 1.1.7 Printer", "===>>> <"+p+">: "+new String(arrayPackets[p],1,arrayPackets[p].length-1));
				}    		
	    		
	    		if (help) Log.e("Prowess SDK 1.1.7 Printer", "--------------------------------------------------------------------");
	    		
	    		int counterDebug =0;
	    		for(int p = 0;p<arrayPackets.length;p=p+1)
				{		
	    			if (help) Log.d("Prowess SDK 1.1.7 Printer", "===>>> <"+p+">: "+new String(arrayPackets[p],1,arrayPackets[p].length-1));
	    			if (help) Log.d("Prowess SDK 1.1.7 Printer", ":::>>> Len: "+arrayPackets[p].length+" "+HexString.bufferToHex(arrayPackets[p])+
	    					", "+(p+1));
	    			counterDebug = counterDebug + arrayPackets[p].length;
				}		    		
	    		
	    		if (help) Log.d("Prowess SDK 1.1.7 Printer", "Total Len: "+counterDebug);
	    		
	    		if (help) Log.d("Prowess SDK 1.1.7 Printer", "");
	    		if (help) Log.d("Prowess SDK 1.1.7 Printer", "<><><><><><><><><><><><><><><><><><><><><><><><><><><><>");
	    		if (help) Log.d("Prowess SDK 1.1.7 Printer", "");
	    		
	    		// Four or fewer packets are joined into one encoded command; more are split into
	    		// commands of at most four packets each.
	    		if (arrayPackets.length <=4)
				{
	    			ByteBuffer b = new ByteBuffer();    			
	    			
	    			for(int p = 0;p<arrayPackets.length;p=p+1)
	    			{
	    				b.appendBytes(arrayPackets[p]);	    								
	    			}
		    		
	    			byte[] cmd = encodeCommand(b.getBuffer());
	    			if (help) Log.d("Prowess SDK 1.1.7 Printer",">>>>>>>>>> "+HexString.bufferToHex(cmd));	
	    			return sendPackets(new byte[][]{cmd});	    			
				}
	    		else
				{
	    			if (help) Log.d("Prowess SDK 1.1.7 Printer", ":::>>> Multiple Packets: "+arrayPackets.length+" Total Length: "+counterDebug);
	    			
	    			ByteBuffer b = null;
	    			
	    			// For example, 10 packets give quot 2, rest 2, lim 3: commands hold packets
	    			// 0-3, 4-7 and 8-9.
	    			int quot = arrayPackets.length/4; 
	    			int rest = arrayPackets.length%4;
	    			
	    			int lim = (rest>0?quot+1:quot);
	    			
	    			if (help) Log.d("Prowess SDK 1.1.7 Printer", ":::>>> q:"+quot+", r:"+rest+", lim:"+lim);	    			
	    			
	    			byte[][] arrayCmds = new byte[lim][];
	    			int counterElements =0;
	    			int counterGrouped =0;
	    			
	    			// Packet 0 is placed before the loop, which then starts at 1 so that a group
	    			// is flushed at each multiple of four before that packet is added.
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
	    			
	    				
	    				if ( i%4 == 0 )
						{	    					
							arrayCmds[counterElements] = b.getBuffer();
							output=output.concat(String.format(" >r:%2d Len: %d\n", rest, arrayCmds[counterElements].length));
							String temp = "";
							temp = temp.concat("<"+new String(arrayCmds[counterElements])+">");							
							counterElements = counterElements + 1;							
							counterGrouped =  counterGrouped  + arrayCmds[counterElements-1].length;
	
							arrayCmds[counterElements - 1] = encodeCommand(arrayCmds[counterElements-1]);
							
							if (help) Log.d("Prowess SDK 1.1.7 Printer", ">> "+output+", cmdLen: "+arrayCmds[counterElements-1].length);
							if (help) Log.i("Prowess SDK 1.1.7 Printer", ">> "+temp);
							output="";
							b = new ByteBuffer();
						}
	    				
	    				b.appendBytes(arrayPackets[i]);
	    				// The last packet always closes the current group, whether or not it is
	    				// full.
	    				if ( i == (arrayPackets.length - 1) )
						{
	    					arrayCmds[counterElements] = b.getBuffer();
	    					output=output.concat(String.format(" >r:%2d Len: %d\n", rest, arrayCmds[counterElements].length));
							String temp = "";
							temp = temp.concat("<"+new String(arrayCmds[counterElements])+">");
	    					
							counterElements = counterElements + 1;
							counterGrouped =  counterGrouped  + arrayCmds[counterElements-1].length;
	    					
	    					arrayCmds[counterElements-1] = encodeCommand(arrayCmds[counterElements-1]);
	    					if (help) Log.d("Prowess SDK 1.1.7 Printer", ">> "+output+", cmdLen: "+arrayCmds[counterElements-1].length);
	    					if (help) Log.i("Prowess SDK 1.1.7 Printer", ">> "+temp);
	    					output="";
	    					b = new ByteBuffer();
						}	
	    			}

	    			// This check only logs; the commands are sent either way.
	    			if (counterElements == lim)
					{
	    				if (help) Log.d("Prowess SDK 1.1.7 Printer", ":::>>> Total Now: "+counterGrouped);
	    				if (help) Log.d("Prowess SDK 1.1.7 Printer", ":::>>> Everthing looks ok....! "+counterElements);
					}
	    			else
					{
	    				if (help) Log.d("Prowess SDK 1.1.7 Printer", ":::>>> Everthing NOT ok....! "+counterElements);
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

}
