/*
 * Sets flushDone on the SerialPort1 it was built with, logging first when SerialPort1.help is on.
 */
package com.evdetra.api;

import android.util.Log;

import java.util.TimerTask;

/**
 * Ends SerialPort1's junk flush.
 */
class FlushTimerTask extends TimerTask {

	final SerialPort1 port;

	FlushTimerTask(SerialPort1 instance)
	{
		port = instance;
	}

	@Override
	public void run()
	{
		if(SerialPort1.help) Log.d("Prowess SDK 1.1.7 SerialPort1", "FlushTimerTask fired");
		port.flushDone = true;
	}
}
