/*
 * Reads one card swipe on request and keeps its three tracks. vReadMagCardData checks state in
 * order (full activation, device state, timeout value) and switches the device to mode 1 when
 * needed. Then readCard drains stale input, sends the read frame, waits up to the timeout and
 * parses a single read of the answer. The outcome is never returned directly: it is left in
 * returnCode, and the tracks are left in fields, for the getters to read afterwards. Exceptions
 * are caught and reported as MC_FAILED.
 */
package com.evdetra.api;

import android.os.SystemClock;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;

/*
 * The magnetic card reader. It works in mode 1 and shares the streams with the printer.
 * It doesn't close any IO streams.
 */
public class MagCard
{
	private static final String TAG = "Prowess SDK 1.1.7 MagCard";

	// This variable contains return code of last API called
	int returnCode = MC_FAILED;

	// Return codes
	public static final int MC_SUCCESS = 0;
	/**
	 * The error codes are negative and only MC_SUCCESS is 0, so callers can test for a result
	 * below 0.
	 */
	public static final int MC_FAILED = -1;
	public static final int MC_PARAM_ERROR = -3;
	public static final int MC_LRC_ERROR = -4;
	public static final int MC_IMPROPER_SWIPE = -5;
	public static final int MC_TIME_OUT = -6;
	public static final int MC_TRACK1_FAILED = -7;
	public static final int MC_TRACK2_FAILED = -8;
	public static final int MC_TRACK3_FAILED = -9;
	public static final int MC_ILLEGAL_LIBRARY = -50;
	public static final int MC_DEMO_VERSION = -51;
	public static final int MC_INACTIVE_PERIPHERAL = -52;
	public static final int MC_INVALID_DEVICE_ID = -53;

	/**
	 * Copied from Setup.help once, when the class is initialized.
	 */
	static volatile boolean help = Setup.help;

	private OutputStream outputStream;
	private InputStream inputStream;
	Setup gSetup;

	/**
	 * Reset to null at the start of every read, so a failed read never leaves tracks from an
	 * earlier swipe.
	 */
	private String track1Data = null;
	private String track2Data = null;
	private String track3Data = null;

	public MagCard(Setup gSetup, OutputStream outputStream, InputStream inputStream) throws Exception
	{
		if(gSetup == null || outputStream == null || inputStream == null)
		{
			throw new Exception("Null Parameters");
		}

		this.inputStream = inputStream;
		this.outputStream = outputStream;

		this.gSetup = gSetup;
	}

	/**
	 * An inactive peripheral is reported before the library check, and verification only runs
	 * after initDevice.
	 */
	private synchronized int checkDeviceState()
	{
		// Each check returns as soon as it fails, so an inactive peripheral is reported even when
		// the licence is also unset.
		if(!gSetup.isPrinterMagEnabled())
		{
			return MC_INACTIVE_PERIPHERAL;
		}

		if(!gSetup.isLibLegal())
		{
			return MC_ILLEGAL_LIBRARY;
		}

		// Runs on every check, sending the id request and draining input each time before any
		// verification.
		gSetup.initDevice(outputStream, inputStream);

		if(gSetup.getActivationMode() == Setup.ActivationMode.DEVICE_LIST)
		{
			// verifyDevice is only called while unverified. Once it succeeds it latches, and later
			// reads skip that call.
			if(!gSetup.isDeviceVerified() && gSetup.verifyDevice(null, outputStream, inputStream) != 10)
			{
				return MC_INVALID_DEVICE_ID;
			}
			return MC_SUCCESS;
		}
		else if(gSetup.getActivationMode() == Setup.ActivationMode.FULL_VERSION
				|| gSetup.getActivationMode() == Setup.ActivationMode.DEMO_MODE)
		{
			return MC_SUCCESS;
		}
		// Reached only when the activation mode is unset.
		return MC_ILLEGAL_LIBRARY;
	}

