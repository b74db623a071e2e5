/*
 * Sets flushStopped on the SmartCard it was built with, logging first when SmartCard.help is on.
 */
package com.evdetra.api;

import android.util.Log;

import java.util.TimerTask;

/**
 * Ends SmartCard's junk flush.
 */
class FlushTask extends TimerTask {

	final SmartCard card;

	FlushTask(SmartCard instance)
	{
		card = instance;
	}

	@Override
	public void run()
	{
		if(SmartCard.help) Log.d("Prowess SDK 1.1.7 Smartcard", "FlushTask fired");
		card.flushStopped = true;
	}
}
