/*
 * Opens a Bluetooth serial-profile socket to one address. On success it publishes the socket's
 * streams and a connected flag in static fields, so any code can use the link without holding this
 * object. Only the instance that opened the socket can close it. Closing clears the flag but
 * leaves the static streams pointing at the closed streams.
 */
package com.renratra.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * The app's Bluetooth link: one RFCOMM (serial port profile) socket to the device. The link's
 * streams and state are static, so every screen and task shares them.
 */
public class BluetoothComm {
	private static final String TAG = "Prow BluetoothComm";
	/**
	 * The standard serial port profile UUID, which the remote device must offer for the RFCOMM
	 * connect to succeed.
	 */
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	public static boolean BTconnected = false;
	public static OutputStream mosOut = null;
	public static InputStream misIn = null;

	private final String sMac;
	private BluetoothSocket socket = null;
	private OutputStream out = null;
	private InputStream in = null;

	public BluetoothComm(String mac) {
		sMac = mac;
	}

	/**
	 * Opens the link to the address and shares its streams. Returns false when it cannot
	 * connect; an address that is not one throws IllegalArgumentException.
	 */
	public boolean createConn1() {
		try {
			socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(sMac).createRfcommSocketToServiceRecord(SPP_UUID);
			// Blocks until the connection is made or fails, so it must not run on the UI thread.
			socket.connect();
			out = socket.getOutputStream();
			in = socket.getInputStream();
		} catch (IOException e) {
			Log.e(TAG, "Connection to " + sMac + " failed: " + e);
			// Releases whatever was opened before the failure; fields that are still null are
			// skipped.
			closeConn();
			return false;
		}
		// Published only after both streams are obtained, so the statics never hold a half-open
		// link.
		mosOut = out;
		misIn = in;
		BTconnected = true;
		return true;
	}

	public void closeConn() {
		// Cleared before closing, so the flag reads false even if a close throws.
		BTconnected = false;
		try {
			if (in != null)
				in.close();
			if (out != null)
				out.close();
			if (socket != null)
				socket.close();
		} catch (IOException e) {
			Log.e(TAG, "Close failed: " + e);
		}
	}

	public boolean isConnect() {
		// Checks the socket rather than BTconnected, so it is false before the first connect and
		// true only while this instance's socket is up.
		return socket != null && socket.isConnected();
	}
}
