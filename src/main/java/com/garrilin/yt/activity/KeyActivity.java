/*
 * Runs a three-step code flow for the device named by the "mfg" extra: apply to a remote service,
 * fetch a code, then write that code into the connected device. Button clicks post what codes 1–3
 * to a background HandlerThread, whose callback runs applyKey, fetchCode or inputCode. Each step
 * posts codes 21, 22, 80 or 90 to uiHandler on the main looper to show or hide progress, alerts
 * and toasts. The steps pass data through local SQLite tables keyed by mfg: applyKey stores the
 * returned sn in generate_form_id, fetchCode sends that sn and saves the reply in
 * generate_code_data, and inputCode reads it back, so they must succeed in that order. The "type"
 * extra picks the Y15 or ENT device branch.
 */
package com.garrilin.yt.activity;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.garrilin.smart.app.LocalMainActivity;
import com.garrilin.smart.rw.protocol.EntFrame;
import com.garrilin.smart.utils.LogModel;
import com.garrilin.smart.utils.StyleUtils;
import com.garrilin.smart.utils.ToastUtils;
import com.garrilin.ytsmartopen.R;

import java.util.HashMap;
import java.util.Map;

import app.database.DatabaseHelper;
import app.device.YtUtils;
import app.device.EntCommands;
import app.device.KeyCodeUtil;
import app.device.Y15Model;
import app.sync.RemoteApi;
import app.comm.DeviceCommand;

import dialog.AlertDialogs;
import dialog.MessageDialog;

public class KeyActivity extends LocalMainActivity implements View.OnClickListener {

    /**
     * mfg is the WHERE key for every table used here and is compared against what the device
     * reports; empl is sent with both server requests; type selects the device branch in
     * inputCode.
     */
    private String mfg;
    private String type;
    private String empl;

    /**
     * Filled only by inputCode from generate_code_data; fetchCode declares locals with the same
     * names, so it never touches these fields.
     */
    String cmcode;
    String cmtype;
    String mpuver;
    String inCmcrc;
    String inCmsort;

    /**
     * All network, database and device I/O runs on this one thread, so taps are queued and the
     * three steps never run at the same time.
     */
    private HandlerThread workThread;
    private Handler workHandler;

    /**
     * Holds only the latest progress dialog; a 22 message cancels that one.
     */
    private TextView warnView;
    private AlertDialog dialog;

    // 21: show progress, 22: hide progress, 80: message dialog, 90: toast
    final Handler uiHandler = new Handler(Looper.getMainLooper()) {
        // The isFinishing check drops messages that arrive after the activity starts closing, so
        // no dialog is attached to a dying window.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (isFinishing()) return;

            switch (msg.what) {
                case 21:
                    // The cancel callback is empty, so dismissing the progress dialog does not
                    // stop the worker task that is still running.
                    dialog = MessageDialog.show(KeyActivity.this, LogModel.getMsg(msg), new MessageDialog.CancelListener() {
                        @Override
                        public void clickNegative() {

                        }
                    });
                    break;
                case 80:
                    // Both buttons only close the alert; the alert is how every step reports its
                    // success or failure.
                    AlertDialogs.show(KeyActivity.this, YtUtils.getMessageText(msg), getString(R.string.confirm), null, new AlertDialogs.DialogCallback() {
                        @Override
                        public void clickPositive() {
                        }
                        @Override
                        public void clickNegative() {
                        }
                    });
                    break;
                case 22:
                    if (dialog != null) {
                        dialog.cancel();
                    }
                    break;
                case 90:
                    ToastUtils.showLong(activity, LogModel.getMsg(msg));
                    break;
            }
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.activity_key;
    }

    /**
     * Order matters: initView must run before readIntentData, which writes to warnView, and
     * startWorker comes last. Any exception here is shown as a toast.
     */
    @Override
    protected void findTitleViews() {
        super.findTitleViews();
        try {
            initView();
            initTitleBar();
            readIntentData();
            startWorker();
        } catch (Exception e) {
            uiHandler.sendMessage(uiHandler.obtainMessage(90, e.toString()));
        }
    }

    private void initView() {
        Button btnApply = findViewById(R.id.bt_apply);
        Button btnAcquire = findViewById(R.id.bt_acquire);
        Button btnInput = findViewById(R.id.bt_input);

        StyleUtils.changeButton(btnApply, 1);
        StyleUtils.changeButton(btnAcquire, 1);
        StyleUtils.changeButton(btnInput, 1);

        btnApply.setOnClickListener(this);
        btnAcquire.setOnClickListener(this);
        btnInput.setOnClickListener(this);

        warnView = findViewById(R.id.tv_warn);
    }

