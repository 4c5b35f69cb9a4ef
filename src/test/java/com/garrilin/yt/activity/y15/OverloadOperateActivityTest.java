package com.garrilin.yt.activity.y15;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garrilin.ytsmartopen.R;

import host.board.Y15Board;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OverloadOperateActivityTest extends Y15Screens {

    @Test
    public void continuousRunStopsOnAFaultRunsToTheTopAndStopRestoresTheSettings() throws Exception {
        Y15Board board = link(Y15Board.PCB_H8);
        board.invParams.put("0808", "0001");
        // top floor 10, door-open time 200, override on; car at floor 1, automatic run (37)
        board.set(0x40713EL, "000A").set(0x408524L, "00C8").set(0x407290L, "FFFF")
                .set(0x407120L, "00000001000000000000000000000037");
        OverloadOperateActivity run = start(OverloadOperateActivity.class);
        waitFor(() -> board.asked(0x407390L));

        // the board is back in automatic run once the app has restored its settings
        board.onWrite = (addr, hex) -> {
            if (addr == 0x407230L && hex.equals("80100000")) {
                board.set(0x40712FL, "37");
            }
        };
        // a fault (code 3F) while no run is going writes nothing
        board.set(0x40712FL, "3F");
        Thread.sleep(1000);
        shadowIdle();
        assertTrue(board.writesTo(0x407230L).isEmpty());
        board.set(0x40712FL, "37");

        // a fault stops the runs
        run.findViewById(R.id.bt_start).performClick();
        confirmDialog();
        waitFor(() -> run.getString(R.string.highest_floor).equals(text(run, R.id.tv_info)));
        Thread.sleep(2500);
        board.set(0x40712FL, "3F");
        waitFor(() -> "电梯故障，停止自动运行".equals(text(run, R.id.tv_info)));
        waitFor(() -> "0001".equals(board.invParams.get("0808")));
        assertEquals("00C8", board.get(0x408524L, 2));

        run.findViewById(R.id.bt_start).performClick();
        confirmDialog();
        waitFor(() -> run.getString(R.string.highest_floor).equals(text(run, R.id.tv_info)));
        assertEquals("8004FFFF", board.get(0x407230L, 4));
        assertEquals("00FA", board.get(0x408524L, 2));
        assertEquals("0000", board.invParams.get("0808"));

        run.findViewById(R.id.bt_stop).performClick();
        waitFor(() -> "0001".equals(board.invParams.get("0808")));
        assertEquals("80100000", board.get(0x407230L, 4));
        assertEquals("00C8", board.get(0x408524L, 2));

        // stopped while the start waited, the car's arrival at the top starts no further run
        Thread.sleep(2500);
        board.set(0x407122L, "000A");
        Thread.sleep(4500);
        assertFalse(board.writesTo(0x407230L).contains("8002FFFF"));
    }
}
