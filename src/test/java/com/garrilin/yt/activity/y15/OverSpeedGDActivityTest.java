package com.garrilin.yt.activity.y15;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garrilin.ytsmartopen.R;

import host.board.Y15Board;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OverSpeedGDActivityTest extends Y15Screens {

    @Test
    public void overspeedNeedsEmergencyRunEntersTheModeAndCancels() throws Exception {
        Y15Board board = link(Y15Board.PCB_GD32);
        board.set(0x407294L, "001E"); // inputs, CLS, load and floor 1 fine; emergency run off
        OverSpeedGDActivity speed = start(OverSpeedGDActivity.class);
        waitFor(() -> text(speed, R.id.tv_info).contains("紧急电动未切入"));
        assertEquals("CCCC8000", board.get(0x2001C2A0L, 4));
        speed.findViewById(R.id.bt_test).performClick();
        shadowIdle();
        assertEquals("紧急电动未切入", ShadowToast.getTextOfLatestToast());
        assertTrue(board.writesTo(0x4072A0L).isEmpty());

        board.onWrite = (addr, hex) -> {
            if (addr == 0x4072A0L && hex.equals("8002FFFFA5A5")) {
                board.set(0x407294L, "A01E"); // test mode entered
            }
        };
        board.set(0x407294L, "201E");
        waitFor(() -> text(speed, R.id.tv_info).contains("紧急电动已切入"));
        speed.findViewById(R.id.bt_test).performClick();
        confirmDialog();
        waitFor(() -> board.writesTo(0x4072A0L).size() == 2);
        assertEquals("[8002FFFFA5A5, 8102FFFFA5A5]", board.writesTo(0x4072A0L).toString());
        waitFor(() -> text(speed, R.id.tv_info).contains("进入上超测试模式"));

        speed.findViewById(R.id.bt_cancel).performClick();
        waitFor(() -> "80020000A5A5".equals(board.get(0x2001C2A0L, 6)));
    }
}
