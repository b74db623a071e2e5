package standin;

import android.bluetooth.BluetoothAdapter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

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
		HandheldDevice.announceAll();
		return started;
	}
}
