/*
 * Acts as the shared gatekeeper that every peripheral class consults. It holds the activation
 * mode, the device id and its verification latch, the mode last switched to, and the streams of
 * the last exchange. initDevice and changeMode both go through exchange, which drains stale input,
 * writes one frame and waits for an answer. verifyDevice needs a DEVICE_LIST mode and an id
 * already read by initDevice. The peripheral flags default to on and have no setters; the extended
 * feature flags default to off and have setters.
 */
package com.evdetra.api;

import android.app.AlertDialog;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Setup holds the library's licence, the device mode last switched to and the streams it was
 * last handed. Every peripheral class asks it before its own frames.
 */
public class Setup {

	private static final String TAG = "Prowess SDK 1.1.7 Setup";

	public static final int SETUP_SUCCESS = 10;
	public static final int SETUP_FAIL = -1;

	/**
	 * Copied by every peripheral class when it loads.
	 */
	public static volatile boolean help = false;

	public enum ActivationMode { DEVICE_LIST, FULL_VERSION, DEMO_MODE }

	/**
	 * Unset until a licence grant is accepted; an unset mode makes every caller refuse.
	 */
	private ActivationMode activationMode = null;
	/**
	 * The device ids a device-list grant names.
	 */
	private final List<String> grantedDevices = new ArrayList<String>();
	private String deviceId = null;
	private boolean deviceVerified = false;
	/**
	 * Stays 0 until changeMode succeeds, so the first mode check in a peripheral always sends a
	 * switch frame.
	 */
	private int modeIndex = 0;
	/**
	 * One deadline covers all reads of an exchange, including reads that are dropped while waiting
	 * for the awaited byte.
	 */
	private long answerTimeoutMs = 2000;

	private OutputStream outputStream;
	private InputStream inputStream;

	private boolean allFeaturesEnabled = false;
	private boolean magStripeEnabled = false;
	private boolean displayEnabled = false;
	private boolean beeperEnabled = false;
	private boolean nfcEnabled = false;
	private boolean bluetoothEnabled = false;
	private boolean cameraEnabled = false;
	private boolean scannerEnabled = false;
	private boolean extendedMode = false;
	private boolean autoDetect = false;
	private boolean barcodeEnabled = false;
	private boolean keypadEnabled = false;

	/**
	 * None of these has a setter, so their getters always return true.
	 */
	private boolean printerMagEnabled = true;
	private boolean fpsEnabled = true;
	private boolean primarySmartCardEnabled = true;
	private boolean secondarySmartCardEnabled = true;
	private boolean samEnabled = true;
	private boolean clscrEnabled = true;
	private boolean serialPort1Enabled = true;

	/**
	 * Reads the licence resource and checks its grant. A grant is the maker's signed licence and
	 * no maker's key is held here, so no grant is accepted: the activation mode stays unset, the
	 * result is shown in a dialog on the given context and false is returned.
	 */
	public boolean blActivateLibrary(Context context, int resId) throws Exception {
		InputStream licence = context.getResources().openRawResource(resId);
		ByteBuffer grant = new ByteBuffer();
		byte[] chunk = new byte[256];
		// read returns -1 at end of stream, so the loop stops there. A read of 0 bytes would also
		// end it.
		for (int n; (n = licence.read(chunk)) > 0; ) {
			grant.appendBytes(chunk, n);
		}
		licence.close();
		if (help) Log.d(TAG, "Licence read: " + grant.getBuffer().length + " bytes, no grant accepted");
		// Cleared on every call, so an earlier activation does not survive a new attempt.
		activationMode = null;

		AlertDialog dialog = new AlertDialog.Builder(context).setMessage("Library Not Activated")
				.setPositiveButton("OK", new DialogCancelListener(this)).create();
		dialog.show();
		new DialogDismissThread(this, dialog).start();
		return false;
	}

	public boolean isLibLegal() {
		return activationMode != null;
	}

