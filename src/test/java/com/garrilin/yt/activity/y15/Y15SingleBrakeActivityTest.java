package com.garrilin.yt.activity.y15;

import static org.junit.Assert.assertEquals;

import android.widget.GridView;

import com.garrilin.ytsmartopen.R;

import host.board.Y15Board;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Y15SingleBrakeActivityTest extends Y15Screens {

    @Test
    public void singleBrakeTestStartsShowsTheBrakeSwitchesAndStops() throws Exception {
        Y15Board board = link(Y15Board.PCB_H8);
        board.set(0x8004CDL, "82"); // three brakes
        board.onWrite = (addr, hex) -> {
            if (addr == 0x4072A0L) {
                board.set(0x40729AL, hex.startsWith("8004FFFF") ? "0102" : "0000");
            }
        };
        Y15SingleBrakeActivity brake = start(Y15SingleBrakeActivity.class);
        String name = brake.getString(R.string.brake_alone_test);
        waitFor(() -> ((GridView) brake.findViewById(R.id.gv_lamp)).getAdapter() != null);
        assertEquals(3, ((GridView) brake.findViewById(R.id.gv_lamp)).getAdapter().getCount());

        brake.findViewById(R.id.bt_test).performClick();
        waitFor(() -> (name + "中").equals(text(brake, R.id.bt_test)));
        assertEquals("8004FFFFA584", board.get(0x4072A0L, 6));
        brake.findViewById(R.id.bt_up).performClick();
        waitFor(() -> "8004FFFF".equals(board.get(0x407230L, 4)));

        brake.findViewById(R.id.bt_test).performClick();
        waitFor(() -> name.equals(text(brake, R.id.bt_test)));
        assertEquals("80040000A584", board.get(0x4072A0L, 6));
    }
}
