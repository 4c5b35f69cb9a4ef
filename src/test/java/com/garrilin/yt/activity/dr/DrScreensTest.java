package com.garrilin.yt.activity.dr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garrilin.smart.app.MyApplication;
import com.garrilin.smart.comm.SerialModel;
import com.garrilin.smart.widget.DialogParamSet;
import com.garrilin.ytsmartopen.R;

import app.comm.DeviceCommandTest;
import app.database.DatabaseHelper;

import host.bluetooth.HostBluetooth;
import host.bluetooth.SerialAdapter;
import host.board.DrBoard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DrScreensTest {
    private static final String MFG = "E123456";

    private final Context context = RuntimeEnvironment.getApplication();
    /** The screens a test opened: closed after it, so their threads stop before the next test links. */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @After
    public void tearDown() {
        for (ActivityController<?> c : opened) {
            c.pause().stop().destroy();
        }
        MyApplication.getInstance().setSerialPort(null);
        HostBluetooth.reset();
    }

    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
        opened.add(c);
        return c.get();
    }

    /** Waits (real time, the app's threads and timers run) until done, running the main looper. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** The message of the latest app dialog (DialogInfo), or "". */
    public static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        TextView tv = d == null ? null : d.findViewById(R.id.tv_message);
        return tv == null ? "" : tv.getText().toString();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Rows as the server download leaves them. */
    private void insert(String sql, Object... values) {
        DatabaseHelper helper = DatabaseHelper.getInstance(context);
        try {
            helper.openDatabase().execSQL(sql, values);
        } finally {
            helper.closeDatabase();
        }
    }

    private DrBoard board(String mfg) {
        insert("insert into mfgsepc (mfg_no, spec1, spec, deadline) values (?, ?, ?, ?)", MFG, "B2", "900*2100", "2030-12-31");
        DrBoard board = new DrBoard();
        board.setText(0x0015, mfg).setText(0x2211, "XDR-B2-V1234");
        return board;
    }

    /** DrActivity takes one click in 2 s (of the wall clock). */
    private void clickAfterDebounce(Activity a, int id) throws InterruptedException {
        Thread.sleep(2000);
        a.findViewById(id).performClick();
    }

    @Test
    public void entryChecksTheOrderNumberStoresTheVersionAndClearsTheFault() throws Exception {
        DrBoard board = board(MFG);
        board.set(0x2120, 0x0010);
        shadowOf(MyApplication.getInstance()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT);
        SerialAdapter adapter = DeviceCommandTest.link(board, SerialModel.BPS_57600E81);
        Activity dr = open(DrActivity.class, null);

        ((EditText) dr.findViewById(R.id.et_mfg)).setText("e123456");
        dr.findViewById(R.id.bt_start).performClick();
        waitFor(() -> text(dr, R.id.tv_code).equals("故障码：E4"));
        assertEquals("AT+CONNECT=96,1,0", adapter.lastConnectLine());
        DatabaseHelper helper = DatabaseHelper.getInstance(context);
        try (Cursor c = helper.openDatabase().rawQuery("select version_code, chip_name from version_data where mfg = ?",
                new String[]{MFG})) {
            assertTrue(c.moveToFirst());
            assertEquals("XDR-B2-V1.23.4", c.getString(0));
            assertEquals("XDR/U1", c.getString(1));
        } finally {
            helper.closeDatabase();
        }

        clickAfterDebounce(dr, R.id.bt_clear);
        waitFor(() -> text(dr, R.id.tv_code).equals("故障码：无"));
        assertEquals(Arrays.asList(6), board.commands);

        clickAfterDebounce(dr, R.id.bt_ann);
        Intent next = shadowOf(dr).getNextStartedActivity();
        assertEquals(DrMainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("B2", next.getStringExtra("flag"));
    }

    @Test
    public void aBoardWithoutDrVersionTextIsRecordedUnderTheCheckedOrderNumber() throws Exception {
        DrBoard board = board(MFG);
        board.setText(0x2211, "V1.0");
        shadowOf(MyApplication.getInstance()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT);
        DeviceCommandTest.link(board, SerialModel.BPS_9600N81);
        Activity dr = open(DrActivity.class, null);

        ((EditText) dr.findViewById(R.id.et_mfg)).setText(MFG);
        dr.findViewById(R.id.bt_start).performClick();
        waitFor(() -> text(dr, R.id.tv_code).equals("故障码：无"));
        DatabaseHelper helper = DatabaseHelper.getInstance(context);
        try (Cursor c = helper.openDatabase().rawQuery("select version_code from version_data where mfg = ?",
                new String[]{MFG})) {
            assertTrue(c.moveToFirst());
            assertEquals("5631", c.getString(0));
        } finally {
            helper.closeDatabase();
        }
    }

    @Test
    public void aWrongOrderNumberStopsTheEntry() throws Exception {
        DrBoard board = board("E999999");
        shadowOf(MyApplication.getInstance()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT);
        DeviceCommandTest.link(board, SerialModel.BPS_9600N81);
        Activity dr = open(DrActivity.class, null);

        ((EditText) dr.findViewById(R.id.et_mfg)).setText("E000000");
        dr.findViewById(R.id.bt_start).performClick();
        waitFor(() -> dialogText().equals("作番错误（-02）"));

        ((EditText) dr.findViewById(R.id.et_mfg)).setText(MFG);
        clickAfterDebounce(dr, R.id.bt_start);
        waitFor(() -> dialogText().equals("作番不一致"));
        assertEquals(View.GONE, dr.findViewById(R.id.bt_ann).getVisibility());
        try (Cursor c = DatabaseHelper.getInstance(context).openDatabase().rawQuery("select * from version_data where mfg = ?",
                new String[]{"E999999"})) {
            assertEquals(0, c.getCount());
        } finally {
            DatabaseHelper.getInstance(context).closeDatabase();
        }
    }

    @Test
    public void parametersAreListedSetResetAndRefreshedOnTheBoard() throws Exception {
        DrBoard board = board(MFG);
        board.set(0x0102, 0x0050);
        insert("insert into xdrpara (unit, ad, min, max, name, parse, tag) values (?, ?, ?, ?, ?, ?, ?)",
                "s", "0102", "0", "X", "开门保持时间", "0.1", "0");
        insert("insert into xdrmod (mfg_no, mod_value, mod_bus) values (?, ?, ?)", MFG, "0064", "0102");
        DeviceCommandTest.link(board, SerialModel.BPS_9600N81);
        DrSetActivity set = open(DrSetActivity.class, null);
        ListView list = set.findViewById(R.id.lv_param);
        waitFor(() -> set.bundleList != null && set.bundleList.size() == 1 && list.getAdapter() != null);

        list.performItemClick(null, 1, 1);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof DialogParamSet);
        Dialog editor = ShadowDialog.getLatestDialog();
        EditText value = editor.findViewById(R.id.et_set);
        // shown as formatValue shows it (the host's DecimalFormat reads a pattern digit otherwise than Android's)
        assertEquals(set.formatValue("0050", "0.1"), value.getText().toString());

        value.setText("9.5");
        editor.findViewById(R.id.tv_ok).performClick();
        waitFor(() -> board.get(0x0102) == 95 && value.getText().toString().equals(set.formatValue("005F", "0.1")));

        editor.findViewById(R.id.tv_reset).performClick();
        waitFor(() -> board.get(0x0102) == 0x64 && value.getText().toString().equals(set.formatValue("0064", "0.1")));

        board.set(0x0102, 0x0030);
        editor.findViewById(R.id.iv_refresh).performClick();
        waitFor(() -> value.getText().toString().equals(set.formatValue("0030", "0.1")));
    }

    @Test
    public void poleAndTravelLearningShowModeStateFaultAndWarning() throws Exception {
        DrBoard board = board(MFG);
        board.set(0x2100, 0x0007).set(0x2101, 0x000B);
        DeviceCommandTest.link(board, SerialModel.BPS_9600N81);
        Activity tool = open(DrToolActivity.class, null);
        waitFor(() -> text(tool, R.id.tv_dr_state).equals("门机状态：门静止"));
        assertEquals("门机模式：正常模式", text(tool, R.id.tv_dr_type));

        tool.findViewById(R.id.bt_pole).performClick();
        tool.findViewById(R.id.bt_11).performClick();
        waitFor(() -> text(tool, R.id.tv_dr_state).equals("门机状态：磁极测定结束"));
        assertEquals("门机模式：磁极测定模式", text(tool, R.id.tv_dr_type));

        tool.findViewById(R.id.bt_travel).performClick();
        tool.findViewById(R.id.bt_22).performClick();
        waitFor(() -> text(tool, R.id.tv_dr_state).equals("门机状态：行程测定结束"));

        board.set(0x2120, 0x0210).set(0x2121, 0x0200).set(0x2101, 0x008C); // bit 9: the parameters want a reset
        waitFor(() -> text(tool, R.id.tv_dr_fault).equals("故障：E4") && text(tool, R.id.tv_dr_warn).equals("警告：A1"));
        tool.findViewById(R.id.bt_clear).performClick();
        waitFor(() -> text(tool, R.id.tv_dr_fault).equals("故障：无") && text(tool, R.id.tv_dr_warn).equals("警告：无"));
        assertEquals(Arrays.asList(1, 2, 8, 6), board.commands);
        // the reset reopens the DR menu for the unit's type, which its import needs
        assertEquals("B2", shadowOf(tool).getNextStartedActivity().getStringExtra("flag"));
    }

    @Test
    public void backingOutOfThePoleConfirmBringsTheTravelPromptBack() throws Exception {
        DrBoard board = board(MFG);
        board.set(0x2100, 0x0004).set(0x2101, 0x0005);
        DeviceCommandTest.link(board, SerialModel.BPS_9600N81);
        Activity tool = open(DrToolActivity.class, null);
        waitFor(() -> text(tool, R.id.tv_step).startsWith("step2 行程尚未测定"));

        tool.findViewById(R.id.bt_pole).performClick();
        tool.findViewById(R.id.bt_back).performClick();
        waitFor(() -> text(tool, R.id.tv_step).startsWith("step2 行程尚未测定"));
        assertEquals(View.VISIBLE, tool.findViewById(R.id.bt_21).getVisibility());
    }

    @Test
    public void registerImportReachesTheBoardAndWaitsForItsResetDone() throws Exception {
        DrBoard board = board(MFG);
        insert("insert into xdrmod (mfg_no, mod_value, mod_bus) values (?, ?, ?)", MFG, "0003", "0011");
        insert("insert into xdrmod (mfg_no, mod_value, mod_bus) values (?, ?, ?)", MFG, "0102", "0019");
        DeviceCommandTest.link(board, SerialModel.BPS_9600N81);
        Activity main = open(DrMainActivity.class, new Intent().putExtra("flag", "B2"));
        main.findViewById(R.id.bt_import).performClick();
        Activity imp = open(DrImportActivity.class, shadowOf(main).getNextStartedActivity());

        waitFor(() -> dialogText().contains("900*2100"));
        assertEquals("B2", text(imp, R.id.tv_dr_type));
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_positive).performClick();
        waitFor(() -> imp.isFinishing());
        assertEquals(DrToolActivity.class.getName(), shadowOf(imp).getNextStartedActivity().getComponent().getClassName());
        assertEquals(3, board.get(0x0011));
        assertEquals(0x0102, board.get(0x0019));
        assertEquals(Arrays.asList(0x0C), board.commands);
        assertEquals(3, board.get(0x210A));
    }

    @Test
    public void baseFileImportWritesTheOrdersRowsToTheBoard() throws Exception {
        DrBoard board = board(MFG);
        insert("insert into basesm (address, data, model, mfg_no, readlength) values (?, ?, ?, ?, ?)", "0040", "00010203", "XDR", MFG, "2");
        insert("insert into basesm (address, data, model, mfg_no, readlength) values (?, ?, ?, ?, ?)", "0050", "0A0B", "XDR", MFG, "1");
        DeviceCommandTest.link(board, SerialModel.BPS_9600N81);
        Activity imp = open(DrImportActivity.class, new Intent().putExtra("flag", "C1"));

        waitFor(() -> dialogText().contains("900*2100"));
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_positive).performClick();
        waitFor(() -> imp.isFinishing());
        assertEquals(DrToolActivity.class.getName(), shadowOf(imp).getNextStartedActivity().getComponent().getClassName());
        assertEquals(Arrays.asList(0x0001, 0x0203, 0x0A0B), Arrays.asList(board.get(0x40), board.get(0x41), board.get(0x50)));
    }
}
