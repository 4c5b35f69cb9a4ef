package com.garrilin.yt.activity.y15;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.garrilin.smart.app.MyApplication;
import com.garrilin.yt.activity.KeyActivity;
import com.garrilin.ytsmartopen.R;

import host.board.Y15Board;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Y15MainActivityTest extends Y15Screens {

    private ListView menu() {
        return ShadowDialog.getLatestDialog().findViewById(R.id.lv_item);
    }

    @Test
    public void homeReadsTheOrderNumberAndOpensMenuKeyCodesAndTests() throws Exception {
        link(Y15Board.PCB_H8);
        Y15MainActivity home = start(Y15MainActivity.class);
        assertEquals(15, MyApplication.getInstance().getMode());

        home.findViewById(R.id.bt_pwd).performClick();
        Intent key = shadowOf(home).getNextStartedActivity();
        assertEquals(KeyActivity.class.getName(), key.getComponent().getClassName());
        assertEquals("Y15A001", key.getStringExtra("mfg"));
        assertEquals("Y15", key.getStringExtra("type"));

        home.findViewById(R.id.bt_test).performClick();
        assertEquals(Y15InspectActivity.class.getName(), next(home));

        home.findViewById(R.id.bt_ann).performClick();
        assertEquals(5, menu().getCount());
        assertEquals(home.getString(R.string.level_factory), menu().getItemAtPosition(4));
        menu().performItemClick(null, 0, 0);
        assertEquals(Y15HighActivity.class.getName(), next(home));
        assertTrue(home.isFinishing());

        // a GD32 board has no leveling factory choice
        link(Y15Board.PCB_GD32);
        Y15MainActivity gd = start(Y15MainActivity.class);
        gd.findViewById(R.id.bt_ann).performClick();
        assertEquals(4, menu().getCount());
        assertFalse(gd.isFinishing());
    }
}
