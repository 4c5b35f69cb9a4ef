/*
 * Drives a door-controller test screen that walks the user through a magnetic pole measurement and
 * a travel measurement. It does this by writing command words to register 2000 and polling
 * register 2100. A Timer task reads 16 registers as a 64-character hex string into statusData and
 * parses stepMode and doorStatus from it. It then posts message 1 so uiHandler redraws the prompt
 * and buttons on the main thread. Button clicks post numbered messages to commandHandler, whose
 * HandlerThread performs the register writes one at a time off the main thread. The pollingPaused
 * flag is shared across these threads and stops polling while base info is read and while the
 * screen is paused or closing.
 */
package com.garrilin.yt.activity.dr;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garrilin.smart.app.LocalMainActivity;
import com.garrilin.smart.utils.DialogUtils;
import com.garrilin.smart.utils.LogModel;
import com.garrilin.smart.utils.NumberUtils;
import com.garrilin.smart.utils.ToastUtils;
import com.garrilin.ytsmartopen.R;

import java.util.Timer;
import java.util.TimerTask;

import app.device.DrModel;
import app.device.DrRegisterAccess;

public class DrToolActivity extends LocalMainActivity implements View.OnClickListener {

    private static final String TAG = "YT**DrToolActivity";

    /**
     * Runs on commandThread; each message number selects one register action, as listed in
     * startCommandThread.
     */
    private Handler commandHandler;
    private Timer pollTimer;
    private Button poleButton;
    private Button stopButton;
    private Button backButton2;
    private Button confirmStep1Button;
    private Button confirmStep2Button;
    private Button confirmStep22Button;
    private Button travelButton;
    private Button clearButton;
    private TextView stepText;
    private TextView baseInfoText;
    private TextView doorTypeText;
    private TextView doorStateText;
    private TextView faultText;
    private TextView warnText;

    /**
     * Last fault and warning details read. Polling reassigns them only when doorStatus is 12 or
     * the warning bit is set, and clearFault re-reads both, so once non-null the text stays until
     * one of those runs.
     */
    private Bundle faultBundle;
    private Bundle warnBundle;
    /**
     * Low nibble of the second 2100 register, so it lies in 0 to 15; 12 is handled as a fault.
     * Written on the timer thread and read on the main thread.
     */
    private int doorStatus;
    /**
     * Value of the first 2100 register; refreshStatusView reacts to 1, 3 and 4.
     */
    private int stepMode;
    private String statusData;
    private String baseSerial = "-";
    private String workOrderNo;
    private String firmwareVersion = "-";
    /**
     * Selects the poll task branch: 1 and 2 write a command word twice before reading status, and
     * any other value only reads. onResume resets it to 0.
     */
    private int pendingOrder = 0;
    private HandlerThread commandThread;
    /**
     * When true, each poll tick does nothing. It is set by back, pause and destroy, and held by
     * refreshBaseInfo while it reads, so those reads do not interleave with polling.
     */
    private boolean pollingPaused = false;
    /**
     * True while a pole or travel confirm screen opened from the idle prompt is up; while true,
     * the doorStatus >= 7 branch leaves that screen alone.
     */
    private boolean inTestFlow;

    /**
     * Set when the step-2 or pole confirm screen is shown. While true, the stepMode 4 branch does
     * not redraw its prompt over that screen. It is cleared by the stepMode 1, stepMode 3 and
     * doorStatus >= 7 branches, and by the back button.
     */
    private boolean awaitingConfirm=false;

