package com.garrilin.yt.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.widget.GridView;

import com.garrilin.yt.activity.firmware.BurnDataStore;
import com.garrilin.yt.activity.firmware.BurnGD32_303Activity;
import com.garrilin.yt.activity.firmware.BurnGD32_407Activity;
import com.garrilin.yt.activity.firmware.BurnH8Activity;
import com.garrilin.yt.activity.firmware.BurnMPUActivity;
import com.garrilin.yt.activity.firmware.BurnRx66Activity;
import com.garrilin.yt.activity.firmware.BurnSH7132Activity;
import com.garrilin.ytsmartopen.R;

import app.database.DatabaseHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FDTActivityTest {

    /** Starts the hub with the intent its caller uses and taps every item. */
    private static List<Class<?>> opened(Class<? extends Activity> hub, Intent intent) {
        Activity activity = Robolectric.buildActivity(hub, intent).setup().get();
        GridView grid = activity.findViewById(R.id.gv_fdt);
        List<Class<?>> screens = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
            screens.add(classOf(shadowOf(activity).getNextStartedActivity()));
        }
        return screens;
    }

    private static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void hubsOpenTheBurnScreensTheyOffer() {
        // MpuActivity: old PCB ("20v") and new PCB ("20v1") boards; PrimaryActivity's menu: all
        assertEquals(Arrays.asList(BurnH8Activity.class, BurnMPUActivity.class, BurnSH7132Activity.class),
                opened(FDTActivity.class, new Intent().putExtra("type", "20v")));
        assertEquals(Arrays.asList(BurnGD32_407Activity.class, BurnRx66Activity.class, BurnGD32_303Activity.class),
                opened(FDTActivity.class, new Intent().putExtra("type", "20v1")));
        assertEquals(Arrays.asList(BurnH8Activity.class, BurnMPUActivity.class, BurnSH7132Activity.class,
                        BurnGD32_407Activity.class, BurnRx66Activity.class, BurnGD32_303Activity.class),
                opened(FDT1Activity.class, new Intent()));
    }

    @Test
    public void theMpuImageIsStoredInWhole256ByteBlocks() throws Exception {
        // 8 bytes at FFFF80F0, then 8 at FFFF8108: the gap of 16 crosses into the next block,
        // where the image ends part-way
        new BurnDataStore(RuntimeEnvironment.getApplication()).importHexFile(
                "S30DFFFF80F0000102030405060768\nS30DFFFF810808090A0B0C0D0E0F0F\n");
        assertEquals("FF".repeat(240) + "0001020304050607" + "FF".repeat(8), codeBlock("FFFF8000"));
        assertEquals("FF".repeat(8) + "08090A0B0C0D0E0F" + "FF".repeat(240), codeBlock("FFFF8100"));
    }

    private static String codeBlock(String address) {
        DatabaseHelper helper = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        try (Cursor c = helper.openDatabase().rawQuery("select data from burn_data where flag = ? and address = ?",
                new String[]{"code", address})) {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            helper.closeDatabase();
        }
    }
}
