package com.garrilin.mnk;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.garrilin.mnk.controller.LocalDebugActivity;
import com.garrilin.ytsmartopen.R;

import dialogs.NoticeDialog;
import host.bluetooth.HostBluetooth;
import host.board.SyiBoard;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = host.OrderNoApplication.class) // MyApplication is not in the build yet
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
}
