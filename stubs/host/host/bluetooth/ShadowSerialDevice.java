/*
 * Host stand-in: Robolectric's Bluetooth device, with the insecure RFCOMM socket the app asks for
 * first, and every RFCOMM socket wired through ShadowSerialSocket.
 */
package host.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

@Implements(BluetoothDevice.class)
public class ShadowSerialDevice extends ShadowBluetoothDevice {
    @RealObject
    private BluetoothDevice realDevice;

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ((ShadowSerialSocket) Shadow.extract(socket)).device = realDevice;
        return socket;
    }

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) {
        return createRfcommSocketToServiceRecord(uuid);
    }
}
