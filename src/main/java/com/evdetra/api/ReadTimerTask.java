/*
 * Sets SerialPort1's static timerExpired flag. The flag is shared by the whole class, not tied to
 * the port passed in.
 */
package com.evdetra.api;

import android.util.Log;

import java.util.TimerTask;

/**
 * Ends SerialPort1's read: the loop then reports the data received so far.
 */
class ReadTimerTask extends TimerTask {

	final SerialPort1 port;

	ReadTimerTask(SerialPort1 instance)
	{
		port = instance;
	}

	@Override
	public void run()
	{
		if(SerialPort1.help) Log.d("Prowess SDK 1.1.7 SerialPort1", "ReadTimerTask fired");
		SerialPort1.timerExpired = true;
	}
}
