package com.garrilin.yt.activity.y15;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garrilin.ytsmartopen.R;

import host.board.Y15Board;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Y15HighActivityTest extends Y15Screens {

    @Test
    public void learningChecksTheSwitchesStartsAndShowsTheBoardsResult() throws Exception {
        Y15Board board = link(Y15Board.PCB_H8);
        // status block: ACD 37, main inputs (byte 6) with the fire switch on, floor 5
        board.set(0x4072D0L, "003700000001900500000000FFFF0000");
        Y15HighActivity high = start(Y15HighActivity.class);
        waitFor(() -> "5".equals(text(high, R.id.tv_floor)));

        high.findViewById(R.id.bt_high).performClick();
        confirmDialog();
        waitFor(() -> dialogText().equals("不满足阶高测定条件"));
        assertTrue(board.writesTo(0x4072E0L).isEmpty());

        // fire switch off, DIP SW1 and CLS on: the learning runs and the board reports success
        board.set(0x4072D6L, "C0");
        confirmDialog();
        high.findViewById(R.id.bt_high).performClick();
        confirmDialog();
        waitFor(() -> dialogText().equals("阶高测定成功"));
        assertEquals("[8000FFFF, 8001FFFF]", board.writesTo(0x4072E0L).toString());
    }
}
