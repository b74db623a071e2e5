/*
 * Sets junkFlushed on the SerialPort2 it was built with, logging first when SerialPort2.help is
 * on.
 */
package com.evdetra.api;

import android.util.Log;

import java.util.TimerTask;

/**
 * Ends SerialPort2's junk flush.
 */
class JunkTimerTask extends TimerTask {

	final SerialPort2 port;

	JunkTimerTask(SerialPort2 instance)
	{
		port = instance;
	}

	@Override
	public void run()
	{
		if(SerialPort2.help) Log.d("Prowess SDK 1.1.7 SerialPort2", "JunkTimerTask fired");
		port.junkFlushed = true;
	}
}
