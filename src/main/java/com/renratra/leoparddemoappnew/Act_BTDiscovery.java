/*
 * Lists nearby Bluetooth devices by name as discovery finds them. A broadcast receiver fills an
 * ArrayAdapter shown in a ListView built in code. Tapping a row returns its name, not its address,
 * to the caller. The receiver is registered and discovery started in onCreate, and both are undone
 * in onDestroy.
 */
package com.renratra.leoparddemoappnew;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Scan: runs Bluetooth discovery and lists the devices found by name. Choosing one finishes with
 * RESULT_OK and its name under "NAME"; back without a choice finishes RESULT_CANCELED.
 */
public class Act_BTDiscovery extends Activity {
	private static final String TAG = "Prow BTDiscovery";
	private BluetoothAdapter mBtAdapter;
	private ArrayAdapter<String> devices;

	/**
	 * Runs once per ACTION_FOUND broadcast. Devices without a name are skipped, and a name already
	 * listed is not added again, so two devices with the same name show as one row.
	 */
	private BroadcastReceiver _foundReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			String name = device.getName();
			Log.e(TAG, "Found " + name + " : " + device.getAddress());
			if (name != null && devices.getPosition(name) < 0) {
				devices.add(name);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Scan");
		devices = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView list = new ListView(this);
		list.setAdapter(devices);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The result carries only the name, so the caller must map it back to a device
				// itself.
				setResult(RESULT_OK, new Intent().putExtra("NAME", devices.getItem(position)));
				finish();
			}
		});
		setContentView(list);

		// Registered before discovery starts, so no early result is missed.
		registerReceiver(_foundReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		mBtAdapter.startDiscovery();
	}

	@Override
	protected void onDestroy() {
		// Discovery would otherwise keep running after the screen closes, and an unregistered
		// receiver is required before the activity goes away.
		mBtAdapter.cancelDiscovery();
		unregisterReceiver(_foundReceiver);
		super.onDestroy();
	}
}
