package com.garrilin.yt.activity.y15;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garrilin.ytsmartopen.R;

import host.board.Y15Board;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EmptyCageGDActivityTest extends Y15Screens {

    @Test
    public void emptyCageStartsOnlyInEmergencyElectricRunAndCancels() throws Exception {
        Y15Board board = link(Y15Board.PCB_GD32);
        board.set(0x407123L, "0A").set(0x40713AL, "0000");
        EmptyCageGDActivity cage = start(EmptyCageGDActivity.class);
        waitFor(() -> "未切入紧急电动".equals(text(cage, R.id.textEro)));
        assertEquals("当前阶：10,载重：0%", text(cage, R.id.tv_adjust));
        assertEquals("CCCC8005", board.get(0x2001C2A0L, 4));
        cage.findViewById(R.id.bt_start).performClick();
        shadowIdle();
        assertEquals("请先切入紧急电动", ShadowToast.getTextOfLatestToast());
        assertFalse(board.writesTo(0x4072A0L).contains("8005FFFFA585"));

        board.onWrite = (addr, hex) -> {
            if (addr == 0x4072A0L && hex.equals("8005FFFFA585")) {
                board.set(0x40729CL, "01");
            }
        };
        board.set(0x407294L, "20"); // emergency electric run switched in
        waitFor(() -> "已切入紧急电动".equals(text(cage, R.id.textEro)));
        cage.findViewById(R.id.bt_start).performClick();
        waitFor(() -> "空载曳引力测试中".equals(text(cage, R.id.tv_empty_cage)));
        cage.findViewById(R.id.bt_cancel).performClick();
        assertEquals("80050000A585", board.get(0x4072A0L, 6));

        // a cancel that does not reach the board is reported
        board.corruptReplies = true;
        cage.findViewById(R.id.bt_cancel).performClick();
        shadowIdle();
        assertTrue(dialogText().contains(cage.getString(R.string.comm_error03)));
    }
}
