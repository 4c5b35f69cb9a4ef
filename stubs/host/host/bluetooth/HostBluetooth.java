/*
 * Host stand-in: the Bluetooth surroundings of the phone under Robolectric. Tests and the start put
 * serial adapters (each with a board behind it) in range; the app finds them as bonded or discovered
 * devices and its RFCOMM sockets reach them. The shadows are named in robolectric.properties.
 */
package host.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

public final class HostBluetooth {
    private static final Map<String, SerialAdapter> ADAPTERS = new LinkedHashMap<>();
    private static final List<ShadowSerialSocket> SOCKETS = new ArrayList<>();
    /**
     * How long (main-looper time) a discovery runs before DISCOVERY_FINISHED; 0 = it ends as soon
     * as the adapters in range are reported. A phone's inquiry lasts about 12 s.
     */
    public static long discoveryMillis;

    private HostBluetooth() {
    }

    /** Switches the phone's Bluetooth on and puts the adapter in range. */
    public static synchronized SerialAdapter install(SerialAdapter adapter) {
        ADAPTERS.put(adapter.address, adapter);
        phoneAdapter().setEnabled(true);
        BluetoothDevice device = device(adapter);
        ShadowBluetoothDevice shadow = Shadow.extract(device);
        shadow.setName(adapter.name);
        shadow.setBondState(adapter.bonded ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE);
        Set<BluetoothDevice> bonded = new LinkedHashSet<>();
        for (SerialAdapter a : ADAPTERS.values()) {
            if (a.bonded) {
                bonded.add(device(a));
            }
        }
        phoneAdapter().setBondedDevices(bonded);
        return adapter;
    }

    /**
     * Takes every adapter out of range. The app's sockets close, and this waits (up to 3 s) until
     * the threads that used them run none of the app's code, so none of them reads the next run's
     * link through the app's shared port (a wall-clock quiet time is no proof: a pause of the whole
     * JVM stops those threads too).
     */
    public static void reset() {
        List<ShadowSerialSocket> sockets;
        synchronized (HostBluetooth.class) {
            ADAPTERS.clear();
            sockets = new ArrayList<>(SOCKETS);
            SOCKETS.clear();
            discoveryMillis = 0;
            HostBle.reset();
        }
        for (ShadowSerialSocket s : sockets) {
            s.close();
        }
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end && sockets.stream().anyMatch(ShadowSerialSocket::inUse)) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    static synchronized SerialAdapter adapterAt(String address) {
        return ADAPTERS.get(address);
    }

    static synchronized List<SerialAdapter> adapters() {
        return new ArrayList<>(ADAPTERS.values());
    }

    static synchronized void opened(ShadowSerialSocket socket) {
        SOCKETS.add(socket);
    }

    public static BluetoothDevice device(SerialAdapter adapter) {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(adapter.address);
    }

    /** Whether the app holds an open socket to the adapter. */
    public static synchronized boolean linked(SerialAdapter adapter) {
        for (ShadowSerialSocket s : SOCKETS) {
            if (s.isOpen() && s.adapter() == adapter) {
                return true;
            }
        }
        return false;
    }

    /** The adapter goes out of range: its sockets close and the phone reports the ACL link lost. */
    public static void dropLink(SerialAdapter adapter) {
        synchronized (HostBluetooth.class) {
            for (ShadowSerialSocket s : SOCKETS) {
                if (s.adapter() == adapter) {
                    s.close();
                }
            }
        }
        Intent intent = new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device(adapter));
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }

    private static ShadowBluetoothAdapter phoneAdapter() {
        return Shadow.extract(BluetoothAdapter.getDefaultAdapter());
    }
}
