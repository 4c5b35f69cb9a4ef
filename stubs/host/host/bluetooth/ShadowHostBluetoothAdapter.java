/*
 * Host stand-in: Robolectric's Bluetooth adapter of the phone, which on discovery reports the
 * stand-in serial adapters in range (ACTION_FOUND between DISCOVERY_STARTED and DISCOVERY_FINISHED).
 */
package host.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@Implements(BluetoothAdapter.class)
public class ShadowHostBluetoothAdapter extends ShadowBluetoothAdapter {
    @Implementation
    @Override
    protected boolean startDiscovery() {
        boolean started = super.startDiscovery();
        if (started) {
            new Handler(Looper.getMainLooper()).post(this::reportDevices);
        }
        return started;
    }

    private void reportDevices() {
        send(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        for (SerialAdapter adapter : HostBluetooth.adapters()) {
            BluetoothDevice device = HostBluetooth.device(adapter);
            Intent found = new Intent(BluetoothDevice.ACTION_FOUND);
            found.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
            found.putExtra(BluetoothDevice.EXTRA_NAME, adapter.name);
            found.putExtra(BluetoothDevice.EXTRA_RSSI, (short) -50);
            send(found);
        }
        for (String address : HostBle.addresses()) {
            Intent found = new Intent(BluetoothDevice.ACTION_FOUND);
            found.putExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));
            found.putExtra(BluetoothDevice.EXTRA_NAME, HostBle.nameAt(address));
            send(found);
        }
        if (HostBluetooth.discoveryMillis > 0) {
            new Handler(Looper.getMainLooper()).postDelayed(this::finishDiscovery, HostBluetooth.discoveryMillis);
        } else {
            finishDiscovery();
        }
    }

    private void finishDiscovery() {
        super.cancelDiscovery();
        send(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
    }

    private static void send(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }
}
