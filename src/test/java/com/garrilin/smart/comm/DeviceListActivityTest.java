package com.garrilin.smart.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.garrilin.smart.app.MyApplication;
import com.garrilin.ytsmartopen.R;

import host.bluetooth.HostBluetooth;
import host.bluetooth.SerialAdapter;
import host.board.Y15Board;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DeviceListActivityTest {

    @After
    public void tearDown() {
        MyApplication.getInstance().setSerialPort(null);
        HostBluetooth.reset();
    }

    /** Opens the picker as the screens do (for a result, with eltype) and taps the listed adapter. */
    private Activity pickAdapter(SerialAdapter adapter, int eltype) throws Exception {
        HostBluetooth.discoveryMillis = 12000;
        HostBluetooth.install(adapter);
        Activity activity = Robolectric.buildActivity(DeviceListActivity.class,
                new Intent().putExtra("eltype", eltype)).setup().get();
        ListView list = activity.findViewById(R.id.paired_devices);
        waitFor(() -> list.getAdapter().getCount() > 0);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        return activity;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void tappedAdapterIsLinkedAsTheAppsPortAndSaved() throws Exception {
        SerialAdapter adapter = new SerialAdapter("YTBT001", "00:11:22:33:44:55", new Y15Board());
        Activity activity = pickAdapter(adapter, SerialModel.BPS_115200N81);
        Context context = activity.getApplicationContext();
        waitFor(() -> activity.isFinishing()
                && adapter.address.equals(context.getSharedPreferences("FLAG", 0).getString("bt_address", null)));

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("AT+CONNECT=1152,1,0", adapter.lastConnectLine());
        assertSame(MyBTSocket.getInstance(), MyApplication.getInstance().getSerialPort());
        assertTrue(MyBTSocket.getInstance().getConnectionStatus());
        assertTrue(HostBluetooth.linked(adapter));
    }

    @Test
    public void adapterWithoutOkLeavesNoPort() throws Exception {
        SerialAdapter adapter = new SerialAdapter("YTBT002", "00:11:22:33:44:66", new Y15Board());
        adapter.answersOk = false;
        Activity activity = pickAdapter(adapter, SerialModel.BPS_57600E81);
        String failed = activity.getString(R.string.bt_connect_failed);
        waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));

        assertEquals("AT+CONNECT=576,1,2", adapter.lastConnectLine());
        assertFalse(activity.isFinishing());
        assertNull(MyApplication.getInstance().getSerialPort());
    }

    @Test
    public void adapterWithASixCharacterNameIsLinked() throws Exception {
        SerialAdapter adapter = new SerialAdapter("YTBT01", "00:11:22:33:44:77", new Y15Board());
        Activity activity = pickAdapter(adapter, SerialModel.BPS_115200N81);
        waitFor(() -> activity.isFinishing()
                && adapter.address.equals(activity.getSharedPreferences("FLAG", 0).getString("bt_address", null)));

        assertTrue(HostBluetooth.linked(adapter));
    }

    @Test
    public void reconnectWithoutOkTakesThePortDown() throws Exception {
        SerialAdapter adapter = new SerialAdapter("YTBT003", "00:11:22:33:44:88", new Y15Board());
        Activity activity = pickAdapter(adapter, SerialModel.BPS_115200N81);
        waitFor(() -> activity.isFinishing()
                && adapter.address.equals(activity.getSharedPreferences("FLAG", 0).getString("bt_address", null)));
        adapter.answersOk = false;

        assertThrows(Exception.class, () -> new SerialModel(activity).change(SerialModel.BPS_57600E81));
        assertEquals("AT+CONNECT=576,1,2", adapter.lastConnectLine());
        assertFalse(MyBTSocket.getInstance().getConnectionStatus());
    }
}
