package receiver;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands on the bond state changes of remote devices.
 */
public class BondStateReceiver extends BroadcastReceiver {

    public interface BondStateListener {
        void onBondStateChanged(BluetoothDevice device, int state);
    }

    private final BondStateListener listener;

    public BondStateReceiver(BondStateListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(intent.getAction())) {
            return;
        }
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        if (device != null) {
            listener.onBondStateChanged(device,
                    intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE));
        }
    }
}
