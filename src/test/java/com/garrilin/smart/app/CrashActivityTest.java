package com.garrilin.smart.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.widget.TextView;

import com.garrilin.ytsmartopen.R;

import app.database.DatabaseHelper;

import java.security.Permission;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class CrashActivityTest {

    /** Turns System.exit into an exception carrying the status. */
    static class ExitTrap extends SecurityManager {
        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkExit(int status) {
            throw new SecurityException("exit " + status);
        }
    }

    @Test
    public void uncaughtExceptionShowsCrashScreenStoresItAndEndsTheApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        new Handler(Looper.getMainLooper()).post(() -> {
            throw new IllegalStateException("boom");
        });
        try {
            shadowOf(Looper.getMainLooper()).idle();
            fail();
        } catch (IllegalStateException e) {
            // what the runtime does with an exception that leaves the main loop
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Looper.getMainLooper().getThread(), e);
        }
        Intent crash = shadowOf(app).getNextStartedActivity();
        assertEquals(CrashActivity.class.getName(), crash.getComponent().getClassName());
        assertTrue(crash.getStringExtra("data").contains("IllegalStateException: boom"));

        ShadowProcess.clearKilledProcesses();
        System.setProperty("robolectric.useRealCountDownTimer", "true");
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new ExitTrap());
        try {
            Activity screen = Robolectric.buildActivity(CrashActivity.class, crash).setup().get();
            assertEquals(crash.getStringExtra("show"), ((TextView) screen.findViewById(R.id.tv_crash)).getText().toString());
            try (Cursor c = DatabaseHelper.getInstance(app).openDatabase()
                    .rawQuery("select data from universal_data where identity = 'CRASH' and flag = '2000'", null)) {
                assertTrue(c.moveToFirst());
                assertEquals(crash.getStringExtra("data"), c.getString(0));
            } finally {
                DatabaseHelper.getInstance(app).closeDatabase();
            }
            try {
                ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
                fail("the count-down ends the app");
            } catch (SecurityException e) {
                assertEquals("exit 1", e.getMessage());
            }
            assertTrue(((TextView) screen.findViewById(R.id.tv_prompt)).getText().toString().startsWith(screen.getString(R.string.retry)));
            assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        } finally {
            System.setSecurityManager(before);
            System.clearProperty("robolectric.useRealCountDownTimer");
        }
    }
}
