package com.garrilin.step;

import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.garrilin.step.view.log.LogActivity;
import com.garrilin.ytsmartopen.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogActivityTest {

    /** What the link classes logged through addLog is on the log screen. */
    @Test
    public void showsWhatWasLogged() {
        LogActivity.addLog("0246463141", "spp发送数据");
        LogActivity log = Robolectric.buildActivity(LogActivity.class).setup().get();
        String shown = ((TextView) log.findViewById(R.id.log_text)).getText().toString();
        assertTrue(shown, shown.contains("spp发送数据: 0246463141"));
    }
}
