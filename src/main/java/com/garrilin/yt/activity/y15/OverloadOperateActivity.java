/*
 * Drives a repeated travel test between floor 1 and the floor held in bottomFloor, restoring saved
 * controller values when it ends. startMonitoring saves the door time and the "0808" value on one
 * thread, starts StatusPoller to refresh floorValue and the display through uiHandler, and
 * schedules floorTask. Confirming start writes the test settings, sends the first run through
 * runStep, then clears stopRequested. From then on, floorTask reacts to each arrival at either end
 * through checkRunProgress, which pauses and calls runStep again until runCount reaches 60. Stop,
 * a fault, the 60th run or onDestroy set stopRequested and call restoreDefaults.
 */
package com.garrilin.yt.activity.y15;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrilin.smart.utils.LogModel;
import com.garrilin.smart.widget.DialogInfo;
import com.garrilin.ytsmartopen.R;

import java.util.Timer;
import java.util.TimerTask;

import app.comm.DeviceCommand;
import app.comm.HexUtils;

import dialog.AlertDialogs;

public class OverloadOperateActivity extends LocalY15Activity implements View.OnClickListener {
    private Button startButton;
    private Button stopButton;
    private TextView infoText;
    private TextView floorText;
    private TextView countText;
    private TextView doorText;
    private ImageView directionImage;

    private String directionCode;
    private String floorValue;
    private String doorStateCode;
    private String faultCode;
    private String lastRegisterValue;
    private int doorOpenTime;
    private int motorTempProtect;
    /**
     * Starts true so floorTask stays idle until the start sequence clears it; setting it back to
     * true stops further runs.
     */
    private boolean stopRequested = true;
    /**
     * Lets the start thread see a stop pressed during its two one-second sleeps, so it does not
     * clear stopRequested afterwards.
     */
    private volatile boolean stopPressed;
    /**
     * Set only after the setup thread has read doorOpenTime and motorTempProtect; without it,
     * onDestroy would write back their zero defaults.
     */
    private volatile boolean settingsLoaded;

    private StatusPoller statusPoller;
    private Timer pollTimer;

    private int bottomFloor;
    private int lastFloor;
    private int currentFloor;

    private String statusMessage;
    /**
     * upAction and downAction must match the literal 11 and 12 that floorTask writes into
     * pendingAction.
     */
    private final int upAction = 11;
    private final int downAction = 12;
    /**
     * 0 matches no case in runStep, so runStep would write nothing and only post its messages.
     */
    private int pendingAction = 0;
    /**
     * Counts runs since start; runStep stops it at 60 and checkRunProgress ends the test once it
     * reaches 60.
     */
    private int runCount = 0;

    public static void jump(Context context) {
        Intent intent = new Intent(context, OverloadOperateActivity.class);
        context.startActivity(intent);
    }

    /**
     * A null code leaves the view unchanged; an unknown code blanks it with a single space.
     */
    public static void showDoorState(String code, TextView textView) {
        if (code == null)
            return;
        switch (code) {
            case "00":
                textView.setText("开到底");
                break;
            case "01":
                textView.setText("关到底");
                break;
            case "02":
                textView.setText("开门中");
                break;
            case "03":
                textView.setText("关门中");
                break;
            default:
                textView.setText(" ");
                break;
        }
    }

    // Polls the controller status block and posts it to the UI until stopped.
    class StatusPoller implements Runnable {
        /**
         * Volatile so a requestStop made on the main thread is seen by the polling thread at its
         * next loop check.
         */
        private volatile boolean stopped = false;

        public void requestStop() {
            stopped = true;
        }

        @Override
        public void run() {
            while (!stopped) {
                try {
                    // Fields are cut by character offset from the reply string: direction at 8-10,
                    // floor at 10-14 as hex (for example "000C" becomes "12"), door state at 18-20
                    // and fault code at 36-38.
                    String status = DeviceCommand.readData(4223264L, 16);
                    directionCode = status.substring(8, 10);
                    floorValue = String.valueOf(Integer.parseInt(status.substring(10, 14), 16));
                    doorStateCode = status.substring(18, 20);
                    faultCode = status.substring(36, 38);
                    uiHandler.sendMessage(uiHandler.obtainMessage(10));
                    Thread.sleep(100);

                    DeviceCommand.readData(4223264L, 1);
                    Thread.sleep(100);
                } catch (Exception e) {
                    LogModel.d("YT**OverloadOperateActivity", e.toString());
                }
            }
        }
    }

