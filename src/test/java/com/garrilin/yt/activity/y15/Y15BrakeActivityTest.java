package com.garrilin.yt.activity.y15;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garrilin.ytsmartopen.R;

import host.board.Y15Board;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Y15BrakeActivityTest extends Y15Screens {

    @Test
    public void brakeSlipStartsWhenReadyAndShowsTheMeasuredSlip() throws Exception {
        Y15Board board = link(Y15Board.PCB_H8);
        board.set(0x407900L, "0000000000").set(0x4071BAL, "00020000");
        Y15BrakeActivity brake = start(Y15BrakeActivity.class);

        brake.findViewById(R.id.brake_test).performClick();
        waitFor(() -> brake.getString(R.string.brake_error_01).equals(text(brake, R.id.tv_info)));
        assertTrue(board.writesTo(0x407910L).isEmpty());

        // ready (81): the start command makes the board measure (81), then it stops (00) with the
        // brake released status 00 and the reading moved from 16 to 32
        board.set(0x407900L, "81");
        board.onWrite = (addr, hex) -> {
            if (addr == 0x407910L && "8000FFFF".equals(hex)) {
                board.set(0x407901L, "81");
            }
        };
        brake.findViewById(R.id.brake_test).performClick();
        waitFor(() -> board.asked(0x4039B4L));
        board.set(0x4071BAL, "00040000").set(0x407901L, "00");
        waitFor(() -> "制动力侦测 - OK".equals(text(brake, R.id.tv_info)));
        assertEquals("滑移距离：16 mm", text(brake, R.id.tv_result));
        assertEquals("[8000FFFF]", board.writesTo(0x407910L).toString());
    }
}
