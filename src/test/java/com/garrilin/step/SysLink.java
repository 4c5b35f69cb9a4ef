package com.garrilin.step;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.contrarywind.view.WheelView;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.garrilin.smart.app.MyApplication;
import com.garrilin.step.model.bean.MenuBean;
import com.garrilin.step.tool.SPTool;
import com.garrilin.step.ttoperator.FParameterFragment;
import com.garrilin.step.ttoperator.bluetooth.BleService;
import com.garrilin.step.ttoperator.bluetooth.BtClassicService;
import com.garrilin.step.ttoperator.util.ParamSort;
import com.garrilin.step.view.activity.TTOperateActivity;
import com.garrilin.ytsmartopen.R;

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

    /** The last dialog shown whose content has a view with id. */
    static View dialogWith(int id) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            View content = shown.get(i).getWindow().getDecorView();
            if (content.findViewById(id) != null) {
                return content;
            }
        }
        throw new AssertionError("no dialog with " + id);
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
     * Closes the dialogs and screens the test opened (they leave the event bus and drop the link) and lets the
     * main looper deliver what the link still posted, so the bus starts the next test empty.
     */
    static void close() throws InterruptedException {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            dialog.dismiss(); // ends the polling of the dialogs that poll the board
        }
        for (ActivityController<?> controller : OPEN) {
            controller.get().finish(); // what the screens' threads still hand back is dropped
            controller.pause().stop().destroy();
        }
        OPEN.clear();
        BtClassicService.getInstance().disconnect();
        BleService.getInstance().disconnect();
        try {
            pass(300);
        } finally {
            MyApplication.getInstance().setBtService(null);
            HostBluetooth.reset();
            ParamSort.parameterLevelMap.clear(); // the levels a TT screen read from its unit's download
        }
    }

    /** Opens TT operation for the unit ORDER_NO and links the board as ScanDeviceActivity does. */
    static TTOperateActivity link(SysBoard board) {
        MyApplication.getInstance().setDeviceId(ORDER_NO);
        TTOperateActivity activity = startTt();
        connect(board);
        return activity;
    }

    /** Links the board's classic adapter as ScanDeviceActivity does, for the screen that is open. */
    static void connect(SysBoard board) {
        SerialAdapter adapter = HostBluetooth.install(new SerialAdapter("YTSYS01", "00:11:22:33:44:77", board));
        BtClassicService service = BtClassicService.getInstance();
        MyApplication.getInstance().setBtService(service);
        service.connect(HostBluetooth.device(adapter));
    }

    /** Picks a date and time on the open time picker (the wheels it shows) and confirms. */
    static void pick(int year, int month, int day, int hour, int minute, int second) {
        View picker = latestDialog().getWindow().getDecorView();
        int[] ids = {R.id.year, R.id.month, R.id.day, R.id.hour, R.id.min, R.id.second};
        WheelView years = picker.findViewById(R.id.year);
        int[] items = {year - (Integer) years.getAdapter().getItem(0), month - 1, day - 1, hour, minute, second};
        for (int i = 0; i < ids.length; i++) {
            ((WheelView) picker.findViewById(ids[i])).setCurrentItem(items[i]);
        }
        picker.findViewById(R.id.btnSubmit).performClick();
    }

    /** The level the TT screen's permission choice stores (1 is the highest). */
    static void level(int level) {
        SPTool.put(MyApplication.getInstance(), "Authlevel", level);
    }

    /** Starts a screen with the intent the app started it with; closed again by close(). */
    static <T extends Activity> T start(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        OPEN.add(controller);
        return controller.get();
    }

    /** The first fragment of a class under the activity (child fragments included). */
    static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        List<Fragment> all = new ArrayList<>(activity.getSupportFragmentManager().getFragments());
        for (int i = 0; i < all.size(); i++) {
            if (type.isInstance(all.get(i))) {
                return type.cast(all.get(i));
            }
            all.addAll(all.get(i).getChildFragmentManager().getFragments());
        }
        return null;
    }

    /** Lays a list out large enough to hold its rows and taps the row at position. */
    static void tapRow(RecyclerView list, int position) {
        tapRow(list, position, View.NO_ID);
    }

    /** Taps the view id in the row at position (the row itself for NO_ID). */
    static void tapRow(RecyclerView list, int position, int id) {
        list.measure(0, 0);
        list.layout(0, 0, 1000, 8000);
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        (id == View.NO_ID ? row : row.findViewById(id)).performClick();
    }

    /** Types text into the open edit-text dialog and confirms it. */
    static void typeInDialog(String text) {
        View dialog = latestDialog().getWindow().getDecorView();
        ((TextView) firstEdit(dialog)).setText(text);
        withText(dialog, "确定").performClick();
    }

    private static View firstEdit(View root) {
        if (root instanceof android.widget.EditText) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = firstEdit(((ViewGroup) root).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Taps the entry with tag on the parameter menu tab of TT operation and starts the screen it
     * opens, as the app does.
     */
    static Activity menu(TTOperateActivity tt, String tag) throws InterruptedException {
        tt.findViewById(R.id.rb_param).performClick();
        List<MenuBean> entries = new ParamSort().getParameterSort((int) SPTool.get(tt, "Authlevel", 3));
        int position = 0;
        while (!tag.equals(entries.get(position).getTag())) {
            position++;
        }
        tapRow(fragment(tt, FParameterFragment.class).getView().findViewById(R.id.recycler), position);
        Intent intent = shadowOf(tt).getNextStartedActivity();
        try {
            return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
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
