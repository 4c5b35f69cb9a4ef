package receiver;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands on the devices found by discovery and the state changes of the phone's Bluetooth adapter.
 */
public class DiscoveryReceiver extends BroadcastReceiver {

    public interface DeviceFoundListener {
        void onDeviceFound(BluetoothDevice device);
    }

    public interface DiscoveryStateListener {
        void onStateChanged(int newState);
    }

    private final DeviceFoundListener deviceFoundListener;
    private final DiscoveryStateListener stateListener;

    public DiscoveryReceiver(DeviceFoundListener deviceFoundListener, DiscoveryStateListener stateListener) {
        this.deviceFoundListener = deviceFoundListener;
        this.stateListener = stateListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device != null) {
                deviceFoundListener.onDeviceFound(device);
            }
        } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
            stateListener.onStateChanged(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR));
        }
    }
}
