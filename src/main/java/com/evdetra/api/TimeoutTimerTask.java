/*
 * Sets dataReceived on the SerialPort1 it was built with, which ends that port's wait. Logs first
 * when SerialPort1.help is on.
 */
package com.evdetra.api;

import android.util.Log;

import java.util.TimerTask;

/**
 * Ends SerialPort1's wait for data as a time-out.
 */
class TimeoutTimerTask extends TimerTask {

	final SerialPort1 port;

	TimeoutTimerTask(SerialPort1 instance)
	{
		port = instance;
	}

	@Override
	public void run()
	{
		if(SerialPort1.help) Log.d("Prowess SDK 1.1.7 SerialPort1", "TimeoutTimerTask fired");
		port.dataReceived = true;
	}
}
