/*
 * Each public method sends one fixed four-byte frame and maps the device's one-byte answer to
 * BC_SUCCESS or BC_FAILED. The peripheral frames go out on the streams given at construction; the
 * Bluetooth frames go out on streams the caller passes in. All four share sendCommand, which first
 * drains stale input on a short-lived reader thread, then writes the frame and polls for the
 * answer. The drain state lives in instance fields (junkFlushed, junkThread, junkTimer), so one
 * instance must not run two commands at once. Failures never throw: they are logged when help is
 * set and returned as BC_FAILED.
 */
package com.evdetra.api;

import android.os.SystemClock;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;

/*
 * Switches the device's serial link and its Bluetooth module between 9600 and 115200 baud.
 * It doesn't close any IO streams.
 */
public class BaudChange
{
	private static final String TAG = "Prowess SDK 1.1.7 BaudChange";

	public static final int BC_SUCCESS = 10;
	public static final int BC_FAILED = -1;

	/**
	 * Copied from Setup.help once, when the class is initialized.
	 */
	static volatile boolean help = Setup.help;

	/**
	 * How long the junk flush runs before InterruptTask ends it.
	 */
	private long junkTimeoutMs = 300;
	/**
	 * Upper bound on the wait for the status byte after the frame is written, checked every 50 ms.
	 */
	private long answerTimeoutMs = 3000;

	/**
	 * Volatile because it is written by the reader thread or the timer thread and read by the
	 * calling thread's wait loop.
	 */
	volatile boolean junkFlushed = false;
	Thread junkThread;
	private Timer junkTimer;

	private OutputStream outputStream;
	private InputStream inputStream;
	Setup gSetup;

	public BaudChange(Setup gSetup, OutputStream outputStream, InputStream inputStream) throws Exception
	{
		if(gSetup == null || outputStream == null || inputStream == null)
		{
			throw new Exception("Null Parameters");
		}

		this.inputStream = inputStream;
		this.outputStream = outputStream;

		this.gSetup = gSetup;
	}

	public int iSwitchPeripheral1152()
	{
		return sendCommand(new byte[] { (byte) 0x8A, (byte) 0xCB, 0x01, 0x04 }, outputStream, inputStream);
	}

	public int iResetPeripheral9600()
	{
		return sendCommand(new byte[] { (byte) 0x8A, (byte) 0xCB, 0x00, 0x04 }, outputStream, inputStream);
	}

	/**
	 * Runs on the streams of the link made after the peripheral switch.
	 */
	public int iSwitchBT1152(OutputStream output, InputStream input)
	{
		return sendCommand(new byte[] { (byte) 0x8A, (byte) 0xCC, 0x01, 0x04 }, output, input);
	}

	public int iResetBT9600(OutputStream output, InputStream input)
	{
		return sendCommand(new byte[] { (byte) 0x8A, (byte) 0xCC, 0x00, 0x04 }, output, input);
	}

	/**
	 * The device answers 80 once it has switched.
	 */
	private int sendCommand(byte[] command, OutputStream output, InputStream input)
	{
		try
		{
			// Draining first keeps bytes left over from earlier traffic from being read as this
			// command's status.
			flushJunkData(input);

			output.write(command);
			output.flush();

			long deadline = System.currentTimeMillis() + answerTimeoutMs;
			// A deadline already past when first checked still allows one check of available()
			// before BC_FAILED is returned.
			while(input.available() == 0)
			{
				if(System.currentTimeMillis() > deadline)
				{
					if(help) Log.e(TAG, "No response");
					return BC_FAILED;
				}
				SystemClock.sleep(50);
			}

			int status;
			synchronized (input)
			{
				status = input.read();
			}
			if(help) Log.d(TAG, "Status: " + status);
			// Only the first byte decides the result: 0x80 gives 10 and any other value gives -1.
			// Bytes after it stay unread in the stream.
			return status == 0x80 ? BC_SUCCESS : BC_FAILED;
		}
		catch(Exception e)
		{
			if(help) Log.e(TAG, "Command failed: " + e);
			return BC_FAILED;
		}
	}

	/*
	 * Before sending a command clear previous JUNK data in the input; InterruptTask ends the
	 * flush after junkTimeoutMs, and it returns only once the junk thread has ended, so that
	 * thread can't drop the command's answer.
	 */
	private void flushJunkData(final InputStream input) throws InterruptedException
	{
		// Reset before the thread starts, or the previous call's true value would end both the
		// reader loop and the wait below at once.
		junkFlushed = false;
		junkThread = new Thread()
		{
			public void run()
			{
				try
				{
					while(!junkFlushed)
					{
						synchronized (input)
						{
							int nBytes = input.available();
							if(nBytes > 0)
								input.read(new byte[nBytes]);
						}
						SystemClock.sleep(50);
					}
				}
				catch(Exception ex)
				{
					// A read error also ends the flush, so the caller's wait loop stops without
					// waiting for the timer.
					junkFlushed = true;
				}
			}
		};
		junkThread.start();
		// A local copy, so the join below waits for this call's thread even if junkThread is
		// reassigned meanwhile.
		Thread flushThread = junkThread;

		junkTimer = new Timer();
		junkTimer.schedule(new InterruptTask(this), junkTimeoutMs);

		// Spins in 50 ms steps until the flag is set by the scheduled task or by the reader thread
		// on an error.
		while(!junkFlushed)
		{
			SystemClock.sleep(50);
		}
		// Cancelling also ends the Timer's background thread, which would otherwise stay alive.
		junkTimer.cancel();
		junkTimer = null;
		flushThread.join();
	}
}
