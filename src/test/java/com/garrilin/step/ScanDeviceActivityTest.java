package com.garrilin.step;

import static com.garrilin.step.SysLink.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.widget.ListView;

import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.garrilin.smart.app.MyApplication;
import com.garrilin.step.ttoperator.ScanDeviceActivity;
import com.garrilin.step.ttoperator.bluetooth.BaseBtService;
import com.garrilin.step.ttoperator.bluetooth.BleService;
import com.garrilin.step.ttoperator.bluetooth.BtClassicService;
import com.garrilin.step.ttoperator.event.ConnectStatue;
import com.garrilin.step.view.activity.TTOperateActivity;
import com.garrilin.ytsmartopen.R;

import host.bluetooth.HostBle;
import host.bluetooth.HostBluetooth;
import host.bluetooth.SerialAdapter;
import host.board.SysBoard;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScanDeviceActivityTest {
    private final List<Integer> states = new ArrayList<>();

    @Subscribe
    public void onState(ConnectStatue statue) {
        states.add(statue.getIsConnect());
    }

    @After
    public void tearDown() throws InterruptedException {
        EventBus.getDefault().unregister(this);
        SysLink.close();
    }

    /** The scan screen as TT operation opens it: YT… devices only, an LE one among them. */
    private final SysBoard leBoard = new SysBoard(SysLink.ORDER_NO);
    private SerialAdapter classic;

    private ScanDeviceActivity scan() throws InterruptedException {
        classic = HostBluetooth.install(new SerialAdapter("YTSYS01", "00:11:22:33:44:77", new SysBoard(SysLink.ORDER_NO)));
        HostBluetooth.install(new SerialAdapter("HC-05", "00:11:22:33:44:99", new SysBoard("0")));
        HostBle.install("YTBLE01", "00:11:22:33:44:88", leBoard);
        MyApplication.getInstance().setDeviceId(SysLink.ORDER_NO);
        TTOperateActivity tt = SysLink.startTt();
        tt.findViewById(R.id.search).performClick();
        Intent intent = shadowOf(tt).getNextStartedActivity();
        assertEquals(ScanDeviceActivity.class.getName(), intent.getComponent().getClassName());
        ScanDeviceActivity activity = Robolectric.buildActivity(ScanDeviceActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.device_list);
        waitFor(() -> list.getAdapter().getCount() == 2);
        EventBus.getDefault().register(this);
        return activity;
    }

    private static void tap(ScanDeviceActivity activity, String name) {
        ListView list = activity.findViewById(R.id.device_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(((android.bluetooth.BluetoothDevice) list.getAdapter().getItem(i)).getName())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
    }

    /** A classic YT… adapter links through BtClassicService; the AT line goes out and gets OK. */
    @Test
    public void classicDeviceLinksThroughSpp() throws Exception {
        ScanDeviceActivity activity = scan();
        tap(activity, "YTSYS01");
        waitFor(() -> states.contains(BaseBtService.STATE_CONNECTED));
        assertTrue(activity.isFinishing());
        assertSame(BtClassicService.getInstance(), MyApplication.getInstance().getBtService());
        waitFor(() -> "AT+CONNECT=96,2,0".equals(classic.lastConnectLine()));
        assertTrue(HostBluetooth.linked(classic));
    }

    /** An LE YT… device links through BleService: notify on, then state 3; a reply comes back whole. */
    @Test
    public void leDeviceLinksThroughBle() throws Exception {
        ScanDeviceActivity activity = scan();
        tap(activity, "YTBLE01");
        waitFor(() -> states.contains(BaseBtService.STATE_CONNECTED));
        assertEquals(BaseBtService.STATE_CONNECTING, (int) states.get(0));
        assertSame(BleService.getInstance(), MyApplication.getInstance().getBtService());
        assertTrue(BleService.getInstance().isConnected());
        // TT operation checks the board number over the link: the reply came back through the
        // notifications, so the board-number dialog step follows
        waitFor(() -> leBoard.commands.contains("AU") && SysLink.latestDialog() instanceof QMUIDialog
                && SysLink.latestDialog().isShowing());
    }
}
