package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.util.UUID;

/**
 * STAND-IN for the radio: when the app starts discovery, the devices within reach are announced
 * at once (ACTION_FOUND, then ACTION_DISCOVERY_FINISHED). Under Robolectric a wait does not let
 * time pass, so a later announcement would miss the app's search.
 */
@Implements(BluetoothAdapter.class)
public class StandInRadio extends ShadowBluetoothAdapter {
	@Implementation
	@Override
	protected boolean startDiscovery() {
		boolean started = super.startDiscovery();
		// Unlike Android, which only starts an asynchronous scan, this also calls
		// HandheldDevice.announceAll before returning.
		HandheldDevice.announceAll();
		return started;
	}

	/**
	 * The radio's link: a connection to an address reaches the device within reach there.
	 * Robolectric's own gives every BluetoothDevice one shared socket.
	 */
	@Implements(BluetoothDevice.class)
	public static class Link extends ShadowBluetoothDevice {
		@RealObject
		private BluetoothDevice remote;

		@Implementation
		@Override
		protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
			BluetoothSocket socket = HandheldDevice.socketAt(remote.getAddress());
			// Unknown addresses fall back to Robolectric's own socket.
			return socket != null ? socket : super.createRfcommSocketToServiceRecord(uuid);
		}
	}
}
