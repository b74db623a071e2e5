/*
 * Each instance is built around exactly one of FPS or SAM. For FPS it writes TIME_OUT straight
 * into returnCode; for SAM it sets timedOut, which that class's wait then reads.
 */
package com.evdetra.api;

import android.util.Log;

import java.util.TimerTask;

/**
 * Marks the wait of FPS or SAM, whichever it was built for, timed out.
 */
class ReplyTimeoutTask extends TimerTask {

	final FPS fps;
	final SAM sam;

	ReplyTimeoutTask(FPS instance)
	{
		fps = instance;
		sam = null;
	}

	ReplyTimeoutTask(SAM instance)
	{
		fps = null;
		sam = instance;
	}

	@Override
	public void run()
	{
		if(fps != null) {
			if(FPS.help) Log.d("Prowess SDK 1.1.7 FPS", "ReplyTimeoutTask fired");
			fps.returnCode = FPS.TIME_OUT;
		} else {
			if(SAM.help) Log.d("Prowess SDK 1.1.7 Sam", "ReplyTimeoutTask fired");
			sam.timedOut = true;
		}
	}
}
