/*
 * Validates a seven-character mfg code, talks to a serial device to read its version and mfg,
 * stores a version record and shows the device fault code. Clicks and validation run on the main
 * thread. Device and database work is posted to a HandlerThread handler as messages 1, 10 and 11.
 * Results return to the main handler h as numbered messages that update views, dialogs and toasts.
 * startTest queues connectDevice, which either continues into writeRecord or opens
 * DeviceListActivity and resumes through deviceLauncher on RESULT_OK. The bt_ann and bt_clear
 * buttons appear only after writeRecord succeeds.
 */
package com.garrilin.yt.activity.dr;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.BaseBundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;

import com.garrilin.smart.app.MyApplication;
import com.garrilin.smart.comm.DeviceListActivity;
import com.garrilin.smart.comm.ISerialPort;
import com.garrilin.smart.comm.SerialModel;
import com.garrilin.smart.utils.HintException;
import com.garrilin.smart.utils.LogModel;
import com.garrilin.smart.utils.PermitUtils;
import com.garrilin.smart.utils.SoftKeyboardUtils;
import com.garrilin.smart.utils.StyleUtils;
import com.garrilin.smart.utils.ToastUtils;
import com.garrilin.ytsmartopen.R;

import app.database.DatabaseHelper;
import app.database.DbQueries;
import app.database.UniversalDataStore;

import app.device.DrModel;
import app.device.UniversalRecord;
import app.device.VersionDataStore;
import app.device.YtUtils;

import dialog.AlertDialogs;
import dialog.MessageDialog;

public class DrActivity extends LocalDrActivity implements View.OnClickListener {

    /**
     * Set by writeRecord on the worker thread, either from the device or from validMfg; onClick
     * reads it for its records, so it is null until the first writeRecord.
     */
    private String mfg;
    /**
     * Volatile because startTest writes it on the main thread after the database check, and
     * writeRecord reads it on the worker thread.
     */
    private volatile String validMfg;
    private EditText mfgInput;
    private Button startButton;
    private Button annButton, fdtButton, clearButton;
    private String deadline, versionCode;
    private TextView faultCodeView;
    /**
     * The "spec1" value of the mfg spec, handed to DrMainActivity when bt_ann is pressed.
     */
    private String sType;
    /**
     * Time of the last accepted click; a rejected click returns before the finally block, so it
     * does not move this value.
     */
    private long lastClickTime = 0;
    /**
     * Set for the duration of startTest and cleared in its finally block; it does not cover the
     * queued worker steps.
     */
    private volatile boolean busy = false;

    private AlertDialog progressDialog3;
    private HandlerThread workerThread;
    private Handler workerHandler;

