package com.garrilin.yt.activity.y15;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.garrilin.yt.activity.WarnInfoActivity;
import com.garrilin.ytsmartopen.R;

import host.board.Y15Board;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Y15SealStarActivityTest extends Y15Screens {

    @Test
    public void sealStarShowsTheBoardsTestsAndTheWarningLeadsToTheElectricTest() throws Exception {
        Y15Board board = link(Y15Board.PCB_H8);
        board.set(0x800561L, "0A0000");
        Y15SealStarActivity contactorOnly = start(Y15SealStarActivity.class);
        waitFor(() -> contactorOnly.findViewById(R.id.bt_contactor).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, contactorOnly.findViewById(R.id.bt_electric).getVisibility());

        board.set(0x800562L, "01");
        Y15SealStarActivity star = start(Y15SealStarActivity.class);
        waitFor(() -> star.findViewById(R.id.bt_electric).getVisibility() == View.VISIBLE);
        star.findViewById(R.id.bt_electric).performClick();
        Intent warning = shadowOf(star).getNextStartedActivity();
        assertEquals(WarnInfoActivity.class.getName(), warning.getComponent().getClassName());
        assertEquals(2, warning.getIntExtra("tag", 0));

        WarnInfoActivity warn = start(WarnInfoActivity.class, warning);
        Button confirm = warn.findViewById(R.id.bt_confirm);
        assertFalse(confirm.isEnabled());
        warn.findViewById(R.id.cb).performClick();
        assertTrue(confirm.isEnabled());
        confirm.performClick();
        assertEquals(SealElectricActivity.class.getName(), next(warn));
        assertTrue(warn.isFinishing());
    }
}
