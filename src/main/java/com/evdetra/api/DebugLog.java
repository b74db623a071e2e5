/*
 * Joins its arguments into one line and writes it to the Android debug log while help is set;
 * forTag sets the shared tag suffix.
 */
package com.evdetra.api;

import android.util.Log;

class DebugLog
{
	private static DebugLog instance = null;
	private static String TAG = "";
	private static boolean help = false;
	
	private DebugLog(){}
	
	public static void log(Object... obj) {
        StringBuilder log = new StringBuilder();
        for(Object o:obj) {
            log.append(" "+o);
            }
        if(help) Log.d("Prow jNBIS "+TAG, log.toString());
    }

    public static DebugLog forTag(String tagEnd) {
        // TAG is static, so each call changes the tag for all callers.
        TAG = "Prowess SDK 1.1.7 Setup " + tagEnd;
        if(instance == null)
            instance = new DebugLog();
        return instance;
    }
    
    public static boolean isDebugEnabled()
    {
    	return false;
    }

}// end class
