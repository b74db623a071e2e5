/*
 * Sets readerStopped on the Printer it was built with, logging first when Printer.help is on.
 */
package com.evdetra.api;

import android.util.Log;

import java.util.TimerTask;

/**
 * Ends Printer's junk drain: the flush waits until readerStopped is set.
 */
class PollTask extends TimerTask {

	final Printer printer;

	PollTask(Printer instance)
	{
		printer = instance;
	}

	@Override
	public void run()
	{
		if(Printer.help) Log.d("Prowess SDK 1.1.7 Printer", "PollTask fired");
		printer.readerStopped = true;
	}
}