    /**
     * Setup, polling and the timer start together; floorTask reads floorValue only when
     * stopRequested is false, which does not happen before start is confirmed.
     */
    public void startMonitoring() {
        new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    loadDeviceInfo(uiHandler);
                    // Each of these replies carries the value as four hex characters at offsets
                    // 6-10.
                    bottomFloor = Integer.parseInt(DeviceCommand.readData(4223294L, 3).substring(6, 10), 16);
                    doorOpenTime = Integer.parseInt(DeviceCommand.readData(4228388L, 2).substring(6, 10), 16);
                    // Saves the current "0808" value so restoreDefaults can write it back after
                    // the start sequence sets it to 0000.
                    motorTempProtect = Integer.parseInt(HexUtils.hexValue("0808"), 16);
                    LogModel.i("YT**OverloadOperateActivity", "doorOPTime:" + doorOpenTime + ",motorTempProtect:" + motorTempProtect);
                    // Set last, so an exception in any read above leaves it false.
                    settingsLoaded = true;
                } catch (Exception e) {
                    LogModel.printEx("YT**OverloadOperateActivity", e);
                }
            }
        }.start();
        statusPoller = new StatusPoller();
        new Thread(statusPoller).start();
        pollTimer = new Timer();
        // First run after one second, then every 100 ms on the Timer's single thread.
        pollTimer.schedule(floorTask, 1000, 100);
    }

    /**
     * Bound to the main looper so the worker threads change views only through these message
     * codes: 10 refresh status, 11 show statusMessage, 12 show the run count, 13 finished, 20 and
     * 21 enable or disable start, 90 show the message text.
     */
    final Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Once the activity is finishing, every message is dropped.
            if (isFinishing()) {
                super.handleMessage(msg);
                return;
            }
            try {
                switch (msg.what) {
                    case 10:
                        // "01" shows the up arrow, "02" the down arrow, any other code a blank
                        // image.
                        if ("01".equals(directionCode)) {
                            directionImage.setImageResource(R.drawable.arwup);
                        } else if ("02".equals(directionCode)) {
                            directionImage.setImageResource(R.drawable.arwdn);
                        } else {
                            directionImage.setImageResource(R.drawable.bmpnull);
                        }
                        floorText.setText(floorValue);
                        showDoorState(doorStateCode, doorText);

                        // While running, any fault code other than "37" ends the sequence,
                        // restores the saved values and re-enables start.
                        if (!stopRequested && !faultCode.equals("37")) {
                            // Set before the restore thread starts so floorTask issues no further
                            // runs.
                            stopRequested = true;
                            // restoreDefaults does device writes, so it runs off the main thread.
                            new Thread() {
                                @Override
                                public void run() {
                                    restoreDefaults();
                                }
                            }.start();
                            infoText.setText("电梯故障，停止自动运行");
                            uiHandler.sendMessage(uiHandler.obtainMessage(20));
                        }
                        break;

                    case 11:
                        infoText.setText(statusMessage);
                        break;
                    case 12:
                        countText.setText("开始第" + runCount + "次运行");
                        break;
                    case 13:
                        infoText.setText("连续运行完毕");
                        break;
                    case 20:
                        startButton.setEnabled(true);
                        break;
                    case 21:
                        startButton.setEnabled(false);
                        break;
                    case 90:
                        AlertDialogs.show(activityContext, LogModel.getMsg(msg), getString(R.string.confirm), null, new AlertDialogs.DialogCallback() {
                            @Override
                            public void clickPositive() {
                            }

                            @Override
                            public void clickNegative() {
                            }
                        });
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                LogModel.printEx("YT**OverloadOperateActivity", e);
            }
        }
    };

    // Starts the next run whenever the car arrives at the top or bottom floor.
    TimerTask floorTask = new TimerTask() {
        @Override
        public void run() {
            if (!stopRequested) {
                try {
                    currentFloor = Integer.parseInt(floorValue);
                    // Acts only when the floor changes, so arrival counts once: with lastFloor 5
                    // and floor 1 read, pendingAction becomes 11; on the following ticks both are
                    // 1 and nothing happens.
                    if (currentFloor != lastFloor) {
                        if (currentFloor == bottomFloor) {
                            pendingAction = 12;
                            // checkRunProgress sleeps two seconds and may run a whole step, so
                            // later timer ticks are held back until it returns.
                            checkRunProgress();
                        }
                        if (1 == currentFloor) {
                            pendingAction = 11;
                            checkRunProgress();
                        }
                    }
                    lastFloor = currentFloor;
                } catch (Exception e) {
                    // Any failure here, including a floorValue that does not parse, is shown in an
                    // alert through message 90.
                    uiHandler.sendMessage(uiHandler.obtainMessage(90, e.toString()));
                }
            }
        }
    };

    /**
     * Synchronized with checkRunProgress on the activity, so a step from the timer and one from
     * the start thread do not overlap.
     */
    private synchronized void runStep() throws Exception {
        switch (pendingAction) {
            case upAction:
                // When the first check does not read FFFF back, one more attempt is made; the
                // frame below is written either way.
                if (!verifyOverride()) {
                    verifyOverride();
                }
                DeviceCommand.writeFrame(4223536L, 4, "8004FFFF");
                Thread.sleep(100);
                statusMessage = getString(R.string.highest_floor);
                break;
            case downAction:
                if (!verifyOverride()) {
                    verifyOverride();
                }
                DeviceCommand.writeFrame(4223536L, 4, "8002FFFF");
                Thread.sleep(100);
                statusMessage = getString(R.string.lowest_floor);
                break;
        }
        // Posts the new status text and the run count; the count rises only while it is below 60.
        uiHandler.sendMessage(uiHandler.obtainMessage(11));
        uiHandler.sendMessage(uiHandler.obtainMessage(12));
        if (runCount < 60)
            runCount++;
    }

    /**
     * Called from floorTask after each arrival at floor 1 or bottomFloor.
     */
    private synchronized void checkRunProgress() throws Exception {
        // Reaching 60 ends the test on this timer thread: start re-enabled, stopRequested set,
        // defaults restored, finished text shown.
        if (runCount >= 60) {
            uiHandler.sendMessage(uiHandler.obtainMessage(20));
            stopRequested = true;
            restoreDefaults();
            uiHandler.sendMessage(uiHandler.obtainMessage(13));
            return;
        }
        // Waits two seconds at the floor; stop may be pressed meanwhile, so stopRequested is
        // checked again after the pause.
        Thread.sleep(2000);
        if (!stopRequested) {
            uiHandler.sendMessage(uiHandler.obtainMessage(11));
            runStep();
        } else {
            // When stopped during the pause, the info text is cleared and no run is sent.
            statusMessage = "";
            uiHandler.sendMessage(uiHandler.obtainMessage(11));
        }
    }

    public void bindListeners() {
        startButton.setOnClickListener(this);
        stopButton.setOnClickListener(this);
    }

    public void initView() {
        startButton = findViewById(R.id.bt_start);
        stopButton = findViewById(R.id.bt_stop);
        infoText = findViewById(R.id.tv_info);
        floorText = findViewById(R.id.tv_floor);
        directionImage = findViewById(R.id.iv_way);
        doorText = findViewById(R.id.tv_door);
        countText = findViewById(R.id.tv_count);
        TextView hintText = findViewById(R.id.tv_hint);
        hintText.setText("1、确认电梯无人。\n2、请确认电梯可正常运行。\n3、退出该功能需手动点击停止方可恢复正常。");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_overload_operate;
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_stop:
                stopRequested = true;
                // Both flags are set: stopRequested halts floorTask, stopPressed keeps a start
                // thread still in its sleeps from clearing stopRequested again.
                stopPressed = true;
                infoText.setText("");
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        try {
                            restoreDefaults();
                        } catch (Exception e) {
                            LogModel.printEx("YT**OverloadOperateActivity", e);
                        }
                    }
                }.start();
                uiHandler.sendMessage(uiHandler.obtainMessage(20));
                break;

            case R.id.bt_start:
                DialogInfo.DialogInfoBuilder builder = new DialogInfo.DialogInfoBuilder(activityContext);
                builder.setMessage("超载运行试验:110%连续运转");
                builder.setPositiveButton("继续");
                builder.setNegativeButton(getString(R.string.cancel));
                builder.setListener(new DialogInfo.OnButtonClickListener() {
                    @Override
                    public void clickPositive(View view) {
                        new Thread() {
                            @Override
                            public void run() {
                                super.run();
                                stopPressed = false;
                                // Start stays disabled until message 20 is posted by stop, a
                                // fault, the 60th run or a failure in this thread.
                                uiHandler.sendMessage(uiHandler.obtainMessage(21));
                                try {
                                    // The frame restoreDefaults writes back as 80100000.
                                    DeviceCommand.writeFrame(4223536L, 4, "8010FFFF");
                                    LogModel.i("YT**OverloadOperateActivity", "407230=>8010FFFF");
                                    // PCB type 32 takes the two bytes in swapped order, so "FA00"
                                    // and "00FA" carry the same value 250.
                                    if (DeviceCommand.publicPcbType == 32) {
                                        DeviceCommand.writeFrame(4228388L, 2, "FA00");
                                        LogModel.i("YT**OverloadOperateActivity", "408524=>00FA");
                                    } else {
                                        DeviceCommand.writeFrame(4228388L, 2, "00FA");
                                        LogModel.i("YT**OverloadOperateActivity", "408524=>00FA");
                                    }
                                    try {
                                        // A saved value of 0 skips the write; motorTempProtect is
                                        // also 0 if the setup thread has not finished or failed.
                                        if (motorTempProtect != 0) {
                                            HexUtils.writeValue("0808", "0000");
                                            LogModel.i("YT**OverloadOperateActivity", "INV0808=>0000");
                                        }
                                    } catch (Exception e) {
                                        LogModel.printEx("YT**OverloadOperateActivity", e);
                                    }
                                    runCount = 0;
                                    // At floor 1 the first run goes up; at any other floor,
                                    // bottomFloor included, it goes down. For example, floor 7
                                    // gives downAction.
                                    int position = Integer.parseInt(floorValue);
                                    if (position == 1) {
                                        pendingAction = upAction;
                                    } else if (position == bottomFloor) {
                                        pendingAction = downAction;
                                    } else {
                                        pendingAction = downAction;
                                    }
                                    // The first run is sent here, so runCount becomes 1 before
                                    // floorTask takes over.
                                    runStep();
                                    Thread.sleep(1000);
                                    // Records the floor a second after the first run is sent, so
                                    // floorTask's change check starts from there.
                                    lastFloor = Integer.parseInt(floorValue);
                                    Thread.sleep(1000);
                                    if (!stopPressed)
                                        stopRequested = false;
                                } catch (Exception e) {
                                    uiHandler.sendMessage(uiHandler.obtainMessage(20));
                                    uiHandler.sendMessage(uiHandler.obtainMessage(90, e.toString()));
                                }
                            }
                        }.start();
                    }

                    @Override
                    public void clickNegative(View view) {
                    }
                });
                DialogInfo dialog = builder.create();
                dialog.show();
                dialog.applyWindowLayout(activityContext);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs even if start was never pressed, once the setup thread has read the values.
        if (settingsLoaded) {
            new Thread() {
                @Override
                public void run() {
                    restoreDefaults();
                }
            }.start();
        }
        // Stops new runs, cancels the timer and ends the poller's loop after its current pass.
        stopRequested = true;
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer = null;
        }
        if (statusPoller != null)
            statusPoller.requestStop();
    }

    // Re-enables hall calls and writes back the saved door time and motor overheat protection.
    private void restoreDefaults() {
        try {
            DeviceCommand.writeFrame(4223536L, 4, "80100000");
            LogModel.i("YT**OverloadOperateActivity", "外呼禁止:407230=>80100000");
            if (DeviceCommand.publicPcbType == 32) {
                // With type 32 the bytes are swapped: doorOpenTime 250 gives "00fa", written as
                // "fa00".
                String hex = String.format("%04x", doorOpenTime);
                DeviceCommand.writeFrame(4228388L, 2, hex.substring(2, 4) + hex.substring(0, 2));
                LogModel.i("YT**OverloadOperateActivity", "408524=>00C8");
            } else {
                DeviceCommand.writeFrame(4228388L, 2, String.format("%04x", doorOpenTime));
                LogModel.i("YT**OverloadOperateActivity", "修改开关门时间:408524=>" + String.format("%04x", doorOpenTime));
            }
            // Written as four lowercase hex digits, for example 2 becomes "0002".
            HexUtils.writeValue("0808", String.format("%04x", motorTempProtect));
            LogModel.i("YT**OverloadOperateActivity", "马达过热保护取消:inv0808=>" + String.format("%04x", motorTempProtect));
        } catch (Exception e) {
            LogModel.printEx("YT**OverloadOperateActivity", e);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back leaves for Y15InspectActivity without pressing stop; restoring then depends on
        // onDestroy.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Y15InspectActivity.jump(activityContext);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Reads the register block and looks at characters 6-10. FFFF there writes 80000000, anything
     * else writes 8000FFFF. It then waits a second, reads again and returns true only if FFFF is
     * read back. For example, 0000 leads to 8000FFFF and true once the controller takes the write.
     */
    private boolean verifyOverride() throws Exception {
        lastRegisterValue = DeviceCommand.readData(4223632L, 14);
        if ("FFFF".equals(lastRegisterValue.substring(6, 10))) {
            DeviceCommand.writeFrame(4223648L, 4, "80000000");
        } else {
            DeviceCommand.writeFrame(4223648L, 4, "8000FFFF");
        }
        Thread.sleep(1000);
        lastRegisterValue = DeviceCommand.readData(4223632L, 14);
        return "FFFF".equals(lastRegisterValue.substring(6, 10));
    }

    @Override
    protected void bindViews() {
        super.bindViews();
        // Views are found before startMonitoring, whose handler messages update them.
        initView();
        startMonitoring();
        initTitleBar();
        bindListeners();
    }

    private void initTitleBar() {
        setTitleText("110%连续运转");
        showMfgText(null, uiHandler);
        // The title back icon acts like the back key.
        setBackClickListener(new IconClickListener() {
            @Override
            public void onIconClick(View v) {
                Y15InspectActivity.jump(activityContext);
                finish();
            }
        });
    }
}