    // 1: status data read, 61/62: show/hide progress dialog, 80: dialog, 90: toast
    final Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages can still arrive from the timer or command thread after finish(), so they
            // are dropped here and no dialog or view is touched on a closing screen.
            if (isFinishing()) {
                return;
            }
            try {
                switch (msg.what) {
                    case 90:
                        ToastUtils.showLong(activity, msg);
                        break;
                    case 80:
                        DialogUtils.showDialog(activity, msg);
                        break;
                    case 61:
                        showProgressDialog("" + msg.obj.toString());
                        break;
                    case 62:
                        hideProgressDialog();
                        break;
                    case 1:
                        // Only a full read of 16 registers at 4 hex chars each is parsed; a short
                        // string produces a toast instead of a substring failure.
                        if (statusData.length() == 64) {

                            try {
                                onStatusUpdated();
                            } catch (Exception e) {
                                LogModel.printLog(TAG, e);
                                uiHandler.sendMessage(uiHandler.obtainMessage(90, e.toString()));
                            }
                        } else {
                            uiHandler.sendMessage(uiHandler.obtainMessage(90, "data 异常"));
                        }
                        break;
                }
            } catch (Exception e) {
                LogModel.printLog(TAG, e);
                uiHandler.sendMessage(uiHandler.obtainMessage(90, e.toString()));
            }
        }
    };

    final TimerTask pollTask = new TimerTask() {
        @Override
        public void run() {
            // The timer keeps firing while paused, so this check skips the work without cancelling
            // the schedule.
            if (!DrToolActivity.this.pollingPaused) {
                try {
                    LogModel.i(TAG, "drOrder:" + pendingOrder);
                    switch (DrToolActivity.this.pendingOrder) {
                        case 1:
                            try {
                                DrRegisterAccess.writeRegister("2000", "000E");
                                DrRegisterAccess.writeRegister("2000", "000E");
                                statusData = DrRegisterAccess.readRegister("2100", 16);
                                uiHandler.sendMessage(uiHandler.obtainMessage(1));
                            } catch (Exception e) {
                                LogModel.printLog(TAG, e);
                            }
                            break;
                        case 2:
                            try {
                                DrRegisterAccess.writeRegister("2000", "000F");
                                DrRegisterAccess.writeRegister("2000", "000F");
                                statusData = DrRegisterAccess.readRegister("2100", 16);
                                uiHandler.sendMessage(uiHandler.obtainMessage(1));
                            } catch (Exception e) {
                                LogModel.printLog(TAG, e);
                            }
                            break;
                        default:
                            statusData = DrRegisterAccess.readRegister("2100", 16);
                            LogModel.i(TAG, "2100," + statusData);

                            if (statusData.length() == 64) {
                                // Example: statusData starting "00010082" gives stepMode 0x0001 =
                                // 1 from chars 0-3, doorStatus 2 from char 7, and i2101_1 0x0082 =
                                // 130 for the warning bit test.
                                stepMode = Integer.parseInt(statusData.substring(0, 4), 16);
                                doorStatus = Integer.parseInt(statusData.substring(7, 8), 16);
                                LogModel.i(TAG, "i2101_0," + doorStatus);
                                int i2101_1 = Integer.parseInt(statusData.substring(4, 8), 16);
                                // Fault and warning details are fetched only when flagged, so a
                                // routine tick costs one register read.
                                if (12 == doorStatus) {
                                    faultBundle = DrModel.getErrorCode(DrToolActivity.this);
                                }
                                if (NumberUtils.isBitV1(i2101_1, 7)) {
                                    warnBundle = DrModel.getWarnCode(DrToolActivity.this);
                                }
                            }

                            // Sent even when the length check failed, so that uiHandler reports
                            // the bad data.
                            uiHandler.sendMessage(uiHandler.obtainMessage(1));

                            break;
                    }
                } catch (Exception e) {
                    LogModel.printLog(TAG, e);
                }
            }
        }
    };


    public static void jump(Context context) {
        Intent intent = new Intent(context, DrToolActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_dr_tool;
    }

    @Override
    protected void findTitleViews() {
        super.findTitleViews();
        // Order matters: views must be found before listeners are set and buttons hidden, and
        // commandThread must exist before any click posts to commandHandler.
        initView();
        setButtonListeners();
        initTitleBar();
        startCommandThread();
        initRefreshLayout();
    }

    private void setButtonListeners() {
        poleButton.setOnClickListener(this);
        stopButton.setOnClickListener(this);
        backButton2.setOnClickListener(this);
        confirmStep1Button.setOnClickListener(this);
        confirmStep2Button.setOnClickListener(this);
        confirmStep22Button.setOnClickListener(this);
        travelButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
    }

    private void initRefreshLayout() {
        final SwipeRefreshLayout refreshLayout = findViewById(R.id.srl);
        refreshLayout.setColorSchemeResources(R.color.colorAccent);
        refreshLayout.setSize(SwipeRefreshLayout.LARGE);
        refreshLayout.setProgressViewEndTarget(true, 400);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull to refresh reads base info on a separate thread rather than through
                // commandHandler, then stops the spinner 100 ms later on the main thread.
                new Thread() {
                    public void run() {
                        refreshBaseInfo();
                        uiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                refreshLayout.setRefreshing(false);
                            }
                        }, 100);
                    }

                }.start();
            }
        });
    }

    private void initTitleBar() {
        setTitle2(getString(R.string.dr_test1));
        setOnBackListener(new OnBackClickListener() {
            @Override
            public void onBackClick(View view) {
                // Polling is paused before finishing so the poll task stops reading registers
                // while the screen closes.
                pollingPaused = true;
                finish();
            }
        });
    }

    private void requestStatus() {
        // Message 1 makes the command thread run refreshBaseInfo, which fills the base info line.
        commandHandler.sendMessage(commandHandler.obtainMessage(1));
    }

    private void onStatusUpdated() {

        refreshStatusView();

    }

    private void refreshStatusView() {
        // Chars 2-3 are the low byte of the first register; for "0001" the door type code is 1,
        // which is passed to DrModel.getWorkModeName.
        String doorCode = statusData.substring(2, 4);
        int doorTypeCode = Integer.parseInt(doorCode, 16);
        String doorTypeDesc = DrModel.getWorkModeName(doorTypeCode);
        doorTypeText.setText("门机模式：" + doorTypeDesc);

        if (faultBundle != null) {
            faultText.setText("故障：" + faultBundle.getString("error_code"));
        } else {
            faultText.setText("故障：无");
        }

        if (warnBundle != null) {
            warnText.setText("警告：" + warnBundle.getString("warn_code"));
        } else {
            warnText.setText("警告：无");
        }


        String doorStateDesc = DrModel.getMagneticTestState(doorStatus);
        doorStateText.setText("门机状态：" + doorStateDesc);

        // A fault overrides every step prompt and offers only the travel and pole buttons, so a
        // test can be started again after clearing.
        if (12 == doorStatus) {
            stepText.setText("1、请点击故障内容了解故障原因及对策\n" +
                    "2、处理完故障，复位请点击“清故障”按钮或按XDR/SDR板上RESET键或关送电");
            hideAllButtons();
            travelButton.setVisibility(View.VISIBLE);
            poleButton.setVisibility(View.VISIBLE);
            return;
        } else if (stepMode == 1) {
            awaitingConfirm=false;
            switch (doorStatus) {
                case 1:
                case 11:
                    stepText.setText("step1 磁极尚未测定\n" +
                            "请确认门机机械结构调整完毕，且将门刀与皮带夹脱离，XDR板将OPCL插件拔掉(SDR板将Y1插件拔掉)后，" +
                            "点击“确认”按钮开始磁极测定");
                    hideAllButtons();
                    confirmStep1Button.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    stepText.setText("step1 磁极测定中\n" +
                            "门机将左右小幅度摆动一次后，再转动3圈左右停止，OLS灯亮5秒熄灭后，磁极测定成功");
                    hideAllButtons();
                    stopButton.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    stepText.setText("step1 磁极测定已成功\n" +
                            "后续可在状态2查看磁极角");
                    hideAllButtons();
                    break;
            }
        } else if (stepMode == 4) {
            // The step 2 prompt is redrawn on every tick unless awaitingConfirm is set, which
            // keeps the confirm screen from bt_21 or bt_pole from being overwritten.
            if ((doorStatus == 5 || doorStatus == 11) && !awaitingConfirm) {
                stepText.setText("step2 行程尚未测定\n" +
                        "请在非平层，并抬起轿门锁钩，点击“确认”开始行程测定");
                hideAllButtons();
                confirmStep2Button.setVisibility(View.VISIBLE);
                poleButton.setVisibility(View.VISIBLE);
            }
        } else if (stepMode == 3) {
            awaitingConfirm=false;
            switch (doorStatus) {
                case 6:
                    stepText.setText("step2 行程测定中\n" +
                            "门机将开关一次，CLS灯亮5秒熄灭后，行程测定成功");
                    hideAllButtons();
                    stopButton.setVisibility(View.VISIBLE);
                    break;
                case 7:
                    inTestFlow = false;
                    stepText.setText("step2 行程测定已成功\n" +
                            "后续可在状态2查看行程距离");
                    hideAllButtons();
                    break;
            }
        } else if (doorStatus >= 7) {
            awaitingConfirm=false;
            if (!inTestFlow) {
                stepText.setText("永远为你多想一些");
                hideAllButtons();
                travelButton.setVisibility(View.VISIBLE);
                poleButton.setVisibility(View.VISIBLE);
            }
        }
    }

    private void refreshBaseInfo() {
        try {
            // Polling is held off while these reads run and is resumed in finally, even after an
            // exception.
            pollingPaused = true;
            try {
                baseSerial = DrRegisterAccess.readRegister("0000", 1);
            } catch (Exception e) {
                LogModel.printLog(TAG, e);
            }
            try {
                workOrderNo = DrModel.getManufacturer();
            } catch (Exception e) {
                LogModel.printLog(TAG, e);
            }
            // If the version read fails, the builder stays empty and the base info line is
            // cleared.
            final StringBuilder text = new StringBuilder();

            try {
                firmwareVersion = DrModel.getVersionName();
                text.append(" 作番：")
                        .append(workOrderNo)
                        .append(" 版本：")
                        .append(firmwareVersion);
            } catch (Exception e) {
                LogModel.printLog(TAG, e);
                uiHandler.sendMessage(uiHandler.obtainMessage(90, e.toString()));
            }

            // Views may only be touched on the main thread, and this method runs on the command
            // thread or a refresh thread.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    baseInfoText.setText(text.toString());
                }
            });
        } catch (Exception e) {
            LogModel.printLog(TAG, e);
            uiHandler.sendMessage(uiHandler.obtainMessage(90, e.toString()));
        } finally {
            pollingPaused = false;
        }
    }

    private void initView() {
        stepText = findViewById(R.id.tv_step);

        poleButton = findViewById(R.id.bt_pole);
        stopButton = findViewById(R.id.bt_stop);
        backButton2 = findViewById(R.id.bt_back);
        confirmStep1Button = findViewById(R.id.bt_11);
        confirmStep2Button = findViewById(R.id.bt_21);
        confirmStep22Button = findViewById(R.id.bt_22);
        travelButton = findViewById(R.id.bt_travel);

        baseInfoText = findViewById(R.id.tv_base);
        doorTypeText = findViewById(R.id.tv_dr_type);
        doorStateText = findViewById(R.id.tv_dr_state);
        faultText = findViewById(R.id.tv_dr_fault);
        warnText = findViewById(R.id.tv_dr_warn);
        clearButton = findViewById(R.id.bt_clear);
        // Every step button starts hidden, and the first status redraw decides which to show.
        // clearButton is not in that set, so it stays visible in every state.
        hideAllButtons();
    }

    private void hideAllButtons() {
        poleButton.setVisibility(View.GONE);
        stopButton.setVisibility(View.GONE);
        backButton2.setVisibility(View.GONE);
        confirmStep1Button.setVisibility(View.GONE);
        confirmStep2Button.setVisibility(View.GONE);
        confirmStep22Button.setVisibility(View.GONE);
        travelButton.setVisibility(View.GONE);
    }

    private void startCommandThread() {
        commandThread = new HandlerThread("door");
        commandThread.start();

        // Messages run on the door thread in arrival order, so clicks never overlap a register
        // write. Messages 20, 21 and 22 write 0000, 0001 and 0002 to register 2000 for stop, step
        // 1 confirm and step 2 confirm.
        commandHandler = new Handler(commandThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                try {
                    switch (msg.what) {
                        case 1:
                            refreshBaseInfo();
                            break;
                        case 2:
                            clearFault();
                            break;
                        case 11:
                            sendDoorCommand();
                            break;
                        case 20:
                            DrRegisterAccess.writeRegister("2000", "0000");
                            break;
                        case 21:
                            LogModel.d(TAG, "1");
                            DrRegisterAccess.writeRegister("2000", "0001");
                            break;
                        case 22:
                            LogModel.d(TAG, "2");
                            DrRegisterAccess.writeRegister("2000", "0002");
                            break;
                    }
                } catch (Exception e) {
                    LogModel.printLog(TAG, e);
                    uiHandler.sendMessage(uiHandler.obtainMessage(90, e.toString()));
                }
                // Returning false lets Handler.handleMessage also run, which does nothing on this
                // plain Handler.
                return false;
            }
        });

        // The base info read is queued one second before polling starts.
        requestStatus();
        pollTimer = new Timer();
        // Fixed-delay schedule on the Timer's own thread: the first run is after 1000 ms, then
        // each run starts 10 ms after the previous one ends.
        pollTimer.schedule(pollTask, 1000, 10);
    }

    /**
     * Runs on the door thread so its two 500 ms sleeps do not block the UI. The progress dialog is
     * shown first and hidden in finally, even on failure. After resetParams, command 0006 is
     * written, then fault and warning are re-read for the next redraw.
     */
    private void clearFault() {
        LogModel.i(TAG,"clear");
        try {
            uiHandler.sendMessage(uiHandler.obtainMessage(61, getString(R.string.please_wait)));
            DrModel.resetParams(this, uiHandler);
            Thread.sleep(500);
            DrRegisterAccess.writeRegister("2000", "0006");
            Thread.sleep(500);
            faultBundle = DrModel.getErrorCode(this);
            warnBundle = DrModel.getWarnCode(this);
        } catch (Exception e) {
            LogModel.printLog(TAG, e);
            uiHandler.sendMessage(uiHandler.obtainMessage(90, e.toString()));
        } finally {
            uiHandler.sendMessage(uiHandler.obtainMessage(62));
        }
    }

    private void sendDoorCommand() {
        try {
            DrRegisterAccess.writeRegister("2000", "0010");
        } catch (Exception e) {
            LogModel.printLog(TAG, e);
            uiHandler.sendMessage(uiHandler.obtainMessage(90, e.toString()));
        }
    }

    @Override
    @SuppressLint({"SetTextI18n", "NonConstantResourceId"})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_11:
                commandHandler.sendMessage(commandHandler.obtainMessage(21, "确认11"));
                break;
            case R.id.bt_21:
                // Set before sending so that the next stepMode 4 redraw leaves this screen in
                // place.
                awaitingConfirm=true;
                commandHandler.sendMessage(commandHandler.obtainMessage(22, "确认21"));
                break;
            case R.id.bt_22:
                // Sends the same message 22 as bt_21, the step 2 start command.
                commandHandler.sendMessage(commandHandler.obtainMessage(22, "确认22"));
                break;
            case R.id.bt_back:
                // Only the flags are cleared; the next poll redraw replaces this screen.
                inTestFlow = false;
                awaitingConfirm=false;
                break;
            case R.id.bt_clear:
                inTestFlow = false;
                commandHandler.sendMessage(commandHandler.obtainMessage(2));
                break;
            case R.id.bt_stop:
                commandHandler.sendMessage(commandHandler.obtainMessage(20, "停止"));
                break;
            case R.id.bt_pole:
                // Opens a local confirm screen and sends nothing until bt_11 is pressed.
                // inTestFlow and awaitingConfirm keep the idle and step 2 redraws off this screen.
                inTestFlow = true;
                awaitingConfirm=true;
                hideAllButtons();
                confirmStep1Button.setVisibility(View.VISIBLE);
                backButton2.setVisibility(View.VISIBLE);
                stepText.setText("请确认门机械结构调整完毕，且将门刀与皮带夹脱离，XDR板将OPCL插件拔掉(SDR板将Y1插件拔掉)后，" +
                        "按“确认”按钮开始测定。取消请按“返回”按钮");
                break;
            case R.id.bt_travel:
                // Same pattern for travel, but only inTestFlow is set, so a stepMode 4 redraw can
                // still replace this screen.
                inTestFlow = true;
                hideAllButtons();
                confirmStep22Button.setVisibility(View.VISIBLE);
                backButton2.setVisibility(View.VISIBLE);
                stepText.setText("请在非平层，并抬起轿门锁钩，按“确认”按钮开始测定。取消请按“返回”按钮");
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // quit() drops any commands still queued on the door thread, and cancelling the timer
        // stops further ticks.
        pollingPaused = true;
        if (commandThread != null) {
            commandThread.quit();
        }
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer = null;
        }
        LogModel.i(TAG, "onDestroy");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Polling is paused before finishing, as with the title bar back button.
            pollingPaused = true;
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        pollingPaused = true;
        LogModel.i(TAG, "onPause");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returns the poll task to plain status reads and restarts the polling that onPause
        // stopped.
        pendingOrder = 0;
        pollingPaused = false;
    }
}
