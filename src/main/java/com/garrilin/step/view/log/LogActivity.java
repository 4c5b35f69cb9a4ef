package com.garrilin.step.view.log;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.garrilin.ytsmartopen.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The SYS module's communication log. addLog is called from the Bluetooth threads; the log keeps
 * the newest entries in memory, and the screen shows them, oldest first.
 */
public class LogActivity extends Activity {

    private static final int MAX_LINES = 500;
    private static final List<String> LINES = new ArrayList<>();

    public static void addLog(String content, String tag) {
        String line = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date()) + " " + tag + ": " + content;
        synchronized (LINES) {
            LINES.add(line);
            if (LINES.size() > MAX_LINES) {
                LINES.remove(0);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.log_view);
        StringBuilder text = new StringBuilder();
        synchronized (LINES) {
            for (String line : LINES) {
                text.append(line).append('\n');
            }
        }
        ((TextView) findViewById(R.id.log_text)).setText(text);
    }
}
