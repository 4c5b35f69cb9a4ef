package com.garrilin.step;

import static com.garrilin.step.SysLink.fragment;
import static com.garrilin.step.SysLink.openTt;
import static com.garrilin.step.SysLink.pass;
import static com.garrilin.step.SysLink.pick;
import static com.garrilin.step.SysLink.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.garrilin.smart.app.MyApplication;
import com.garrilin.step.tool.DBHelper;
import com.garrilin.step.ttoperator.AdjustFragment;
import com.garrilin.step.ttoperator.BTimeFragment;
import com.garrilin.step.ttoperator.DisplayFragment;
import com.garrilin.step.ttoperator.ETimeFragment;
import com.garrilin.step.ttoperator.LiftNoFragment;
import com.garrilin.step.ttoperator.ParameterFragment;
import com.garrilin.step.ttoperator.PortXFragment;
import com.garrilin.step.ttoperator.ServicesFragment;
import com.garrilin.step.ttoperator.TTParameterFragment;
import com.garrilin.step.view.activity.TTOperateActivity;
import com.garrilin.ytsmartopen.R;

import host.board.SysBoard;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TTParameterFragmentTest {

    @After
    public void tearDown() throws InterruptedException {
        SysLink.close();
    }

    /** Types a key into the search box of the menu tab; returns the view of the screen it shows. */
    private static View search(TTOperateActivity tt, String key, Class<? extends Fragment> shown) throws InterruptedException {
        pass(1100); // the box takes one search a second
        EditText box = fragment(tt, TTParameterFragment.class).getView().findViewById(R.id.edit_search);
        box.setText(key);
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> fragment(tt, shown) != null && fragment(tt, shown).isVisible());
        return fragment(tt, shown).getView();
    }

    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void write(View screen, int id, String value) {
        ((TextView) screen.findViewById(id)).setText(value);
        screen.findViewById(R.id.btn_write).performClick();
    }

    /**
     * Each search key opens its screen, which shows the board's value and writes a change the
     * board then holds (a port only shows its function); at level 3 a parameter the server gave
     * level 1 may only be read.
     */
    @Test
    public void searchReadsAndWritesEachSetting() throws Exception {
        SysBoard board = new SysBoard(SysLink.ORDER_NO);
        board.params.put(12, 40);
        board.floorDisplay.put("02", " 3A");
        board.leveling.put(3, new int[]{25, 18});
        board.serviceTimes.put(1, "033E06A4"); // 08:30-17:00
        board.validity = "240101251231";
        board.portX.put(2, 4);
        // the server's level for F12 (1) wins over its menu entry's (3)
        DBHelper download = new DBHelper(MyApplication.getInstance(), "dataDownload.db");
        download.getWritableDb().execSQL("create table if not exists tb_param_step (address text, param_level text)");
        download.getWritableDb().execSQL("insert into tb_param_step values (?, ?)", new Object[]{"F12", "1"});
        SysLink.level(1);
        TTOperateActivity tt = openTt(board);
        tt.findViewById(R.id.rb_menu).performClick();

        View screen = search(tt, "F12", ParameterFragment.class);
        waitFor(() -> "40".equals(text(screen, R.id.parameter_value)));
        write(screen, R.id.parameter_value, "321");
        waitFor(() -> board.params.get(12) == 321);

        View display = search(tt, "D3", DisplayFragment.class);
        waitFor(() -> "3A".equals(text(display, R.id.edit_display)));
        write(display, R.id.edit_display, "B2");
        waitFor(() -> " B2".equals(board.floorDisplay.get("02")));

        View adjust = search(tt, "A4", AdjustFragment.class);
        waitFor(() -> "5".equals(text(adjust, R.id.ad_up)) && "-2".equals(text(adjust, R.id.adjust_value)));
        ((TextView) adjust.findViewById(R.id.ad_up)).setText("-3");
        write(adjust, R.id.adjust_value, "7");
        waitFor(() -> Arrays.equals(new int[]{17, 27}, board.leveling.get(3)));

        View services = search(tt, "S2", ServicesFragment.class);
        waitFor(() -> "08:30".equals(text(services, R.id.start_time)) && "17:00".equals(text(services, R.id.end_time)));
        services.findViewById(R.id.start_time).performClick();
        pick(2024, 1, 1, 9, 15, 0);
        waitFor(() -> "039306A4".equals(board.serviceTimes.get(1)) && "09:15".equals(text(services, R.id.start_time)));

        View liftNo = search(tt, "NO", LiftNoFragment.class);
        waitFor(() -> SysLink.ORDER_NO.equals(text(liftNo, R.id.edit_lift)));
        write(liftNo, R.id.edit_lift, "7654321");
        pass(500);
        assertEquals(SysLink.ORDER_NO, board.boardNo); // 8 characters or nothing
        write(liftNo, R.id.edit_lift, "12345678");
        waitFor(() -> "12345678".equals(board.boardNo));

        View port = search(tt, "X2", PortXFragment.class);
        waitFor(() -> "X2-满载".equals(text(port, R.id.port_desc)) && "4".equals(text(port, R.id.port_value)));

        View validity = search(tt, "ET", ETimeFragment.class);
        waitFor(() -> "2024-01-01".equals(text(validity, R.id.enable_start)));
        validity.findViewById(R.id.tv_board_enable).performClick();
        waitFor(() -> "1".equals(board.validityFlag) && ((Switch) validity.findViewById(R.id.ck_open)).isChecked());
        validity.findViewById(R.id.enable_end).performClick();
        pick(2026, 3, 31, 0, 0, 0);
        waitFor(() -> "240101260331".equals(board.validity));

        View clock = search(tt, "BT", BTimeFragment.class);
        waitFor(() -> text(clock, R.id.tv_time).startsWith("2024-05-06 12:30"));
        clock.findViewById(R.id.tv_time).performClick();
        pick(2025, 6, 7, 13, 31, 46);
        waitFor(() -> "250607133146".equals(board.clock));

        SysLink.level(3);
        View refused = search(tt, "F12", ParameterFragment.class);
        waitFor(() -> refused.findViewById(R.id.btn_write).getVisibility() == View.GONE);
        assertFalse(refused.findViewById(R.id.parameter_value).isEnabled());
        waitFor(() -> "321".equals(text(refused, R.id.parameter_value))); // reading stays open
        pass(300);
    }

    /**
     * Made again by the system (as on a turn of the phone), TT operation keeps its tabs, and the
     * elevator number screen it shows still reads the board.
     */
    @Test
    public void recreatedScreenStillReads() throws Exception {
        SysBoard board = new SysBoard(SysLink.ORDER_NO);
        SysLink.level(2);
        TTOperateActivity tt = openTt(board);
        tt.findViewById(R.id.rb_menu).performClick();
        View shown = search(tt, "NO", LiftNoFragment.class);
        waitFor(() -> SysLink.ORDER_NO.equals(text(shown, R.id.edit_lift)));
        pass(100); // the screen sets its write button 50 ms after the search
        tt.recreate();
        pass(300);
        TTOperateActivity again = (TTOperateActivity) ActivityLifecycleMonitorRegistry.getInstance()
                .getActivitiesInStage(Stage.RESUMED).iterator().next();
        SysLink.connect(board); // the link ends with the screen that held it
        waitFor(() -> again.getBtService().isConnected());
        View liftNo = fragment(again, LiftNoFragment.class).getView();
        ((TextView) liftNo.findViewById(R.id.edit_lift)).setText("");
        liftNo.findViewById(R.id.btn_read).performClick();
        waitFor(() -> SysLink.ORDER_NO.equals(text(liftNo, R.id.edit_lift)));
    }
}
