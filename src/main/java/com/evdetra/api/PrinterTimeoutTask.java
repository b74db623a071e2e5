/*
 * Sets Printer's static cancelled flag. The printer field is kept, but the flag it sets is shared
 * by the whole class.
 */
package com.evdetra.api;

import android.util.Log;

import java.util.TimerTask;

/**
 * Ends Printer's wait for a reply: every wait loop polls cancelled.
 */
class PrinterTimeoutTask extends TimerTask {

	final Printer printer;

	PrinterTimeoutTask(Printer instance)
	{
		printer = instance;
	}

	@Override
	public void run()
	{
		if(Printer.help) Log.d("Prowess SDK 1.1.7 Printer", "PrinterTimeoutTask fired");
		Printer.cancelled = true;
	}
}
