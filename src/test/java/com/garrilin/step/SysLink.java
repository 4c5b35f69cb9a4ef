package com.garrilin.step;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.garrilin.smart.app.MyApplication;
import com.garrilin.step.ttoperator.bluetooth.BleService;
import com.garrilin.step.ttoperator.bluetooth.BtClassicService;
import com.garrilin.step.view.activity.TTOperateActivity;

import host.bluetooth.HostBluetooth;
import host.bluetooth.SerialAdapter;
import host.board.SysBoard;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The SYS tests' common steps: a unit's board in range, TT operation linked as the app links it. */
final class SysLink {
    static final String ORDER_NO = "1234567";

    private SysLink() {
    }

    /** Lets real and main-looper time pass together (the app's timers run on the main looper). */
    static void pass(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 20) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 750 && !done.getAsBoolean(); i++) {
            pass(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /** The first view under root whose text is text. */
    static View withText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** All texts under root, one per line. */
    static String text(View root) {
        StringBuilder sb = new StringBuilder();
        if (root instanceof TextView) {
            sb.append(((TextView) root).getText()).append('\n');
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                sb.append(text(((ViewGroup) root).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    private static final List<ActivityController<?>> OPEN = new ArrayList<>();

    /** TT operation as the hub starts it (location on, so no GPS notice). */
    static TTOperateActivity startTt() {
        shadowOf((LocationManager) MyApplication.getInstance().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ActivityController<TTOperateActivity> controller = Robolectric.buildActivity(TTOperateActivity.class).setup();
        OPEN.add(controller);
        return controller.get();
    }

    /**
     * Closes the screens the test opened (they leave the event bus and drop the link) and lets the
     * main looper deliver what the link still posted, so the bus starts the next test empty.
     */
    static void close() throws InterruptedException {
        for (ActivityController<?> controller : OPEN) {
            controller.pause().stop().destroy();
        }
        OPEN.clear();
        BtClassicService.getInstance().disconnect();
        BleService.getInstance().disconnect();
        pass(300);
        MyApplication.getInstance().setBtService(null);
        HostBluetooth.reset();
    }

    /** Opens TT operation for the unit ORDER_NO and links the board as ScanDeviceActivity does. */
    static TTOperateActivity link(SysBoard board) {
        MyApplication.getInstance().setDeviceId(ORDER_NO);
        SerialAdapter adapter = HostBluetooth.install(new SerialAdapter("YTSYS01", "00:11:22:33:44:77", board));
        TTOperateActivity activity = startTt();
        BtClassicService service = BtClassicService.getInstance();
        MyApplication.getInstance().setBtService(service);
        service.connect(HostBluetooth.device(adapter));
        return activity;
    }

    /**
     * link, then confirms the server-parameter dialog once the board number checks out and waits
     * until the terminal polls.
     */
    static TTOperateActivity openTt(SysBoard board) throws InterruptedException {
        TTOperateActivity activity = link(board);
        waitFor(() -> latestDialog() instanceof QMUIDialog && latestDialog().isShowing());
        withText(latestDialog().getWindow().getDecorView(), "确定").performClick();
        waitFor(() -> board.heartbeats > 0);
        return activity;
    }
}
