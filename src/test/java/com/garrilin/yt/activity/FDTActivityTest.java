package com.garrilin.yt.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;

import com.garrilin.yt.activity.firmware.BurnGD32_303Activity;
import com.garrilin.yt.activity.firmware.BurnGD32_407Activity;
import com.garrilin.yt.activity.firmware.BurnH8Activity;
import com.garrilin.yt.activity.firmware.BurnMPUActivity;
import com.garrilin.yt.activity.firmware.BurnRx66Activity;
import com.garrilin.yt.activity.firmware.BurnSH7132Activity;
import com.garrilin.ytsmartopen.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
}
