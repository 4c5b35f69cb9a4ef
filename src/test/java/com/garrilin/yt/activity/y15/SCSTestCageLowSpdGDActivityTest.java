package com.garrilin.yt.activity.y15;

import static org.junit.Assert.assertEquals;

import com.garrilin.ytsmartopen.R;

import host.board.Y15Board;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SCSTestCageLowSpdGDActivityTest extends Y15Screens {

    @Test
    public void governorTestNeedsEmergencyRunStartsShowsTheLinkageAndEnds() throws Exception {
        Y15Board board = link(Y15Board.PCB_GD32);
        SCSTestCageLowSpdGDActivity scs = start(SCSTestCageLowSpdGDActivity.class);
        waitFor(() -> "取消".equals(text(scs, R.id.bt_cancel)) && board.asked(0x2001C290L));
        scs.findViewById(R.id.bt_start).performClick();
        waitFor(() -> dialogText().contains("请切入紧急电动模式"));
        assertEquals("[CCCC8004]", board.writesTo(0x2001C2A0L).toString());

        board.onWrite = (addr, hex) -> {
            if (addr == 0x2001C2A0L && hex.equals("CCCC8105")) {
                board.set(0x2001C290L, "20"); // safety gear linkage test running
            }
        };
        board.set(0x2001C291L, "80"); // emergency electric run
        waitFor(() -> scs.findViewById(R.id.bt_start).isEnabled());
        scs.findViewById(R.id.bt_start).performClick();
        waitFor(() -> "限速器安全钳联动测试中".equals(text(scs, R.id.tv_msg)));
        assertEquals("测试完成", text(scs, R.id.bt_cancel));
        scs.findViewById(R.id.bt_cancel).performClick();
        waitFor(() -> "810500030000".equals(board.get(0x2001C2A0L, 6)));
        assertEquals("[CCCC8004, 800000000000, CCCC8105, 810500030000]", board.writesTo(0x2001C2A0L).toString());
    }
}
