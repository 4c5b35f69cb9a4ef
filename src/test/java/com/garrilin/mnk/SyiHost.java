package com.garrilin.mnk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.GridView;

import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.Utils;
import com.garrilin.mnk.bluetooth.ConnectState;
import com.garrilin.mnk.controller.LocalDebugActivity;
import com.garrilin.smart.app.MyApplication;
import com.garrilin.ytsmartopen.R;

import host.android.Phone;
import host.bluetooth.HostBluetooth;
import host.bluetooth.SerialAdapter;
import host.board.SyiBoard;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The SYI module as a technician reaches it: order number typed, board in range, linked from the debug home. */
final class SyiHost {
    static final String ORDER_NO = "RD60302";
    /** Main-looper time that passes per 10 ms of waiting: delayed posts (dialogs closing, polls) come sooner. */
    private static final long STEP = 50;

    final SyiBoard board = new SyiBoard();
    final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
    SerialAdapter adapter;
    MainMnkActivity main;
    /** When set, screens start and come back as on a phone (covered, stopped, started again). */
    Phone phone;
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    /** Types the order number, puts the board in range and opens the debug home linked to it. */
    MainMnkActivity link() {
        open();
        return connect();
    }

    /** Taps the home's connect item and waits for the link. */
    MainMnkActivity connect() {
        shadowOf(main).clickMenuItem(R.id.btnConnectBluetooth);
        waitFor(() -> main.getConnectState() == ConnectState.connected);
        return main;
    }

    /** Types the order number, puts the board in range and opens the debug home, not linked yet. */
    MainMnkActivity open() {
        return open(true);
    }

    /** As open(), with the adapter bonded to the phone or only found by discovery. */
    MainMnkActivity open(boolean bonded) {
        // what the utility library's start-up provider does in the app's process
        Utils.init(app);
        app.setManufacturer(ORDER_NO);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        adapter = board.adapter("00:11:22:33:44:55");
        adapter.bonded = bonded;
        HostBluetooth.install(adapter);
        main = start(MainMnkActivity.class, new Intent(app, MainMnkActivity.class));
        return main;
    }

    /** Taps the function of the debug home's grid whose label is the string. */
    void tapFunction(int label) {
        GridView grid = main.findViewById(R.id.gvFunc);
        for (int i = 0; i < grid.getCount(); i++) {
            if (grid.getItemIdAtPosition(i) == label) {
                grid.performItemClick(null, i, label);
                return;
            }
        }
        throw new AssertionError("no function " + label);
    }

    /** Opens local debugging from the home grid and waits until the sync has shown the groups. */
    LocalDebugActivity localDebug() {
        tapFunction(R.string.local_debug);
        LocalDebugActivity local = next(main, LocalDebugActivity.class);
        waitFor(() -> local.getSupportFragmentManager().findFragmentById(R.id.debug_content) != null);
        return local;
    }

    <T extends Activity> T start(Class<T> type, Intent intent) {
        if (phone != null) {
            app.startActivity(new Intent(intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            phone.step();
            return type.cast(phone.top());
        }
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        return controller.get();
    }

    /** Starts the activity the given one asked for last. */
    <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("no start of " + type.getSimpleName(), intent != null
                && type.getName().equals(intent.getComponent().getClassName()));
        return start(type, intent);
    }

    void close() {
        if (phone != null) {
            phone.closeAll();
        }
        Collections.reverse(controllers);
        for (ActivityController<?> controller : controllers) {
            controller.pause().stop().destroy();
        }
        idle(100);
        HostBluetooth.reset();
    }

    /** Taps a row of a list once it has been laid out. */
    static void clickRow(RecyclerView list, int position) {
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Lets the main looper run, its clock advancing, while the link threads work. */
    static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP));
            sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP));
            sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