	/**
	 * Waits up to lTimeOut ms for one swipe and keeps its three tracks. The result is read with
	 * iGetReturnCode().
	 */
	public void vReadMagCardData(long lTimeOut)
	{
		track1Data = null;
		track2Data = null;
		track3Data = null;

		// Checked before device state, so DEMO_MODE gets MC_DEMO_VERSION here even though
		// checkDeviceState would accept it.
		if(!gSetup.isFullyActivated())
		{
			returnCode = MC_DEMO_VERSION;
			return;
		}

		int nRet = checkDeviceState();
		if(nRet != MC_SUCCESS)
		{
			returnCode = nRet;
			return;
		}

		// Checked after the device state, so a timeout of 0 on an inactive peripheral gives -52,
		// not -3.
		if(lTimeOut < 1)
		{
			returnCode = MC_PARAM_ERROR;
			return;
		}

		// A switch is sent only when the recorded mode is not already 1; a failed switch is
		// reported as an inactive peripheral.
		if(gSetup.getModeIndex() != 1 && gSetup.changeMode(1, outputStream, inputStream) != Setup.SETUP_SUCCESS)
		{
			returnCode = MC_INACTIVE_PERIPHERAL;
			return;
		}

		readCard(lTimeOut);
	}

	/**
	 * Sends 8A C8 04. A swipe is answered 8A C8 track1 1C track2 1C track3 04; a one-byte answer
	 * 4C is an LRC error, 53 an improper swipe.
	 */
	private void readCard(long lTimeOut)
	{
		try
		{
			// Held on the stream's lock while draining, so no other holder of that lock reads at
			// the same time.
			synchronized (inputStream)
			{
				while(inputStream.available() > 0)
				{
					inputStream.read(new byte[inputStream.available()]);
				}
			}

			outputStream.write(new byte[] { (byte) 0x8A, (byte) 0xC8, 0x04 });
			outputStream.flush();

			long deadline = System.currentTimeMillis() + lTimeOut;
			// The timeout runs from when the frame is written, checked in 50 ms steps; the first
			// byte to arrive ends the wait.
			while(inputStream.available() == 0)
			{
				if(System.currentTimeMillis() > deadline)
				{
					if(help) Log.e(TAG, "No swipe within " + lTimeOut + " ms");
					returnCode = MC_TIME_OUT;
					return;
				}
				SystemClock.sleep(50);
			}

			// Only one read is made, so the answer is whatever has arrived when data first shows,
			// up to 512 bytes.
			byte[] response = new byte[512];
			int nRead;
			synchronized (inputStream)
			{
				nRead = inputStream.read(response);
			}
			if(help) Log.d(TAG, "Response: " + HexString.bufferToHex(response, 0, nRead));

			// A one-byte answer is a status: 0x4C gives MC_LRC_ERROR (-4), 0x53 gives
			// MC_IMPROPER_SWIPE (-5) and any other byte gives MC_FAILED.
			if(nRead == 1)
			{
				returnCode = response[0] == 0x4C ? MC_LRC_ERROR : response[0] == 0x53 ? MC_IMPROPER_SWIPE : MC_FAILED;
				return;
			}

			// Five bytes is the shortest frame that can hold the header, both separators and the
			// trailer: 8A C8 1C 1C 04.
			if(nRead < 5 || response[0] != (byte) 0x8A || response[1] != (byte) 0xC8 || response[nRead - 1] != 0x04)
			{
				returnCode = MC_FAILED;
				return;
			}

			// Takes the bytes between the header and the trailer. The limit -1 keeps empty tracks,
			// so 8A C8 'A' 1C 1C 04 splits into "A", "" and "".
			String[] tracks = new String(response, 2, nRead - 3).split("\u001C", -1);
			if(tracks.length != 3)
			{
				returnCode = MC_FAILED;
				return;
			}

			track1Data = tracks[0];
			track2Data = tracks[1];
			track3Data = tracks[2];

			// The tracks are stored even when one is empty, and only the first empty track names
			// the error.
			if(track1Data.length() == 0)
				returnCode = MC_TRACK1_FAILED;
			else if(track2Data.length() == 0)
				returnCode = MC_TRACK2_FAILED;
			else if(track3Data.length() == 0)
				returnCode = MC_TRACK3_FAILED;
			else
				returnCode = MC_SUCCESS;
		}
		catch(Exception e)
		{
			if(help) Log.e(TAG, "Read failed: " + e);
			returnCode = MC_FAILED;
		}
	}

	public int iGetReturnCode()
	{
		return returnCode;
	}

	public String sGetTrack1Data()
	{
		return track1Data;
	}

	public String sGetTrack2Data()
	{
		return track2Data;
	}

	public String sGetTrack3Data()
	{
		return track3Data;
	}
}
