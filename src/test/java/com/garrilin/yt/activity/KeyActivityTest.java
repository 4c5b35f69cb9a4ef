package com.garrilin.yt.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.garrilin.smart.comm.SerialModel;
import com.garrilin.yt.activity.y15.Y15Screens;
import com.garrilin.ytsmartopen.R;

import app.comm.DeviceCommandTest;
import app.database.DatabaseHelper;
import app.device.YtUtils;
import host.board.EntBoard;
import host.board.Y15Board;
import host.server.HostServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeyActivityTest extends Y15Screens {

    /** The code row fetching would have stored, had the licence server issued a code. */
    private void issued(KeyActivity key, String mfg, String cmcode, String mpuver, String crc) {
        SQLiteDatabase db = DatabaseHelper.getInstance(key).openDatabase();
        db.delete("generate_code_data", null, null);
        ContentValues row = new ContentValues();
        row.put("mfg", mfg);
        row.put("cmcode", cmcode);
        row.put("cmtype", "F");
        row.put("mpuver", mpuver);
        row.put("in_cmcrc", crc);
        row.put("in_cmsort", "0001");
        db.insert("generate_code_data", null, row);
        DatabaseHelper.getInstance(key).closeDatabase();
    }

    private KeyActivity input(String type, String mfg) {
        return start(KeyActivity.class, new Intent().putExtra("mfg", mfg).putExtra("type", type));
    }

    @Test
    public void licenceServerRefusesApplyAndAcquireAndTheInputStepChecksAndWritesTheCode() throws Exception {
        Y15Board board = link(Y15Board.PCB_H8);
        board.setText(0x4076E0L, "MPBSF3R16000").set(0x407B0EL, "1A2B");
        KeyActivity key = input("Y15", "Y15A001");
        YtUtils.saveAccount(key, "T0001");

        String refused = "未获授权：本服务器不签发密码";
        key.findViewById(R.id.bt_apply).performClick();
        waitFor(() -> dialogText().equals(key.getString(R.string.apply) + key.getString(R.string.failed) + " (-1)\n" + refused));
        // behind the apply: the form's sn as a successful apply would have kept it
        SQLiteDatabase db = DatabaseHelper.getInstance(key).openDatabase();
        db.execSQL("insert into generate_form_id (mfg, flag, sn) values (?, ?, ?)", new Object[]{"Y15A001", "0", "SN001"});
        DatabaseHelper.getInstance(key).closeDatabase();
        key.findViewById(R.id.bt_acquire).performClick();
        waitFor(() -> dialogText().equals(key.getString(R.string.acquire) + key.getString(R.string.failed) + "\n" + refused + "\t(-1)"));
        assertTrue(HostServer.requests().get(1).contains("\"sn\":\"SN001\""));

        issued(key, "Y15A001", "A1B2C3D4E5", "MPBSF3R16.00.0", "1A2B");
        key.findViewById(R.id.bt_input).performClick();
        waitFor(() -> dialogText().equals(key.getString(R.string.warn_digit)));
        issued(key, "Y15A001", "A1B2C3D4E5F6", "MPBSF3R16.00.0", "9999");
        key.findViewById(R.id.bt_input).performClick();
        waitFor(() -> dialogText().equals(key.getString(R.string.to_acquire_retry) + "(*15 crc)"));
        assertTrue(board.writesTo(0x407B10L).isEmpty());

        issued(key, "Y15A001", "A1B2C3D4E5F6", "MPBSF3R16.00.0", "1A2B");
        key.findViewById(R.id.bt_input).performClick();
        waitFor(() -> dialogText().equals(key.getString(R.string.input) + key.getString(R.string.successful)));
        assertEquals(hex("A1B2C3D4E5F6"), board.get(0x407B10L, 12));
        confirmDialog();

        // ENT: the order number at 2709, the CRC at 2707 before it, the code after it
        EntBoard ent = new EntBoard().set(0x2707, "3C4D").set(0x2709, hex("ENT0001"));
        DeviceCommandTest.link(ent, SerialModel.BPS_9600N81);
        KeyActivity entKey = input("ENT", "ENT0001");
        issued(entKey, "ENT0001", "123456", "", "3C4D");
        entKey.findViewById(R.id.bt_input).performClick();
        waitFor(() -> dialogText().equals(key.getString(R.string.input) + key.getString(R.string.successful)));
        assertEquals(hex("123456"), ent.get(0x2710, 6));
    }

    private static String hex(String text) {
        StringBuilder hex = new StringBuilder();
        for (char c : text.toCharArray()) {
            hex.append(String.format("%02X", (int) c));
        }
        return hex.toString();
    }
}
