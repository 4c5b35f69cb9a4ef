/*
 * Drives a jog and single-stage test screen. Touch listeners set pressMode and pressed, a Timer
 * task polls them every 5 ms and re-sends the held direction's frame while the run key is held,
 * and releasing sends a stop frame under the same lock. The prepare and reset buttons post to a
 * HandlerThread. That thread performs the blocking switch-in test or the reset write and reports
 * back through uiHandler codes 1, 51, 52, 80 and 90. Only the overhaul switch result is tested and
 * shown, and the jog flags are reset on resume and destroy.
 */
package com.garrilin.yt.activity.y15;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garrilin.smart.app.LocalMainActivity;
import com.garrilin.smart.utils.LogModel;
import com.garrilin.smart.utils.StyleUtils;
import com.garrilin.smart.utils.ToastUtils;
import com.garrilin.ytsmartopen.R;

import java.util.Timer;
import java.util.TimerTask;

import app.comm.DeviceCommand;
import dialog.AlertDialogs;
import dialog.MessageDialog;
import app.device.YtUtils;

public class TestGovernorActivity extends LocalMainActivity {
    /**
     * Static, so one flag covers the poll tasks of every instance of this class. A run that finds
     * it set returns without sending anything.
     */
    private static volatile boolean timerBusy;
    /**
     * Every overhaulWriteRead call here passes this value, registerAddress and frameLength.
     */
    private final long deviceAddress = 0x4071D0L;
    private final long registerAddress = 0x4071B0L;
    private final int frameLength = 18;
    private TextView statusText;
    private Button upButton;
    private Button downButton;
    /**
     * 0 means idle, 1 up and 2 down. It is set on the main thread and read by the timer thread.
     */
    private volatile int pressMode = 0;
    /**
     * True only while run and a direction are both held. It is cleared by the touch listeners,
     * onResume, onDestroy and both worker messages.
     */
    private volatile boolean pressed = false;
    /**
     * Hold state of the run key, read and written only in touch listeners on the main thread.
     */
    private boolean running = false;
    private String dataResult;
    private String rawResponse;
    private AlertDialog waitingDialog;
    private Button prepareButton;
    private Button resetButton;
    private HandlerThread workerThread;
    private Timer timer;
    private Handler workHandler;
    /**
     * Runs on the Timer thread, scheduled in initWorker, and sends at most one jog frame per run.
     */
    TimerTask pollTask = new TimerTask() {
        @Override
        public void run() {
            try {
                // the flag is cleared in finally on every run, also when skipped
                if (timerBusy) return;
                timerBusy = true;
                // Uses the same monitor as the synchronized stop methods, so a stop frame from the
                // main thread waits for any in-flight jog write.
                synchronized (TestGovernorActivity.this) {
                    if (pressed) {
                        // Mode 0 with pressed still true can be seen briefly during a release. It
                        // sends nothing and logs the previous reply again.
                        switch (pressMode) {
                            case 1:
                                dataResult = DeviceCommand.overhaulWriteRead(deviceAddress, "8001FFFF", registerAddress, frameLength);
                                break;
                            case 2:
                                dataResult = DeviceCommand.overhaulWriteRead(deviceAddress, "8002FFFF", registerAddress, frameLength);
                                break;
                        }
                        LogModel.i("YT**TestGovernorActivity", "data:" + dataResult);
                    }
                }
            } catch (Exception e) {
                // Only logged; the task stays scheduled and retries on its next run.
                LogModel.i("YT**TestGovernorActivity", e.toString() + System.currentTimeMillis());
            } finally {
                timerBusy = false;
            }
        }
    };
    /**
     * 主线程
     */
    @SuppressLint("HandlerLeak")
    private final Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @SuppressLint("SetTextI18n")
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Ignores results that arrive after the activity starts finishing.
            if (isFinishing()) return;
            switch (msg.what) {
                case 80://对话框显示
                    AlertDialogs.show(TestGovernorActivity.this, YtUtils.getMessageText(msg),
                            getString(R.string.confirm), null, new AlertDialogs.DialogCallback() {
                                @Override
                                public void clickPositive() {
                                }

                                @Override
                                public void clickNegative() {
                                }
                            });
                    break;
                case 51:
                    // The cancel listener is empty; the dialog is closed by the 52 posted in the
                    // finally block of runTestSequence.
                    waitingDialog = MessageDialog.show(TestGovernorActivity.this, getString(R.string.waiting), new MessageDialog.CancelListener() {
                        @Override
                        public void clickNegative() {
                        }
                    });
                    break;
                case 52:
                    // Guards against a 52 that arrives with no dialog shown. Send order on this
                    // looper keeps an earlier 51 first.
                    if (waitingDialog != null) {
                        waitingDialog.cancel();
                    }
                    break;
                case 90://正常消息显示
                    ToastUtils.showLong(activity, LogModel.getMsg(msg));
                    break;
                case 1://调试运行结果显示
                    // obj is overhaulResult, which starts as an empty string. Any value other than
                    // FFFF, including that empty string, shows the switched-out text.
                    if ("FFFF".equals(msg.obj.toString())) {
                        statusText.setText("调试运行（切入）");
                    } else {
                        statusText.setText("调试运行（切离）");
                    }
                    break;
            }
        }
    };

    public static void jump(Context context) {
        Intent intent = new Intent(context, TestGovernorActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_test_governor;
    }

    @Override
    protected void findTitleViews() {
        super.findTitleViews();
        initViews();
        initWorker();
        setListeners();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The jog flags are cleared before the threads stop, so a poll that runs in between sends
        // nothing. The null checks cover fields that initWorker never assigned.
        pressMode = 0;
        pressed = false;
        // quit drops queued test and reset messages; cancel stops further polls.
        if (workerThread!=null) workerThread.quit();
        if (timer != null) timer.cancel();
    }

    @Override
    protected void onPause() {
        // Leaves pressMode and pressed unchanged; they are cleared on resume and destroy.
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears any jog state on return to the screen, so polling starts idle.
        pressMode = 0;
        pressed = false;
    }

    //发送
    private synchronized void sendStopUp() {
        try {
            // Because it is synchronized, it runs after any jog write the poll task is making. It
            // is called on the main thread and blocks it for that time. Failures are only logged.
            dataResult = DeviceCommand.overhaulWriteRead(deviceAddress, "80010000", registerAddress, frameLength);
        } catch (Exception e) {
            LogModel.printLog("YT**TestGovernorActivity", e);
        }
    }

    //发送
    private synchronized void sendStopDown() {
        try {
            // Down-direction counterpart of sendStopUp.
            dataResult = DeviceCommand.overhaulWriteRead(deviceAddress, "80020000", registerAddress, frameLength);
        } catch (Exception e) {
            LogModel.printLog("YT**TestGovernorActivity", e);
        }
    }

    //电梯检查点动开关
    private void initButtons() {
        upButton = findViewById(R.id.bt_up);
        downButton = findViewById(R.id.bt_dn);
        Button runButton = findViewById(R.id.bt_run);
        StyleUtils.changeButton(upButton, 1);
        StyleUtils.changeButton(runButton, 1);

        StyleUtils.changeButton(downButton, 1);
        // Works as a hold-to-enable key: DOWN and MOVE set running, and UP and CANCEL clear it.
        // Returning false leaves the button's own touch handling in place.
        runButton.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
                    running = true;
                    StyleUtils.changeButton(runButton, 2);
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    running = false;
                    StyleUtils.changeButton(runButton, 1);
                }
                return false;
            }
        });
        upButton.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // The run key is re-checked on every DOWN and MOVE. Letting go of run while up is
                // held stops the jog and sends a stop frame on each later move event.
                if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
                    if (running) {
                        // The mode is set before pressed, so the poll task reads the new direction
                        // as soon as it sees pressed.
                        pressMode = 1;
                        StyleUtils.changeButton(upButton, 2);
                        pressed = true;
                    } else {
                        pressMode = 0;
                        StyleUtils.changeButton(upButton, 1);
                        pressed = false;
                        sendStopUp();
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    // Release sends a stop frame whether or not a jog was started.
                    pressMode = 0;
                    StyleUtils.changeButton(upButton, 1);
                    pressed = false;
                    sendStopUp();
                }
                return false;
            }
        });
        downButton.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // Same logic as the up listener, with mode 2 and the down stop frame.
                if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
                    if (running) {
                        pressMode = 2;
                        StyleUtils.changeButton(downButton, 2);
                        pressed = true;
                    } else {
                        pressMode = 0;
                        StyleUtils.changeButton(downButton, 1);
                        pressed = false;
                        sendStopDown();
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    pressMode = 0;
                    StyleUtils.changeButton(downButton, 1);
                    pressed = false;
                    sendStopDown();
                }
                return false;
            }
        });
    }

    //电梯检查线程
    private void initWorker() {
        timer = new Timer();
        // The first poll runs after 1000 ms, then about every 5 ms. Timer runs its tasks on one
        // thread, so runs within an instance never overlap.
        timer.schedule(pollTask, 1000, 5);

        workerThread = new HandlerThread("downloadImage");
        workerThread.start();
        // Handles test and reset one message at a time on the worker looper, keeping blocking
        // device I/O off the main thread.
        workHandler = new Handler(workerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (isFinishing()) return false;
                switch (msg.what) {
                    case 1://一键测试
                        // Stops jogging before the test frames go out, since runTestSequence here
                        // does not clear pressed itself.
                        pressed = false;
                        runTestSequence();
                        break;
                    case 2://故障重置
                        // Clears pressed before the reset write; a failure is shown as a dialog.
                        pressed = false;
                        try {
                            DeviceCommand.overhaulWriteRead(deviceAddress, "80000000", registerAddress, frameLength);
                        } catch (Exception e) {
                            uiHandler.sendMessage(uiHandler.obtainMessage(80, e.toString()));
                        }
                        break;
                }
                return false;
            }
        });
    }

    //按键监听
    private void setListeners() {
        prepareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                workHandler.sendMessage(workHandler.obtainMessage(1));
            }
        });
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                workHandler.sendMessage(workHandler.obtainMessage(2));
            }
        });
    }

    //初始化
    private void initViews() {
        prepareButton = findViewById(R.id.bt_prepare);
        resetButton = findViewById(R.id.bt_reset);
        StyleUtils.changeButton(prepareButton, 1);
        StyleUtils.changeButton(resetButton, 1);
        statusText = findViewById(R.id.tv_overhaul);
        initButtons();
    }

    //线程运行
    private void runTestSequence() {
        // Left empty when all three attempts throw; both the UI message and the final check treat
        // that as a failure.
        String overhaulResult = "";
        try {
            // Opens the waiting dialog; the finally block closes it on every path.
            uiHandler.sendMessage(uiHandler.obtainMessage(51));

            uiHandler.sendMessage(uiHandler.obtainMessage(90, "开关切入"));
            boolean ok = false;
            int max_count = 0;
            // Makes up to three tries: write, wait 200 ms, read back and keep characters 6 to 9.
            // If the first reply is too short, substring throws, and the attempt is swallowed and
            // counted. A second reply of FFFF then ends the loop with max_count 2.
            do {
                try {
                    DeviceCommand.overhaulWriteRead(deviceAddress, "8000FFFF", registerAddress, frameLength);
                    Thread.sleep(200);
                    rawResponse = DeviceCommand.readData(registerAddress, 2);
                    overhaulResult = rawResponse.substring(6, 10);
                    if ("FFFF".equals(overhaulResult)) ok = true;
                } catch (Exception ignored) {
                }
                max_count++;
            } while (max_count < 3 && !ok);
            // Sends the last value parsed by any attempt, since a throwing attempt leaves the
            // previous value in place.
            uiHandler.sendMessage(uiHandler.obtainMessage(1, overhaulResult));
            // A failed switch-in adds a dialog on top of the status text update.
            if (!"FFFF".equals(overhaulResult)) {
                uiHandler.sendMessage(uiHandler.obtainMessage(80, "调试运行开关切入失败\n请确认后,重试"));
            }
        } catch (Exception e) {
            // Reached when the sleep is interrupted; device errors are swallowed inside the loop.
            uiHandler.sendMessage(uiHandler.obtainMessage(90, e.toString()));
        } finally {
            uiHandler.sendMessage(uiHandler.obtainMessage(52));
        }
    }
}
