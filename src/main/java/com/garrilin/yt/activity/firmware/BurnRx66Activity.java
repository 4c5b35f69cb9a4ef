/*
 * Burns a firmware image to a device over the serial port, then polls the device to confirm the
 * result. The start button sends message 1 to a worker thread, which checks the connection and
 * either runs burnFirmware or opens DeviceListActivity, whose RESULT_OK sends message 2 to burn
 * directly. burnFirmware maps BurnController progress to uiHandler codes 20–23 and sends 24 on
 * success. Code 24 clears stopped and burnStarted, which lets the one-second pollTask run
 * prepareDevice and then verifyVersion. The flags stopped, burnStarted and busy are shared by the
 * main, worker and timer threads.
 */
package com.garrilin.yt.activity.firmware;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import app.burn.BurnController;
import app.comm.DeviceCommand;
import app.device.HtmlText;
import app.device.Y15Model;
import app.device.YtUtils;

import com.garrilin.smart.app.LocalMainActivity;
import com.garrilin.smart.app.MyApplication;
import com.garrilin.smart.comm.DeviceListActivity;
import com.garrilin.smart.comm.ISerialPort;
import com.garrilin.smart.comm.SerialModel;
import com.garrilin.smart.utils.DialogUtils;
import com.garrilin.smart.utils.LogModel;
import com.garrilin.smart.utils.StyleUtils;
import com.garrilin.smart.utils.ToastUtils;
import com.garrilin.smart.widget.DialogWait2;
import com.garrilin.yt.activity.LoginActivity;
import com.garrilin.ytsmartopen.R;

import java.util.Timer;
import java.util.TimerTask;

import dialog.AlertDialogs;

public class BurnRx66Activity extends LocalMainActivity implements View.OnClickListener {
    private static final String TAG = "YT**BurnRx66Activity";

    private TextView nameText;
    private TextView valueText;
    private ProgressBar progressBar;
    private LinearLayout progressLayout;
    private TextView filePathText, infoText, warnText;
    private Button startButton;
    private DialogWait2 waitDialog;
    private Timer pollTimer;
    private String versionTitle;
    private String filePath;
    private String firmwarePath;
    private HandlerThread workerThread;
    private Handler workerHandler;
    private String deviceModel;