    /**
     * Main-thread handler that turns message codes into UI. 0 reveals bt_clear and bt_ann, 1
     * restores the start button, and 2 dims it and opens a waiting dialog that 3 cancels. 80 and
     * 81 show an alert, 90 a toast, and 21 the fault code. 61 and 62 show and hide the progress
     * dialog.
     */
    final Handler h = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            // Messages that arrive while the activity is finishing are dropped, so no dialog is
            // opened on a closing screen.
            if (isFinishing()) {
                return;
            }
            try {
                switch (msg.what) {
                    case 0:
                        clearButton.setVisibility(View.VISIBLE);
                        annButton.setVisibility(View.VISIBLE);
                        ToastUtils.showLong(activityContext, "成功");
                        break;
                    case 1:
                        StyleUtils.changeButton(startButton, 1);
                        break;
                    case 2:
                        StyleUtils.changeButton(startButton, 0);
                        progressDialog3 = MessageDialog.show(activityContext, getString(R.string.waiting), new MessageDialog.CancelListener() {
                            @Override
                            public void clickNegative() {
                            }
                        });

                        break;
                    case 3:
                        StyleUtils.changeButton(startButton, 1);
                        if (progressDialog3 != null) {
                            progressDialog3.cancel();
                        }
                        break;
                    case 80:
                    case 81:
                        AlertDialogs.show(activityContext, YtUtils.getMessageText(msg), "确认", null, new AlertDialogs.DialogCallback() {
                            @Override
                            public void clickPositive() {
                            }

                            @Override
                            public void clickNegative() {
                            }
                        });
                        break;
                    case 90:
                        ToastUtils.showLong(activityContext, YtUtils.getMessageText(msg));
                        break;

                    case 21:
                        faultCodeView.setVisibility(View.VISIBLE);
                        String ecode = msg.obj.toString();
                        // A device code of "00" is shown as "故障码：无", and any other code is shown
                        // as is. A null obj throws here, and the exception is only logged by the
                        // catch below.
                        if (ecode.equals("00")) {
                            ecode = "无";
                        }
                        faultCodeView.setText("故障码：" + ecode);
                        break;
                    case 61:
                        showProgressDialog(msg.obj.toString());
                        break;
                    case 62:
                        hideProgressDialog();
                        break;
                }
            } catch (Exception e) {
                // Any failure during a UI update is only logged, so one bad message cannot break
                // the main looper.
                LogModel.printLog("YT**DrA", e);
            }
        }
    };
    public DrActivity() {
        // Registration happens in the constructor so the launcher exists before the activity
        // starts. A RESULT_OK from the device list queues message 10, so connectDevice checks the
        // port again.
        deviceLauncher = this.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        if (result.getResultCode() == RESULT_OK) {
                            LogModel.i("YT**DrA", "launcher");
                            workerHandler.sendMessage(workerHandler.obtainMessage(10));
                        }
                    }
                });
    }

    public static void jump(Context c) {
        Intent i = new Intent(c, DrActivity.class);
        c.startActivity(i);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_dr;
    }

    @Override
    protected void initOptionalViews() {
        super.initOptionalViews();
        // Creates workerHandler; every path that posts work to the worker relies on this having
        // run.
        initWorkerThread();
    }

    @Override
    protected void findTitleViews() {
        super.findTitleViews();
        try {
            initView(); //初始化控件
            bindClickListeners(); //添加事件监听
        } catch (Exception e) {
            LogModel.printLog("YT**DrA", e);
            // A failure while setting up views is shown as an alert through message 80 instead of
            // being thrown.
            h.sendMessage(h.obtainMessage(80, e.toString()));
        }
    }

    private void initView() {
        mfgInput = findViewById(R.id.et_mfg);
        startButton = findViewById(R.id.bt_start);
        annButton = findViewById(R.id.bt_ann);
        fdtButton = findViewById(R.id.bt_fdt);
        clearButton = findViewById(R.id.bt_clear);
        faultCodeView = findViewById(R.id.tv_code);
        fdtButton.setVisibility(View.GONE);
        annButton.setVisibility(View.GONE);
        clearButton.setVisibility(View.GONE);
        setTitle(getString(R.string.dr_service));
    }

    private void bindClickListeners() {
        startButton.setOnClickListener(this);
        annButton.setOnClickListener(this);
        fdtButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        long cClickTime = System.currentTimeMillis();
        // Clicks within 2000 ms of the last accepted one are rejected. Example: accepted at 10000,
        // next click at 11500, difference 1500 < 2000, so a retry toast is shown and lastClickTime
        // stays 10000.
        if (cClickTime - lastClickTime < 2 * 1000) {
            ToastUtils.showShort(activityContext, getString(R.string.retry));
            return;
        }
        SoftKeyboardUtils.hideSoftKeyboard(this);
        try {
            // The cast holds because all four views given this listener are Buttons.
            Button b = (Button) v;
            // Every accepted click is recorded with the button label and mfg. mfg is null until
            // writeRecord has set it.
            UniversalRecord m = new UniversalRecord("DrA", b.getText().toString(), mfg);
            UniversalRecord.saveRecord(activityContext, m);
            int i = v.getId();
            switch (i) {
                case R.id.bt_ann:
                    DrMainActivity.jump(activityContext, sType);
                    break;
                case R.id.bt_clear:
                    // Clear runs readErrorCode on the worker thread through message 11.
                    workerHandler.sendMessage(workerHandler.obtainMessage(11));
                    break;
                case R.id.bt_start:
                    faultCodeView.setText("");
                    startTest();
                    break;
            }
        } finally {
            lastClickTime = cClickTime;
        }

    }

    private void initWorkerThread() {
        // A single worker thread runs readErrorCode, writeRecord and connectDevice one at a time,
        // in the order their messages arrive.
        workerThread = new HandlerThread("dr");
        workerThread.start();
        // 创建子线程Handler
        workerHandler = new Handler(workerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(@NonNull Message msg) {
                if (isFinishing()) {
                    // Work still queued while the activity is finishing is skipped.
                    return false;
                }
                switch (msg.what) {
                    case 11:
                        readErrorCode();
                        break;
                    case 1:
                        writeRecord();
                        break;
                    case 10:// 连接蓝牙
                        connectDevice();
                        break;
                }
                return false;
            }
        });

    }

    private final ActivityResultLauncher<Intent> deviceLauncher;

    private void startTest() {
        if (busy) {
            ToastUtils.showShort(activityContext, getString(R.string.retry));
            return;
        }
        busy = true;
        try {
            StyleUtils.changeButton(startButton, 0);
            // Example: " ab12cd3 " becomes "AB12CD3", which has length 7 and passes; six or eight
            // characters fail with a hint.
            String sMfg = mfgInput.getText().toString().trim().toUpperCase();
            if (TextUtils.isEmpty(sMfg) || sMfg.length() != 7) {
                mfgInput.setError("作番输入有误");
                throw new HintException("请先输入正确作番");
            }
            mfgInput.clearFocus();
            BaseBundle mfgInfo = DbQueries.getMfgSpec(activityContext, sMfg);
            // BaseBundle.getBoolean returns false when "auth" is absent, so a spec without it is
            // rejected with "-02".
            boolean isValid = mfgInfo.getBoolean("auth");
            if (!isValid) {
                throw new HintException("作番错误（-02）");
            }
            deadline = mfgInfo.getString("deadline");
            // Stored before the permission check so that writeRecord can fall back on it when the
            // device does not report an mfg.
            validMfg = sMfg;
            sType = mfgInfo.getString("spec1");
            LogModel.i("YT**DrA", "sType:" + sType);
            boolean isPermit = PermitUtils.checkBTPermission(activityContext, h);
            LogModel.i("YT**DrA", "isPermit:" + isPermit);
            if (isPermit) {
                LogModel.i("YT**DrA", "iType:" + sType);
                workerHandler.sendMessage(workerHandler.obtainMessage(10));
            } else {
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activityContext, "请打开权限后重试", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        } catch (HintException e) {
            // HintException messages are shown as they are; other exceptions are logged first and
            // shown through toString, both as alert 81.
            h.sendMessage(h.obtainMessage(81, e.getMessage()));
        } catch (Exception e) {
            LogModel.printLog("YT**DrA", e);
            h.sendMessage(h.obtainMessage(81, e.toString()));
        } finally {
            // Resets the guard and the button style even when validation fails, while the queued
            // device work may still be running.
            busy = false;
            StyleUtils.changeButton(startButton, 1);
        }
    }

    private void connectDevice() {
        try {
            SerialModel s = new SerialModel(activityContext);
            ISerialPort port = MyApplication.getInstance().getSerialPort();
            // A null port counts as not connected and leads to device selection.
            boolean isConnected = port != null && port.getConnectionStatus();
            if (isConnected) {
                s.change(SerialModel.BPS_9600N81);
                writeRecord();
            } else {
                // The launcher is started on the main thread, so the call is posted to h instead
                // of running on the worker.
                h.post(
                        new Runnable() {
                            @Override
                            public void run() {
                                Intent i = new Intent(activityContext, DeviceListActivity.class);
                                i.putExtra("eltype", SerialModel.BPS_9600N81);
                                deviceLauncher.launch(i);
                            }
                        }
                );
            }
        } catch (Exception e) {
            LogModel.printLog("YT**DrA", e);
            // Clearing the shared port after a failure makes the next attempt go through device
            // selection again.
            MyApplication.getInstance().setSerialPort(null);
            h.sendMessage(h.obtainMessage(81, e.toString()));
        }
    }

    private void readErrorCode() {
        // Message 61 shows the progress dialog, and the finally block always sends 62 to hide it,
        // even on error.
        h.sendMessage(h.obtainMessage(61, getString(R.string.please_wait)));
        try {
            DrModel.clearDevice();
            BaseBundle b2 = DrModel.getErrorCode(activityContext);
            LogModel.i("YT**DrA", "mfg," + mfg);
            String e2 = b2.getString("error_code");
            h.sendMessage(h.obtainMessage(21, e2));
        } catch (Exception e) {
            h.sendMessage(h.obtainMessage(81, e.getMessage()));
        } finally {
            h.sendMessage(h.obtainMessage(62));
        }

    }

    private void writeRecord() {
        // Message 2 dims the start button and opens the waiting dialog; message 3 in the finally
        // block always restores both.
        h.sendMessage(h.obtainMessage(2));
        try {
            h.sendMessage(h.obtainMessage(90, "dr"));
            // When isDrVersion is true, the version and mfg come from the device. A null mfg or
            // one containing "*" is rejected, and it must equal the current input ignoring case,
            // so "ab12cd3" matches "AB12CD3".
            if (DrModel.isDrVersion()) {
                versionCode = DrModel.getFirmwareVersion();
                mfg = DrModel.getManufacturer();
                LogModel.i("YT**DrA", "mfg," + mfg);
                if (mfg == null || mfg.contains("*")) {
                    throw new HintException("作番丢失");
                }
                // This compares against the live text of the field, not validMfg, so an edit made
                // after pressing start changes the result.
                if (mfgInput.getText().toString().trim().compareToIgnoreCase(mfg) != 0) {
                    throw new HintException("作番不一致");
                }
            } else {
                // On this path mfg is not read from the device, so the validated input is used.
                // A failed universal-data save is only logged, and the version record is still
                // written.
                versionCode = DrModel.getRawVersion();
                mfg = validMfg;
                try {
                    UniversalDataStore.saveUniversalData("3000", mfg, "dr作番2 " + mfg + versionCode);
                } catch (Exception e) {
                    LogModel.printLog("YT**DrA", e);
                }
            }
            // The database is closed in finally even when saveVersionData throws.
            SQLiteDatabase db = DatabaseHelper.getInstance(activityContext).openDatabase();
            try {
                ContentValues cValue = new ContentValues();
                cValue.put("mfg", mfg);
                cValue.put("version_code", versionCode);
                cValue.put("chip_name", "XDR/U1");
                VersionDataStore.saveVersionData(db, cValue);
            } finally {
                DatabaseHelper.getInstance(activityContext).closeDatabase();
            }
            BaseBundle b2 = DrModel.getErrorCode(activityContext);
            LogModel.i("YT**DrA", "mfg," + mfg);
            String e2 = b2.getString("error_code");
            // The fault code is posted before the success message 0, so both appear in that order
            // on the main thread.
            h.sendMessage(h.obtainMessage(21, e2));
            Thread.sleep(100L);
            h.sendMessage(h.obtainMessage(0, ""));

        } catch (HintException e) {
            // Alert 80 is used here, while startTest and connectDevice report through 81.
            h.sendMessage(h.obtainMessage(80, e.getMessage()));
        } catch (Exception e) {
            LogModel.printLog("YT**DrA", e);
            h.sendMessage(h.obtainMessage(80, e.toString()));
        } finally {
            h.sendMessage(h.obtainMessage(3));
        }
    }

    @Override
    public void onDestroy() {
        if (workerThread != null) {
            // HandlerThread.quit drops pending worker messages, and removeCallbacksAndMessages
            // then clears any UI messages still queued on h.
            workerThread.quit();
        }
        h.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

}
