package com.garrilin.yt.activity.y15;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.garrilin.smart.app.MyApplication;
import com.garrilin.smart.comm.SerialModel;
import com.garrilin.ytsmartopen.R;

import app.comm.DeviceCommand;
import app.comm.DeviceCommandTest;
import host.bluetooth.HostBluetooth;
import host.board.Y15Board;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Starts the Y15 screens as the app does, on a Y15 board stand-in linked over the serial adapter. */
public abstract class Y15Screens {
    private final List<ActivityController<?>> started = new ArrayList<>();
    private final List<Y15Board> boards = new ArrayList<>();

    /** A board of the given PCB type, with its order number, linked as MpuActivity links it. */
    protected Y15Board link(int pcbType) throws Exception {
        Y15Board board = new Y15Board().setText(0x407B00L, "Y15A001");
        board.pcbType = pcbType;
        DeviceCommandTest.link(board, SerialModel.BPS_57600E81);
        DeviceCommand.syncAfterReset();
        boards.add(board);
        return board;
    }

    protected <T extends Activity> T start(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        started.add(controller);
        return controller.get();
    }

    protected <T extends Activity> T start(Class<T> screen) {
        return start(screen, new Intent());
    }

    /** Closes a screen as leaving it does. */
    protected void leave(Activity activity) {
        for (ActivityController<?> c : started) {
            if (c.get() == activity) {
                c.pause().stop().destroy();
                started.remove(c);
                return;
            }
        }
    }

    @After
    public void leaveAll() throws InterruptedException {
        for (ActivityController<?> c : started) {
            c.pause().stop().destroy();
        }
        // a job still running on the screen's threads finishes its exchanges before the link goes
        int asked = -1;
        for (int i = 0; i < 50 && asked != requests(); i++) {
            asked = requests();
            Thread.sleep(300);
        }
        MyApplication.getInstance().setSerialPort(null);
        HostBluetooth.reset();
    }

    private int requests() {
        int n = 0;
        for (Y15Board board : boards) {
            n += board.requests.size();
        }
        return n;
    }

    /** Lets the screen's threads and the main looper run until done holds (15 s at most). */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    public static void shadowIdle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The message of the latest of the app's own dialogs (DialogInfo), or "". */
    public static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null ? null : dialog.findViewById(R.id.tv_message);
        return message == null || !dialog.isShowing() ? "" : message.getText().toString();
    }

    /** Presses the positive button of the latest DialogInfo. */
    public static void confirmDialog() {
        shadowIdle();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_positive).performClick();
        shadowIdle();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The class of the next screen the activity started, or null. */
    public static String next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }
}
