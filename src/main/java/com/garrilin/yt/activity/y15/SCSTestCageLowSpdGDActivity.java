/*
 * Runs an on-device test screen that polls a controller and shows its state. A Timer thread reads
 * a 16-unit status block every 100 ms while pollEnabled is true, stores it in statusData, and
 * sends message 1 to uiHandler. statusCode then redraws the lamp grid, the start and cancel
 * buttons and the over-speed reminder from that hex string. Device command sequences run on the
 * worker HandlerThread: message 0 runs runTest, 1 runs checkSpeed and 23 writes a single frame.
 * runTest and checkSpeed clear pollEnabled while they talk to the device and set it again in
 * finally. onInit starts the timer and worker and queues the first runTest.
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
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garrilin.smart.utils.DialogUtils;
import com.garrilin.smart.utils.LogModel;
import com.garrilin.smart.utils.NumberUtils;
import com.garrilin.smart.utils.StringUtils;
import com.garrilin.smart.utils.StyleUtils;
import com.garrilin.smart.utils.ToastUtils;
import com.garrilin.ytsmartopen.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import app.device.Y15Model;

import app.comm.DeviceCommand;

public class SCSTestCageLowSpdGDActivity extends LocalY15Activity implements View.OnClickListener {

    private Button cancelButton;
    private Button downButton;
    private GridView lampGrid;//状态灯
    private TextView infoText;//说明
    private TextView msgText;//信息
    private Button startButton;//启动
    private Button upButton;
    private Button testButton;
    private LinearLayout testLayout;
    private HandlerThread workerThread;
    private Handler workerHandler;

    /**
     * Latest raw hex reply for the status block. It is written by the timer thread and by
     * checkSpeed, and read only by statusCode on the main thread.
     */
    private String statusData;
    /**
     * Set by statusCode from the status byte. checkSpeed refuses to start while it is false, and
     * statusCode enables the start button only while it is true.
     */
    private boolean powerReady = false;

    private int speedCode;
    /**
     * Gate for statusTask. It starts false, so nothing is read until onResume or a worker
     * sequence's finally block sets it. Worker sequences clear it so polling reads do not
     * interleave with their writes.
     */
    private boolean pollEnabled;
    private Timer statusTimer;
    private String statusValue;
    private int speedValue = 0;

    /**
     * Main-thread dispatcher for worker and timer results. Message 80 shows a dialog, 1 redraws
     * the status, 61 and 62 show and hide the progress dialog, and 90 shows a long toast. Messages
     * that arrive after finishing begins are dropped.
     */
    final Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (isFinishing()) {
                return;
            }
            switch (msg.what) {
                case 80:
                    DialogUtils.showDialog(activityContext, msg);
                    break;

                case 1: {
                    statusCode();
                    break;
                }

                case 61: {
                    showProgressDialog(LogModel.getMsg(msg));
                    break;
                }
                case 62: {
                    hideProgressDialog();
                    break;
                }
                case 90:
                    ToastUtils.showLong(activityContext, msg);
                    break;
            }
        }
    };
    /**
     * Runs on the Timer's own thread. A failed read is only logged, so the screen keeps the last
     * drawn state until a later poll succeeds.
     */
    private final TimerTask statusTask = new TimerTask() {
        public void run() {
            if (!pollEnabled) {
                return;
            }
            try {
                statusData = DeviceCommand.readData(536986256L, 16);
                LogModel.i("YT**Y15SingleBrakeGDActivity", "data:" + statusData);
                // The string is parsed on the main thread rather than here, because statusCode
                // touches views.
                uiHandler.sendMessage(uiHandler.obtainMessage(1));
            } catch (Exception e) {
                LogModel.printEx("YT**Y15SingleBrakeGDActivity", e);
            }
        }
    };

    private void initToolbar() {
        // Sets the title and the back-icon behaviour. Back returns to Y15InspectActivity, the same
        // as the hardware back key in onKeyDown.
        setTitleText("安全钳试验");
        showMfgText(null, uiHandler);
        setBackClickListener(new IconClickListener() {

            @Override
            public void onIconClick(View view) {
                Y15InspectActivity.jump(activityContext);
                finish();

            }
        });

    }

    private void bindClicks() {
        startButton.setOnClickListener(this);
        upButton.setOnClickListener(this);
        downButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        testButton.setOnClickListener(this);
    }

    private void initRefresh() {
        final SwipeRefreshLayout refreshLayout = findViewById(R.id.srl);
        refreshLayout.setColorSchemeResources(R.color.colorAccent);
        refreshLayout.setSize(SwipeRefreshLayout.LARGE);
        refreshLayout.setProgressViewEndTarget(true, 400);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Runs on the worker, so it queues behind pending worker commands.
                workerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        runTest();
                        // The spinner is stopped on the main thread after runTest returns, with a
                        // 100 ms delay.
                        uiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                refreshLayout.setRefreshing(false);
                            }
                        }, 100);
                    }
                });
            }
        });

        //解决SwiptRefreshLayout中嵌套ScrollView，实现下拉手势冲突问题
        final ScrollView scrollView = findViewById(com.qmuiteam.qmui.R.id.scrollView);
        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // Refresh is allowed only while the ScrollView is at its top. Otherwise a downward
                // drag inside scrolled content would start a refresh instead of scrolling back up.
                refreshLayout.setEnabled(scrollView.getScrollY() == 0);
            }
        });
    }

    public static void jump(Context context) {
        Intent intent = new Intent(context, SCSTestCageLowSpdGDActivity.class);
        context.startActivity(intent);
    }

    /**
     * 初始化
     */
    private void initWorker() {
        workerThread = new HandlerThread("brake");
        workerThread.start();
        // Every device exchange for this screen runs on this single thread, so commands execute
        // one at a time in the order they were sent. Any exception is logged and shown as a toast
        // through message 90. Returning false also lets the Handler's own handleMessage run.
        workerHandler = new Handler(workerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (isFinishing()) {
                    return false;
                }

                try {
                    switch (msg.what) {
                        case 1:
                            checkSpeed();
                            break;
                        case 23:
                            DeviceCommand.writeFrame(536986272L, 6, "810500030000");
                            // The 100 ms pause spaces this write from the next queued command.
                            Thread.sleep(100);
                            break;
                        case 0:
                            runTest();
                            break;
                    }

                } catch (Exception e) {
                    LogModel.printEx("YT**Y15SingleBrakeGDActivity", e);
                    uiHandler.sendMessage(uiHandler.obtainMessage(90, e.toString()));
                }
                return false;
            }
        });


    }

    /**
     * 初始化测试
     */
    private void runTest() {
        uiHandler.sendMessage(uiHandler.obtainMessage(61, this.getString(R.string.please_wait)));
        try {
            // Polling is paused for the whole read sequence and is resumed in finally, even if a
            // read or parse throws. The progress dialog is hidden there too.
            pollEnabled = false;

            loadDeviceInfo(uiHandler);
            Thread.sleep(100);

            // Each reply is parsed from character 6 onward. Two characters make one byte and four
            // make a 16-bit value; for example "01F4" parses as 500.
            statusValue = DeviceCommand.readData(8389837L, 1).substring(6, 8);
            LogModel.i("YT**Y15SingleBrakeGDActivity", "d4CD," + statusValue);

            speedCode = Integer.parseInt(DeviceCommand.readData(8389280L, 2).substring(6, 10), 16);
            speedValue = Integer.parseInt(DeviceCommand.readData(4223294L, 3).substring(6, 10), 16);
            Y15Model.readMfgCode();
            DeviceCommand.writeFrame(536986272L, 4, "CCCC8004");
            // The instructions are set on the main thread only after every read and the final
            // frame write succeed. An exception skips this step and leaves the instruction text
            // unset.
            uiHandler.post(new Runnable() {

                @Override
                public void run() {

                    showInstructions();

                }
            });

        } catch (Exception e) {
            LogModel.printEx("YT**Y15SingleBrakeGDActivity", e);
        } finally {
            pollEnabled = true;
            uiHandler.sendMessage(uiHandler.obtainMessage(62));
        }
    }

    private void statusCode() {
        // Fields are pairs of hex characters. Characters 6–7 hold one flag byte and 8–9 the status
        // byte; for example "A0" parses to 160, and index 7 of that byte decides powerReady. Each
        // call assumes statusData holds at least 34 characters.
        int status = Integer.parseInt(statusData.substring(8, 10), 16);
        boolean lowSpeedBit7Status = StringUtils.isBitV1(Integer.parseInt(statusData.substring(6, 8), 16), 5);

        powerReady = StringUtils.isBitV1(status, 7);

        if (lowSpeedBit7Status) {
            msgText.setText("限速器安全钳联动测试中");
        } else {
            msgText.setText("");
        }
        //显示状态灯
        List<Map<String, Object>> data = new ArrayList<>();
        // Characters 8–11 form a 16-bit value whose high byte is the status byte above. Each lamp
        // is green or grey by one index of it: 0 for FML, 8–10 for 15B, BKSW1 and BKSW2, and 11–14
        // for the rest. A new adapter is built on every poll.
        int value = Integer.parseInt(statusData.substring(8, 12), 16);

        Map<String, Object> item = new HashMap<>();
        item.put("txt", "FML");
        if (NumberUtils.isBitV1(value, 0)) {
            item.put("img", R.drawable.green);
        } else {
            item.put("img", R.drawable.grey);
        }
        data.add(item);

        item = new HashMap<>();
        item.put("txt", "15B");
        if (NumberUtils.isBitV1(value, 8)) {
            item.put("img", R.drawable.green);
        } else {
            item.put("img", R.drawable.grey);
        }
        data.add(item);

        item = new HashMap<>();
        item.put("txt", "BKSW2");
        if (NumberUtils.isBitV1(value, 10)) {
            item.put("img", R.drawable.green);
        } else {
            item.put("img", R.drawable.grey);
        }
        data.add(item);

        item = new HashMap<>();
        item.put("txt", "BKSW1");
        if (NumberUtils.isBitV1(value, 9)) {
            item.put("img", R.drawable.green);
        } else {
            item.put("img", R.drawable.grey);
        }
        data.add(item);

        item = new HashMap<>();
        item.put("txt", "50BC");
        if (NumberUtils.isBitV1(value, 11)) {
            item.put("img", R.drawable.green);
        } else {
            item.put("img", R.drawable.grey);
        }
        data.add(item);

        item = new HashMap<>();
        item.put("txt", "99G");
        if (NumberUtils.isBitV1(value, 12)) {
            item.put("img", R.drawable.green);
        } else {
            item.put("img", R.drawable.grey);
        }
        data.add(item);

        item = new HashMap<>();
        item.put("txt", "GOV");
        if (NumberUtils.isBitV1(value, 13)) {
            item.put("img", R.drawable.green);
        } else {
            item.put("img", R.drawable.grey);
        }
        data.add(item);

        item = new HashMap<>();
        item.put("txt", "SCS");
        if (NumberUtils.isBitV1(value, 14)) {
            item.put("img", R.drawable.green);
        } else {
            item.put("img", R.drawable.grey);
        }
        data.add(item);

        //设置适配器
        SimpleAdapter adapter = new SimpleAdapter(
                activityContext, data, R.layout.list_item_light,
                new String[]{"txt", "img"}, new int[]{R.id.tv, R.id.iv});
        lampGrid.setAdapter(adapter);

        if (powerReady) {
            startButton.setEnabled(true);

            // Index 6 of the flag byte chooses between the two enabled styles of the start button.
            // Style 0 is the disabled look.
            if (StringUtils.isBitV1(Integer.parseInt(statusData.substring(6, 8), 16), 6)) {
                StyleUtils.changeButton(startButton, 12);
            } else {
                StyleUtils.changeButton(startButton, 11);
            }
        } else {
            startButton.setEnabled(false);
            StyleUtils.changeButton(startButton, 0);
        }

        // 速度持续5秒达到阈值后，提示动作限速器机械装置
        int speedVal = Integer.parseInt(statusData.substring(30, 34), 16);
        if (speedVal >= 55.0 / 15.0) {
            // The first sample at or above the threshold arms the timer and records its start.
            // Later samples measure whole elapsed seconds, so 4999 ms counts as 4. The toast fires
            // once per run of high samples, and any sample below the threshold resets all three
            // fields so the next run starts again.
            if (!overSpeedArmed) {
                overSpeedArmed = true;
                overSpeedStartTime = System.currentTimeMillis();
            } else {
                long elapsedSeconds = (System.currentTimeMillis() - overSpeedStartTime) / 1000L;
                if (elapsedSeconds >= 5 && !overSpeedToastShown) {
                    Toast.makeText(activityContext, "请动作限速器机械装置", Toast.LENGTH_LONG).show();
                    overSpeedToastShown = true;
                }
            }
        } else {
            overSpeedArmed = false;
            overSpeedStartTime = 0L;
            overSpeedToastShown = false;
        }

        boolean serviceDoneBit5 = StringUtils.isBitV1(Integer.parseInt(statusData.substring(6, 8), 16), 5);
        boolean serviceFlagBit6 = StringUtils.isBitV1(Integer.parseInt(statusData.substring(6, 8), 16), 6);

        // The cancel button becomes "测试完成" and is enabled while index 5 or 6 of the flag byte is
        // set. Otherwise it is disabled and reads "取消".
        if (serviceDoneBit5 || serviceFlagBit6) {
            cancelButton.setEnabled(true);
            StyleUtils.changeButton(cancelButton, 11);
            cancelButton.setText("测试完成");
        } else {
            cancelButton.setEnabled(false);
            StyleUtils.changeButton(cancelButton, 0);
            cancelButton.setText("取消");
        }

    }

    /**
     * 检测试验速度
     */
    private void checkSpeed() {
        try {
            // Polling is paused until finally. The 200 ms sleep keeps it paused briefly after the
            // status redraw that this method triggers itself.
            pollEnabled = false;
            if (!powerReady) {
                // Thrown rather than returned, so the catch shows the message to the user as a
                // dialog through message 80.
                throw (new Exception("请切入紧急电动模式"));
            }
            DeviceCommand.syncAfterReset();
            Thread.sleep(100);
            DeviceCommand.prepareWrite();
            DeviceCommand.writeFrame(536986272L, 6, "800000000000");
            Thread.sleep(100);
            // The reset, prepare and two frame writes are spaced 100 ms apart. The status block is
            // then read once and redrawn at once, without waiting for the next poll.
            DeviceCommand.writeFrame(536986272L, 4, "CCCC8105");
            Thread.sleep(100);
            statusData = DeviceCommand.readData(536986256L, 16);
            LogModel.i("YT**Y15SingleBrakeGDActivity", "002 temp:" + statusData);
            uiHandler.sendMessage(uiHandler.obtainMessage(1));
            Thread.sleep(200);

        } catch (Exception e) {
            uiHandler.sendMessage(uiHandler.obtainMessage(80, e.toString()));
        } finally {
            pollEnabled = true;
        }
    }

    private void showInstructions() {
        String info = "1、确认限速器、安全钳电气安全开关有效，电梯空载，电梯停靠最上阶或最下阶，切入紧急电动；\n"
                + "2、点击“测定开始”后，操控电梯以“紧急电动”模式下行或上行，到达检修速度5s后，动作限速器机械装置。\n"
                + "3、轿厢停止后，请持续按压，直到打滑。\n"
                + "4、查看限速器、安全钳开关断开，抱闸处于打开状态，点击“测试完成”，系统退出测试模式。\n"
                + "5、切离紧急电动，电梯自动救出至平层，电梯恢复正常。";
        infoText.setText(info);
    }

    /**
     * 初始化控件
     */
    private void initView() {
        infoText = findViewById(R.id.tv_info);
        msgText = findViewById(R.id.tv_msg);
        upButton = findViewById(R.id.bt_up);
        downButton = findViewById(R.id.bt_down);
        startButton = findViewById(R.id.bt_start);
        cancelButton = findViewById(R.id.bt_cancel);
        lampGrid = findViewById(R.id.gv_lamp);

        testLayout = findViewById(R.id.lnTest);
        testButton = findViewById(R.id.bt_test);

        bindClicks();
        // The cancel button starts enabled but styled as disabled. The first statusCode call sets
        // both its state and its style from the flag byte.
        cancelButton.setEnabled(true);
        StyleUtils.changeButton(cancelButton, 0);

    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_scs_cagehigh_gd;
    }


    /**
     * Over-speed tracking state, used only by statusCode on the main thread. The start time is
     * meaningful only while overSpeedArmed is true.
     */
    private long overSpeedStartTime = 0L;
    private boolean overSpeedArmed = false;
    private boolean overSpeedToastShown = false;

    @Override
    protected void onInit() {
        super.onInit();

        statusTimer = new Timer();
        // The first poll runs after 1 s and then every 100 ms after each run ends. Reads still
        // return early until pollEnabled is set.
        statusTimer.schedule(statusTask, 1000, 100);
        initWorker();
        // Queues runTest as the worker's first job, so the device info and instructions load on
        // entry.
        workerHandler.sendMessage(workerHandler.obtainMessage(0));//第一次进入
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        // Only the start and cancel buttons send worker commands: start sends message 1 to
        // checkSpeed, and cancel sends message 23 to write a frame.
        switch (v.getId()) {
            case R.id.bt_start:

                workerHandler.sendMessage(workerHandler.obtainMessage(1));
                break;
            case R.id.bt_cancel:
                workerHandler.sendMessage(workerHandler.obtainMessage(23));
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        pollEnabled = false;
        if (workerThread != null) {
            // quit discards messages still queued on the worker. Only a command that is already
            // running completes.
            workerThread.quit();
        }
        if (statusTimer != null) {
            // Cancelling the Timer ends its thread, so no further polls post to uiHandler.
            statusTimer.cancel();
            statusTimer = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                Y15InspectActivity.jump(activityContext);
                finish();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes polling after the activity returns to the foreground. It is also the first point
        // where polling becomes enabled, unless a worker sequence's finally block has already set
        // it.
        pollEnabled = true;
    }

    @Override
    protected void bindViews() {
        super.bindViews();
        // initView runs first, because initToolbar and initRefresh use views it looks up.
        initView();
        initToolbar();
        initRefresh();
    }

}
