/*
 * Runs an empty-cage traction test screen on an elevator controller by reading and writing device
 * memory through DeviceCommand. After a 1 s delay a Timer runs pollTask every 5 ms. Each run reads
 * the level and load, posts them to uiHandler and queues a status read on the worker thread.
 * refreshStatus posts the test-state and flag bytes back to uiHandler, whose case 3 sets
 * emergencyPowerOn. The start paths check that flag before writing the start frame, while cancel
 * and onDestroy write the other frame unconditionally. Blocking device I/O runs off the main
 * thread, on the timer thread, the worker HandlerThread or a one-off refresh thread, and every
 * view change goes through uiHandler on the main looper.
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
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garrilin.smart.utils.DialogUtils;
import com.garrilin.smart.utils.LogModel;
import com.garrilin.smart.utils.StringUtils;
import com.garrilin.smart.utils.ToastUtils;
import com.garrilin.ytsmartopen.R;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import app.comm.DeviceCommand;

import dialog.AlertDialogs;

public class EmptyCageGDActivity extends LocalY15Activity implements View.OnClickListener {
    /**
     * Two hex characters taken from offset 0x1e of the status read; "01" here makes the test label
     * show the in-progress text.
     */
    private String currentStatus;
    /**
     * Two hex characters taken from offset 0xe of the status read; uiHandler tests bit 5 of it to
     * decide emergencyPowerOn.
     */
    private String statusCode;
    private Button cancelButton;
    private Button startButton;
    private TextView msgView;
    private TextView overhaulView;
    private TextView emergencyStateView;
    /**
     * Written on the timer thread by pollTask and shown as a percentage in msgView.
     */
    private int loadPercent;
    /**
     * Set by refreshData from characters 6 to 9 of its reply, parsed as hex.
     */
    private int lastReading;

    private int currentLevel;
    private String hintText;
    private TextView emptyTestView;
    private HandlerThread workerThread;
    private Handler workerHandler;
    private Timer pollTimer;
    /**
     * Cleared after every worker message and in onResume, and set in onDestroy.
     */
    private boolean busy = false;
    /**
     * Written only on the main thread by uiHandler case 3, and read by onClick and by worker case
     * 1 to gate the start frame.
     */
    private boolean emergencyPowerOn = false;
    private final long pressureAddress = 0x4071D0;
    private final long dataAddress = 0x4071B0;
    private final int bufferLength = 0x12;
    /**
     * Set while a poll is in progress and always reset in the finally block, even when a read or
     * parse throws.
     */
    private volatile boolean polling = false;
    /*本类定时器封装*/
    final TimerTask pollTask = new TimerTask() {
        @Override
        public void run() {
            try {
                if (!polling) {
                    polling = true;
                    String ac = DeviceCommand.readData(0x407123, 1);
                    // Characters 6 and 7 of the reply are parsed as one hex byte, so "0A" there
                    // gives level 10; a reply that is too short throws and is only logged.
                    currentLevel = Integer.parseInt(ac.substring(6, 8), 16);
                    String bc = DeviceCommand.readData(0x40713A, 2);
                    // Characters 6 to 9 are parsed as a 16-bit hex value, so "0064" gives a load
                    // of 100%.
                    loadPercent = Integer.parseInt(bc.substring(6, 10), 16);
                    uiHandler.sendMessage(uiHandler.obtainMessage(0, "当前阶：" + currentLevel + "," + "载重：" + loadPercent + "%"));
                    // The status read is handed to the worker, so it runs after any device
                    // commands already queued there.
                    workerHandler.sendMessage(workerHandler.obtainMessage(3));
                }
            } catch (Exception e) {
                LogModel.i("YT**EmptyCageGDActivity", e.toString() + new Date());
            } finally {
                polling = false;
            }
        }
    };

    /**
     * Reads 0x10 units from the status address, cuts out two 2-character fields and posts them as
     * what 2 (test state) and what 3 (flags); a failure becomes a long toast instead.
     */
    private void refreshStatus() {
        String status;
        try {
            status = DeviceCommand.readData(0x407290, 0x10);
            currentStatus = status.substring(0x1e, 0x1e + 2);
            statusCode = status.substring(0xe, 0xe + 2);
            uiHandler.sendMessage(uiHandler.obtainMessage(2, currentStatus));
            uiHandler.sendMessage(uiHandler.obtainMessage(3, statusCode));
        } catch (Exception e) {
            uiHandler.sendMessage(uiHandler.obtainMessage(90, e.toString()));
        }
    }

    /*本类UiThread消息封装*/
    @SuppressLint("HandlerLeak")
    final Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (isFinishing()) {
                return;
            }
            try {
                switch (msg.what) {
                    case 91: // 短提示
                        ToastUtils.showShort(activityContext, msg);
                        break;
                    case 0: // 显示当前阶与载重
                        msgView.setText("" + LogModel.getMsg(msg));
                        break;
                    case 90: // 长提示
                        ToastUtils.showLong(activityContext, msg);
                        break;
                    case 80: // 弹窗显示错误信息
                        DialogUtils.showDialog(activityContext, msg);
                        break;
                    case 3: // 紧急电动
                        // The flag byte is parsed as hex and bit 5 is tested with
                        // StringUtils.isBitV1; the result both relabels the view and enables or
                        // blocks the start paths.
                        if (StringUtils.isBitV1(Integer.parseInt(msg.obj.toString(), 16), 5)) {
                            emergencyStateView.setText("已切入紧急电动");
                            emergencyPowerOn = true;
                        } else {
                            emergencyStateView.setText("未切入紧急电动");
                            emergencyPowerOn = false;
                        }
                        break;
                    case 2: // 测试状态
                        if ("01".equals(msg.obj.toString())) {
                            emptyTestView.setText("空载曳引力测试中");
                        } else {
                            emptyTestView.setText("空载曳引力测试");
                        }
                        break;
                    case 11: // 电梯不在最高最底
                        // Shows a one-button notice whose callbacks do nothing, so confirming only
                        // dismisses it.
                        AlertDialogs.show(activityContext, "请电梯运行至最低/最高阶后，重试", getString(R.string.confirm), null, new AlertDialogs.DialogCallback() {
                            @Override
                            public void clickNegative() {
                            }

                            @Override
                            public void clickPositive() {

                            }
                        });
                        break;
                }
            } catch (Exception e) {
                LogModel.printLog("YT**EmptyCageGDActivity", e);
            }
        }
    };

    /*页头控件操作*/
    private void initTopBar() {
        // 返回按钮
        setBackClickListener(new IconClickListener() {
            @Override
            public void onIconClick(View v) {
                // Goes to the inspection screen before finishing, the same as the hardware back
                // key in onKeyDown.
                Y15InspectActivity.jump(activityContext);
                finish();
            }
        });
        setTitleText("空载曳引力测试");
        // 制造商
        showMfgText(null, uiHandler);
    }

    private void setupSwipeRefresh() {
        SwipeRefreshLayout srl = findViewById(R.id.srl);
        // 设置刷新图标颜色
        srl.setColorSchemeResources(R.color.colorAccent);
        // 设置刷新图标大小
        srl.setSize(SwipeRefreshLayout.LARGE);
        // 设置刷新图标结束位置
        srl.setProgressViewEndTarget(true, 400);
        // 监听
        srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                overhaulView.setVisibility(View.VISIBLE);
                // refreshData blocks on device I/O, so it runs on a new thread; the spinner is
                // stopped 100 ms later through uiHandler so that the view call happens on the main
                // thread.
                new Thread() {
                    @Override
                    public void run() {
                        refreshData();
                        uiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // 设置为刷新结束状态
                                srl.setRefreshing(false);
                            }
                        }, 100);
                    }
                }.start();
            }
        });
    }

    /**
     * Creates the worker looper that runs queued device commands one at a time; workerHandler is
     * null until this has run.
     */
    private void startWorkerThread() {
        workerThread = new HandlerThread("thread");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                try {
                    LogModel.v("YT**EmptyCageGDActivity", String.valueOf(msg.what));
                    switch (msg.what) {
                        case 0:
                            refreshData();
                            break;
                        case 1: // 开始测试
                            // The test starts only with emergency power on; otherwise the thrown
                            // message reaches the user as a dialog through what 80.
                            if (emergencyPowerOn) {
                                DeviceCommand.writeFrame(0x4072A0, 6, "8005FFFFA585");
                            } else {
                                throw new Exception("请先切入紧急电动");
                            }
                            break;
                        case 22:
                            DeviceCommand.writeFrame(0x2001C2A0, 6, "80050000A585");
                            break;
                        case 3: // 查看状态
                            refreshStatus();
                            break;
                    }
                } catch (Exception e) {
                    LogModel.printLog("YT**EmptyCageGDActivity", e);
                    uiHandler.sendMessage(uiHandler.obtainMessage(80, e.toString()));
                } finally {
                    // Runs after every message, including what values with no case, so busy is
                    // cleared and what 62 is posted each time.
                    busy = false;
                    uiHandler.sendMessage(uiHandler.obtainMessage(62));
                }
                // Returning false lets the Handler go on to its own handleMessage after this
                // callback.
                return false;
            }
        });
    }

    /*重新读取数据缓存*/
    private void refreshData() {
        // Loads the manufacturer info, reads 3 units and parses characters 6 to 9 as hex into
        // lastReading, writes a frame, then waits 100 ms; any failure becomes a long toast.
        try {
            loadDeviceInfo(uiHandler);
            String ar = DeviceCommand.readData(0x40713E, 0x3);
            lastReading = Integer.parseInt(ar.substring(6, 10), 16);
            DeviceCommand.writeFrame(0x2001C2A0, 4, "CCCC8005");
            Thread.sleep(100);
        } catch (Exception e) {
            uiHandler.sendMessage(uiHandler.obtainMessage(90, e.toString()));
        }
    }

    /**
     * 初始化 控件
     */
    private void initView()  {
        emptyTestView = (TextView) findViewById(R.id.tv_empty_cage);
        overhaulView = (TextView) findViewById(R.id.tv_overhaul);
        emptyTestView.setOnClickListener(this);
        overhaulView.setOnClickListener(this);
        emergencyStateView = findViewById(R.id.textEro);
        cancelButton = findViewById(R.id.bt_cancel);
        startButton = findViewById(R.id.bt_start);
        cancelButton.setOnClickListener(this);
        startButton.setOnClickListener(this);
        msgView = (TextView) findViewById(R.id.tv_adjust);
        Button retryButton = (Button) findViewById(R.id.bt_retry);
        retryButton.setOnClickListener(this);
        retryButton.setVisibility(View.GONE);
        // Operator steps shown in tv_hint, covering emergency operation, the start button, the
        // upward run and the exit from test mode.
        hintText = "1、电梯空载位于最上阶、轿厢内无人，切入“紧急电动”旋钮；\n" +
                "2、点击“测定开始”按钮；\n" +
                "3、电梯忽略限位开关，请操作紧急电动运行+上行按钮测试。\n" +
                "4、观察到钢丝绳打滑、或绳头开关断开、或电梯故障。\n" +
                "5、退出测试模式，紧急电动驶离端阶。\n";


        ((TextView) findViewById(R.id.tv_hint)).setText(hintText);
    }

    /**
     * 启动本页面
     */
    public static void jump(Context context) {
        // Starts this screen from any Context with no extras.
        Intent intent = new Intent(context, EmptyCageGDActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_emptycage_gd;
    }

    /**
     * 初始化并启动Activity工作线程
     */
    @Override
    protected void onInit() {
        super.onInit();
        (pollTimer = new Timer()).schedule(pollTask, 1000, 5);
        startWorkerThread();
        // Queues the first data refresh; it must come after startWorkerThread, because
        // workerHandler is null before then.
        workerHandler.sendMessage(workerHandler.obtainMessage(0));
    }

    @Override
    @SuppressLint("NonConstantResourceId")
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.bt_start:
                    // Unlike retry, this writes the start frame directly on the main thread, but
                    // with the same emergencyPowerOn check.
                    if (emergencyPowerOn) {
                        DeviceCommand.writeFrame(0x4072A0, 6, "8005FFFFA585");
                    } else {
                        uiHandler.sendMessage(uiHandler.obtainMessage(90, "请先切入紧急电动"));
                    }
                    break;
                case R.id.bt_cancel:
                    // Writes the same frame as onDestroy, with no emergency check.
                    DeviceCommand.writeFrame(0x4072A0, 6, "80050000A585");
                    break;
                case R.id.tv_overhaul:
                    workerHandler.sendMessage(workerHandler.obtainMessage(5));
                    break;
                case R.id.bt_retry: // 重试测试
                    overhaulView.setVisibility(View.VISIBLE);
                    // Retry sends the checked start through the worker (case 1), so a failure
                    // shows as a dialog.
                    workerHandler.sendMessage(workerHandler.obtainMessage(1));
                    break;
                case R.id.tv_empty_cage: // 手动刷新
                    // Tapping the test label asks the worker for a fresh status read.
                    workerHandler.sendMessage(workerHandler.obtainMessage(3));
                    break;
            }
        } catch (Exception e) {
            LogModel.printLog("YT**EmptyCageGDActivity", e);
            uiHandler.sendMessage(uiHandler.obtainMessage(80, e.toString()));
        }
    }

    /**
     * 销毁Activity： 释放内部变量，释放定时器，释放工作线程
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Written first during teardown; errors are ignored so that the timer and thread below
            // are still released.
            DeviceCommand.writeFrame(0x4072A0, 6, "80050000A585");

        } catch (Exception ignored) {

        }
        // Stops the polling so no further reads post to handlers after destroy.
        if (pollTask != null) {
            pollTask.cancel();
            pollTimer.cancel();
        }
        busy = true;
        if (workerThread != null) {
            // Quits the worker looper, which drops its pending messages; workerHandler still
            // points at the dead looper.
            workerThread.quit();
            workerThread = null;
        }
    }

    /**
     * 处理物理键，系统按键
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Goes to the inspection screen and consumes the key instead of the default back
            // behaviour.
            case KeyEvent.KEYCODE_BACK: // 跳回检查页面
                Y15InspectActivity.jump(activityContext);
                finish();
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        busy = false;
    }

    /**
     * 绑定视图 重写bindViews方法
     */
    @Override
    protected void bindViews() {
        // The base bindViews must run first because initTopBar calls setTitleText, which uses
        // titleView bound there.
        super.bindViews();
        initView();
        setupSwipeRefresh();
        // 初始化页头
        initTopBar();
    }
}
