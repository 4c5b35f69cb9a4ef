package com.garrilin.yt.activity.y15;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.garrilin.ytsmartopen.R;

import host.board.Y15Board;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Y15LoadActivityTest extends Y15Screens {

    @Test
    public void overloadIsSetWhenTheSwitchesAllowAndTheNextVisitStillPolls() throws Exception {
        Y15Board board = link(Y15Board.PCB_H8);
        // load 50 %, overload setting 110, inputs: E.STOP pressed, DIP1 off
        board.set(0x4072B0L, "00320000006E00400000");
        Y15LoadActivity load = start(Y15LoadActivity.class);
        waitFor(() -> "50%".equals(text(load, R.id.tv_load_current)) && "110".equals(text(load, R.id.tv_overload)));

        load.findViewById(R.id.bt_over).performClick();
        shadowIdle();
        assertTrue(dialogText(), dialogText().contains("DIP1"));
        assertTrue(board.writesTo(0x4072C0L).isEmpty());

        board.set(0x4072B0L, "0033").set(0x4072B7L, "C0");
        waitFor(() -> "51%".equals(text(load, R.id.tv_load_current)));
        ((EditText) load.findViewById(R.id.et_overload)).setText("150");
        load.findViewById(R.id.bt_over).performClick();
        confirmDialog();
        waitFor(() -> (load.getString(R.string.over_load_set) + load.getString(R.string.successful)).equals(text(load, R.id.tv_info)));
        assertEquals("[8005, 80020096]", board.writesTo(0x4072C0L).toString());

        // leaving the screen keeps the app's shared timer: the next visit polls again
        leave(load);
        board.set(0x4072B0L, "0034");
        Y15LoadActivity again = start(Y15LoadActivity.class);
        waitFor(() -> "52%".equals(text(again, R.id.tv_load_current)));
    }
}
