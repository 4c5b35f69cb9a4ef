package app.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import java.util.Set;

/**
 * To work with Bluetooth module.
 */
public abstract class BluetoothUtils {

    /**
     * Return the {@link BluetoothAdapter}.
     *
     * @return the {@link BluetoothAdapter}.
     */
    public static BluetoothAdapter getAdapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Cancel the current device discovery process if one is running.
     *
     * @return true if no discovery was running or cancelling succeeded, false otherwise
     */
    public static boolean cancelDiscovery2() {
        // Assumes Bluetooth is supported, because getDefaultAdapter returns null on devices
        // without it.
        if (getAdapter().isDiscovering()) {
            return BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
        }
        return true;
    }

    /**
     * Return whether bluetooth is enabled.
     *
     * @return {@code true}: enabled<br>{@code false}: disabled
     */
    public static boolean isEnabled2() {
        // getDefaultAdapter returns null when the device has no Bluetooth, so check that first.
        if (!isSupported()) return false;
        return BluetoothAdapter.getDefaultAdapter().isEnabled();
    }

    public static boolean isSupported() {
        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return bluetoothAdapter != null;
    }

    /**
     * Returns the set of bluetooth devices bonded with the default adapter.
     *
     * @return a Set of BluetoothDevice objects.
     */
    public static Set<BluetoothDevice> getBondedDevices2(){
        // Callers should check isSupported first, because the adapter is null on devices without
        // Bluetooth.
        return BluetoothAdapter.getDefaultAdapter().getBondedDevices();
    }

    /**
     * Request to enable bluetooth.
     *
     * @param activity    The activity.
     * @param requestCode The request code.
     */
    public static void requestEnable(Activity activity, int requestCode) {
        // Does nothing when Bluetooth is already enabled or unsupported.
        if (isEnabled2()) return;
        if (!isSupported()) return;
        // The user's answer arrives in the activity's onActivityResult with this requestCode.
        activity.startActivityForResult(
                new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE),
                requestCode
        );
    }
}
