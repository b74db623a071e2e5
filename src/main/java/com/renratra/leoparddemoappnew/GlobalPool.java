/*
 * Keeps one app-wide Bluetooth connection. `createConn` builds it only when none is held, clearing
 * the object and returning false if `createConn1` fails. `closeConn` closes it and sets it to null
 * so a new one can be made.
 */
package com.renratra.leoparddemoappnew;

import android.app.Application;
import android.util.Log;

import com.renratra.bluetooth.BluetoothComm;

public class GlobalPool extends Application {
	public BluetoothComm mBTcomm = null;
	public static boolean btconnect = false;

	@Override
	public void onCreate() {
		super.onCreate();
	} 
	
	// Create the BT Connection object and return to caller

	public boolean createConn(String sMac) {

		Log.e("Connect", "Create Connection");
		boolean bConnected = true;

		if (mBTcomm == null) {

			mBTcomm = new BluetoothComm(sMac);

			if (mBTcomm.createConn1())

				btconnect = true;

			else {

				mBTcomm = null;

				btconnect = false;

				bConnected = false;

			}

		} else
		{
			// When a connection object already exists, this reports false and clears `btconnect`,
			// but leaves `mBTcomm` in place.
			bConnected =  false;

			btconnect = false;
		}

		return bConnected;

	}
	public void closeConn() {
		if (mBTcomm != null) {
			mBTcomm.closeConn();
			mBTcomm = null;
		}
		return;
	}          
}
