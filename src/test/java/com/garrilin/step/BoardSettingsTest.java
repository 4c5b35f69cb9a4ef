package com.garrilin.step;

import static com.garrilin.step.SysLink.menu;
import static com.garrilin.step.SysLink.openTt;
import static com.garrilin.step.SysLink.pass;
import static com.garrilin.step.SysLink.pick;
import static com.garrilin.step.SysLink.tapRow;
import static com.garrilin.step.SysLink.typeInDialog;
import static com.garrilin.step.SysLink.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Instrumentation;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.garrilin.step.view.activity.TTOperateActivity;
import com.garrilin.ytsmartopen.R;

import host.board.SysBoard;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BoardSettingsTest {

    @After
    public void tearDown() throws InterruptedException {
        SysLink.close();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static RecyclerView rows(Activity screen, int count) throws InterruptedException {
        RecyclerView list = screen.findViewById(R.id.recycler);
        waitFor(() -> list.getAdapter().getItemCount() == count);
        return list;
    }

    private static String row(RecyclerView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 1000, 8000);
        return SysLink.text(list.findViewHolderForAdapterPosition(position).itemView);
    }

    /** The board clock is shown and set; the validity switch and period are shown and set. */
    @Test
    public void boardClockAndValidity() throws Exception {
        SysBoard board = new SysBoard(SysLink.ORDER_NO);
        board.validity = "240101251231";
        SysLink.level(2);
        TTOperateActivity tt = openTt(board);

        Activity clock = menu(tt, "board_time");
        waitFor(() -> text(clock, R.id.tv_time).equals("2024-05-06 12:30:45"));
        clock.findViewById(R.id.tv_time).performClick();
        pick(2025, 6, 7, 13, 31, 46);
        waitFor(() -> "250607133146".equals(board.clock));
        clock.finish();

        Activity validity = menu(tt, "board_expiration_date");
        waitFor(() -> text(validity, R.id.tv_end_time).equals("2025-12-31"));
        validity.findViewById(R.id.tv_board_enable).performClick();
        waitFor(() -> "1".equals(board.validityFlag));
        waitFor(() -> ((Switch) validity.findViewById(R.id.ck_open)).isChecked());
        validity.findViewById(R.id.tv_end_time).performClick();
        pick(2026, 3, 31, 0, 0, 0);
        waitFor(() -> "240101260331".equals(board.validity));
    }

    /**
     * The floor screens list every floor: a floor display set to a number renumbers the floors
     * above it, a leveling value is written in its direction, a service time is picked.
     */
    @Test
    public void floorDisplayLevelingAndServiceFloors() throws Exception {
        SysBoard board = new SysBoard(SysLink.ORDER_NO);
        board.serviceTimes.put(0, "033E06A4"); // 08:30-17:00
        SysLink.level(2);
        TTOperateActivity tt = openTt(board);

        Activity display = menu(tt, "floor_display");
        RecyclerView floors = rows(display, 10);
        tapRow(floors, 0);
        typeInDialog("-1");
        waitFor(() -> " -1".equals(board.floorDisplay.get("00")) && "  9".equals(board.floorDisplay.get("09")));
        assertEquals("  1", board.floorDisplay.get("01")); // 0 is skipped
        waitFor(() -> row(floors, 1).contains("  1"));
        display.finish();

        Activity leveling = menu(tt, "level_fine");
        RecyclerView micro = rows(leveling, 10);
        tapRow(micro, 2, R.id.tv_up);
        typeInDialog("-5");
        waitFor(() -> Arrays.equals(new int[]{20, 25}, board.leveling.get(2)) && row(micro, 2).contains("-5mm"));
        leveling.finish();

        Activity service = menu(tt, "service_layer");
        RecyclerView times = rows(service, 10);
        waitFor(() -> row(times, 0).contains("08:30") && row(times, 0).contains("17:00"));
        tapRow(times, 0, R.id.tv_start);
        pick(2024, 1, 1, 7, 45, 0);
        waitFor(() -> "02E906A4".equals(board.serviceTimes.get(0)) && row(times, 0).contains("07:45"));
    }

    /** Left and entered again, the board clock screen goes on showing the board's time. */
    @Test
    public void boardClockReadsOnAfterPause() throws Exception {
        SysBoard board = new SysBoard(SysLink.ORDER_NO);
        SysLink.level(2);
        TTOperateActivity tt = openTt(board);

        Activity clock = menu(tt, "board_time");
        waitFor(() -> text(clock, R.id.tv_time).equals("2024-05-06 12:30:45"));
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(clock);
        pass(700);
        board.clock = "240506124500";
        instrumentation.callActivityOnResume(clock);
        waitFor(() -> text(clock, R.id.tv_time).equals("2024-05-06 12:45:00"));
    }

    /**
     * Light and sleep go to the board as FX; the port screens show the board's port functions
     * and write them, but refuse two X ports on one function.
     */
    @Test
    public void lightSleepAndPorts() throws Exception {
        SysBoard board = new SysBoard(SysLink.ORDER_NO);
        board.portX.put(1, 5);
        board.portX.put(2, 6);
        board.portY.put(0, 2);
        SysLink.level(2);
        TTOperateActivity tt = openTt(board);

        Activity control = menu(tt, "fan_light");
        control.findViewById(R.id.light_statue).performClick();
        waitFor(() -> "10".equals(board.lightSave));
        control.findViewById(R.id.save_statue).performClick();
        waitFor(() -> "11".equals(board.lightSave));
        control.finish();

        Activity inputs = menu(tt, "mb_in_redefined");
        RecyclerView x = rows(inputs, 2);
        assertTrue(row(x, 0), row(x, 0).contains("X1-轻载"));
        tapRow(x, 1, R.id.minus); // X2: 6 -> 5, the function of X1
        tapRow(x, 1, R.id.tv_write);
        waitFor(() -> SysLink.latestDialog().isShowing()
                && SysLink.text(SysLink.latestDialog().getWindow().getDecorView()).contains("X1,X2"));
        pass(300);
        assertEquals(6, (int) board.portX.get(2));
        SysLink.latestDialog().dismiss();
        tapRow(x, 1, R.id.minus); // 4
        tapRow(x, 1, R.id.tv_write);
        waitFor(() -> board.portX.get(2) == 4 && row(x, 1).contains("X2-满载"));
        inputs.finish();

        Activity outputs = menu(tt, "mb_out_redefined");
        RecyclerView y = rows(outputs, 1);
        tapRow(y, 0, R.id.add);
        tapRow(y, 0, R.id.tv_write);
        waitFor(() -> board.portY.get(0) == 3);
    }
}
