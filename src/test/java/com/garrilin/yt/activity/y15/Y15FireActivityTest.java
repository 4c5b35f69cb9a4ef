package com.garrilin.yt.activity.y15;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garrilin.ytsmartopen.R;

import app.device.YtUtils;
import host.board.Y15Board;
import host.server.HostServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Y15FireActivityTest extends Y15Screens {

    @Test
    public void fireRoomParametersComeFromTheServerOnlyWhenChosenAndAreWritten() throws Exception {
        Y15Board board = link(Y15Board.PCB_H8);
        board.setText(0x407B00L, "4U71001").setText(0x4076E0L, "MPBSF3R16000").set(0x800558L, "8100");
        Y15FireActivity fire = start(Y15FireActivity.class);
        YtUtils.saveAccount(fire, "T0001");

        fire.findViewById(R.id.bt_start).performClick();
        assertEquals("未选择消防控制室,参数无需调整", dialogText());
        confirmDialog();
        fire.findViewById(R.id.cb_fire).performClick();
        fire.findViewById(R.id.bt_start).performClick();
        confirmDialog();
        waitFor(() -> dialogText().equals(fire.getString(R.string.fire_control_on) + "(10)"));
        assertTrue(HostServer.requests().get(0).contains("\"func\":\"F001\""));
        assertTrue(HostServer.requests().get(0).contains("\"remark\":\"\""));
        assertEquals("82", board.get(0x800558L, 1));
        assertTrue(board.writesTo(0x4076A0L).contains("8000"));
    }
}
