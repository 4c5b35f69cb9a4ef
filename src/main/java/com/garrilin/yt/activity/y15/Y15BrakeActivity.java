/*
 * Runs a multi-phase brake test on a connected controller and shows its progress and result. A
 * press of the test button, on its own thread, checks a status frame, stores a starting reading,
 * writes a start frame and clears idle. From then on a Timer task polls the frame, a four-byte
 * reading and the lamp bits every 100 ms and passes them to processFrame. processFrame moves
 * through the phase flags and, after a timeout, sets idle again and posts a result. All screen
 * work goes through uiHandler message codes on the main looper, and a HandlerThread reads the
 * state code that decides how many lamps the grid shows. The frame, readings and flags are plain
 * fields shared by the click thread, timer thread, worker thread and UI thread without locking.
 */
package com.garrilin.yt.activity.y15;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garrilin.smart.utils.DialogUtils;
import com.garrilin.smart.utils.LogModel;
import com.garrilin.smart.utils.ToastUtils;
import com.garrilin.smart.widget.DialogList;
import com.garrilin.smart.widget.UserGridView;
import com.garrilin.ytsmartopen.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import app.comm.DeviceCommand;
import app.database.UniversalDataStore;
import app.device.UniversalRecord;
import app.device2.Y15MenuHelper;

/**
 * Listens for clicks itself, and onClick only acts on the brake_test id, which initView registers.
 */
public class Y15BrakeActivity extends LocalY15Activity implements View.OnClickListener {

    private static final String TAG = "YT**Y15BrakeActivity";

    private TextView infoText, resultText, tipText;
    private UserGridView lampGrid;

    private DialogList dialogList;
    private Timer pollTimer;
    /**
     * While idle is true the poll task skips every read. measuring selects which timeout
     * processFrame applies to a 00 frame: 8 s to judge a result, or 7 s to report that the test
     * never started.
     */
    private boolean idle = true, measuring = false;
    /**
     * Set by a test start and by each 81 frame of the first phase; both timeouts in processFrame
     * are measured from it.
     */
    private long startTime = 0;
    /**
     * frame is a hex string whose two-character slices at offsets 8, 14 and 16 drive processFrame.
     * lampStatus holds two characters per lamp. statusCode is read only while measuring.
     * rawReading is eight hex characters, and stateCode is two.
     */
    private String frame, lampStatus, statusCode, rawReading, stateCode;

    // -- 剎車多段協議相關狀態 --
    private long baseReading, midReading, firstSlip, secondSlip;
    /**
     * phaseOne is set on the first 81 frame and phaseTwo on the next 00 frame. retest is set by an
     * 81 frame that arrives after both, and it then stops 81 frames from restarting the timer.
     */
    private boolean phaseOne, phaseTwo, retest;

    // -- UI logging --
    private StringBuilder logBuilder;

    private HandlerThread workerThread;
    /**
     * Runs refreshStatus off the main thread, for message 0 only.
     */
    private Handler workerHandler;

    public static void jump(Context context) {
        context.startActivity(new Intent(context, Y15BrakeActivity.class));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_y15_brake;
    }

