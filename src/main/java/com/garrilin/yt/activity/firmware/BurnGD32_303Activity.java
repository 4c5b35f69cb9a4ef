/*
 * Screen that programs a GD32 chip over a serial link and can also import safety-board parameters.
 * Clicks post numbered messages to burnHandler, which runs on its own HandlerThread so serial work
 * stays off the main thread. That work posts numbered messages back to uiHandler, which makes
 * every view change. If no serial port is connected, DeviceListActivity is opened first, and its
 * OK result re-queues the work. A Timer ticks every second and reads the shared running and stage
 * flags, first to show elapsed burn time and then to report success.
 */
package com.garrilin.yt.activity.firmware;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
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
import com.garrilin.ytsmartopen.R;

import java.util.Timer;
import java.util.TimerTask;

import app.burn.Gd32Programmer;
import app.database.UniversalDataStore;
import app.device.HtmlText;
import app.device.YessModel;
import app.device.YtUtils;

public class BurnGD32_303Activity extends LocalMainActivity implements View.OnClickListener {


    private TextView infoView, filePathView, warnView;
    private Button startButton;
    private LinearLayout progressLayout;
    private ProgressBar progressBar;
    private TextView nameView;
    private TextView valueView;
    private TextView timeView;
    private boolean done = false;
    private HandlerThread burnThread;
    private Handler burnHandler;
    private boolean officialMode = true;
    private CheckBox officialCheckBox;
    /**
     * Main-thread handler keyed by msg.what. Codes 20 to 23 set the phase name and percentage, 24
     * marks success and queues 25, and 25 shows the completion dialog. Codes 30 and 31 disable and
     * re-enable the start button. Code 41 cancels the wait dialog, 80 shows msg in a dialog, 81
     * shows a toast plus warning text, and 90 shows a long toast.
     */
    final Handler uiHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages from the worker or the timer can still arrive while the activity is
            // closing; they are dropped without touching views.
            if (isFinishing()) return;
            try {
                switch (msg.what) {
                    case 20: {
                        // Only the parse and prepare phases unhide the progress block that
                        // initView hides; the burn and verify phases assume it is already visible.
                        progressLayout.setVisibility(View.VISIBLE);
                        // msg.obj holds the boxed int given to obtainMessage(what, value).
                        // toString and parseInt turn it back into an int, so a value of 37 shows a
                        // 37% bar and the text "37%".
                        int fdtProgress = Integer.parseInt(msg.obj.toString());
                        nameView.setText(R.string.fdt_parse);
                        progressBar.setProgress(fdtProgress);
                        valueView.setText(fdtProgress + "%");
                    }
                    break;
                    case 21: {
                        progressLayout.setVisibility(View.VISIBLE);
                        int m = Integer.parseInt(msg.obj.toString());
                        nameView.setText(R.string.pdt_prepare);
                        progressBar.setProgress(m);
                        valueView.setText(m + "%");
                    }
                    break;
                    case 22: {
                        int p = Integer.parseInt(msg.obj.toString());
                        nameView.setText(R.string.fdt_burn);
                        progressBar.setProgress(p);
                        valueView.setText(p + "%");
                    }
                    break;
                    case 23: {
                        int v = Integer.parseInt(msg.obj.toString());
                        nameView.setText(R.string.fdt_verify);
                        progressBar.setProgress(v);
                        valueView.setText(v + "%");
                    }
                    break;
                    case 24: {
                        warnView.setText(R.string.update_ok);
                        progressBar.setProgress(100);
                        valueView.setText(100 + "%");
                        // Clearing prepared and switching to stage 2 hands the follow-up to the
                        // tick task, which reports success on its next tick while running is still
                        // true.
                        prepared = false;
                        stage = 2;
                        uiHandler.sendMessage(uiHandler.obtainMessage(25));
                        Toast.makeText(BurnGD32_303Activity.this, R.string.update_ok, Toast.LENGTH_SHORT).show();
                    }
                    break;
                    case 30:
                        startButton.setEnabled(false);
                        StyleUtils.changeButton(startButton, 10);
                        break;
                    case 31:
                        startButton.setEnabled(true);
                        StyleUtils.changeButton(startButton, 11);
                        break;
                    case 41:
                        if (waitDialog != null) waitDialog.cancel();
                        break;
                    case 25: {
                        // Any earlier dialog is dismissed and released first, so at most one wait
                        // dialog from this handler is on screen.
                        if (waitDialog != null) {
                            waitDialog.dismiss();
                            waitDialog = null;
                        }
                        waitDialog = new DialogWait2.DialogWait2Builder(activity)
                                .setTitle("烧录完毕")
                                .setMessage(dialogHint)
                                .create();
                        waitDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // Dismissing the completion dialog clears running, so later timer
                                // ticks return at once.
                                running = false;
                            }
                        });
                        waitDialog.setCancelable(true);
                        waitDialog.show();
                        waitDialog.applyWindowLayout(activity);

                    }
                    break;
                    case 80: {
                        if (waitDialog != null) waitDialog.cancel();
                        DialogUtils.showDialog(activity, msg);

                    }
                    break;
                    case 81: {
                        if (waitDialog != null) waitDialog.cancel();
                        ToastUtils.showLong(BurnGD32_303Activity.this, LogModel.getMsg(msg));
                        warnView.setText(YtUtils.getMessageText(msg));
                    }
                    break;
                    case 90:
                        ToastUtils.showLong(activity, msg);
                        break;
                }
            } catch (Exception e) {
                // An exception from any one message is logged here and does not leave
                // handleMessage.
                LogModel.printLog("YT**BurnGD32_303Activity", e);
            }
        }
    };
    private String chipType;
    private boolean running = false;
    private String lastCheckValue = "null";
    /**
     * Tick behaviour: 0 does nothing, 1 shows elapsed seconds during a burn, and 2 reports the
     * result after a successful burn.
     */
    private int stage = 0;
    /**
     * Runs on the Timer's own thread once per second. It never touches views directly and posts
     * every UI change through uiHandler.
     */
    TimerTask tickTask = new TimerTask() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            switch (stage) {
                case 1:
                    // Whole seconds since burnStartMillis, truncated by integer division. For
                    // example, 2999 ms elapsed shows "2 s".
                    int currentSec = (int) ((System.currentTimeMillis() - burnStartMillis) / 1000);
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            timeView.setText(currentSec + " s");
                        }
                    });
                    break;
                case 2:
                    // On the first stage-2 tick prepared is false, so notifySuccess runs and
                    // prepared becomes true. notifySuccess also clears running, so the ticks after
                    // it return early.
                    if (prepared) {
                        try {
                            finishAfterDelay();
                        } catch (Exception e) {
                            running = false;
                            uiHandler.sendMessage(uiHandler.obtainMessage(80, e.toString()));
                        }
                    } else {
                        try {
                            notifySuccess();
                            prepared = true;
                        } catch (Exception e) {
                            // If notifySuccess throws, prepared stays false and running is left as
                            // it was, so the next tick tries again.
                            prepared = false;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };
    private String deviceCode;
    private DialogWait2 waitDialog;
    private Timer timer;
    private String configInfo;
    private String checkValue;
    private String filePath;
    /**
     * Guards startBurn against overlapping runs. It is set at the start of startBurn and cleared
     * in its finally block whatever the outcome; it is volatile because startBurn runs on the
     * worker thread.
     */
    private volatile boolean burning = false;
    private boolean prepared;
    private String dialogHint;
    /**
     * Written when programming begins on the worker and read by the timer thread to compute
     * elapsed seconds.
     */
    private long burnStartMillis = 0;

    /**
     * Stops the tick reporting and shows the start button's label followed by the success text as
     * a long toast.
     */
    private void notifySuccess() {
        running = false;
        uiHandler.sendMessage(uiHandler.obtainMessage(90, startButton.getText().toString() + getString(R.string.successful)));
    }

    /**
     * Waits 100 ms on the timer thread, stops ticking, copies checkValue into lastCheckValue, and
     * posts the success text to the dialog code 80.
     */
    private void finishAfterDelay() throws InterruptedException {
        Thread.sleep(100);
        running = false;
        lastCheckValue = checkValue;
        if (lastCheckValue.equals(lastCheckValue)) {
            uiHandler.sendMessage(uiHandler.obtainMessage(80, startButton.getText().toString() + getString(R.string.successful)));
        }
    }

    /**
     * Runs on the worker for message 1. The connect mode follows officialMode: BPS_57600E81 when
     * it is set, BPS_115200N81 otherwise. With a connected port, it switches to that mode and
     * burns right away on this thread. Without one, it opens the device picker with the mode as
     * the "eltype" extra, and importLauncher re-queues the burn as message 2.
     */
    private void connectAndStartBurn() {
        try {
            int mode;
            if (officialMode) {
                mode = SerialModel.BPS_57600E81;
            } else {
                mode = SerialModel.BPS_115200N81;
            }
            final SerialModel m = new SerialModel(activity);
            ISerialPort sp = MyApplication.getInstance().getSerialPort();
            if (sp != null && sp.getConnectionStatus()) {
                m.change(mode);
                startBurn();
            } else {
                final int finalMode = mode;
                // The picker is started from the main thread through uiHandler rather than from
                // the worker thread this method runs on.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(BurnGD32_303Activity.this, DeviceListActivity.class);
                        intent.putExtra("eltype", finalMode);
                        importLauncher.launch(intent);

                    }
                });
            }
        } catch (Exception e) {
            LogModel.printLog("YT**BurnGD32_303Activity", e);
            // Failures from the connection check or mode switch go to the error dialog, code 80,
            // instead of starting a burn.
            uiHandler.sendMessage(uiHandler.obtainMessage(80, e.toString()));
        }
    }

    /*
      Connects to the device, then imports the safety board parameters.
    */
    private void connectThenImport() {
        // Same connect-or-pick flow as connectAndStartBurn, but always at BPS_57600E81. When
        // connected it queues message 3 on the worker to run the import. The picker's result
        // instead comes back through onActivityResult with request code 1.
        try {
            SerialModel m = new SerialModel(activity);
            ISerialPort sp = MyApplication.getInstance().getSerialPort();
            if (sp != null && sp.getConnectionStatus()) {
                m.change(SerialModel.BPS_57600E81);
                burnHandler.sendMessage(burnHandler.obtainMessage(3));
            } else {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(BurnGD32_303Activity.this, DeviceListActivity.class);
                        intent.putExtra("eltype", SerialModel.BPS_57600E81);
                        startActivityForResult(intent, 1);
                    }
                });
            }
        } catch (Exception e) {
            LogModel.printLog("YT**BurnGD32_303Activity", e);
            uiHandler.sendMessage(uiHandler.obtainMessage(80, e.toString()));
        }
    }

    /*
        Starts the tick timer and shows the chip's info text.
     */
    private void startTimerAndLoadInfo() {
        try {
            timer = new Timer();
            // First tick after 1 s, then every 1 s. tickTask is a single field instance, and a
            // TimerTask can be scheduled only once, so this must run only once per activity.
            timer.schedule(tickTask, 1000, 1000);
            chipType = "GD303";
            // The same key, 22, selects both the step guide shown in infoView and the hint later
            // shown in the completion dialog.
            configInfo = FdtTips.getStepGuide(22, "");
            dialogHint = FdtTips.getWarningTip(22, "");
            // An empty guide leaves infoView with its layout text.
            if (!TextUtils.isEmpty(configInfo)) {
                infoView.setText(HtmlText.fromHtml(configInfo));
            }
        } catch (Exception e) {
            LogModel.printLog("YT**BurnGD32_303Activity", e);
        }
    }

    /* workerThread handles burn task */
    private void initWorkerThread() {
        burnThread = new HandlerThread("thread");
        burnThread.start();
        // Worker message codes: 1 connects and then burns, 2 burns over an already connected port,
        // 3 imports safety-board parameters by calling YessModel.initModel for 0 and then 1, and 4
        // connects and then imports.
        burnHandler = new Handler(burnThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (isFinishing()) return false;
                try {
                    switch (msg.what) {
                        case 1:
                            connectAndStartBurn();
                            break;
                        case 2:
                            startBurn();
                            break;
                        case 3:
                            // The import reports its start as a toast and its end in a dialog. If
                            // initModel throws, the end dialog is skipped and the exception text
                            // is shown as a toast instead.
                            uiHandler.sendMessage(uiHandler.obtainMessage(90, "安全板参数导入中"));
                            YessModel.initModel(0);
                            YessModel.initModel(1);
                            uiHandler.sendMessage(uiHandler.obtainMessage(80, "安全板参数导入完毕"));
                            break;
                        case 4:
                            connectThenImport();
                            break;
                    }
                } catch (Exception e) {
                    LogModel.printLog("YT**BurnGD32_303Activity", e);
                    uiHandler.sendMessage(uiHandler.obtainMessage(90, e.toString()));
                }
                // Returning false also passes the message on to the Handler's own handleMessage,
                // which does nothing for a plain Handler.
                return false;
            }
        });
    }

    private long burnTime = 0;

    /**
     * Registered as a field initializer, because registerForActivityResult must be called before
     * the activity starts. An OK result from the device picker posts message 2, so the burn runs
     * on the worker over the newly connected port.
     */
    private final ActivityResultLauncher<Intent> importLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        LogModel.i("YT**BurnGD32_303Activity", "launcher");
                        burnHandler.sendMessage(burnHandler.obtainMessage(2));
                    }
                }
            });

    private void startBurn() {
        if (burning) {
            Toast.makeText(this, getString(R.string.retry_later), Toast.LENGTH_SHORT).show();
            return;
        }
        burning = true;
        // Code 30 disables the start button, and code 20 with 0 shows the progress block at 0%
        // before any chip traffic.
        uiHandler.sendMessage(uiHandler.obtainMessage(30));
        uiHandler.sendMessage(uiHandler.obtainMessage(20, 0));
        try {
            // Stage 1 makes the tick task show the elapsed time during the burn.
            running = true;
            // Stage 1 is set before burnStartMillis, so a tick landing in between computes from
            // the previous start time for one second at most.
            stage = 1;
            SerialModel model = new SerialModel(BurnGD32_303Activity.this);
            // Programming always switches to BPS_115200E81, whatever mode was used to connect.
            model.change(SerialModel.BPS_115200E81);
            burnStartMillis = System.currentTimeMillis();
            // Progress callbacks are forwarded to uiHandler as codes 20 to 23 with the percentage
            // as obj; any other stage code is ignored.
            Gd32Programmer gh = new Gd32Programmer(activity, new Gd32Programmer.ProgressListener() {
                @Override
                public void onProgress(int stage, int value) {
                    // 101: parse, 201: prepare, 202: burn, 203: verify
                    switch (stage) {
                        case 101:
                            uiHandler.sendMessage(uiHandler.obtainMessage(20, value));
                            break;
                        case 201:
                            uiHandler.sendMessage(uiHandler.obtainMessage(21, value));
                            break;
                        case 202:
                            uiHandler.sendMessage(uiHandler.obtainMessage(22, value));
                            break;
                        case 203:
                            uiHandler.sendMessage(uiHandler.obtainMessage(23, value));
                            break;
                    }
                }
            });
            // The steps run in a fixed order: import, connect, program, then verify and handshake.
            // A throw from any step skips the rest, and each step's duration is logged in
            // milliseconds as L1 to L4 with the total as L.
            long startTime = System.currentTimeMillis();
            if (officialMode) {
                gh.importFirmware(filePath, 240);
                long importEnd = System.currentTimeMillis();
                LogModel.i("YT**BurnGD32_303Activity", "L1," + (importEnd - startTime));
                gh.connectChip();
                long connectEnd = System.currentTimeMillis();
                LogModel.i("YT**BurnGD32_303Activity", "L2," + (connectEnd - importEnd));
                gh.programFlash();
                long programEnd = System.currentTimeMillis();
                LogModel.i("YT**BurnGD32_303Activity", "L3," + (programEnd - connectEnd));
                gh.verifyFlash();
                gh.handshake();
                long endTime = System.currentTimeMillis();
                LogModel.i("YT**BurnGD32_303Activity", "L4," + (endTime - programEnd));
                LogModel.i("YT**BurnGD32_303Activity", "L," + (endTime - startTime));
            } else {
                // Only the official image is programmed here; without it nothing is burned, which
                // is reported as a failure.
                throw new Exception(getString(R.string.fw_official));
            }
            // Reached only when every step returned without throwing; code 24 then moves the tick
            // task to stage 2.
            uiHandler.sendMessage(uiHandler.obtainMessage(24, startButton.getText().toString() + getString(R.string.successful)));
        } catch (Exception e) {
            LogModel.printLog("YT**BurnGD32_303Activity", e);
            // The failure dialog joins the exception text with the enter, failed, and
            // reset-and-try-again strings, in that order.
            uiHandler.sendMessage(uiHandler.obtainMessage(80, e.toString() + getString(R.string.enter) + getString(R.string.fdt_failed) + getString(R.string.enter) + getString(R.string.reset_try_again)));
        } finally {
            // Runs on both success and failure, re-enabling the start button and clearing burning
            // so a later click can start a new burn.
            uiHandler.sendMessage(uiHandler.obtainMessage(31));
            burning = false;
        }
    }

    private void initView() {
        infoView = (TextView) findViewById(R.id.tv_info);
        filePathView = (TextView) findViewById(R.id.tv_filepath);
        warnView = (TextView) findViewById(R.id.tv_warn);
        TextView title = (TextView) findViewById(R.id.tv_title);
        title.setText(R.string.GD32_303);
        startButton = (Button) findViewById(R.id.bt_start);
        StyleUtils.changeButton(startButton, 11);
        startButton.setOnClickListener(this);

        downloadButton = (Button) findViewById(R.id.bt_yess_download);
        StyleUtils.changeButton(downloadButton, 11);
        downloadButton.setOnClickListener(this);
        downloadButton.setVisibility(View.VISIBLE);
        progressLayout = (LinearLayout) findViewById(R.id.ll_pb);
        // The progress block stays hidden until the first parse or prepare progress message
        // arrives.
        progressLayout.setVisibility(View.GONE);
        progressBar = (ProgressBar) findViewById(R.id.pb);
        nameView = (TextView) findViewById(R.id.tv_name);
        valueView = (TextView) findViewById(R.id.tv_value);
        timeView = (TextView) findViewById(R.id.tv_time);
        officialCheckBox = (CheckBox) findViewById(R.id.cb_official);
        // officialMode starts true and changes only through this listener. It chooses the connect
        // mode and decides whether startBurn programs anything at all.
        officialCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    LogModel.i("YT**BurnGD32_303Activity", "official");
                    officialMode = true;
                } else {
                    officialMode = false;
                }
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_fdt_gd32;
    }

    private Button downloadButton;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_start:
                warnView.setText("");
                UniversalDataStore.saveUniversalData("1000", deviceCode, "GD303-" + chipType + ",YT**BurnGD32_303Activity");
                // The click only records usage and queues work; connecting and programming both
                // happen on the worker thread.
                burnHandler.sendMessage(burnHandler.obtainMessage(1));
                break;
            case R.id.bt_yess_download:
                // The download button starts the parameter import flow, message 4, rather than a
                // burn.
                burnHandler.sendMessage(burnHandler.obtainMessage(4));
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fdt_gd32);
        // The screen is kept on while this activity is shown, so a long burn is not interrupted by
        // the display timing out.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        try {
            // Views are looked up before the timer starts because tick tasks write timeView. The
            // worker is created before onCreate returns, so it exists before any click can post to
            // burnHandler.
            initView();
            startTimerAndLoadInfo();
            initWorkerThread();
        } catch (Exception e) {
            LogModel.printLog("YT**BurnGD32_303Activity", e);
            uiHandler.sendMessage(uiHandler.obtainMessage(80, e.toString()));
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 comes only from connectThenImport, so an OK result here continues with
        // the parameter import.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            burnHandler.sendMessage(burnHandler.obtainMessage(3));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing running and cancelling the timer stop further ticks, and quit stops the
        // worker's looper, dropping any messages still queued.
        running = false;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (burnThread != null) {
            burnThread.quit();
        }
    }
}
