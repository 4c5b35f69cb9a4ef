/*
 * Runs a two-stage job on a serial-connected device: a check that reads and saves a snapshot of
 * device memory, then a firmware burn followed by a version readback. Button clicks post numbered
 * messages to a worker HandlerThread, which runs connectDevice, verifyMpu or flashFirmware. Those
 * methods post numbered messages back to uiHandler on the main looper, which updates progress
 * views, dialogs and the button. A Timer ticks once a second and, guided by the shared running and
 * step fields, either shows elapsed burn time or, after a burn, reads the manufacturer code and
 * then the version. The button text picks the stage: it starts as 校验 and becomes 烧录 only once
 * verifyMpu reaches message 201.
 */
package com.garrilin.yt.activity.firmware;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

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

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import app.burn.FlashBurner;
import app.comm.DeviceCommand;
import app.device.HtmlText;
import app.device.Y15Model;
import app.device.YtUtils;
import dialog.AlertDialogs;

/**
 * Screen that runs the check-then-burn sequence; every view update goes through uiHandler, and all
 * serial work runs on the worker thread or the Timer thread.
 */
public class BurnGD32_407Activity extends LocalMainActivity implements View.OnClickListener {
    private TextView infoText;
    private TextView filePathText;

    private TextView warnText;
    private LinearLayout progressLayout;
    private ProgressBar progressBar;
    private TextView stepNameText;
    private TextView progressValueText;
    private TextView timeText;

    private Button startButton;
    private String firmwarePath;
    /**
     * Set only in initState; initModel and readVersion do serial work only when it equals
     * "MPUA/U8".
     */
    private String model;////设备型号
    /**
     * Read from the device in verifyMpu; it names the snapshot file mfgCode.txt that verifyMpu
     * writes and that message 82 deletes after a successful burn.
     */
    private String mfgCode;

    /**
     * warningTip is the body of the completion dialog (message 25), and stepGuide is rendered as
     * HTML into infoText.
     */
    private String warningTip;
    private String stepGuide;

    private HandlerThread handlerThread;
    /**
     * Handler on handlerThread's looper; it runs messages 1, 2 and 3 one at a time, so a check and
     * a burn never overlap.
     */
    private Handler workHandler;

    private Timer pollTimer;

    private boolean started = false;
    /**
     * In poll step 2, false makes the next tick run initModel and true makes it run readVersion;
     * message 24 resets it to false.
     */
    private boolean initialized;
    /**
     * Chooses the burn path (block size 240 with connect/send/verify/init, or 512 with
     * writeProtectedData) and the baud setting used in connectDevice.
     */
    private boolean fastMode = true;

    private DialogWait2 progressDialog;

    /**
     * Main-thread message sink: 20–23 and 26 show progress percentages, 24/25 finish a burn, 30/31
     * lock and unlock the button, 80/81/90 report messages, 82 removes the snapshot, and 201 ends
     * the check stage.
     */
    final Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Skips updates once the activity is closing, so no views or dialogs are touched
            // during teardown.
            if (isFinishing()) {
                return;
            }