	public boolean isLibActivated() {
		return isLibLegal();
	}

	public boolean isFullyActivated() {
		// DEMO_MODE counts as legal but not as fully activated, so demo callers pass isLibLegal
		// and fail this check.
		return activationMode == ActivationMode.DEVICE_LIST || activationMode == ActivationMode.FULL_VERSION;
	}

	public ActivationMode getActivationMode() {
		return activationMode;
	}

	/**
	 * Asks the device for its id (8A CD 99 04, answered 8A CD 99 id 04) and keeps it.
	 */
	public void initDevice(OutputStream out, InputStream in) {
		// Takes any first byte (-1) and up to 64 bytes of answer.
		byte[] answer = exchange(new byte[] { (byte) 0x8A, (byte) 0xCD, (byte) 0x99, 0x04 }, 64, -1, out, in);
		// The id is the bytes between the three-byte header and the 04 trailer: for 8A CD 99 'A'
		// 'B' 04 the length is 6, and the id is the 2 bytes from index 3, "AB". A malformed answer
		// keeps the previous id.
		if (answer.length > 4 && answer[0] == (byte) 0x8A && answer[answer.length - 1] == 0x04) {
			deviceId = new String(answer, 3, answer.length - 4).trim();
		}
		if (help) Log.d(TAG, "Device id: " + deviceId);
	}

	/**
	 * 10 when the device id is named by a device-list grant; the result is latched.
	 */
	public int verifyDevice(Context context, OutputStream out, InputStream in) {
		// Fails without any I/O unless all three hold; the context and streams are not used.
		if (activationMode == ActivationMode.DEVICE_LIST && deviceId != null && grantedDevices.contains(deviceId)) {
			deviceVerified = true;
			return SETUP_SUCCESS;
		}
		return SETUP_FAIL;
	}

	public boolean isDeviceVerified() {
		return deviceVerified;
	}

	/**
	 * Switches the device to mode m (8A CF m 04). The device answers 80 once it is in that mode;
	 * the mode is then recorded and 10 returned. Bytes before the 80 (a serial peripheral's
	 * reply) are not the answer; no 80 within the wait returns -1.
	 */
	public int changeMode(int mode, OutputStream out, InputStream in) {
		// With an answer length of 1 and an awaited byte of 0x80, the answer is either the single
		// byte 80 or empty.
		byte[] answer = exchange(new byte[] { (byte) 0x8A, (byte) 0xCF, (byte) mode, 0x04 }, 1, 0x80, out, in);
		if (answer.length > 0) {
			modeIndex = mode;
			return SETUP_SUCCESS;
		}
		if (help) Log.e(TAG, "Mode " + mode + " not switched");
		return SETUP_FAIL;
	}

	public int getModeIndex() {
		return modeIndex;
	}

	/**
	 * Drains stale input, writes the command in one write and returns up to answerLength bytes of
	 * the answer, none when nothing comes within answerTimeoutMs. An answer must start with
	 * awaited (-1 for any byte): reads before it are dropped. Bytes after the answer stay for the
	 * peripheral whose mode was switched to. The streams become the ones Setup hands out.
	 */
	private byte[] exchange(byte[] command, int answerLength, int awaited, OutputStream out, InputStream in) {
		// Stored before any I/O, so even a failed exchange changes what getOutputStream and
		// getJunkStream return.
		outputStream = out;
		inputStream = in;
		try {
			synchronized (in) {
				while (in.available() > 0) {
					in.read(new byte[in.available()]);
				}
			}
			out.write(command);
			out.flush();
			long deadline = System.currentTimeMillis() + answerTimeoutMs;
			byte[] answer = new byte[answerLength];
			int n;
			// With an awaited byte, each read whose first byte differs is dropped, while the
			// deadline keeps counting. For a mode switch, a peripheral byte 41 is read and
			// dropped, then 80 ends the loop.
			do {
				while (in.available() == 0) {
					if (System.currentTimeMillis() > deadline) {
						return new byte[0];
					}
					SystemClock.sleep(10);
				}
				synchronized (in) {
					n = in.read(answer);
				}
			} while (awaited >= 0 && (answer[0] & 0xFF) != awaited);
			ByteBuffer received = new ByteBuffer();
			// appendBytes skips a count of 0 or less, so a read that returns -1 gives an empty
			// answer.
			received.appendBytes(answer, n);
			return received.getBuffer();
		} catch (IOException e) {
			if (help) Log.e(TAG, "Exchange failed: " + e);
			return new byte[0];
		}
	}

