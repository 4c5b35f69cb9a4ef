package com.garrilin.mnk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.garrilin.mnk.bluetooth.ConnectState;
import com.garrilin.mnk.controller.BluetoothActivity;
import com.garrilin.mnk.controller.LocalDebugActivity;
import com.garrilin.ytsmartopen.R;

import dialogs.NoticeDialog;
import host.bluetooth.HostBluetooth;
import host.board.SyiBoard;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class MainMnkActivityTest {
    private final SyiHost host = new SyiHost();

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void linksToTheAdapterKeepsTheHeartbeatAndShowsABreakWhenTheBoardIsLost() {
        host.link();
        assertEquals("AT+CONNECT=384,1,0", host.adapter.lastConnectLine());
        SyiHost.waitFor(() -> host.board.reads().contains(SyiBoard.HEARTBEAT));
        LocalDebugActivity local = host.localDebug();

        HostBluetooth.dropLink(host.adapter);
        SyiHost.waitFor(() -> SyiHost.dialog() instanceof NoticeDialog && SyiHost.dialog().isShowing());
        TextView message = SyiHost.dialog().findViewById(R.id.notice_message);
        assertEquals(local.getString(R.string.connection_break), message.getText().toString());
        TextView connect = host.main.findViewById(R.id.btnConnectBluetooth);
        assertEquals(host.main.getString(R.string.connect_bluetooth), connect.getText().toString());
    }

    @Test
    public void anAdapterOnlyFoundByDiscoveryIsPickedBondedAndLinked() {
        MainMnkActivity main = host.open(false);
        shadowOf(main).clickMenuItem(R.id.btnConnectBluetooth);
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        BluetoothActivity devices = host.start(BluetoothActivity.class, picker.intent);
        ListView list = devices.findViewById(R.id.listDevice);
        SyiHost.waitFor(() -> list.getAdapter().getCount() == 1);

        list.performItemClick(null, 0, 0);
        devices.findViewById(R.id.btnBound).performClick();
        // the phone's Bluetooth stack reports the pairing
        BluetoothDevice device = HostBluetooth.device(host.adapter);
        ((ShadowBluetoothDevice) Shadow.extract(device)).setBondState(BluetoothDevice.BOND_BONDED);
        devices.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        SyiHost.waitFor(devices::isFinishing);

        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, shadowOf(devices).getResultIntent());
        SyiHost.waitFor(() -> main.getConnectState() == ConnectState.connected);
        assertEquals(host.adapter.address, shadowOf(devices).getResultIntent().getStringExtra("DEVICE_ADDRESS"));
    }
}