    private void initTitleBar() {

        final ImageView iv_back = findViewById(R.id.iv_back);
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView tv_title = findViewById(R.id.tv_title);
        tv_title.setText(getString(R.string.pwd));
    }

    private void readIntentData() {
        Intent intent = getIntent();
        mfg = intent.getStringExtra("mfg");
        // The account comes from YtUtils rather than from the intent, unlike mfg and type.
        empl = YtUtils.getAccount(this);
        type = intent.getStringExtra("type");
        warnView.setText("备注：该确认码仅供PCB更换等使用");
    }

    private void startWorker() {
        workThread = new HandlerThread("key");
        workThread.start();
        // Returning false lets the Handler fall back to its own handleMessage, which does nothing
        // for a plain Handler. Queued work is skipped once the activity is finishing.
        workHandler = new Handler(workThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (isFinishing()) return false;

                try {
                    switch (msg.what) {
                        case 1:
                            applyKey();
                            break;
                        case 2:
                            fetchCode();
                            break;
                        case 3:
                            inputCode();
                            break;
                    }
                } catch (Exception e) {
                    // Each task catches its own exceptions and reports them as alerts, so this
                    // toast only covers anything that escapes them.
                    LogModel.printLog("YT**KeyActivity", e);
                    uiHandler.sendMessage(uiHandler.obtainMessage(90, e.toString()));
                }
                return false;
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Each button only queues a what code; repeated taps queue repeated runs of the same step.
        switch (v.getId()) {
            case R.id.bt_apply:
                workHandler.sendMessage(workHandler.obtainMessage(1));
                break;
            case R.id.bt_acquire:
                workHandler.sendMessage(workHandler.obtainMessage(2));
                break;
            case R.id.bt_input:
                workHandler.sendMessage(workHandler.obtainMessage(3));
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // HandlerThread.quit discards any queued step. A step that is already running is not
        // interrupted.
        workThread.quit();
    }

    /**
     * Posts a progress dialog, checks the network, sends the apply request with fixed form fields,
     * and on status "0" replaces the stored sn for this mfg. Every failure path throws, so it ends
     * in the alert (80) in the outer catch.
     */
    private void applyKey() {
        try {
            // The progress dialog is shown before any check, so the outer finally must always post
            // 22 to hide it.
            uiHandler.sendMessage(uiHandler.obtainMessage(21, "申请中..."));

            if (!YtUtils.isNetworkAvailable(this)) {
                throw new Exception(getString(R.string.network_confirm));
            }

            // The open here is paired with closeDatabase in the inner finally, which runs even
            // when the request fails.
            SQLiteDatabase db = DatabaseHelper.getInstance(this).openDatabase();
            try {
                Map<String, Object> map = new HashMap<>();
                map.put("empl", empl);
                map.put("form_id", "cms_public");
                map.put("mfg", mfg);
                map.put("cmtype", "F");
                map.put("cmmodify", "N");
                map.put("cmfunc", "N");
                map.put("apply_reson", "1");

                String body = JSON.toJSONString(map);
                String response = RemoteApi.requestApply(this, body);
                // A null reply from RemoteApi counts as a failure with its own message, distinct
                // from a reply that is not valid JSON.
                if (response == null) {
                    String msg = getString(R.string.apply) + getString(R.string.failed) + "\n" + getString(R.string.service_data_null);
                    throw new Exception(msg);
                }

                JSONObject resposeObject;
                try {
                    resposeObject = JSON.parseObject(response);
                } catch (Exception e) {
                    LogModel.printLog("YT**KeyActivity", e);
                    throw new Exception(getString(R.string.service_data_error) + " ( json )");
                }

                String status = resposeObject.getString("status");
                String message = resposeObject.getString("message");

                // Only "0" counts as success. For example, status "7" with message "m" throws
                // "<apply><failed> (7)\nm".
                if (status.equals("0")) {

                    String dataJson = resposeObject.getString("data");
                    JSONObject dataObject = JSON.parseObject(dataJson);
                    String sn = dataObject.getString("sn");

                    // Deleting before inserting leaves at most one generate_form_id row per mfg
                    // from this path, so fetchCode's first-row read gets the newest sn.
                    db.execSQL("delete from generate_form_id where mfg =? ", new String[]{mfg});

                    ContentValues values = new ContentValues();
                    values.put("mfg", mfg);
                    values.put("flag", "0");
                    values.put("cmtype", "F");
                    values.put("cmmodify", "N");
                    values.put("cmfunc", "N");
                    values.put("apply_reason", "1");
                    values.put("sn", sn);
                    db.insert("generate_form_id", null, values);

                    String msg = getString(R.string.apply) + getString(R.string.successful);
                    uiHandler.sendMessage(uiHandler.obtainMessage(80, msg));

                } else {
                    String msg = getString(R.string.apply) + getString(R.string.failed) + " (" + status + ")\n" + message;
                    throw new Exception(msg);
                }

            } finally {
                DatabaseHelper.getInstance(this).closeDatabase();
            }

        } catch (Exception e) {
            // e.toString() prefixes the class name, so alerts read like "java.lang.Exception:
            // <message>".
            uiHandler.sendMessage(uiHandler.obtainMessage(80, e.toString()));
        } finally {
            uiHandler.sendMessage(uiHandler.obtainMessage(22
            ));
        }
    }

    /**
     * Needs the sn that applyKey stored. It optionally attaches the device data from
     * read_code_data, asks the server for the code, and on status "0" replaces this mfg's row in
     * generate_code_data.
     */
    public void fetchCode() {

        try {
            uiHandler.sendMessage(uiHandler.obtainMessage(21, "获取中..."));

            if (!YtUtils.isNetworkAvailable(this)) {
                throw new Exception(getString(R.string.network_confirm));
            }

            // Both cursors are declared outside the try so the finally can close whichever one was
            // opened.
            Cursor cursor_FormId = null;
            Cursor cursor = null;

            try {
                SQLiteDatabase db = DatabaseHelper.getInstance(this).openDatabase();
                cursor_FormId = db.rawQuery("select * from generate_form_id where mfg =? ", new String[]{mfg});

                // With no stored row for this mfg, applyKey has not succeeded yet, so the step
                // stops before any network call.
                if (!cursor_FormId.moveToNext()) {
                    throw new Exception("未查询到对应资料，请重新申请");
                }
                String sn = cursor_FormId.getString(cursor_FormId.getColumnIndex("sn"));

                Map<String, Object> map = new HashMap<>();
                map.put("sn", sn);
                map.put("form_id", "cms_public");
                map.put("mfg", mfg);
                map.put("empl", empl);

                // Only the first read_code_data row is used because of the break. With no rows, no
                // "data" key is sent. A read error shows an alert but the request still goes out.
                try {
                    cursor = db.rawQuery("select * from read_code_data where mfg =? ", new String[]{mfg});

                    while (cursor.moveToNext()) {
                        String _cmcrc = cursor.getString(cursor.getColumnIndex("cmcrc"));
                        String _cmsort = cursor.getString(cursor.getColumnIndex("cmsort"));
                        String _cmver = cursor.getString(cursor.getColumnIndex("cmver"));
                        String _authcrc = cursor.getString(cursor.getColumnIndex("authcrc"));
                        String _mpuver = cursor.getString(cursor.getColumnIndex("mpuver"));

                        Map<String, Object> map2 = new HashMap<>();
                        map2.put("cmcrc", _cmcrc);
                        map2.put("cmsort", _cmsort);
                        map2.put("cmver", _cmver);
                        map2.put("authcrc", _authcrc);
                        map2.put("mpuver", _mpuver);
                        JSONObject object = new JSONObject(map2);
                        map.put("data", object);
                        break;
                    }
                } catch (Exception e) {
                    uiHandler.sendMessage(uiHandler.obtainMessage(80, e.toString()));
                }

                String data = JSON.toJSONString(map);

                // Unlike applyKey, a null reply is reported and the method returns. Both finally
                // blocks still close the cursors and the database and hide the progress dialog.
                String responseBody = RemoteApi.requestCode(this, data);
                if (responseBody == null) {
                    String info = getString(R.string.acquire) + getString(R.string.failed) + "\n" + getString(R.string.service_data_null);
                    uiHandler.sendMessage(uiHandler.obtainMessage(80, info));
                    return;
                }

                JSONObject object;
                try {
                    object = JSON.parseObject(responseBody);
                } catch (Exception e) {
                    LogModel.printLog("YT**KeyActivity", e);
                    throw new Exception(getString(R.string.service_data_error) + "json");
                }

                String status = object.getString("status");
                String message = object.getString("message");

                // The constant-first equals keeps a missing status from throwing here; it falls to
                // the failure branch instead.
                if ("0".equals(status)) {

                    String dataJson = object.getString("data");
                    JSONObject dataObject = JSON.parseObject(dataJson);
                    String cmcode = dataObject.getString("cmcode");
                    String cmtype = dataObject.getString("cmtype");
                    String mpuver = dataObject.getString("mpuver");
                    String in_cmcrc = dataObject.getString("in_cmcrc");
                    String in_cmsort = dataObject.getString("in_cmsort");

                    // Delete then insert keeps one generate_code_data row per mfg, which inputCode
                    // reads with moveToFirst.
                    db.execSQL("delete from generate_code_data where mfg =? ", new String[]{mfg});
                    db.execSQL("insert into generate_code_data (mfg,cmcode,cmtype,mpuver,in_cmcrc,in_cmsort) values (?,?,?,?,?,?)", new String[]{mfg, cmcode, cmtype, mpuver, in_cmcrc, in_cmsort});

                    String complete = getString(R.string.acquire) + getString(R.string.successful);
                    uiHandler.sendMessage(uiHandler.obtainMessage(80, complete));
                } else {

                    String msg;
                    // Statuses -301 to -306 add the to_read_data hint. For example, "-303" with
                    // message "m" gives "<acquire><failed>\nm\t(-303)\n<to_read_data>". Any other
                    // status omits the hint.
                    switch (status) {
                        case "-301":
                        case "-302":
                        case "-303":
                        case "-304":
                        case "-305":
                        case "-306":
                            msg = getString(R.string.acquire) + getString(R.string.failed) + "\n" + message + "\t(" + status + ")" + "\n" + getString(R.string.to_read_data);
                            uiHandler.sendMessage(uiHandler.obtainMessage(80, msg));
                            break;
                        default:
                            msg = getString(R.string.acquire) + getString(R.string.failed) + "\n" + message + "\t(" + status + ")";
                            uiHandler.sendMessage(uiHandler.obtainMessage(80, msg));
                    }
                }
            } finally {
                if (cursor_FormId != null) {
                    cursor_FormId.close();
                }
                if (cursor != null) {
                    cursor.close();
                }
                DatabaseHelper.getInstance(this).closeDatabase();
            }

        } catch (Exception e) {
            uiHandler.sendMessage(uiHandler.obtainMessage(80, e.toString()));
        } finally {
            uiHandler.sendMessage(uiHandler.obtainMessage(22));
        }

    }

    /**
     * Loads the fetched code for this mfg, then checks the connected device against it before
     * writing: matching mfg, code length, a CRC, and, for Y15, the model name. Any mismatch throws
     * and is shown as an alert.
     */
    private void inputCode() {

        try {
            uiHandler.sendMessage(uiHandler.obtainMessage(21, "输入中..."));

            SQLiteDatabase db = DatabaseHelper.getInstance(this).openDatabase();
            Cursor cursor = null;

            try {
                // Column indexes can be read before the cursor is positioned; the row itself is
                // read after moveToFirst.
                cursor = db.rawQuery("select * from generate_code_data where mfg =? ", new String[]{mfg});
                int cmcodeIndex = cursor.getColumnIndex("cmcode");
                int cmtypeIndex = cursor.getColumnIndex("cmtype");
                int mpuverIndex = cursor.getColumnIndex("mpuver");
                int in_cmcrcIndex = cursor.getColumnIndex("in_cmcrc");
                int in_cmsortIndex = cursor.getColumnIndex("in_cmsort");

                // No row means fetchCode has not succeeded for this mfg, so nothing is written to
                // the device.
                if (!cursor.moveToFirst()) {
                    throw new Exception( "未查询到对应资料，请重新获取");
                }

                // Values are copied into fields so the cursor and database can be closed before
                // the slower device I/O below.
                cmcode = cursor.getString(cmcodeIndex);
                cmtype = cursor.getString(cmtypeIndex);
                mpuver = cursor.getString(mpuverIndex);
                inCmcrc = cursor.getString(in_cmcrcIndex);
                inCmsort = cursor.getString(in_cmsortIndex);

            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                DatabaseHelper.getInstance(this).closeDatabase();
            }

            // Only "Y15" and "ENT" do device work; any other type skips it but still shows and
            // hides the progress dialog.
            switch (type) {
                case "Y15":
                    // The device is synced and sent a handshake, then given a 10 ms pause before
                    // it is read.
                    DeviceCommand.syncAfterReset();
                    DeviceCommand.sendHandshake();
                    Thread.sleep(10);

                    String realMfg = Y15Model.readMfgCode();
                    // The device's own mfg must match the one the code was fetched for, so a code
                    // is never written to a different unit.
                    if (!realMfg.equals(mfg)) {
                        throw new Exception(getString(R.string.mfg_error));
                    }

                    // Called before the code is validated, so it runs even if the length check
                    // below then fails.
                    KeyCodeUtil.loadCodeData(this, realMfg);

                    if (TextUtils.isEmpty(cmcode)) {
                        throw new Exception(getString(R.string.warn_digit));
                    }

                    // Y15 accepts only 12 or 16 characters; a 14-character code throws warn_digit.
                    if (cmcode.length() == 12 || cmcode.length() == 16) {
                    } else {
                        throw new Exception(getString(R.string.warn_digit));
                    }

                    // 读取比对数据是否相同（crc）
                    String readCrc = DeviceCommand.readData(0x407B07L, 9);
                    // substring(20, 24) takes the four characters at positions 20–23. A reply
                    // shorter than 24 characters throws, and that error is shown as an alert.
                    String crcSub = readCrc.substring(20, 24);

                    if (!crcSub.equals(inCmcrc)) {
                        throw new Exception(getString(R.string.to_acquire_retry) + "(*15 crc)");
                    }

                    // check name
                    Bundle h8Info = Y15Model.readH8Info(false);
                    String modelName = h8Info.getString("name");

                    // The server's mpuver must equal the name the device reports, which catches a
                    // code fetched for a different firmware.
                    if (!mpuver.equals(modelName)) {
                        throw new Exception(getString(R.string.to_acquire_retry) + "(*15 ver)");
                    }

                    boolean flag = KeyCodeUtil.generateCode(this, mfg, cmcode);
                    // The success alert is posted only when generateCode returns true.
                    if (flag) {
                        String msg = getString(R.string.input) + getString(R.string.successful);
                        uiHandler.sendMessage(uiHandler.obtainMessage(80, msg));
                    }
                    break;
                case "ENT":
                    String readMfgCode = EntCommands.readOrderNo();
                    // Same wrong-device guard as the Y15 branch, using the ENT order number.
                    if (!readMfgCode.equals(mfg)) {
                        throw new Exception(getString(R.string.mfg_error));
                    }
                    
                    KeyCodeUtil.saveCodeData(this, readMfgCode);
                    
                    if (TextUtils.isEmpty(cmcode)) {
                        throw new Exception(getString(R.string.warn_digit));
                    }

                    // ENT accepts only 6 or 12 characters, unlike the 12 or 16 of Y15.
                    if (cmcode.length() == 6 || cmcode.length() == 12) {
                    } else {
                        throw new Exception(getString(R.string.warn_digit));
                    }

                    // 读取比对数据是否相同（crc）
                    String readCmCrc = EntFrame.buildReadFrame("2707", 2, 100);
                    // Plain string equality with the in_cmcrc value saved by fetchCode; any
                    // difference asks the user to fetch again.
                    if (!readCmCrc.equals(inCmcrc)) {
                        throw new Exception(getString(R.string.to_acquire_retry) + "(*09 crc)");
                    }

                    // programCode is handed uiHandler as well. A false result becomes an exception
                    // and is shown as an input-failed alert tagged *09.
                    if (!KeyCodeUtil.programCode(this, mfg, cmcode, uiHandler)) {
                        String msg = getString(R.string.input) + getString(R.string.failed) + "(*09)";
                        throw new Exception(msg);
                    }

                    String msg = getString(R.string.input) + getString(R.string.successful);
                    uiHandler.sendMessage(uiHandler.obtainMessage(80, msg));
                    break;
            }

        } catch (Exception e) {
            uiHandler.sendMessage(uiHandler.obtainMessage(80, e.toString()));
        } finally {
            // Always hides the progress dialog that was posted at the start, on success and on
            // failure.
            uiHandler.sendMessage(uiHandler.obtainMessage(22));
        }
    }

}
