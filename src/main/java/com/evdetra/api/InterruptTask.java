package com.evdetra.api;

import android.util.Log;

import java.util.TimerTask;

	// Interrupts the worker thread of BaudChange when the timer fires
	class InterruptTask extends TimerTask
	{
		/**
		 * Interrupts the thread, drops the reference and marks the flush done so a waiting loop
		 * can end.
		 */
		final BaudChange baudChange;

		InterruptTask(BaudChange change)
		{
			baudChange = change;
		}

		@Override
		public void run()
		{
			if(BaudChange.help) Log.d("Prowess SDK 1.1.7 BaudChange", "Timer Task to interrupt thread.........");	
			// The handler is removed before the interrupt.
			baudChange.junkThread.setUncaughtExceptionHandler(null);
			baudChange.junkThread.interrupt();
			baudChange.junkThread = null;
			baudChange.junkFlushed = true;
		}
	}// End task
