/*
 * Host stand-in: YT… Bluetooth LE devices in range of the phone under Robolectric, each with a board
 * behind its GATT service (the SYS board's f033fff0-… service: write characteristic …fff1…,
 * notify characteristic …fff2… with its CCCD). The app's writes reach the board; the board's
 * answers come back as notifications of at most 20 bytes. ShadowLeGatt plays the GATT side.
 */
package host.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

public final class HostBle {
    public static final String SERVICE = "f033fff0-0111-0808-0427-00001016ffff";
    public static final String WRITE = "f033fff1-0111-0808-0427-00001016ffff";
    public static final String NOTIFY = "f033fff2-0111-0808-0427-00001016ffff";
    public static final int PACKET = 20;

    private static final Map<String, Board> BOARDS = new LinkedHashMap<>();
    private static final Map<String, String> NAMES = new LinkedHashMap<>();

    private HostBle() {
    }

    /** Switches the phone's Bluetooth on and puts an LE device with the board behind it in range. */
    public static synchronized BluetoothDevice install(String name, String address, Board board) {
        BOARDS.put(address, board);
        NAMES.put(address, name);
        ((ShadowBluetoothAdapter) Shadow.extract(BluetoothAdapter.getDefaultAdapter())).setEnabled(true);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        ShadowBluetoothDevice shadow = Shadow.extract(device);
        shadow.setName(name);
        shadow.setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadow.setGattConnectionInterceptor(gatt -> ((ShadowLeGatt) Shadow.extract(gatt)).connected());
        return device;
    }

    public static synchronized void reset() {
        BOARDS.clear();
        NAMES.clear();
    }

    static synchronized Board boardAt(String address) {
        return BOARDS.get(address);
    }

    static synchronized List<String> addresses() {
        return new ArrayList<>(BOARDS.keySet());
    }

    static synchronized String nameAt(String address) {
        return NAMES.get(address);
    }
}