            try {
                switch (msg.what) {
                    case 20:
                        progressLayout.setVisibility(View.VISIBLE);
                        // obj carries a boxed percentage; if it is not numeric, parseInt throws
                        // and the catch at the bottom only logs it.
                        int s20 = Integer.parseInt(msg.obj.toString());
                        stepNameText.setText(R.string.fdt_parse);
                        progressBar.setProgress(s20);
                        progressValueText.setText(s20 + "%");
                        break;
                    case 21:
                        progressLayout.setVisibility(View.VISIBLE);
                        int s21 = Integer.parseInt(msg.obj.toString());
                        stepNameText.setText(R.string.pdt_prepare);
                        progressBar.setProgress(s21);
                        progressValueText.setText(s21 + "%");
                        break;
                    // Cases 22 and 23 do not make the progress layout visible; they rely on 20 or
                    // 21 having done so, and flashFirmware posts 20 with 0 before burning.
                    case 22:
                        int s22 = Integer.parseInt(msg.obj.toString());
                        stepNameText.setText(R.string.fdt_burn);
                        progressBar.setProgress(s22);
                        progressValueText.setText(s22 + "%");
                        break;
                    case 23:
                        int s23 = Integer.parseInt(msg.obj.toString());
                        stepNameText.setText(R.string.fdt_verify);
                        progressBar.setProgress(s23);
                        progressValueText.setText(s23 + "%");
                        break;
                    case 24:
                        // An empty manufacturer means no code was recorded, so the user is told to
                        // reburn the parameter file on the spec import page; otherwise the normal
                        // update text is shown.
                        if (MyApplication.getInstance().getManufacturer().equals("")) {
                            warnText.setText("程式烧录完成，请到仕样导入页面重新烧录参数档");
                        } else {
                            warnText.setText(R.string.update_ok);
                        }
                        progressBar.setProgress(100);
                        progressValueText.setText(100 + "%");
                        // Setting step 2 with initialized false means the next poll tick runs
                        // initModel, and a later tick runs readVersion.
                        initialized = false;// For read version
                        running = true;
                        step = 2;
                        uiHandler.sendMessage(uiHandler.obtainMessage(25));
                        Toast.makeText(BurnGD32_407Activity.this, R.string.update_ok, Toast.LENGTH_SHORT).show();
                        break;
                    case 25:
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        // Any earlier dialog is dismissed first so that only one completion dialog
                        // exists at a time.
                        progressDialog = new DialogWait2.DialogWait2Builder(activity)
                                .setTitle("烧录完毕")
                                .setMessage(warningTip)
                                .create();
                        // Dismissing sets running false, which stops the poll task; if the user
                        // closes the dialog before the readback, the version is never read.
                        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                running = false;
                            }
                        });
                        progressDialog.setCancelable(true);
                        progressDialog.show();
                        progressDialog.applyWindowLayout(activity);
                        break;
                    case 26:
                        progressLayout.setVisibility(View.VISIBLE);
                        int s26 = Integer.parseInt(msg.obj.toString());
                        stepNameText.setText(R.string.fdt_check);
                        progressBar.setProgress(s26);
                        progressValueText.setText(s26 + "%");
                        break;
                    // 30 and 31 bracket a burn: flashFirmware posts 30 before starting and 31 from
                    // its finally block, and 11 is the same style code initView applies to the
                    // enabled button.
                    case 30:
                        startButton.setEnabled(false);
                        StyleUtils.changeButton(startButton, 10);
                        break;
                    case 31:
                        startButton.setEnabled(true);
                        StyleUtils.changeButton(startButton, 11);
                        break;
                    case 41:
                        if (progressDialog != null) {
                            progressDialog.cancel();
                        }
                        // Stores mot_down as true and clears mot_time in the FLAG preferences
                        // before showing the alert; confirming it opens LoginActivity.
                        SharedPreferences sp = getSharedPreferences("FLAG", MODE_PRIVATE);
                        SharedPreferences.Editor editor = sp.edit();
                        LogModel.d("YT**BurnGD32Activity", "mot_down:" + "true");
                        editor.putBoolean("mot_down", true);
                        editor.putString("mot_time", "");

                        editor.apply();
                        AlertDialogs.show(activity, LogModel.getMsg(msg), getString(R.string.confirm), null,
                                new AlertDialogs.DialogCallback() {
                                    @Override
                                    public void clickPositive() {
                                        Intent intent = new Intent(activity, LoginActivity.class);//返回登录界面
                                        startActivity(intent);
                                    }

                                    @Override
                                    public void clickNegative() {
                                    }
                                });
                        break;
                    // The message object goes straight into a dialog; this carries errors and the
                    // version readback.
                    case 80:
                        if (progressDialog != null) {
                            progressDialog.cancel();
                        }
                        DialogUtils.showDialog(activity, msg);
                        break;
                    // Shows the text both as a toast and in warnText, so it stays on screen after
                    // the toast fades; verifyMpu uses this when the code read fails.
                    case 81:
                        if (progressDialog != null) {
                            progressDialog.cancel();
                        }
                        ToastUtils.showLong(BurnGD32_407Activity.this, LogModel.getMsg(msg));
                        warnText.setText(YtUtils.getMessageText(msg));
                        break;
                    case 82:
                        if (progressDialog != null) {
                            progressDialog.cancel();
                        }
                        // Removing mfgCode.txt after a burn means the next check reads device
                        // memory again instead of jumping straight to message 201.
                        String strFileName = activity.getFilesDir() + mfgCode + ".txt";
                        File file = new File(activity.getFilesDir(), mfgCode + ".txt");
                        if (file.exists()) {
                            boolean result = file.delete();
                            strFileName = mfgCode + ".txt,delete" + result;
                        }
                        // deleteFile is also called with a name made from mfgCode followed by
                        // "txt", with no dot.
                        activity.deleteFile(mfgCode + "txt");//删除之前的内容
                        break;
                    case 90:
                        ToastUtils.showLong(activity, msg);
                        break;
                    // Ends the check stage: the dialog tells the user to power off the MPU, set
                    // DIP SW1 to ON, power it back on and press burn; the new label makes onClick
                    // send message 2.
                    case 201:
                        DialogUtils.showDialog(activity, "MPU校验完毕，MPU关电，DIP SW1拨ON后上电，点击烧录");
                        startButton.setText("烧录");
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                LogModel.printLog("YT**BurnGD32Activity", e);
            }
        }
    };

    // Verifies the MPU again once a device has been picked
    private final ActivityResultLauncher<Intent> deviceLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // Only RESULT_OK posts the check; if the picker is cancelled, the button stays
                    // on 校验 and no work is queued.
                    if (result.getResultCode() == RESULT_OK) {
                        LogModel.i("YT**BurnGD32Activity", "launcher");
                        workHandler.sendMessage(workHandler.obtainMessage(3));
                    }
                }
            });

    private void initView() {
        infoText = (TextView) findViewById(R.id.tv_info);
        filePathText = (TextView) findViewById(R.id.tv_filepath);
        warnText = (TextView) findViewById(R.id.tv_warn);
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.GD32_470);
        startButton = (Button) findViewById(R.id.bt_start);
        // This label is the state key that onClick compares against, so it must match the literal
        // there.
        startButton.setText("校验");
        StyleUtils.changeButton(startButton, 11);
        startButton.setOnClickListener(this);
        progressLayout = (LinearLayout) findViewById(R.id.ll_pb);
        progressLayout.setVisibility(View.GONE);
        progressBar = (ProgressBar) findViewById(R.id.pb);
        stepNameText = (TextView) findViewById(R.id.tv_name);
        progressValueText = (TextView) findViewById(R.id.tv_value);
        timeText = (TextView) findViewById(R.id.tv_time);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_fdt_gd32;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_start:
                // Exact string comparisons choose the work: 校验 sends message 1 (connect, then
                // check) and 烧录 sends message 2 (burn); any other label does nothing.
                if (startButton.getText().toString().equals("校验")) {
                    Message message = workHandler.obtainMessage(1);
                    workHandler.sendMessage(message);
                } else if (startButton.getText().toString().equals("烧录")) {
                    warnText.setText("");
                    Message message = workHandler.obtainMessage(2);
                    workHandler.sendMessage(message);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Set for the length of a burn; a burn request that arrives while it is true only shows a
     * retry toast.
     */
    private volatile boolean busy = false;
    private long lastTime = 0;

    /**
     * Runs on the worker thread and blocks it for the whole burn; progress reaches the UI through
     * the listener, and the result is reported as messages 82 then 24 on success, or 80 on
     * failure.
     */
    private void flashFirmware() {
        if (busy) {
            Toast.makeText(BurnGD32_407Activity.this, getString(R.string.retry_later), Toast.LENGTH_SHORT).show();
            return;
        }
        busy = true;
        uiHandler.sendMessage(uiHandler.obtainMessage(30));
        uiHandler.sendMessage(uiHandler.obtainMessage(20, 0));
        try {
            running = true;
            // Step 1 makes the poll task show elapsed seconds from startTime while the burn runs.
            step = 1;
            // The burn runs at 115200 baud with even parity, while the check and readback use
            // 57600.
            new SerialModel(BurnGD32_407Activity.this).change(SerialModel.BPS_115200E81);
            startTime = System.currentTimeMillis();

            // Maps burner step codes to UI messages: 101→20 parse, 201→21 prepare, 202→22 burn and
            // 203→23 verify; other codes are ignored.
            FlashBurner flashBurner = new FlashBurner(activity, new FlashBurner.ProgressListener() {
                @Override
                public void onProgress(int step, int percentage) {
                    switch (step) {
                        case 101:
                            uiHandler.sendMessage(uiHandler.obtainMessage(20, percentage));
                            break;
                        case 201:
                            uiHandler.sendMessage(uiHandler.obtainMessage(21, percentage));
                            break;
                        case 202:
                            uiHandler.sendMessage(uiHandler.obtainMessage(22, percentage));
                            break;
                        case 203:
                            uiHandler.sendMessage(uiHandler.obtainMessage(23, percentage));
                            break;
                    }
                }
            });
            // The timestamps are only logged, to time each phase; they do not affect the flow.
            long l1 = System.currentTimeMillis(), l2, l3, l4;
            if (fastMode) {
                flashBurner.loadAndBurn(firmwarePath, 240);
                l2 = System.currentTimeMillis();
                LogModel.i("YT**BurnGD32Activity", "L1," + (l2 - l1));
                flashBurner.connectChip();
                l3 = System.currentTimeMillis();
                LogModel.i("YT**BurnGD32Activity", "L2," + (l3 - l2));
                flashBurner.sendFirmware();
                l4 = System.currentTimeMillis();
                LogModel.i("YT**BurnGD32Activity", "L3," + (l4 - l3));
                flashBurner.verifyFlash();
                flashBurner.initDevice();
                long l5 = System.currentTimeMillis();
                LogModel.i("YT**BurnGD32Activity", "L4," + (l5 - l4));
                LogModel.i("YT**BurnGD32Activity", "L," + (l5 - l1));
            } else {
                flashBurner.loadAndBurn(firmwarePath, 512);
                l2 = System.currentTimeMillis();
                LogModel.i("YT**BurnGD32Activity", "L11," + (l2 - l1));
                flashBurner.writeProtectedData();
                l4 = System.currentTimeMillis();
                LogModel.i("YT**BurnGD32Activity", "L21," + (l4 - l2));
            }
            // 82 is queued before 24, so the snapshot file is removed before the completion dialog
            // appears; neither handler reads the text carried in obj.
            uiHandler.sendMessage(uiHandler.obtainMessage(82, startButton.getText().toString() + getString(R.string.successful)));
            uiHandler.sendMessage(uiHandler.obtainMessage(24, startButton.getText().toString() + getString(R.string.successful)));
        } catch (Exception e) {
            LogModel.printLog("YT**BurnGD32Activity", e);
            uiHandler.sendMessage(uiHandler.obtainMessage(80, e.toString() + getString(R.string.enter) + getString(R.string.fdt_failed) + getString(R.string.enter) + getString(R.string.reset_try_again)));

        } finally {
            // 恢复按钮状态
            uiHandler.sendMessage(uiHandler.obtainMessage(31));
            // Cleared in finally, so a failed burn can be retried.
            busy = false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fdt_gd32);

        // Keeps the screen awake during a burn or memory read that can take a long time.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        try {
            // initView must run first because initState writes to infoText; if anything throws
            // here, the error is shown through message 80.
            initView();
            initState();
            initWorker();
        } catch (Exception e) {
            LogModel.printLog("YT**BurnGD32Activity", e);
            uiHandler.sendMessage(uiHandler.obtainMessage(80, e.toString()));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops the poll work and its timer, and quits the worker looper, which drops any queued
        // messages.
        running = false;
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer = null;
        }
        if (handlerThread != null) {
            handlerThread.quit();
        }
    }

    /**
     * Called from poll step 2 after a burn: it waits 100 ms after switching to 57600 baud, syncs,
     * then stores the manufacturer code; an exception leaves initialized false, so the next tick
     * tries again.
     */
    private void initModel() throws Exception {
        if ("MPUA/U8".equals(model)) {
            SerialModel serialModel = new SerialModel(BurnGD32_407Activity.this);
            serialModel.change(SerialModel.BPS_57600E81);

            Thread.sleep(100);

            DeviceCommand.syncAfterReset();
            Thread.sleep(10);
            String code = Y15Model.readMfgCode();
            MyApplication.getInstance().setManufacturer(code);
        }
    }

    /**
     * Shared by the worker, main and Timer threads; while it is false, poll ticks do nothing.
     */
    private boolean running = false;
    /**
     * Holds the literal text "null" when no version could be read, and that text is what the
     * dialog shows.
     */
    private String version = "null";
    private void readVersion() throws Exception {
        int a = 0;
        SerialModel serialModel = new SerialModel(BurnGD32_407Activity.this);
        serialModel.change(SerialModel.BPS_57600E81);

        // Waits one second after the baud change before talking to the device.
        Thread.sleep(1000);
        version = "null";

        if ("MPUA/U8".equals(model)) {
            // Up to three attempts
            while (true) {
                try {
                    DeviceCommand.syncAfterReset();
                    Thread.sleep(10);
                    String code = Y15Model.readMfgCode();
                    MyApplication.getInstance().setManufacturer(code);
                    String str = Y15Model.readH8Info(true).getString("name");
                    // Keeps characters 5 to 13 of the name's first 14 characters, which gives 9
                    // characters; a name shorter than 14 characters throws and counts as a failed
                    // attempt.
                    version = str.substring(0, 14).substring(5);
                    break;
                } catch (Exception e) {
                    LogModel.printLog("YT**BurnGD32Activity", e);
                    if (++a >= 3) {
                        break;
                    }
                }
            }

        }

        Thread.sleep(100);
        // Clearing running stops further ticks, so the version is read and shown only once per
        // burn.
        running = false;
        // The version is shown even if all attempts failed, in which case it is "null".
        uiHandler.sendMessage(uiHandler.obtainMessage(80, "读取版本：" + version));
    }

    private long startTime = 0;
    /**
     * 0 means idle, 1 means a burn is in progress (elapsed time shown) and 2 means after a burn
     * (init, then version read).
     */
    private int step = 0;
    /**
     * Runs on the Timer thread once a second; views are updated only through uiHandler, and in
     * step 2 the serial work blocks this thread until it returns.
     */
    TimerTask pollTask = new TimerTask() {
        @Override
        public void run() {
            if (!running) {
                return;
            }

            switch (step) {
                case 1:
                    // Whole seconds since startTime, truncated; for example, 65,400 ms shows 65 s.
                    int elapsed = (int) ((System.currentTimeMillis() - startTime) / 1000);
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            timeText.setText(elapsed + " s");
                        }
                    });
                    break;
                case 2:
                    if (initialized) {
                        try {
                            readVersion();
                        } catch (Exception e) {
                            // Keeps running true so the next tick calls readVersion again, after
                            // showing the error.
                            running = true;
                            uiHandler.sendMessage(uiHandler.obtainMessage(80, e.toString()));
                        }
                    } else {
                        try {
                            initModel();
                            initialized = true;
                        } catch (Exception e) {
                            initialized = false;
                        }
                    }
                    break;
                default:
                    break;

            }
        }
    };

    /**
     * If a port is already connected, sets the baud and queues the check; otherwise it opens the
     * device picker, whose OK result queues the same message 3.
     */
    private void connectDevice() {
        try {
            // The same value is used to reconfigure the open port and is passed to the picker as
            // the "eltype" extra.
            int elType = fastMode ? SerialModel.BPS_57600E81 : SerialModel.BPS_115200N81;
            SerialModel serialModel = new SerialModel(activity);

            ISerialPort serialPort = MyApplication.getInstance().getSerialPort();
            // 判断是否已经连接，必须检查serialPort是否为null
            if (serialPort != null && serialPort.getConnectionStatus()) {
                serialModel.change(elType);
                Message message = workHandler.obtainMessage(3);
                workHandler.sendMessage(message);
            } else {
                // The launcher is called on the main thread, so the picker is started through
                // uiHandler instead of from the worker.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(BurnGD32_407Activity.this, DeviceListActivity.class);
                        intent.putExtra("eltype", elType);
                        deviceLauncher.launch(intent);
                    }
                });
            }
        } catch (Exception e) {
            LogModel.printLog("YT**BurnGD32Activity", e);
            uiHandler.sendMessage(uiHandler.obtainMessage(80, e.toString()));
        }
    }

    private void initState() {
        try {
            pollTimer = new Timer();
            // First tick after 1 s, then every 1 s for the life of the activity; ticks do nothing
            // until running becomes true.
            pollTimer.schedule(pollTask, 1000, 1000);

            model = "MPUA/U8";

            stepGuide = FdtTips.getStepGuide(21, "");
            warningTip = FdtTips.getWarningTip(21, "");

            if (!TextUtils.isEmpty(stepGuide)) {
                infoText.setText(HtmlText.fromHtml(stepGuide));
            }
        } catch (Exception e) {
            LogModel.printLog("YT**BurnGD32Activity", e);
        }
    }

    /**
     * Any exception from the three tasks is turned into a message 90 toast, so the worker thread
     * keeps running after a failed task.
     */
    private void initWorker() {
        handlerThread = new HandlerThread("thread");
        handlerThread.start();
        workHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                if (isFinishing()) return false;

                try {
                    switch (message.what) {
                        case 3:
                            verifyMpu();
                            break;
                        case 2:
                            flashFirmware();
                            break;
                        case 1:
                            connectDevice();
                            break;
                    }
                } catch (Exception e) {
                    LogModel.printLog("YT**BurnGD32Activity", e);
                    uiHandler.sendMessage(uiHandler.obtainMessage(90, e.toString()));
                }

                return false;
            }
        });
    }

    /**
     * Check stage: reads the manufacturer code, and on success either reuses an existing
     * mfgCode.txt snapshot or reads 88 blocks of device memory into it, then posts 201 to unlock
     * burning.
     */
    private void verifyMpu() throws Exception {
        SerialModel serialModel = new SerialModel(BurnGD32_407Activity.this);

        serialModel.change(SerialModel.BPS_57600E81);
        Thread.sleep(100);

        DeviceCommand.syncAfterReset();
        Thread.sleep(10);
        // Clearing the manufacturer first means a failed read leaves it empty, which message 24
        // later checks.
        MyApplication.getInstance().setManufacturer("");
        try
        {
            mfgCode = Y15Model.readMfgCode();
            MyApplication.getInstance().setManufacturer(mfgCode);
        }
        catch(Exception e)
        {
            // On failure the user is warned about parameter loss and the method returns before
            // 201, so the button stays on 校验.
            uiHandler.sendMessage(uiHandler.obtainMessage(81, "参数校验失败，若继续烧录将导致参数丢失，请确认DIPSW是否全部拨OFF"));
            return;
        }

        File aaa = new File(this.getFilesDir(),mfgCode+".txt");
        // If a snapshot for this code already exists, the memory read is skipped and burning is
        // unlocked at once.
        if (aaa.exists())
        {
            uiHandler.sendMessage(uiHandler.obtainMessage(201));
            return;
        }else
        {
            StringBuilder srcString=new StringBuilder();
            // 24 blocks of 128 bytes from 0x20030000, which is 3072 bytes ending at 0x20030BFF.
            int startAddr = 0x20030000;
            int percent=0;
            for (int i = 0; i < 24; i+=1) {
                // The address is formatted as 8 hex digits and parsed back to a long; for example,
                // i = 1 gives "20030080".
                String length = String.format("%08X", startAddr + i * 128);
                String result = DeviceCommand.readData(Long.parseLong(length, 16), 128);
                // The reply is taken as hex text: the first 6 characters are skipped and the next
                // 256 characters hold the 128 data bytes, so a shorter reply throws.
                srcString.append(result.substring(6, 6 + 128 * 2));

                String readInfo = "read:" + String.format("%08X", startAddr + i * 128) + "==>" + (result.substring(6, 6 + 128 * 2));
                // Progress counts all 88 blocks (24 + 64); for example, percent 44 shows 50, the
                // int cast makes the last block show 98, and a final 100 is sent after the loops.
                uiHandler.sendMessage(uiHandler.obtainMessage(26, (int) ((percent*1.0f/88)*100)));
                percent++;
            }
            startAddr = 0x00800000;
            // 64 blocks of 128 bytes from 0x00800000 (8192 bytes); each block read is followed by
            // a 20 ms pause, a 1-byte read at the start address whose result is discarded, and
            // another 20 ms pause.
            for (int i = 0; i < 64; i++) {
                String result = DeviceCommand.readData(i * 128L + startAddr, 128);
                TimeUnit.MILLISECONDS.sleep(20);
                DeviceCommand.readData(startAddr, 1);
                TimeUnit.MILLISECONDS.sleep(20);
                String readInfo = "read:" + String.format("%08X", (startAddr + i * 128)) + "==>" + (result.substring(6, 6 + 128 * 2));
                uiHandler.sendMessage(uiHandler.obtainMessage(26, (int) ((percent*1.0f/88)*100)));
                percent++;
                srcString.append(result.substring(6, 6 + 128 * 2));
            }

            // 及时关闭流
            FileOutputStream outputStream = null;
            try {
                // The snapshot is stored as one hex string of 88 × 256 = 22,528 characters in
                // private storage; an IOException is only printed, and burning is still unlocked
                // afterwards.
                outputStream = this.openFileOutput(mfgCode+".txt",
                        MODE_PRIVATE);
                outputStream.write(srcString.toString().getBytes());
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            uiHandler.sendMessage(uiHandler.obtainMessage(26, 100));
            uiHandler.sendMessage(uiHandler.obtainMessage(201));
            return;
        }
    }


}
