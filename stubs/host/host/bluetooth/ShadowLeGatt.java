/*
 * Host stand-in: Robolectric's BluetoothGatt for the LE devices of HostBle. For those it connects,
 * discovers the board's service, enables notifications, hands every written packet to the board
 * and notifies the board's answers in packets of at most 20 bytes; the callbacks come on a GATT
 * thread of their own, as the phone's do. Other devices keep Robolectric's behaviour.
 */
package host.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.Arrays;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

@Implements(BluetoothGatt.class)
public class ShadowLeGatt extends ShadowBluetoothGatt {
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static Handler gattThread;

    @RealObject
    private BluetoothGatt realGatt;
    private BluetoothGattService service;

    private Board board() {
        return HostBle.boardAt(realGatt.getDevice().getAddress());
    }

    private static synchronized Handler thread() {
        if (gattThread == null) {
            HandlerThread t = new HandlerThread("host-gatt");
            t.start();
            gattThread = new Handler(t.getLooper());
        }
        return gattThread;
    }

    private BluetoothGattCallback callback() {
        return getGattCallback();
    }

    /** The LE device accepted the app's connection. */
    void connected() {
        if (board() != null) {
            thread().post(() -> callback().onConnectionStateChange(realGatt, BluetoothGatt.GATT_SUCCESS,
                    BluetoothProfile.STATE_CONNECTED));
        }
    }

    @Implementation
    @Override
    protected boolean discoverServices() {
        if (board() == null) {
            return super.discoverServices();
        }
        service = new BluetoothGattService(UUID.fromString(HostBle.SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(HostBle.WRITE),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(UUID.fromString(HostBle.NOTIFY),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        thread().post(() -> callback().onServicesDiscovered(realGatt, BluetoothGatt.GATT_SUCCESS));
        return true;
    }

    @Implementation
    @Override
    protected BluetoothGattService getService(UUID uuid) {
        if (board() == null) {
            return super.getService(uuid);
        }
        return service != null && service.getUuid().equals(uuid) ? service : null;
    }

    @Implementation
    @Override
    protected boolean setCharacteristicNotification(BluetoothGattCharacteristic chr, boolean enable) {
        return board() != null || super.setCharacteristicNotification(chr, enable);
    }

    @Implementation
    @Override
    protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        if (board() == null) {
            return super.writeDescriptor(descriptor);
        }
        thread().post(() -> callback().onDescriptorWrite(realGatt, descriptor, BluetoothGatt.GATT_SUCCESS));
        return true;
    }

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic chr) {
        Board board = board();
        if (board == null) {
            return super.writeCharacteristic(chr);
        }
        byte[] packet = chr.getValue().clone();
        thread().post(() -> {
            board.onData(packet, this::notifyApp);
            callback().onCharacteristicWrite(realGatt, chr, BluetoothGatt.GATT_SUCCESS);
        });
        return true;
    }

    /** The board's answer as notifications of at most 20 bytes (on the GATT thread). */
    private void notifyApp(byte[] data) {
        BluetoothGattCharacteristic notify = service.getCharacteristic(UUID.fromString(HostBle.NOTIFY));
        for (int i = 0; i < data.length; i += HostBle.PACKET) {
            notify.setValue(Arrays.copyOfRange(data, i, Math.min(data.length, i + HostBle.PACKET)));
            callback().onCharacteristicChanged(realGatt, notify);
        }
    }

    @Implementation
    @Override
    protected void disconnect() {
        if (board() == null) {
            super.disconnect();
            return;
        }
        thread().post(() -> callback().onConnectionStateChange(realGatt, BluetoothGatt.GATT_SUCCESS,
                BluetoothProfile.STATE_DISCONNECTED));
    }
}