    @Override
    protected void onInit() {
        super.onInit();
        // Back icon returns to the main Y15 screen and closes this one, the same as the hardware
        // back key in onKeyDown.
        setBackClickListener(new LocalY15Activity.IconClickListener() {
            @Override
            public void onIconClick(View v) {
                Y15MainActivity.jump(activityContext);
                finish();
            }
        });
        setMoreClickListener(new LocalY15Activity.IconClickListener() {
            @Override
            public void onIconClick(final View v) {
                // showNoticeDialog only posts to uiHandler, so this thread does nothing more than
                // queue the dialog work.
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        showNoticeDialog();
                    }
                }.start();
            }
        });
        setTitleText(getString(R.string.brake_test));
        // 顯示 MFG
        showMfgText(null, uiHandler);


        // The first run comes after 1000 ms, then every 100 ms for the life of the activity.
        // Because idle starts true, no device reads happen until a test is started.
        pollTimer = new Timer();
        pollTimer.schedule(pollTask, 1000, 100);

        // startWorker must run before the next line, because workerHandler is null until it does.
        startWorker();
        workerHandler.sendMessage(workerHandler.obtainMessage(0));
    }

    @Override
    @SuppressLint("NonConstantResourceId")
    public void onClick(View v) {
        // Logs the pressed button's label as a usage record before dispatching on its id.
        Button button = (Button) v;
        UniversalRecord record = new UniversalRecord("Y15BrakeA",
                button.getText().toString(), deviceInfo);
        UniversalRecord.saveRecord(activityContext, record);
        switch (v.getId()) {
            case R.id.brake_test:
                // A fresh log per test; message 15 renders it into tipText and message 12 appends
                // the end section to it.
                logBuilder = new StringBuilder();
                resultText.setText("");
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        // The device calls block, so the whole start sequence runs off the UI
                        // thread.
                        try {
                            // -- 重置舊狀態
                            phaseOne = false;
                            // Clears the previous test's phases and slips so processFrame starts
                            // again at the first 81 frame.
                            phaseTwo = false;
                            retest = false;
                            midReading = 0;
                            firstSlip = 0;
                            secondSlip = 0;
                            statusCode = null;
                            // 1. 讀狀態幀，須為 "81" 才開始測試
                            loadDeviceInfo(uiHandler);
                            // The test only starts if characters 6–7 of this frame read "81".
                            // Otherwise message 8 shows brake_error_01 and idle stays true, so
                            // polling never begins.
                            String res = DeviceCommand.readData(4225280L, 10);
                            if (!res.startsWith("81", 6)) {
                                uiHandler.sendMessage(uiHandler.obtainMessage(8,
                                        getString(R.string.brake_error_01)));
                            } else {
                                uiHandler.sendMessage(uiHandler.obtainMessage(1));

                                // 2. 讀起始讀數
                                String raw = DeviceCommand.readData(4223418L, 4).substring(6, 14);
                                LogModel.i(TAG, "1dBA:" + raw);
                                // The eight hex characters are parsed and divided by 8192 with
                                // integer division. For example, "00006000" is 24576, which gives
                                // 3. The same conversion gives the middle and current readings in
                                // processFrame.
                                long val = Long.parseLong(raw, 16);
                                baseReading = val / 8192L;
                                // 3. 寫入 8000FFFF 啟動測試
                                DeviceCommand.writeFrame(4225296L, 4, "8000FFFF");
                                // 4.  紀錄 Log（S段）
                                logBuilder.append("S,").append(raw);
                                logBuilder.append(",").append(baseReading);
                                uiHandler.sendMessage(uiHandler.obtainMessage(15)); // update tip

                                // idle is cleared only after the start frame is written and the
                                // base reading is stored, so the first poll sees a started test.
                                // startTime here feeds the 7 s failure timeout if no 81 frame
                                // follows.
                                idle = false;
                                measuring = false;
                                step = 0;
                                startTime = System.currentTimeMillis();
                            }
                        } catch (Exception e) {
                            LogModel.printLog(TAG, e);
                            uiHandler.sendMessage(uiHandler.obtainMessage(8, e.toString()));
                        }
                    }
                }.start();
                break;
        }
    }

    /**
     * 依輪詢到的狀態幀推進剎車測試流程，並寫 Log
     */
    private void processFrame() {
        // Runs on the Timer thread once per poll, after pollTask has refreshed frame, rawReading
        // and lampStatus.
        try {
            LogModel.i(TAG, "7901:" + frame.substring(8, 18));
            // Only while measuring is the one-byte status code read; the "00" checks further down
            // depend on it, and a new test clears it.
            if (measuring) {
                // The pcb type chooses between readSpecial and a one-byte readData. Either way
                // characters 6–7 of the reply hold the byte.
                if (DeviceCommand.publicPcbType != 0x20) {
                    statusCode = DeviceCommand.readSpecial(4209076L).substring(6, 8);
                } else {
                    statusCode = DeviceCommand.readData(4209076L, 1).substring(6, 8);
                }
                LogModel.i(TAG, "db4,"+statusCode);
                LogModel.i(TAG, "dBA,"+rawReading);
            }
            // ---- 幀同步判斷 ----
            if (frame.startsWith("00", 8)) {
                // Handles a frame with 00 at offset 8. After the first phase, the first such frame
                // stores the middle reading (only when statusCode is 00) and sets phaseTwo, so
                // later 00 frames only log.
                LogModel.i(TAG, "00:" + phaseOne + "" + phaseTwo + "" + retest);
                if (phaseOne) {
                    if (phaseTwo) {
                        LogModel.i(TAG, "a2:" + frame.substring(8, 18));
                    } else {
                        LogModel.i(TAG, "a1:" + frame.substring(8, 18));
                        if ("00".equals(statusCode)) {
                            long val = Long.parseLong(rawReading, 16);
                            midReading = val / 8192L;
                            logBuilder.append("\nM,").append(frame.substring(8, 18));
                            logBuilder.append("\n").append(rawReading);
                            logBuilder.append(",").append(midReading);
                            uiHandler.sendMessage(uiHandler.obtainMessage(15));
                            LogModel.i(TAG, "a12ba:" + midReading);
                        }
                        // Set whether or not statusCode was 00, so the middle reading is taken at
                        // most once per phase.
                        phaseTwo = true;
                    }
                }

                // Once measuring, a result is judged 8 s after startTime. Every 81 frame before
                // retest resets startTime, so the count runs from the last such frame.
                if (measuring) {
                    // 超時後判定測試結果
                    if (System.currentTimeMillis() - startTime > 8000) {
                        // Stops polling after this tick whichever result branch follows.
                        idle = true;
                        LogModel.i(TAG, "bData," + frame);
                        // Characters 14–15 not "00" means the brake_lowest result. The return
                        // skips the slip calculation below.
                        if (!frame.startsWith("00", 14)) {
                            uiHandler.sendMessage(uiHandler.obtainMessage(12,
                                    getString(R.string.brake_lowest)));
                            return;
                        } else {
                            String error;
                            // If characters 14–15 are "00" but 16–17 are not, an error byte is
                            // read. "1A" and "2A" map to fixed diagnostic texts, and any other
                            // value reports OK. If both slices are "00", the OK branch below is
                            // taken.
                            if (!frame.startsWith("00", 16)) {
                                if (DeviceCommand.publicPcbType != 0x20) {
                                    error = DeviceCommand.readSpecial(4209055L).substring(6, 8);
                                } else {
                                    error = DeviceCommand.readData(4209055L, 1).substring(6, 8);
                                }
                                LogModel.i(TAG, "d9F," + error);
                                String msg;
                                switch (error) {
                                    case "1A":
                                        msg = "抱闸侦测时微动开关动作异常：查看每组抱闸接线是否单独分开，每组的抱闸电源线是否和BKSW对应";
                                        break;
                                    case "2A":
                                        msg = "抱闸侦测时闸未松开：查看每组抱闸接线是否正常，每次侦测时是否有一组抱闸打开";
                                        break;
                                    default:
                                        msg = getString(R.string.brake_test) + " " + "-- OK";
                                        break;
                                }
                                uiHandler.sendMessage(uiHandler.obtainMessage(12, msg));
                                return;
                            } else {
                                // This branch has no return, so the slip calculation below still
                                // runs on this tick. Message 12 reads firstSlip and secondSlip
                                // only when the UI thread handles it.
                                uiHandler.sendMessage(uiHandler.obtainMessage(12, getString(R.string.brake_test) + " - OK"));
                            }
                        }
                    }
                } else if (System.currentTimeMillis() - startTime > 7000) {
                    // Not measuring 7 s after the click's startTime means no 81 frame arrived, so
                    // message 13 reports that the test failed to start.
                    idle = true;
                    uiHandler.sendMessage(uiHandler.obtainMessage(13,
                            getString(R.string.brake_test) +
                                    "进入失败" +
                                    getString(R.string.check_retry)));
                }
            } else if (frame.startsWith("81", 8)) {
                LogModel.i(TAG, "81:" + phaseOne + "" + phaseTwo + "" + retest);
                // An 81 frame after both phases marks a retest. From then on the !retest block no
                // longer resets startTime or phaseOne.
                if (phaseOne && phaseTwo) {
                    step=0;
                    retest = true;
                    LogModel.i(TAG, "3:" + frame.substring(8, 18));
                }
                if (!retest) {
                    LogModel.i(TAG, "1:" + frame.substring(8, 18));
                    phaseOne = true;
                    measuring = true;
                    startTime = System.currentTimeMillis();
                }
            }


            // 計算滑移距離
            if ("00".equals(statusCode)) {
                // Recomputed on every tick where statusCode is 00. For example, with base 100,
                // middle 130 and current 150, firstSlip is 30, and on a retest secondSlip is 20.
                // secondSlip follows the current reading while the retest runs.
                long val1 = Long.parseLong(rawReading, 16);
                long curpres = val1 / 8192L;
                LogModel.i(TAG, "12ba:" + curpres);
                if (retest) {
                    firstSlip = midReading - baseReading;
                    secondSlip = curpres - midReading;
                } else {
                    firstSlip = midReading - baseReading;
                }
            }

        } catch (Exception e) {
            // Any failure ends the test by setting idle, and message 8 shows the exception text.
            LogModel.printLog(TAG, e);
            idle = true;
            uiHandler.sendMessage(uiHandler.obtainMessage(8, e.toString()));
        }
    }

    private void showNoticeDialog() {
        try {
            // Dialog creation must happen on the main looper, so the whole body is posted to
            // uiHandler.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (dialogList != null) dialogList.cancel();

                    Y15MenuHelper menu = new Y15MenuHelper(activityContext);
                    // Choosing an item stores it with the tag appended, lets Y15MenuHelper open
                    // the matching screen, then closes this activity.
                    dialogList = new DialogList.DialogListBuilder(activityContext).setTitle(getString(R.string.ann)).setItems(menu.getMenuItems()).setListener(new DialogList.OnItemSelectListener() {
                        @Override
                        public void onItemSelected(String item) {
                            //記錄所選項目
                            UniversalDataStore.saveUniversalData("1000", deviceInfo, item + TAG);
                            menu.jumpToMenuItem(item);
                            if (dialogList != null) dialogList.cancel();
                            finish();
                        }
                    }).create();
                    dialogList.show();
                    dialogList.applyWindowLayout(activityContext);
                }
            });
        } catch (Exception e) {
            LogModel.printLog(TAG, e);
        }
    }

    private void initRefresh() {
        // Pulling down re-reads the state code on a new thread. The spinner is stopped 100 ms
        // after refreshStatus returns.
        final SwipeRefreshLayout refreshLayout = findViewById(R.id.srl);
        refreshLayout.setColorSchemeResources(R.color.colorAccent);
        refreshLayout.setSize(SwipeRefreshLayout.LARGE);
        refreshLayout.setProgressViewEndTarget(true, 400);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new Thread() {
                    @Override
                    public void run() {
                        refreshStatus();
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

    /**
     * WorkerHandler Thread
     **/
    private void startWorker() {
        workerThread = new HandlerThread("thread");
        workerThread.start();
        // Exceptions become toast message 90. Returning false leaves the message marked as not
        // consumed.
        workerHandler = new Handler(workerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                try {
                    if (msg.what == 0) {
                        LogModel.i(TAG, "0");
                        refreshStatus();
                    }
                } catch (Exception e) {
                    uiHandler.sendMessage(uiHandler.obtainMessage(90, e.toString()));
                }
                return false;
            }
        });
    }

    /**
     * Reads the state code while idle
     **/
    private void refreshStatus() {
        uiHandler.sendMessage(uiHandler.obtainMessage(22));
        try {
            // Sets idle both before and in finally, so polling stays stopped during the read and
            // after it, even if a test was running.
            idle = true;
            loadDeviceInfo(uiHandler);
            if (DeviceCommand.publicPcbType != 0x20) {
                // Characters 6–7 of the reply become stateCode, which updateLamps uses to choose
                // the lamp count.
                stateCode = DeviceCommand.readSpecial(8389837L).substring(6, 8);
            } else {
                stateCode = DeviceCommand.readData(8389837L, 1).substring(6, 8);
            }
            LogModel.i(TAG, "d4CD," + stateCode);
        } catch (Exception e) {
            LogModel.printLog(TAG, e);
        } finally {
            idle = true;
        }
    }

    /** -- 依狀態碼顯示各組 BKSW 指示燈 -- **/
    private void updateLamps() {
        // State 81 shows BKSW1–2, 82 adds BKSW3, and 83 adds BKSW4. Any other state leaves the
        // grid empty. Each lamp is green when its two-character slice of lampStatus is "01". For
        // example, "01000100" with state 83 gives green, grey, green, grey.
        List<Map<String, Object>> list = new ArrayList<>();
        if ("81".equals(stateCode) || "82".equals(stateCode) || "83".equals(stateCode)) {
            Map<String, Object> map = new HashMap<>();
            map.put("txt", "BKSW1");
            if ("01".equals(lampStatus.substring(0, 2))) {
                map.put("img", R.drawable.green);
            } else {
                map.put("img", R.drawable.grey);
            }
            list.add(map);

            map = new HashMap<>();
            map.put("txt", "BKSW2");
            if ("01".equals(lampStatus.substring(2, 4))) {
                map.put("img", R.drawable.green);
            } else {
                map.put("img", R.drawable.grey);
            }
            list.add(map);
        }

        if ("82".equals(stateCode) || "83".equals(stateCode)) {
            Map<String, Object> map = new HashMap<>();
            map.put("txt", "BKSW3");
            if ("01".equals(lampStatus.substring(4, 6))) {
                map.put("img", R.drawable.green);
            } else {
                map.put("img", R.drawable.grey);
            }
            list.add(map);
        }
        if ("83".equals(stateCode)) {
            Map<String, Object> map = new HashMap<>();
            map.put("txt", "BKSW4");
            if ("01".equals(lampStatus.substring(6, 8))) {
                map.put("img", R.drawable.green);
            } else {
                map.put("img", R.drawable.grey);
            }
            list.add(map);
        }

        // Maps the "txt" entry to R.id.tv and the "img" drawable to R.id.iv in each cell.
        SimpleAdapter grid = new SimpleAdapter(activityContext, list, R.layout.list_item_light, new String[]{"txt", "img"}, new int[]{R.id.tv, R.id.iv});
        lampGrid.setAdapter(grid);
    }

    private void initView() {
        ((Button) findViewById(R.id.brake_test)).setOnClickListener(this);
        // Called from bindViews, so these views must exist before any uiHandler message that
        // touches them.
        infoText = findViewById(R.id.tv_info);
        resultText = findViewById(R.id.tv_result);
        tipText = findViewById(R.id.tv_tip);
        lampGrid = findViewById(R.id.gv_lamp);
    }
    /**
     * UI
     **/
    Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            // Drops messages that arrive while the activity is finishing, such as posts from the
            // timer or worker threads.
            if (isFinishing()) return;
            try {
                switch (msg.what) {
                    case 11:
                        Long.parseLong(msg.obj.toString(), 16);
                        break;
                    case 12://結束
                        // Ends a test. Shows the result text, appends the E section with the base,
                        // first slip, middle and second slip values, and refreshes the tip.
                        hideProgressDialog();
                        infoText.setText(LogModel.getMsg(msg));
                        //調試
                        LogModel.i(TAG, "12ba:" + Long.parseLong(rawReading, 16) / 8192L);

                        logBuilder.append("\nE,").append(frame.substring(8, 18));
                        logBuilder.append(",").append(retest);
                        logBuilder.append("\n").append("0,").append(baseReading);
                        logBuilder.append("\n").append("1,").append(firstSlip);
                        logBuilder.append("\n").append("m,").append(midReading);
                        logBuilder.append("\n").append("2,").append(secondSlip);
                        uiHandler.sendMessage(uiHandler.obtainMessage(15)); // update tip
                        // No slip text is shown when firstSlip is not positive. On a retest both
                        // results appear only when secondSlip is also positive.
                        if (retest) {
                            if (firstSlip > 0) {
                                if (secondSlip > 0) {
                                    resultText.setText("滑移距离：" + "第一次结果 " + firstSlip + " mm，第二次结果 " + secondSlip + " mm");
                                } else {
                                    resultText.setText("滑移距离：" + firstSlip + " mm");
                                }
                            }
                        } else {
                            if (firstSlip > 0) {
                                resultText.setText("滑移距离：" + firstSlip + " mm");
                            }
                        }

                        //利用对话框显示测试结果
                        DialogUtils.showDialog(activityContext, msg);
                        break;
                    case 13:
                        hideProgressDialog();
                        infoText.setText(LogModel.getMsg(msg));
                        DialogUtils.showDialog(activityContext, msg);
                        break;
                    case 15:
                        // update tip
                        tipText.setText("info : " + "\n" + logBuilder.toString());
                        break;
                    case 30:
                        updateLamps();
                        break;
                    case 1://開始掣閘侦测
                        showProgressDialog(getString(R.string.brake_wait));
                        break;
                    case 3://开始检测
                        showProgressDialog(getString(R.string.please_wait));
                        break;
                    case 2://停止检测
                        hideProgressDialog();
                        break;
                    case 8:
                        hideProgressDialog();
                        final String errorMsg = LogModel.getMsg(msg);
                        infoText.setText(errorMsg);
                        DialogUtils.showDialog(activityContext, errorMsg);
                        break;
                    case 90:
                        ToastUtils.showLong(activityContext, msg);
                        break;
                }
            } catch (Exception e) {
                // A failure while handling any message is reported as a long toast through message
                // 90.
                uiHandler.sendMessage(uiHandler.obtainMessage(90, e.toString()));
            }
        }
    };

    private int step = 0;
    /**
     * Each tick while a test runs does three device reads, asks the UI thread to redraw the lamps,
     * then calls processFrame on this same thread. A read failure sets idle and shows message 8.
     */
    final TimerTask pollTask = new TimerTask() {
        @Override
        public void run() {
            if (!idle) {
                try {
                    frame = DeviceCommand.readData(4225280L, 10);
                    rawReading = DeviceCommand.readData(4223418L, 4).substring(6, 14);
                    if (DeviceCommand.publicPcbType != 0x20) {
                        lampStatus = DeviceCommand.readSpecial(4203558L).substring(6, 14);
                    } else {
                        lampStatus = DeviceCommand.readData(4203558L, 4).substring(6, 14);
                    }
                    uiHandler.sendMessage(uiHandler.obtainMessage(30));
                    processFrame();
                } catch (Exception e) {
                    idle = true;
                    uiHandler.sendMessage(uiHandler.obtainMessage(8, e.toString()));
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Quits the worker looper and cancels the timer. idle is set first so a tick already in
        // progress skips its reads.
        if (workerThread != null) workerThread.quit();
        idle = true;
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back returns to the main Y15 screen and consumes the key instead of the default finish.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Y15MainActivity.jump(activityContext);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume() {
        // Coming back to the foreground stops polling, so a test in progress is abandoned and
        // needs a new button press.
        idle = true;
        super.onResume();
    }

    @Override
    protected void bindViews() {
        // A failure while finding or wiring the views is only logged, and the screen stays up
        // without them.
        super.bindViews();
        try {
            initView();
            initRefresh();
        } catch (Exception e) {
            LogModel.printLog(TAG, e);
        }
    }


}
