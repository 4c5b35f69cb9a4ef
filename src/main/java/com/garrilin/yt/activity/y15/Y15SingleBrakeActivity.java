/*
 * Runs a single-brake test screen with setup instructions chosen by a radio group, a test start,
 * up/down commands and a grid of brake-switch lamps. A HandlerThread worker runs the blocking
 * device calls for messages 0, 1, 21 and 22. A Timer polls the brake state, and uiHandler draws
 * dialogs, toasts and the lamp grid. The volatile fields tempCode and brakeState carry device
 * replies to the main thread. pollEnabled, switched under pollLock, pauses the timer while the
 * worker talks to the device.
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
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.comm.DeviceCommand;
import com.garrilin.smart.utils.DialogUtils;
import com.garrilin.smart.utils.LogModel;
import com.garrilin.smart.utils.NumberUtils;
import com.garrilin.smart.utils.StyleUtils;
import com.garrilin.smart.utils.ToastUtils;
import com.garrilin.smart.widget.UserGridView;
import com.garrilin.ytsmartopen.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class Y15SingleBrakeActivity extends LocalY15Activity implements View.OnClickListener {
    private static final String TAG = "YT**Y15SingleBrakeActivity";

    private Button testButton, upButton, downButton;
    private RadioGroup sizeGroup;
    /**
     * Raw device replies written off the main thread and read on it in refreshLamps. tempCode
     * decides how many lamps exist, and brakeState supplies the running flag and the lamp bits.
     */
    private volatile String tempCode, brakeState;

    private UserGridView lampGrid;
    private TextView statusText;
    /**
     * False while the worker runs a multi-step exchange, so the timer task does not interleave its
     * own read. Setting it under pollLock makes the switch wait for a poll already in progress.
     */
    private volatile boolean pollEnabled = false;
    private final Object pollLock = new Object();

    private void bindListeners() {
        testButton.setOnClickListener(this);
        upButton.setOnClickListener(this);
        downButton.setOnClickListener(this);
        // Changing the setup only swaps the instruction text, and ids other than the two radio
        // buttons are ignored.
        sizeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                LogModel.i(TAG, "size" + checkedId);
                switch (checkedId) {
                    case R.id.rb_little:
                        showHelp(0);
                        break;
                    case R.id.rb_null:
                        showHelp(1);
                        break;
                }
            }
        });
    }

    private HandlerThread workThread;
    private Timer pollTimer;
    private Handler workHandler;

    /**
     * Main-thread handler. Besides dialogs and toasts, code 1 redraws the lamp grid. Messages
     * arriving after finish() are dropped.
     */
    final Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (isFinishing()) {
                return;
            }
            switch (msg.what) {
                case 61:
                    showProgressDialog(LogModel.getMsg(msg));
                    break;
                case 62:
                    hideProgressDialog();
                    break;
                case 90:
                    ToastUtils.showLong(activityContext, msg);
                    break;
                case 80:
                    DialogUtils.showDialog(activityContext, msg);
                    break;
                // Code 1 is sent by both the timer task and runBrakeTest after they store a fresh
                // brakeState.
                case 1:
                    refreshLamps();
                    break;
            }
        }
    };

    private void initRefresh() {
        final SwipeRefreshLayout swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.srl);
        swipeRefresh.setColorSchemeResources(R.color.colorAccent);
        swipeRefresh.setSize(SwipeRefreshLayout.LARGE);
        swipeRefresh.setProgressViewEndTarget(true, 400);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The refresh goes through the worker queue, so it waits behind any test or
                // up/down command already queued.
                workHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        loadTemp();
                        uiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                swipeRefresh.setRefreshing(false);
                            }
                        }, 100);
                    }
                });
            }
        });

        // Pull-to-refresh is enabled only while the scroll view is at the top. Dragging down
        // inside scrolled content therefore scrolls it instead of refreshing.
        final ScrollView scrollView = (ScrollView) findViewById(com.qmuiteam.qmui.R.id.scrollView);
        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                swipeRefresh.setEnabled(scrollView.getScrollY() == 0);
            }
        });
    }

    /**
     * Single worker for all device commands, so they run one at a time in the order they were
     * queued.
     */
    private void initWorkThread() {
        workThread = new HandlerThread("brake");
        workThread.start();
        workHandler = new Handler(workThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Once finishing, queued commands are skipped so nothing is sent to the device for
                // a closed screen.
                if (isFinishing()) {
                    return false;
                }
                try {
                    switch (msg.what) {
                        case 0:
                            loadTemp();
                            break;
                        case 1:
                            runBrakeTest();
                            break;
                        case 21:
                            // bt_up and bt_down send these two fixed 4-length frames to the same
                            // address. The frames differ only in characters 2–4.
                            DeviceCommand.writeFrame(0x407230, 4, "8004FFFF");
                            break;
                        case 22:
                            DeviceCommand.writeFrame(0x407230, 4, "8002FFFF");
                            break;
                    }
                } catch (Exception e) {
                    LogModel.printLog(TAG, e);
                    // loadTemp and runBrakeTest handle their own exceptions. This catch reports
                    // failures of the up/down writes, and anything else that escapes, as a long
                    // toast.
                    uiHandler.sendMessage(uiHandler.obtainMessage(90, e.toString()));
                }
                return false;
            }
        });
    }

    /**
     * Loads tempCode, which later decides how many lamps refreshLamps draws. A progress dialog
     * shows during the load, and finally always hides it.
     */
    private void loadTemp() {
        uiHandler.sendMessage(uiHandler.obtainMessage(61, getString(R.string.please_wait)));
        try {
            // Taking pollLock waits out any poll in progress before the device is used here.
            synchronized (pollLock) {
                pollEnabled = false;
            }
            loadDeviceInfo(uiHandler);
            Thread.sleep(100);
            // Only characters 6–8 are kept: "81", "82" and "83" enable 2, 3 and 4 lamps. If the
            // read fails, tempCode keeps its previous value.
            tempCode = DeviceCommand.readData(0x8004cd, 1).substring(6, 8);
            LogModel.i(TAG, "d4CD," + tempCode);
        } catch (Exception e) {
            LogModel.printLog(TAG, e);
        } finally {
            // Polling resumes even after a failure, so the lamps keep updating.
            pollEnabled = true;
            uiHandler.sendMessage(uiHandler.obtainMessage(62));
        }
    }

    /**
     * Rebuilds the whole grid from brakeState and tempCode on each call. It runs on the main
     * thread via message 1, which is only sent after brakeState is set.
     */
    private void refreshLamps() {
        List<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
        // Characters 6–8 equal to "01" mark the test as running: the button text gets a suffix and
        // style 12. Any other value gives the plain text and style 1.
        if ("01".equals(brakeState.substring(6, 8))) {
            testButton.setText(getString(R.string.brake_alone_test) + "中");
            StyleUtils.changeButton(testButton, 12);
        } else {
            testButton.setText(getString(R.string.brake_alone_test));
            StyleUtils.changeButton(testButton, 1);
        }

        // Characters 8–10 are parsed as hex, e.g. "05" gives 5 (binary 0101). Lamp n gets green or
        // grey from NumberUtils.isBitV1 on bit n-1.
        int bits = Integer.parseInt(brakeState.substring(8, 10), 16);
        // Lamps add up by tempCode: "81" shows BKSW1–2, "82" shows BKSW1–3, "83" shows BKSW1–4,
        // and any other value leaves the grid empty.
        if ("81".equals(tempCode) || "82".equals(tempCode) || "83".equals(tempCode)) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("txt", "BKSW1");
            if (NumberUtils.isBitV1(bits, 0)) {
                map.put("img", R.drawable.green);
            } else {
                map.put("img", R.drawable.grey);
            }
            items.add(map);
            map = new HashMap<String, Object>();
            map.put("txt", "BKSW2");
            if (NumberUtils.isBitV1(bits, 1)) {
                map.put("img", R.drawable.green);
            } else {
                map.put("img", R.drawable.grey);
            }
            items.add(map);
        }
        if ("82".equals(tempCode) || "83".equals(tempCode)) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("txt", "BKSW3");
            if (NumberUtils.isBitV1(bits, 2)) {
                map.put("img", R.drawable.green);
            } else {
                map.put("img", R.drawable.grey);
            }
            items.add(map);
        }
        if ("83".equals(tempCode)) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("txt", "BKSW4");
            if (NumberUtils.isBitV1(bits, 3)) {
                map.put("img", R.drawable.green);
            } else {
                map.put("img", R.drawable.grey);
            }
            items.add(map);
        }

        // Keys "txt" and "img" are bound in that order to the item layout's text view and image
        // view.
        SimpleAdapter adapter = new SimpleAdapter(activityContext, items, R.layout.list_item_light,
                new String[]{"txt", "img"}, new int[]{R.id.tv, R.id.iv});
        lampGrid.setAdapter(adapter);
    }

    /**
     * Runs the test exchange with polling paused: reset sync, read a 1-length value, handshake,
     * write one of two frames chosen by that value, then read the state back.
     */
    private void runBrakeTest() {
        try {
            synchronized (pollLock) {
                pollEnabled = false;
            }
            DeviceCommand.syncAfterReset();
            Thread.sleep(100);
            String temp = DeviceCommand.readData(0x40729a, 1).substring(6, 8);
            LogModel.i(TAG, "001 temp:" + temp);
            DeviceCommand.sendHandshake();
            // If characters 6–8 of the reply are "01", the frame with 0000 in its middle is
            // written. Any other value writes the frame with FFFF.
            if ("01".equals(temp)) {
                DeviceCommand.writeFrame(0x4072a0, 6, "80040000A584");
            } else {
                DeviceCommand.writeFrame(0x4072a0, 6, "8004FFFFA584");
            }
            brakeState = DeviceCommand.readData(0x40729a, 2);
            LogModel.i(TAG, "002 temp:" + brakeState);
            // The UI is redrawn from the fresh state. The worker then sleeps 200 ms before finally
            // lets polling resume.
            uiHandler.sendMessage(uiHandler.obtainMessage(1));
            Thread.sleep(200);
        } catch (Exception e) {
            // Test failures show a dialog (80) instead of a toast, and polling resumes either way.
            uiHandler.sendMessage(uiHandler.obtainMessage(80, e.toString()));
        } finally {
            pollEnabled = true;
        }
    }

    /**
     * Replaces the info text with one of two fixed instruction texts: op 0 gives the small
     * machine-room procedure, any other value the machine-room-less one.
     */
    private void showHelp(int op) {
        String messrage = op == 0 ?
                "小机房：" +
                        "\n1、电梯0%时停止于最下阶，电梯100%时停止于最上阶。" +
                        "\n2、点击 动态单抱闸测试 按钮。" +
                        "\n3、手动持续释放一个抱闸（左），PDA 确认是否仅有一个BKSW(左)动作，如有且仅有一个BKSW 动作（手机端根据旗标提醒操作），手机点击运" +
                        "\n行(停止于最下阶时最上阶呼梯，停止于最上阶时最下阶呼梯)，→MCTT/BCTT 吸合→达到额定速度（根据PDA 速度提示）→按下ESTOP（务必电" +
                        "\n梯处于中间阶前按下，确保电梯有足够的制停距离使电梯停下）→MCTT/BCTT 断开→单抱闸（右）制停→单抱闸（右）制动力（测试合格）结束" +
                        "\n→如果单抱闸（右）无法制停→立刻人工复位抱闸（左）→电梯双抱闸制停（测试失败）。" +
                        "\n5、测试单抱闸（左）制动力方案同上，将手动持续释放一个抱闸变更为（右）。"
                : "无机房：" +
                "\n1、电梯0%停止于最下阶，电梯100%停止于最上阶。" +
                "\n2、安全回路或GOV 串入EBRD 释放回路。" +
                "\n3、点击 动态单抱闸测试 按钮。" +
                "\n4、EBRD 释放一个抱闸（左），软件确认是否仅有一个BKSW(左)动作，如有且仅有一个BKSW 动作（手机端根据旗标提醒操作），" +
                "\n→手机点击运行(停止于最下阶时最上阶呼梯，停止于最上阶时最下阶呼梯)，→MCTT/BCTT 吸合→达到额定速度（根据PDA 速度提示）→按下ESTOP" +
                "\n（务必电梯处于中间阶前按下，确保电梯有足够的制停距离使电梯停下）→MCTT/BCTT 断开→单抱闸（右）制停→单抱闸（右）制动力（测试合" +
                "\n格）结束→如果单抱闸（右）无法制停→立刻人工复位抱闸（左）（EBRD 复归）→电梯双抱闸制停（测试失败）。" +
                "\n5、测试单抱闸（左）制动力方案同上，仅将手动持续释放一个抱闸变更为（右）";
        statusText.setText("" + messrage);
    }

    private void initView() {
        statusText = (TextView) findViewById(R.id.tv_info);
        // statusText is bound first because showHelp writes to it, and the op 0 text is shown at
        // start.
        showHelp(0);
        sizeGroup = (RadioGroup) findViewById(R.id.rg);
        upButton = (Button) findViewById(R.id.bt_up);
        downButton = (Button) findViewById(R.id.bt_down);
        testButton = (Button) findViewById(R.id.bt_test);
        lampGrid = (UserGridView) findViewById(R.id.gv_lamp);
        // Listeners are attached only after all four views are found, because bindListeners
        // dereferences them.
        bindListeners();
    }

    public static void jump(Context context) {
        Intent intent = new Intent(context, Y15SingleBrakeActivity.class);
        context.startActivity(intent);
    }

    /**
     * Holds pollLock for the whole read, so a worker that clears pollEnabled under the same lock
     * waits for it to finish. When polling is off, a tick does nothing.
     */
    private final TimerTask task = new TimerTask() {
        @Override
        public void run() {
            synchronized (pollLock) {
                if (pollEnabled) {
                    try {
                        brakeState = DeviceCommand.readData(0x40729a, 2);
                        uiHandler.sendMessage(uiHandler.obtainMessage(1));
                    } catch (Exception e) {
                        LogModel.printLog(TAG, e);
                    }
                }
            }
        }
    };

    private void initTitleBar() {
        setTitleText(getString(R.string.brake_alone_test));
        showMfgText(null, uiHandler);
        setBackClickListener(new LocalY15Activity.IconClickListener() {
            @Override
            public void onIconClick(View v) {
                Y15InspectActivity.jump(activityContext);
                finish();
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_brake_single_y15;
    }

    @Override
    protected void onInit() {
        super.onInit();
        (pollTimer = new Timer()).schedule(task, 1000, 100);
        initWorkThread();
        // Message 0 loads tempCode, which the lamp grid needs before it can show any lamps.
        workHandler.sendMessage(workHandler.obtainMessage(0));
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        // Each button press is queued to the worker, which keeps device I/O off the main thread
        // and in click order.
        switch (v.getId()) {
            case R.id.bt_test:
                workHandler.sendMessage(workHandler.obtainMessage(1));
                break;
            case R.id.bt_up:
                workHandler.sendMessage(workHandler.obtainMessage(21));
                break;
            case R.id.bt_down:
                workHandler.sendMessage(workHandler.obtainMessage(22));
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Polling is switched off and the timer cancelled, so no new ticks are scheduled. quit()
        // then discards the worker's pending messages.
        pollEnabled = false;
        pollTimer.cancel();
        if(workThread != null) {
            workThread.quit();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        if(keyCode == KeyEvent.KEYCODE_BACK){
            Y15InspectActivity.jump(activityContext);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Polling is enabled each time the screen comes to the foreground, including the first
        // time.
        pollEnabled = true;
    }

    @Override
    protected void bindViews() {
        super.bindViews();
        initView();
        initTitleBar();
        initRefresh();
    }
}
