package com.garrilin.step;

import static com.garrilin.step.SysLink.latestDialog;
import static com.garrilin.step.SysLink.openTt;
import static com.garrilin.step.SysLink.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.NumberPicker;

import androidx.recyclerview.widget.RecyclerView;

import com.garrilin.smart.app.MyApplication;
import com.garrilin.step.ttoperator.bluetooth.BtClassicService;
import com.garrilin.step.ttoperator.view.CustomTextView;
import com.garrilin.step.ttoperator.view.TimeDialog;
import com.garrilin.step.view.activity.TTOperateActivity;
import com.garrilin.ytsmartopen.R;

import host.bluetooth.HostBluetooth;
import host.board.SysBoard;
import host.server.HostServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TTOperateActivityTest {

    @After
    public void tearDown() throws InterruptedException {
        SysLink.close();
    }

    private static String lcd(TTOperateActivity activity) {
        String text = ((CustomTextView) activity.findViewById(R.id.tv_lcd)).getTexts();
        return text == null ? "" : text;
    }

    private static void press(TTOperateActivity activity, int key) throws InterruptedException {
        SysLink.pass(60); // the fragment drops presses closer than 50 ms
        activity.findViewById(key).performClick();
    }

    /**
     * After the link the board number matches the order number; the terminal shows the board's
     * LCD, keys move through it, heartbeats keep it on its screen, and the date/time helper types
     * the picked date through the keys.
     */
    @Test
    public void terminalShowsLcdAnswersKeysAndTypesDate() throws Exception {
        SysBoard board = new SysBoard(SysLink.ORDER_NO);
        TTOperateActivity activity = openTt(board);
        waitFor(() -> lcd(activity).contains("主菜单") && lcd(activity).contains(">1.时间设定"));

        press(activity, R.id.btn_down);
        waitFor(() -> lcd(activity).contains(">2.故障记录"));
        press(activity, R.id.btn_up);
        press(activity, R.id.btn_enter);
        waitFor(() -> lcd(activity).contains("2024年05月06日"));
        SysLink.pass(2 * SysBoard.TT_TIMEOUT_MS); // only the heartbeats go to the board meanwhile
        waitFor(() -> "时间设定".equals(board.screenName()) && lcd(activity).contains("12:30:45"));

        View input = activity.findViewById(R.id.img_input);
        assertEquals(View.VISIBLE, input.getVisibility());
        input.performClick();
        View picker = latestDialog().getWindow().getDecorView();
        int[] wheels = {R.id.year, R.id.month, R.id.day, R.id.hour, R.id.min, R.id.second};
        int[] values = {2025 - 1970, 5, 6, 13, 31, 46}; // 2025-06-07 13:31:46
        for (int i = 0; i < wheels.length; i++) {
            ((NumberPicker) picker.findViewById(wheels[i])).setValue(values[i]);
        }
        picker.findViewById(R.id.btnSubmit).performClick();
        waitFor(() -> "250607133146".equals(board.clock) && "MENU".equals(board.screenName()));
    }

    /** A board whose number is not the unit's order number is refused and the screen closes. */
    @Test
    public void otherBoardNumberClosesTheScreen() throws Exception {
        SysBoard board = new SysBoard("7654321");
        TTOperateActivity activity = SysLink.link(board);
        waitFor(() -> latestDialog() != null && latestDialog().isShowing()
                && SysLink.text(latestDialog().getWindow().getDecorView()).contains("作番不一致"));
        latestDialog().dismiss();
        waitFor(activity::isFinishing);
        assertEquals(0, board.heartbeats);
    }

    /** The board's fault records are read through the link at the start, stored and listed. */
    @Test
    public void faultRecordsAreStoredAndListed() throws Exception {
        SysBoard board = new SysBoard(SysLink.ORDER_NO)
                .fault(0x00, 0x21, 3, "240501081530", "050", 1000, 2)
                .fault(0x05, 0x35, 7, "240502091010", "120", -500, 0);
        TTOperateActivity activity = openTt(board);
        assertTrue(board.faults.isEmpty()); // cleared after they were read
        activity.findViewById(R.id.rb_fault).performClick();
        RecyclerView list = activity.findViewById(R.id.recycler);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        String rows = SysLink.text(list);
        assertTrue(rows, rows.contains("故障码:33") && rows.contains("故障码:53"));
        assertTrue(rows, rows.contains("2024-05-01 08:15:30") && rows.contains("-0.500 m/s"));
    }

    /**
     * A board that waits for activation shows its code; the app asks the activation server, whose
     * refusal is shown, and types nothing.
     */
    @Test
    public void activationRefusedByServerTypesNoCode() throws Exception {
        SysBoard board = new SysBoard(SysLink.ORDER_NO);
        board.activationChallenge = "53816274";
        TTOperateActivity activity = openTt(board);
        waitFor(() -> lcd(activity).contains("输入密码"));
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().toString().startsWith("获取失败：未获授权"));
        assertTrue(HostServer.requests().stream().anyMatch(r -> r.startsWith("step/activation/code ")
                && r.contains("\"code\":\"53816274\"")));
        SysLink.pass(1000);
        assertEquals(0, board.keys);
        assertEquals("00000000", new String(board.typedCode));
    }

    /** The time-block dialog opens with the two times of the board's screen on its pickers. */
    @Test
    public void timeBlockDialogShowsTheScreensTimes() throws Exception {
        TTOperateActivity activity = openTt(new SysBoard(SysLink.ORDER_NO));
        new TimeDialog(activity, "时间段楼层封锁\n 开始时间:08:30\n 结束时间:17:05\n").create().show();
        View dialog = latestDialog().getWindow().getDecorView();
        assertEquals(8, ((NumberPicker) dialog.findViewById(R.id.hour1)).getValue());
        assertEquals(30, ((NumberPicker) dialog.findViewById(R.id.minute1)).getValue());
        assertEquals(17, ((NumberPicker) dialog.findViewById(R.id.hour2)).getValue());
        assertEquals(5, ((NumberPicker) dialog.findViewById(R.id.minute2)).getValue());
    }
}
