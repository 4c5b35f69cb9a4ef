package com.garrilin.yt.activity.y15;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.garrilin.ytsmartopen.R;

import app.device.ParamSyncer;
import app.device.YtUtils;
import app.sync.RemedyContentSync;
import host.board.Y15Board;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemedyAdActivityTest extends Y15Screens {

    private RemedyAdActivity open() {
        return start(RemedyAdActivity.class, new Intent().putExtra("tab", "remedy_content"));
    }

    @Test
    public void parameterRemedyNeedsTheSwitchesWritesTheUnitsContentAndHandsTheResultBack() throws Exception {
        Y15Board board = link(Y15Board.PCB_H8);
        board.setText(0x407B00L, "4U71002");
        RemedyAdActivity remedy = open();
        YtUtils.saveAccount(remedy, "T0001");
        RemedyContentSync.syncRemedyContent(remedy); // as the sign-in does

        waitFor(() -> dialogText().contains(remedy.getString(R.string.estop_confirm)));
        confirmDialog();
        waitFor(() -> dialogText().equals(remedy.getString(R.string.estop_confirm)));
        assertTrue(board.writesTo(0x800560L).isEmpty());

        board.set(0x407920L, "FFFF"); // E.STOP pressed, DIP SW1 on
        confirmDialog();
        waitFor(() -> dialogText().equals(remedy.getString(R.string.param_remedy) + remedy.getString(R.string.success)));
        assertEquals("000A", board.get(0x800560L, 2));
        assertEquals("001E", board.get(0x800564L, 2));
        assertFalse(ParamSyncer.getRemedyInfo(remedy, "4U71002").getBoolean("isRemedy"));
        confirmDialog();
        assertEquals(Activity.RESULT_OK, shadowOf(remedy).getResultCode());
        assertTrue(shadowOf(remedy).getResultIntent().getBooleanExtra("remedyFlag", false));

        // leaving by the title bar's back also hands remedyFlag back
        RemedyAdActivity again = open();
        again.findViewById(R.id.iv_base_back).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
        assertTrue(shadowOf(again).getResultIntent().hasExtra("remedyFlag"));
    }
}
