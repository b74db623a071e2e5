/*
 * Sets SerialPort2's static completeExpired flag when the timer fires. The port it was built with
 * is kept, but the flag it sets is shared by the whole class.
 */
package com.evdetra.api;

import android.util.Log;

import java.util.TimerTask;

/**
 * Ends SerialPort2's read: the loop then reports the data received so far.
 */
class CompleteTimerTask extends TimerTask {

	final SerialPort2 port;

	CompleteTimerTask(SerialPort2 instance)
	{
		port = instance;
	}

	@Override
	public void run()
	{
		if(SerialPort2.help) Log.d("Prowess SDK 1.1.7 SerialPort2", "CompleteTimerTask fired");
		SerialPort2.completeExpired = true;
	}
}
