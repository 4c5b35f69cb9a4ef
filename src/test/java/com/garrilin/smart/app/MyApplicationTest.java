package com.garrilin.smart.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.garrilin.smart.comm.ISerialPort;
import com.garrilin.smart.comm.SerialModel;

import app.comm.DeviceCommandTest;
import host.bluetooth.HostBluetooth;
import host.bluetooth.SerialAdapter;
import host.board.Y15Board;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {

    @After
    public void tearDown() {
        HostBluetooth.reset();
    }

    @Test
    public void lostLinkClosesAndClearsThePort() throws Exception {
        SerialAdapter adapter = DeviceCommandTest.link(new Y15Board(), SerialModel.BPS_57600E81);
        ISerialPort port = MyApplication.getInstance().getSerialPort();
        assertTrue(port.getConnectionStatus());

        HostBluetooth.dropLink(adapter);
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(MyApplication.getInstance().getSerialPort());
        assertFalse(port.getConnectionStatus());
        assertEquals(-1, port.write(new byte[]{1}));
        assertEquals("蓝牙连接已断开", ShadowToast.getTextOfLatestToast());
        assertTrue("closing the port leaves the phone's Bluetooth on", BluetoothAdapter.getDefaultAdapter().isEnabled());

        // the app closing the port also lets go of the adapter's socket
        DeviceCommandTest.link(new Y15Board(), SerialModel.BPS_57600E81);
        MyApplication.getInstance().setSerialPort(null);
        assertFalse(HostBluetooth.linked(adapter));
    }
}