	public OutputStream getOutputStream() {
		return outputStream;
	}

	/**
	 * Returns the input stream of the last exchange, which is the one peripherals drain junk from.
	 */
	public InputStream getJunkStream() {
		return inputStream;
	}

	public boolean isAllFeaturesEnabled() {
		return allFeaturesEnabled;
	}

	public boolean isMagStripeEnabled() {
		return magStripeEnabled;
	}

	public void setMagStripeEnabled(boolean enabled) {
		magStripeEnabled = enabled;
	}

	public boolean isDisplayEnabled() {
		return displayEnabled;
	}

	public void setDisplayEnabled(boolean enabled) {
		displayEnabled = enabled;
	}

	public boolean isBeeperEnabled() {
		return beeperEnabled;
	}

	public void setBeeperEnabled(boolean enabled) {
		beeperEnabled = enabled;
	}

	public boolean isNfcEnabled() {
		return nfcEnabled;
	}

	public void setNfcEnabled(boolean enabled) {
		nfcEnabled = enabled;
	}

	public boolean isBluetoothEnabled() {
		return bluetoothEnabled;
	}

	public void setBluetoothEnabled(boolean enabled) {
		bluetoothEnabled = enabled;
	}

	public boolean isCameraEnabled() {
		return cameraEnabled;
	}

	public void setCameraEnabled(boolean enabled) {
		cameraEnabled = enabled;
	}

	public boolean isScannerEnabled() {
		return scannerEnabled;
	}

	public void setScannerEnabled(boolean enabled) {
		scannerEnabled = enabled;
	}

	public boolean isExtendedMode() {
		return extendedMode;
	}

	public void setExtendedMode(boolean enabled) {
		extendedMode = enabled;
	}

	public boolean isAutoDetect() {
		return autoDetect;
	}

	public void setAutoDetect(boolean enabled) {
		autoDetect = enabled;
	}

	public boolean isBarcodeEnabled() {
		return barcodeEnabled;
	}

	public void setBarcodeEnabled(boolean enabled) {
		barcodeEnabled = enabled;
	}

	public boolean isKeypadEnabled() {
		return keypadEnabled;
	}

	public void setKeypadEnabled(boolean enabled) {
		keypadEnabled = enabled;
	}

	public boolean isPrinterMagEnabled() {
		return printerMagEnabled;
	}

	public boolean isFpsEnabled() {
		return fpsEnabled;
	}

	public boolean isPrimarySmartCardEnabled() {
		return primarySmartCardEnabled;
	}

	/**
	 * Reads the same flag as isPrimarySmartCardEnabled, so the two always agree.
	 */
	public boolean isPrimarySmartCardActive() {
		return primarySmartCardEnabled;
	}

	public boolean isSecondarySmartCardEnabled() {
		return secondarySmartCardEnabled;
	}

	/**
	 * Reads the same flag as isSecondarySmartCardEnabled.
	 */
	public boolean isSecondarySmartCardActive() {
		return secondarySmartCardEnabled;
	}

	public boolean isSamEnabled() {
		return samEnabled;
	}

	public boolean isClsclrEnabled() {
		return clscrEnabled;
	}

	public boolean isSerialPort1Enabled() {
		return serialPort1Enabled;
	}
}
