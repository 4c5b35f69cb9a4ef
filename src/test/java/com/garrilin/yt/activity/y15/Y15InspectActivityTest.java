package com.garrilin.yt.activity.y15;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.garrilin.ytsmartopen.R;

import host.board.Y15Board;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Y15InspectActivityTest extends Y15Screens {

    /** Taps the grid cell labelled with the string; returns the screen. */
    private Y15InspectActivity tap(int label) {
        Y15InspectActivity menu = start(Y15InspectActivity.class);
        GridView grid = menu.findViewById(R.id.gv_show);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View cell = grid.getAdapter().getView(i, null, grid);
            if (((TextView) cell.findViewById(R.id.tv)).getText().toString().equals(menu.getString(label))) {
                grid.performItemClick(cell, i, i);
            }
        }
        return menu;
    }

    @Test
    public void itemsOpenTheirTestsPerBoardAndTheOverloadBypassToggles() throws Exception {
        Y15Board board = link(Y15Board.PCB_H8);
        tap(R.string.over_load_test);
        waitFor(() -> board.writesTo(0x4072A0L).contains("8000FFFF"));
        board.set(0x407290L, "FFFF");
        tap(R.string.over_load_test);
        waitFor(() -> board.writesTo(0x4072A0L).contains("80000000"));

        Y15InspectActivity menu = tap(R.string.empty_cage_test);
        assertEquals(7, ((GridView) menu.findViewById(R.id.gv_show)).getAdapter().getCount());
        assertEquals(TestEmptyActivity.class.getName(), next(menu));

        link(Y15Board.PCB_GD32);
        menu = tap(R.string.over_speed_test);
        assertEquals(5, ((GridView) menu.findViewById(R.id.gv_show)).getAdapter().getCount());
        assertEquals(OverSpeedGDActivity.class.getName(), next(menu));
        menu = tap(R.string.empty_cage_test);
        assertEquals(EmptyCageGDActivity.class.getName(), next(menu));
    }
}
