package com.evdetra.api;

import android.util.Log;

import java.util.TimerTask;

/**
 * Task to be executed when a smart card operation times out.
 */
class  SmartCardTimeoutTask extends TimerTask {
    
	/**
	 * Card whose operation is timed
	 */
	final SmartCard card;
	
	SmartCardTimeoutTask(SmartCard instance)
	{
		card = instance;
		
	}
    
	/**
	 * Marks the card operation timed out and sets lastError to -1.
	 */
	@Override
	public void run()
	{
		if(SmartCard.help) Log.d("Prowess SDK 1.1.7 Smartcard", "Timeout Happened..........!");
		
		card.timedOut = true;
		card.lastError = SmartCard.READ_TIME_OUT;
	}// end run
}///end class
