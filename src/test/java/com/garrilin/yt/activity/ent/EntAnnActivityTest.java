package com.garrilin.yt.activity.ent;

import static com.garrilin.yt.activity.dr.DrScreensTest.dialogText;
import static com.garrilin.yt.activity.dr.DrScreensTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.garrilin.smart.app.MyApplication;
import com.garrilin.smart.comm.SerialModel;
import com.garrilin.ytsmartopen.R;

import app.comm.DeviceCommandTest;
import app.device.EntCommands;

import host.bluetooth.HostBluetooth;
import host.board.EntBoard;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class EntAnnActivityTest {

    @After
    public void tearDown() {
        MyApplication.getInstance().setSerialPort(null);
        HostBluetooth.reset();
    }

    /** Starts the screen as EntMainActivity does, with the order number and its deadline. */
    private ActivityController<EntAnnActivity> start(EntBoard board, String dealLine) throws Exception {
        DeviceCommandTest.link(board, SerialModel.BPS_9600N81);
        Intent intent = new Intent().putExtra("mfg", "E654321").putExtra("deal_line", dealLine);
        return Robolectric.buildActivity(EntAnnActivity.class, intent).setup();
    }

    @Test
    public void workOrderCheckDateExportAndKeyPanelReachTheBoard() throws Exception {
        EntBoard board = new EntBoard().setText(0x2709, "E654321").setText(0xFFB8, "ENT-")
                .setText(0xFFBC, "B5R0").set(0xFFF0, "240110083000");
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, 2);
        ActivityController<EntAnnActivity> controller = start(board, new SimpleDateFormat("yyyy-MM-dd").format(day.getTime()));
        Activity ann = controller.get();
        TextView lcd = ann.findViewById(R.id.tv_lcd);
        waitFor(() -> ann.findViewById(R.id.bt_check).isEnabled());

        // the deadline is two days on: the board's date moves two days on, and a record is exported
        ann.findViewById(R.id.bt_check).performClick();
        File record = new File(ann.getExternalCacheDir(), "aSurvey/E654321_ENT-B5R0.txt");
        waitFor(record::exists);
        assertEquals("240112083000", board.get(0xE170, 6));
        assertTrue(record.delete());
        ann.findViewById(R.id.bt_export).performClick();
        waitFor(record::exists);

        // the set-up mode's date editor gets today's date
        ann.findViewById(R.id.bt_time).performClick();
        String today = new SimpleDateFormat("yyMMdd").format(Calendar.getInstance().getTime());
        waitFor(() -> board.get(0xFFF0, 3).equals(today));
        waitFor(() -> lcd.getText().toString().startsWith("DATE "));

        ((EditText) ann.findViewById(R.id.et_code)).setText("a3");
        ann.findViewById(R.id.bt_nav).performClick();
        waitFor(() -> lcd.getText().toString().equals("MODE:A3"));
        controller.pause().stop().destroy();
    }

    @Test
    public void anExpiredBoardIsResetAndRefused() throws Exception {
        EntBoard board = new EntBoard().setText(0x2709, "E654321").setText(0xFFBC, "A2R0").set(0xE800, "11");
        ActivityController<EntAnnActivity> controller = start(board, "2030-01-01");
        Activity ann = controller.get();
        String refused = ann.getString(R.string.ent_expired);
        waitFor(() -> dialogText().equals(refused));

        assertEquals("00", board.get(0xE800, 1));
        assertFalse(ann.findViewById(R.id.bt_check).isEnabled());
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_positive).performClick();
        assertTrue(ann.isFinishing());
        controller.pause().stop().destroy();
    }

    /** A device name shorter than its eight bytes (zero padded) names the exported record without the padding. */
    @Test
    public void aShortDeviceNameNamesTheRecord() throws Exception {
        DeviceCommandTest.link(new EntBoard().setText(0x2709, "E654321").setText(0xFFB8, "ENT5"), SerialModel.BPS_9600N81);

        EntCommands.exportRecord();
        assertTrue(new File(MyApplication.getAppContext().getExternalCacheDir(), "aSurvey/E654321_ENT5.txt").delete());
    }
}
