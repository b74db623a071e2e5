/*
 * Each instance is built around exactly one of FPS or SAM, and the other field stays null. run
 * tests which one is non-null and sets that object's stop flag: stopFlag for FPS, flushStopped for
 * SAM.
 */
package com.evdetra.api;

import android.util.Log;

import java.util.TimerTask;

/**
 * Ends the junk flush of FPS or SAM, whichever it was built for.
 */
class FlushStopTask extends TimerTask {

	final FPS fps;
	final SAM sam;

	FlushStopTask(FPS instance)
	{
		fps = instance;
		sam = null;
	}

	FlushStopTask(SAM instance)
	{
		fps = null;
		sam = instance;
	}

	@Override
	public void run()
	{
		if(fps != null) {
			if(FPS.help) Log.d("Prowess SDK 1.1.7 FPS", "FlushStopTask fired");
			fps.stopFlag = true;
		} else {
			if(SAM.help) Log.d("Prowess SDK 1.1.7 Sam", "FlushStopTask fired");
			sam.flushStopped = true;
		}
	}
}