    /**
     * Runs on the main looper and is the only place the views change; the worker thread, the timer
     * and the BurnController callback all send codes here. Messages that arrive after finish are
     * dropped, and any exception, such as parseInt failing on obj, is logged and not thrown.
     */
    final Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (isFinishing()) return;
            try {
                switch (msg.what) {
                    case 20: {
                        progressLayout.setVisibility(View.VISIBLE);
                        // obj is the Integer percent from onProgress, turned into text and parsed
                        // back; for percent 37 the bar moves to 37 and the label reads "37%".
                        int v = Integer.parseInt(msg.obj.toString());
                        nameText.setText(R.string.fdt_parse);
                        progressBar.setProgress(v);
                        valueText.setText(v + "%");
                        break;
                    }
                    case 21: {
                        progressLayout.setVisibility(View.VISIBLE);
                        int v = Integer.parseInt(msg.obj.toString());
                        nameText.setText(R.string.pdt_prepare);
                        progressBar.setProgress(v);
                        valueText.setText(v + "%");
                        break;
                    }
                    // Unlike 20 and 21, codes 22 and 23 leave the layout's visibility alone, so
                    // the layout only appears once a 20 or 21 has arrived.
                    case 22: {
                        int v = Integer.parseInt(msg.obj.toString());
                        nameText.setText(R.string.fdt_burn);
                        progressBar.setProgress(v);
                        valueText.setText(v + "%");
                        break;
                    }
                    case 23: {
                        int v = Integer.parseInt(msg.obj.toString());
                        nameText.setText(R.string.fdt_verify);
                        progressBar.setProgress(v);
                        valueText.setText(v + "%");
                        break;
                    }
                    // The object sent with 24 is not read here. Clearing stopped and burnStarted
                    // arms pollTask, whose next live tick runs prepareDevice. Code 25 then opens
                    // the wait dialog, which stays up until code 80 or 81 cancels it.
                    case 24: {
                        warnText.setText(R.string.update_ok);
                        progressBar.setProgress(100);
                        valueText.setText("100%");
                        burnStarted = false;
                        stopped = false;
                        uiHandler.sendMessage(uiHandler.obtainMessage(25));
                        Toast.makeText(BurnRx66Activity.this, R.string.update_ok, Toast.LENGTH_SHORT).show();
                        break;
                    }
                    case 25:
                        // Any dialog still open is dismissed first, so two wait dialogs never
                        // stack.
                        if (waitDialog != null) {
                            waitDialog.dismiss();
                            waitDialog = null;
                        }
                        waitDialog = new DialogWait2.DialogWait2Builder(activity)
                                .setTitle(getString(R.string.version_checking))
                                .setMessage(versionTitle).create();
                        waitDialog.setCancelable(true);
                        waitDialog.show();
                        waitDialog.applyWindowLayout(activity);
                        break;
                    case 30:
                        startButton.setEnabled(false);
                        StyleUtils.changeButton(startButton, 10);
                        break;
                    case 31:
                        startButton.setEnabled(true);
                        StyleUtils.changeButton(startButton, 11);
                        break;
                    // Stores mot_down as true and mot_time as empty under the FLAG preferences,
                    // then shows the message; only the confirm button acts, opening LoginActivity.
                    case 41:
                        // 弹出提示框
                        if (waitDialog != null) waitDialog.cancel();
                        SharedPreferences sp = getSharedPreferences("FLAG", MODE_PRIVATE);
                        SharedPreferences.Editor editor = sp.edit();
                        LogModel.d(TAG, "mot_down:" + true);
                        editor.putBoolean("mot_down", true);
                        editor.putString("mot_time", "");
                        editor.apply();
                        AlertDialogs.show(activity, LogModel.getMsg(msg), getString(R.string.confirm), null, new AlertDialogs.DialogCallback() {
                            @Override
                            public void clickPositive() {
                                Intent intent = new Intent(activity, LoginActivity.class);
                                startActivity(intent);
                            }

                            @Override
                            public void clickNegative() {

                            }
                        });
                        break;
                    case 80:
                        if (waitDialog != null) waitDialog.cancel();
                        DialogUtils.showDialog(activity, msg);
                        break;
                    // Unlike 80, this shows the text both as a long toast and in warnText, so it
                    // stays on screen.
                    case 81:
                        if (waitDialog != null) waitDialog.cancel();
                        ToastUtils.showLong(BurnRx66Activity.this, LogModel.getMsg(msg));
                        warnText.setText(YtUtils.getMessageText(msg));
                        break;
                    case 90:
                        ToastUtils.showLong(activity, msg);
                        break;
                }
            } catch (Exception e) {
                LogModel.printLog(TAG, e);
            }
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.activity_fdt1;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fdt1);
        try {
            initView();
            initData2();
            initWorker();
        } catch (Exception e) {
            LogModel.printLog(TAG, e);
            uiHandler.sendMessage(uiHandler.obtainMessage(80, e.toString()));
        }
    }

    private void initView() {
        infoText = findViewById(R.id.tv_info);
        filePathText = findViewById(R.id.tv_filepath);
        warnText = findViewById(R.id.tv_warn);
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.rx66);
        startButton = findViewById(R.id.bt_start);
        StyleUtils.changeButton(startButton, 11);
        startButton.setOnClickListener(this);
        progressLayout = findViewById(R.id.ll_pb);
        progressBar = findViewById(R.id.pb);
        nameText = findViewById(R.id.tv_name);
        valueText = findViewById(R.id.tv_value);
    }

    /**
     * Volatile because it is read and written on the worker thread; a second start during a burn
     * only shows a retry toast.
     */
    private volatile boolean busy = false;
    private long lastActionTime = 0;
    /**
     * Gate for pollTask: while true, ticks do nothing. It starts true, is cleared only by code 24,
     * and is set again by verification, by errors, by the non-U40 branch or by onDestroy.
     */
    private boolean stopped = true;
    /**
     * Holds the text "null", not a null reference, until a read succeeds; if a read fails, that
     * text is what the dialog shows.
     */
    private String readVersion = "null";
    /**
     * While stopped is false, this picks the tick's step: false runs prepareDevice, true runs
     * verifyVersion.
     */
    private boolean burnStarted;

    /**
     * Runs on the worker thread. Any exception from the four controller steps skips the rest and
     * goes up to the worker handler, which shows it with code 90.
     */
    private void burnFirmware() throws Exception {
        if (busy) {
            Toast.makeText(this, getString(R.string.retry_later), Toast.LENGTH_SHORT).show();
            return;
        }
        busy = true;
        try {
            // Only phases 101, 201, 202 and 203 reach the screen; any other phase value is
            // ignored.
            BurnController controller = new BurnController(activity, new BurnController.ProgressListener() {
                @Override
                public void onProgress(int phase, int percent) {
                    switch (phase) {
                        case 101:
                            uiHandler.sendMessage(uiHandler.obtainMessage(20, percent));
                            break;
                        case 201:
                            uiHandler.sendMessage(uiHandler.obtainMessage(21, percent));
                            break;
                        case 202:
                            uiHandler.sendMessage(uiHandler.obtainMessage(22, percent));
                            break;
                        case 203:
                            uiHandler.sendMessage(uiHandler.obtainMessage(23, percent));
                            break;
                    }
                }
            });
            // Each step's time in milliseconds is logged as "l,<ms>", followed by the total
            // measured from start.
            long l1, l2;
            l1 = System.currentTimeMillis();
            long start = l1;
            controller.loadFirmware(firmwarePath);
            l2 = System.currentTimeMillis();
            LogModel.i(TAG, "l," + (l2 - l1));
            l1 = l2;
            controller.runHandshake();
            l2 = System.currentTimeMillis();
            LogModel.i(TAG, "l," + (l2 - l1));
            l1 = l2;
            controller.sendCodeRecords();
            l2 = System.currentTimeMillis();
            LogModel.i(TAG, "l," + (l2 - l1));
            l1 = l2;
            controller.verifyChecksum();
            l2 = System.currentTimeMillis();
            LogModel.i(TAG, "l," + (l2 - l1));
            LogModel.i(TAG, "l," + (l2 - start));
            uiHandler.sendMessage(uiHandler.obtainMessage(24, startButton.getText().toString() + getString(R.string.successful)));
        } finally {
            // Runs even when a step throws, so a failed burn does not block the next start.
            busy = false;
        }
    }

    /**
     * Called from the timer thread. It returns normally on success, which lets pollTask set
     * burnStarted so the next tick verifies instead.
     */
    private void prepareDevice() throws Exception {
        if ("MPUA/U40".equals(deviceModel)) {
            // Switches the link to 57600 baud with even parity, then waits 100 ms before syncing
            // and storing the manufacturer code on the application.
            new SerialModel(this).change(SerialModel.BPS_57600E81);
            Thread.sleep(100);
            DeviceCommand.syncAfterReset();
            Thread.sleep(10);
            String mfgCode = Y15Model.readMfgCode();
            MyApplication.getInstance().setManufacturer(mfgCode);
        } else {
            // Any other model only waits 8 seconds, then stops polling and reports success without
            // reading the device.
            Thread.sleep(8000);
            stopped = true;
            uiHandler.sendMessage(uiHandler.obtainMessage(80, startButton.getText().toString() + getString(R.string.successful)));
        }
    }

    /**
     * Waits 2 s, then tries up to 3 times to sync and read the "name" value from
     * Y15Model.readInvInfo(true). It stops at the first success; a failed try is logged and the
     * next one begins.
     */
    private void verifyVersion() throws InterruptedException {
        Thread.sleep(2000);
        readVersion = "null";
        if ("MPUA/U40".equals(deviceModel)) {
            // 获取版本
            for (int attempt = 0; attempt < 3; attempt++) {
                try {
                    DeviceCommand.syncAfterReset();
                    Thread.sleep(10);
                    String mfgCode = Y15Model.readMfgCode();
                    MyApplication.getInstance().setManufacturer(mfgCode);
                    readVersion = Y15Model.readInvInfo(true).getString("name");
                    break;
                } catch (Exception e) {
                    LogModel.printLog(TAG, e);
                    if (attempt + 1 >= 3) {
                        break;
                    }
                }
            }
        }
        Thread.sleep(100);
        // Set before the result is checked, so polling ends after this tick whatever was read.
        stopped = true;
        // Only an exact match counts as success; any other value, including the "null" left after
        // 3 failed tries, is shown with a request to burn again.
        if (readVersion.equals("INVSG1R00.00.0")) {
            stopped = true;
            uiHandler.sendMessage(uiHandler.obtainMessage(80, startButton.getText().toString() + getString(R.string.successful)));
        } else if (readVersion != null) {
            uiHandler.sendMessage(uiHandler.obtainMessage(80, "读取版本：" + readVersion + "\n 请重新烧录"));
        }
    }

    /**
     * java.util.Timer runs ticks one at a time on its own thread, so the long sleeps in the steps
     * delay later ticks rather than overlapping them.
     */
    TimerTask pollTask = new TimerTask() {
        @Override
        public void run() {
            if (!stopped) {
                LogModel.i(TAG, "isStop:" + stopped);
                if (burnStarted) {
                    try {
                        verifyVersion();
                    } catch (Exception e) {
                        stopped = true;
                        uiHandler.sendMessage(uiHandler.obtainMessage(80, e.toString()));
                    }
                } else {
                    try {
                        // If this throws, burnStarted stays false and the next tick tries
                        // prepareDevice again; polling is not stopped.
                        prepareDevice();
                        burnStarted = true;
                    } catch (Exception e) {
                        burnStarted = false;
                    }
                }
            }
        }
    };

    /**
     * Runs on the worker thread for message 1. A connected port is switched to 9600 baud with no
     * parity before burning; otherwise the device picker opens.
     */
    private void connectAndBurn() {
        try {
            SerialModel sm = new SerialModel(activity);
            ISerialPort serialPort = MyApplication.getInstance().getSerialPort();
            if (serialPort != null && serialPort.getConnectionStatus()) {
                sm.change(SerialModel.BPS_9600N81);
                burnFirmware();
            } else {
                // Posted to the main thread because the launcher starts an activity; the "eltype"
                // extra passes the 9600N81 setting to the picker.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Intent serverIntent = new Intent(BurnRx66Activity.this, DeviceListActivity.class);
                        serverIntent.putExtra("eltype", SerialModel.BPS_9600N81);
                        launcher.launch(serverIntent);
                    }
                });
            }
        } catch (Exception e) {
            LogModel.printLog(TAG, e);
            uiHandler.sendMessage(uiHandler.obtainMessage(80, e.toString()));
        }
    }

    /**
     * The timer starts here, but its ticks do nothing while stopped is still true. filePath holds
     * the step-guide HTML shown in infoText, and versionTitle becomes the wait dialog's message in
     * code 25.
     */
    private void initData2() {
        try {
            pollTimer = new Timer();
            pollTimer.schedule(pollTask, 1000, 1000);
            deviceModel = "MPUA/U40";
            filePath = FdtTips.getStepGuide(23, "");
            versionTitle = FdtTips.getWarningTip(23, "");
            if (!TextUtils.isEmpty(filePath))
                infoText.setText(HtmlText.fromHtml(filePath));
        } catch (Exception e) {
            LogModel.printLog(TAG, e);
        }
    }

    private void initWorker() {
        // A single looper thread handles messages 1 and 2 one at a time, so two burns never run at
        // once on this thread.
        workerThread = new HandlerThread("thread");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Returns false in every case, so the handler's own handleMessage also runs;
                // exceptions are shown as a toast through code 90.
                if (isFinishing()) return false;
                try {
                    switch (msg.what) {
                        case 1:
                            connectAndBurn();
                            break;
                        case 2:
                            burnFirmware();
                            break;
                    }
                } catch (Exception e) {
                    LogModel.printLog(TAG, e);
                    uiHandler.sendMessage(uiHandler.obtainMessage(90, e.toString()));
                }
                return false;
            }
        });
    }

    /**
     * Registered as a field initializer, so registration happens while the activity is created,
     * before it starts. On RESULT_OK, message 2 goes straight to burnFirmware and skips the
     * connection check in connectAndBurn.
     */
    private final ActivityResultLauncher launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            if (result.getResultCode() == Activity.RESULT_OK) {
                LogModel.i(TAG, "launcher");
                workerHandler.sendMessage(workerHandler.obtainMessage(2));
            }
        }
    });

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.bt_start) {
            warnText.setText("");
            // Clears any earlier result text and hands the work to the worker thread, so the main
            // thread never blocks on the serial port.
            workerHandler.sendMessage(workerHandler.obtainMessage(1));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Set before the timer is cancelled, so a tick already running skips any later steps gated
        // on it. quit also drops worker messages still waiting.
        stopped = true;
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer = null;
        }
        if (workerThread != null) workerThread.quit();
    }
}
