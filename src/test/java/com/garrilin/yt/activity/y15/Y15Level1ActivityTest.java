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
public class Y15Level1ActivityTest extends Y15Screens {

    @Test
    public void factoryChoiceFetchesItsParametersWritesThemAndTheLevelingMidPoint() throws Exception {
        Y15Board board = link(Y15Board.PCB_H8);
        board.setText(0x407B00L, "4U71001").setText(0x4076E0L, "MPBSF3R16000").set(0x801100L, "0C80");
        Y15Level1Activity level = start(Y15Level1Activity.class);
        YtUtils.saveAccount(level, "T0001");

        level.findViewById(R.id.bt_start).performClick();
        waitFor(() -> dialogText().endsWith("请选择厂商重试"));
        assertTrue(HostServer.requests().isEmpty());
        confirmDialog();

        level.findViewById(R.id.rb_02).performClick();
        level.findViewById(R.id.bt_start).performClick();
        waitFor(() -> dialogText().equals("厂商选择成功，请做阶高后确认电梯平层是否正常"));
        assertTrue(HostServer.requests().get(0).contains("\"remark\":\"2\""));
        assertEquals("0002", board.get(0x8005A0L, 2));
        assertEquals("[80000640, 80010640]", board.writesTo(0x407320L).toString());
        assertTrue(board.writesTo(0x4076A0L).contains("8000"));
    }
}
