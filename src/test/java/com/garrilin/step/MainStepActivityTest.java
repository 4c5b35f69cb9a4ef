package com.garrilin.step;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.garrilin.step.view.activity.CertificationActivity;
import com.garrilin.step.view.activity.ElevatorActivity;
import com.garrilin.step.view.activity.TTOperateActivity;
import com.garrilin.step.view.log.LogActivity;
import com.garrilin.ytsmartopen.R;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainStepActivityTest {

    @After
    public void tearDown() throws InterruptedException {
        SysLink.close(); // the screens leave the event bus
    }

    /** The hub, opened as MpuActivity opens it for SYS units, opens its four screens. */
    @Test
    public void hubOpensItsFourScreens() {
        MainStepActivity hub = Robolectric.buildActivity(MainStepActivity.class,
                new Intent(org.robolectric.RuntimeEnvironment.getApplication(), MainStepActivity.class)).setup().get();
        int[] buttons = {R.id.tt_operate, R.id.parts_bind, R.id.elevator_archive, R.id.step_log};
        List<Class<? extends Activity>> screens = Arrays.asList(TTOperateActivity.class, CertificationActivity.class, ElevatorActivity.class, LogActivity.class);
        for (int i = 0; i < buttons.length; i++) {
            hub.findViewById(buttons[i]).performClick();
            Intent started = shadowOf(hub).getNextStartedActivity();
            assertEquals(screens.get(i).getName(), started.getComponent().getClassName());
            SysLink.start(screens.get(i), started);
        }
    }
}
