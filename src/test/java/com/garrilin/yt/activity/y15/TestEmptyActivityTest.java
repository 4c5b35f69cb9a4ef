package com.garrilin.yt.activity.y15;

import static org.junit.Assert.assertEquals;

import com.garrilin.ytsmartopen.R;

import host.board.Y15Board;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TestEmptyActivityTest extends Y15Screens {

    @Test
    public void oneKeyTestSwitchesOverhaulAndEmptyCageInAndResetSwitchesOut() throws Exception {
        Y15Board board = link(Y15Board.PCB_H8);
        board.onWrite = (addr, hex) -> {
            if (addr == 0x4071D0L) {
                board.set(0x4071B0L, hex.substring(4));
            } else if (addr == 0x4072A0L && hex.equals("8005FFFFA585")) {
                board.set(0x40729CL, "01");
            }
        };
        TestEmptyActivity empty = start(TestEmptyActivity.class);
        empty.findViewById(R.id.bt_prepare).performClick();
        waitFor(() -> "空载曳引测试中".equals(text(empty, R.id.tv_empty_cage)));
        assertEquals("调试运行（切入）", text(empty, R.id.tv_overhaul));

        empty.findViewById(R.id.bt_reset).performClick();
        waitFor(() -> "0000".equals(board.get(0x4071B0L, 2)));
        assertEquals("[8000FFFF, 80000000]", board.writesTo(0x4071D0L).toString());
    }

    @Test
    public void emptyCageNeverReadBackGetsTheFailureDialog() throws Exception {
        Y15Board board = link(Y15Board.PCB_H8);
        // the overhaul switch goes in; from the empty-cage command on, no reply comes through
        board.onWrite = (addr, hex) -> {
            if (addr == 0x4071D0L) {
                board.set(0x4071B0L, hex.substring(4));
            } else if (addr == 0x4072A0L && hex.equals("8005FFFFA585")) {
                board.corruptReplies = true;
            }
        };
        TestEmptyActivity empty = start(TestEmptyActivity.class);
        empty.findViewById(R.id.bt_prepare).performClick();
        waitFor(() -> dialogText().contains("空载曳引切入失败"));
        assertEquals("空载曳引测试", text(empty, R.id.tv_empty_cage));
    }
}
