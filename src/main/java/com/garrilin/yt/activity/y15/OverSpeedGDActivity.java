/*
 * Runs an upward over-speed test screen against a device: clicks and display run on the main
 * thread through uiHandler, blocking device commands run one at a time on a HandlerThread worker,
 * and a Timer polls the device status. Each poll reply reaches showStatus through uiHandler
 * message 0, where one hex word is decoded bit by bit into status lines and the enabled state and
 * style of both buttons. The shared busy flag stops polling while a worker task runs, after a
 * failed poll and while the activity is paused. A worker task's finally clears busy again, so
 * polling resumes once the queued task ends. The emergencyOn value from the last poll decides
 * whether a test click opens the confirmation dialog.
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

import com.garrilin.smart.utils.LogModel;
import com.garrilin.smart.utils.NumberUtils;
import com.garrilin.smart.utils.StyleUtils;
import com.garrilin.smart.utils.ToastUtils;
import com.garrilin.smart.widget.DialogInfo;
import com.garrilin.ytsmartopen.R;

import java.util.Timer;
import java.util.TimerTask;

import app.comm.DeviceCommand;

/**
 * 通用上超
 */
public class OverSpeedGDActivity extends LocalY15Activity implements View.OnClickListener {
    //工作线程
    private HandlerThread workerThread;
    //工作线程Handler
    private Handler workerHandler;
    //通知info
    private TextView infoText;
    //上超測試
    private Button testButton;
    //退出
    private Button cancelButton;
    //上招模式狀態更新TIMER
    private Timer testTimer;
    //为true时暂停状态轮询
    private boolean busy;
    //EMG是否已經接入
    boolean emergencyOn = false;
    boolean testing = false;
    /**
     *
     * 启动上超模式。
     * <p>
     * 此方法执行以下操作序列：
     * <ol>
     *     <li>显示进度对话框，提示用户当前操作状态。</li>
     *     <li>暂停一段时间（1秒），实际场景中可能用于等待设备响应。</li>
     *     <li>向设备发送启动命令。</li>
     *     <li>读取设备状态，并检查是否成功进入上超模式。</li>
     *     <li>如果成功，则发送确认命令；否则，显示进入失败的提示对话框。</li>
     *     <li>捕获并记录所有可能的异常。</li>
     *     <li>操作结束后，隐藏进度对话框并更新忙碌状态。</li>
     * </ol>
     */
    private void startOverSpeedMode() {
        try {

            // Message 61 only shows the progress dialog; the handler builds its own please-wait
            // text, so the string passed here is not read.
            uiHandler.sendMessage(uiHandler.obtainMessage(61, getString(R.string.please_wait)));
            // busy is set here, so polling pauses during the one-second waits, and set again
            // in the finally below. The worker's own finally then clears it again after this
            // method returns, so polling resumes once the task ends.
            busy = true;
            // The sleeps run on the worker thread, so they block only that thread while the
            // progress dialog is shown.
            Thread.sleep(1000);
            // The device is read a second after the first frame is written, and that reply decides
            // whether the second frame is sent.
            DeviceCommand.writeFrame(4223648L, 6, "8002FFFFA5A5");
            Thread.sleep(1000);
            String data = DeviceCommand.readData(4223632L, 16);

            // Characters 14 to 17 of the reply are read as one hex word. For example, "801E" gives
            // 0x801E = 32798, which has bits 1 to 4 and bit 15 set. A reply shorter than 18
            // characters throws here, and the catch below shows it in a dialog.
            int status = Integer.parseInt(data.substring(14, 18), 16);
            // Bit 15 is the bit that showStatus reports as having entered test mode. Only when it
            // is set is the follow-up frame written.
            if (NumberUtils.isBitV1(status, 15)) {
                DeviceCommand.writeFrame(4223648L, 6, "8102FFFFA5A5");
            } else {
                // 状态显示需在主线程执行
                uiHandler.sendMessage(uiHandler.obtainMessage(0, data));
                uiHandler.sendMessage(uiHandler.obtainMessage(80, "未进入上超测试模式，请重试"));
            }
        } catch (Exception e) {
            // Any failure here, including a short reply or a non-hex substring, is shown in the
            // error dialog instead of reaching the worker's own catch.
            LogModel.printEx("YT**OverSpeedGDActivity", e);
            uiHandler.sendMessage(uiHandler.obtainMessage(80, e.toString()));
        } finally {
            busy = true;
            // The worker's finally also sends message 62 after this method returns, so the hide
            // request arrives twice.
            uiHandler.sendMessage(uiHandler.obtainMessage(62));
        }
    }

    /**
     * 配置标题栏信息。
     * <p>
     * 该方法设置了标题栏的相关内容和行为，包括设置标题文本和返回按钮的点击事件。
     * 具体操作如下：
     * 1. 配置返回按钮的点击监听器，当点击返回按钮时，跳转到Y15InspectActivity并结束当前活动。
     * 2. 设置标题文本为上超测试。
     */
    private void setupTitleBar() {
        // The title bar back icon does the same as the hardware back key in onKeyDown: open the
        // inspect screen and finish this one.
        setBackClickListener(new LocalY15Activity.IconClickListener() {
            @Override
            public void onIconClick(View v) {
                Y15InspectActivity.jump(activityContext);
                finish();
            }
        });
        setTitleText(getString(R.string.over_speed_test));
        // Passes uiHandler so the shared display code can post its messages to this screen's
        // handler.
        showMfgText(null, uiHandler);
    }
    /**
     * 绑定点击监听器到视图
     * <p>
     * 此方法用于为测试按钮和取消按钮设置点击监听器，以便在用户点击这些按钮时响应相应的操作
     */
    private void bindClickListeners() {
        testButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }
    /**
     * 创建工作线程和Handler实例。
     * 这个方法初始化了一个新的HandlerThread，并使用它作为Handler的Looper来创建一个Handler，
     * 这个Handler用于在特定线程上执行任务。
     */
    private void createWorker() {
        //初始化HandlerThread实例，并设置线程名称为"thread"
        workerThread = new HandlerThread("thread");
        //启动HandlerThread，这将导致Looper开始处理消息队列
        workerThread.start();
        //创建Handler实例，将Handler的Looper设置为HandlerThread的Looper
        //这并允许Handler在HandlerThread所在的线程上执行任务
        workerHandler = new Handler(workerThread.getLooper(), new Handler.Callback() {
            //处理接收到的消息
            @Override
            public boolean handleMessage(Message msg) {
                // The worker has one looper, so queued tasks run strictly in order. A test started
                // while the reset is still running waits for it.
                try {
                    //根据消息的what字段进行不同的操作
                    switch (msg.what) {
                        //初始化设备
                        case 0:

                            resetDevice();
                            break;
                        //开始上超测试
                        case 1:
                            startOverSpeedMode();
                            break;
                        //退出上超测试
                        case 2:
                            // The exit-test frame is sent as soon as the cancel button is clicked,
                            // with no confirmation step.
                            DeviceCommand.writeFrame(536986272L, 6, "80020000A5A5");
                            break;
                        case 21:
                            DeviceCommand.writeFrame(4223536L, 4, "8004FFFF");
                            break;
                        case 22:
                            DeviceCommand.writeFrame(4223536L, 4, "8002FFFF");
                            break;
                    }
                } catch (Exception e) {
                    //记录异常并发送错误消息到UI线程
                    LogModel.printLog("YT**OverSpeedGDActivity", e);
                    // Only the direct frame writes in cases 2, 21 and 22 can get here. resetDevice
                    // and startOverSpeedMode catch their own errors.
                    uiHandler.sendMessage(uiHandler.obtainMessage(80, e.toString()));
                } finally {
                    //任务完成后，将忙碌状态设置为false
                    //并发送消息到UI线程以隐藏加载对话框
                    busy = false;
                    // Runs after every message, including exit clicks that never showed a progress
                    // dialog, and is the normal way polling resumes after a task.
                    uiHandler.sendMessage(uiHandler.obtainMessage(62));
                }
                // Returning false lets the Handler's own handleMessage run too; it is not
                // overridden here.
                return false;
            }
        });
    }
    /**
     * 重置设备。
     * 此方法加载设备信息，并向设备写入命令。
     * 如果过程中出现异常，将显示错误信息。
     */
    private void resetDevice() {
        try {
            // 设置设备状态为忙，并显示等待消息
            busy = true;
            // Message 61 shows the progress dialog with the please-wait text while the device
            // information is loaded.
            uiHandler.sendMessage(uiHandler.obtainMessage(61));
            // 加载设备信息
            loadDeviceInfo(uiHandler);
            // 向设备写入命令
            DeviceCommand.writeFrame(536986272L, 4, "CCCC8000");
        } catch (Exception e) {
            // 记录异常并显示错误消息
            LogModel.printEx("YT**OverSpeedGDActivity", e);
            // Reset errors go to a long toast (90) rather than the modal error dialog (80) that
            // the test step uses.
            uiHandler.sendMessage(uiHandler.obtainMessage(90, e.toString()));
        } finally {
            // 设置设备状态为不忙，并隐藏等待消息
            busy = false;
            uiHandler.sendMessage(uiHandler.obtainMessage(62));
        }
    }
    /**
     * 显示设备状态信息。
     *
     * @param data 包含设备状态信息的字符串。该字符串包含了设备的各种状态信息，
     *             如输入错误、负载状态、电梯状态等。
     *
     * 此方法解析设备状态字符串，通过检查特定的位来确定设备的不同状态，
     * 并构建一个状态信息字符串，以便在UI中显示。
     */
    private void showStatus(String data) {
        // 如果传入的数据为空或空字符串，则直接返回，不执行后续操作
        if (data == null || data.isEmpty())
            return;
        // 创建一个字符串构建器，用于构建状态信息字符串
        StringBuilder info = new StringBuilder();
        // 将传入的字符串数据转换为整数，以便后续的位操作
        int status = Integer.parseInt(data.substring(14, 18), 16);

        // Bits 1 to 4 are required conditions, so a line is added when one is clear. Bits 5, 6, 7,
        // 15 and 14 are reported only when they are set.
        if (!NumberUtils.isBitV1(status, 1)) {
            info.append("X40D或者X40G入力错误");
            info.append("\n");

        }
        if (!NumberUtils.isBitV1(status, 2)) {
            info.append("CLS入力错误");
            info.append("\n");
        }
        if (!NumberUtils.isBitV1(status, 3)) {
            info.append("载重小于20%");
            info.append("\n");
        }
        if (!NumberUtils.isBitV1(status, 4)) {
            info.append("电梯不在1楼");
            info.append("\n");
        }
        if (NumberUtils.isBitV1(status, 5)) {
            info.append("速度超过限制值");
            info.append("\n");
        }
        if (NumberUtils.isBitV1(status, 6)) {
            info.append("2min限制时间到");
            info.append("\n");
        }
        if (NumberUtils.isBitV1(status, 7)) {
            info.append("上超测试中(Bit14=1)时间限制到");
            info.append("\n");
        }
        if (NumberUtils.isBitV1(status, 15)) {
            info.append("进入上超测试模式");
            info.append("\n");
        }
        if (NumberUtils.isBitV1(status, 14)) {
            info.append("上超测试中(抱闸开始打开)");
            info.append("\n");
        }
        // Bit 13 has two meanings depending on the board type. Only type 32 updates emergencyOn,
        // so on other boards it keeps its earlier value, which starts false.
        if (DeviceCommand.publicPcbType == 32) {
            // 检查状态字中紧急电动（Bit 13）位
            if (NumberUtils.isBitV1(status, 13)) {
                this.emergencyOn = true;
                info.append("紧急电动已切入");
                info.append("\n");
            } else {
                info.append("紧急电动未切入");
                info.append("\n");
                this.emergencyOn = false;
            }
        } else {
            if (NumberUtils.isBitV1(status, 13)) {
                info.append("上超测试许可(上超测试开关已持续按压超过5秒)");
                info.append("\n");
            }
        }

        // With "801E" (32798), bits 1 to 4 are set and add no lines, and bit 15 adds the test-mode
        // line. With board type 32, bit 13 is clear, so emergencyOn becomes false and the test
        // button is disabled below.
        infoText.setText(info.toString());


        // The test button is enabled only when all four required bits are set and the emergency
        // switch was last seen as engaged. Bit 14 then picks style 12 instead of 11.
        if (NumberUtils.isBitV1(status, 4) &&
                NumberUtils.isBitV1(status, 3) && NumberUtils.isBitV1(status, 2) &&
                NumberUtils.isBitV1(status, 1) && this.emergencyOn) {
            this.testButton.setEnabled(true);

            if (NumberUtils.isBitV1(status, 14)) {
                StyleUtils.changeButton(this.testButton, 12);
            } else {
                StyleUtils.changeButton(this.testButton, 11);
            }
        } else {
            this.testButton.setEnabled(false);
            StyleUtils.changeButton(this.testButton, 0);
        }


        // Bit 14 applies style 12 to the test button even when the check above disabled it. The
        // enabled state is left as set above. Only bit 14 enables the cancel button.
        if (NumberUtils.isBitV1(status, 14)) {
        
            StyleUtils.changeButton(this.testButton, 12);
            this.cancelButton.setEnabled(true);
            StyleUtils.changeButton(this.cancelButton, 11);
        } else {
            this.cancelButton.setEnabled(false);
            StyleUtils.changeButton(this.cancelButton, 0);
        }

    }
    /**
     * 初始化视图组件。
     * 该方法负责查找并设置视图中的各个组件，包括标签和按钮，
     * 并为部分组件设置文本内容。
     */
    private void initViews() {

        infoText = this.findViewById(R.id.tv_info);
        testButton=this.findViewById(R.id.bt_test);
        cancelButton = this.findViewById(R.id.bt_cancel);

        TextView hint = this.findViewById(R.id.tv_hint);
        // The steps in the fixed hint text match the conditions checked in showStatus: empty car,
        // lowest floor and the emergency switch engaged.
        hint.setText("1、测试时，确保轿厢、井道内无人员滞留，且所有层门、轿门始终处于关闭状态！\n2、电梯空载位于最下阶,切入“紧急电动”旋钮。\n3、点击“上行超速测试”进入上超测试模式，本次电梯无输出打开抱闸，紧急时请及时拍下急停。\n4、电梯停止后自动退出上超测试模式。");

    }
    //activity启动入口
    public static void jump(Context context) {
        // Context is the only input, so the same entry point works from any screen.
        Intent intent = new Intent(context, OverSpeedGDActivity.class);
        context.startActivity(intent);
    }
    //返回布局资源ID
    @Override
    protected int getLayoutId() {
        return R.layout.activity_overspeed_gd;
    }

    @Override
    protected void onInit() {
        // The base setup runs first, so the title bar and worker are created on an initialised
        // activity.
        super.onInit();
        try {
            setupTitleBar();
            createWorker();
            // The first worker task is the device reset, queued before the polling timer starts.
            workerHandler.sendMessage(workerHandler.obtainMessage(0));
        } catch (Exception e) {
            LogModel.printLog("YT**OverSpeedGDActivity", e);
        }
        this.testTimer = new Timer();
        // The first poll runs two seconds after setup and then every second on the Timer's own
        // thread, which is why results are posted to uiHandler.
        this.testTimer.schedule(pollTask, 2000, 1000);
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view) {

        int id = view.getId();
        switch (id) {
            case R.id.bt_test:
                // emergencyOn comes from the most recent status decoded by showStatus, so the
                // check reflects the last poll rather than a fresh read.
                if (!this.emergencyOn) {
                    uiHandler.sendMessage(uiHandler.obtainMessage(90, "紧急电动未切入"));
                } else {
                    // Clears the previous status lines before the confirmation dialog, so the next
                    // poll or a start failure redraws them.
                    infoText.setText("");
                    DialogInfo.DialogInfoBuilder builder = new DialogInfo.DialogInfoBuilder(activityContext);
                    builder.setMessage(getString(R.string.over_speed_test) + "?");
                    builder.setPositiveButton("继续");
                    builder.setNegativeButton(getString(R.string.cancel));
                    builder.setListener(new DialogInfo.OnButtonClickListener() {
                        //取消
                        @Override
                        public void clickNegative(View view) {
                        }
                        //测试
                        @Override
                        public void clickPositive(View view) {
                            // Confirming only queues message 1. The device work and its waits run
                            // on the worker, keeping the main thread free.
                            workerHandler.sendMessage(workerHandler.obtainMessage(1));
                        }
                    });
                    DialogInfo dialog = builder.create();
                    dialog.show();
                    dialog.applyWindowLayout(activityContext);
                }

                break;
            //退出上超测试
            case R.id.bt_cancel:
                // Queued on the worker like the other device commands, so it runs after any task
                // already in progress.
                workerHandler.sendMessage(workerHandler.obtainMessage(2));
                break;
        }

    }

    //更新测试状态的任务
    final TimerTask pollTask = new TimerTask() {
        @Override
        public void run() {
            // While busy is true a tick does nothing, so no read overlaps a worker task that is
            // talking to the device.
            if (!busy) {
                try {
                    String status = DeviceCommand.readData(4223632L, 16);
                    uiHandler.sendMessage(uiHandler.obtainMessage(0, status));

                } catch (Exception e) {
                    // A failed read sets busy, so polling stops after a single toast. It starts
                    // again only when a worker task's finally clears the flag.
                    busy = true;
                    uiHandler.sendMessage(uiHandler.obtainMessage(90, e.toString()));
                }

            }
        }
    };
    //对话框
    private DialogInfo confirmDialog;



    //消息句柄
    final Handler uiHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages that arrive from the worker or the timer after the activity starts
            // finishing are dropped, so no dialog is shown on a closing screen.
            if (isFinishing())
                return;
            try {
                switch (msg.what) {
                    case 0:
                        showStatus(msg.obj.toString());
                        break;
                    //错误
                    case 80:
                        // Any earlier error dialog is cancelled first, so at most one error dialog
                        // is open at a time.
                        if (confirmDialog != null)
                            confirmDialog.cancel();
                        confirmDialog = new DialogInfo.DialogInfoBuilder(activityContext)
                                .setMessage(LogModel.getMsg(msg)).setPositiveButton(getString(R.string.confirm))
                                .setNegativeButton(null)
                                .setListener(new DialogInfo.OnButtonClickListener() {
                                    @Override
                                    public void clickNegative(View view) {
                                    }

                                    @Override
                                    public void clickPositive(View view) {
                                    }
                                }).create();
                        confirmDialog.show();
                        confirmDialog.applyWindowLayout(activityContext);
                        break;
                    //Toast
                    case 90:
                        // Toast and error-dialog text both come from LogModel.getMsg, which takes
                        // the message as a whole.
                        ToastUtils.showLong(activityContext, LogModel.getMsg(msg));
                        break;
                    //请稍等
                    case 61:
                        showProgressDialog(getString(R.string.please_wait));
                        break;
                    //隐藏请稍等
                    case 62:
                        hideProgressDialog();
                        break;
                }
            } catch (Exception e) {
                LogModel.printLog("YT**OverSpeedGDActivity", e);
            }
        }
    };

    /**
     * 当活动被销毁时调用
     * <p>
     * 在Android生命周期中，onDestroy() 方法在活动被完全销毁时被调用，
     * 在方法中清理和释放与活动相关的资源，以避免内存泄漏和性能问题
     */
    @Override
    protected void onDestroy() {
        // The timer is cancelled so no further polls are scheduled. Quitting the worker's looper
        // drops any queued tasks; one already running is not interrupted.
        super.onDestroy();
        busy = false;
        if (testTimer != null) {
            testTimer.cancel();
            testTimer = null;
        }
        if (workerThread != null) {
            workerThread.quit();
        }
    }
    //返回键跳转到检查页面
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back always returns to the inspect screen instead of the previous activity, matching
            // the title bar back icon.
            Y15InspectActivity.jump(activityContext);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    //activity暂时中断
    @Override
    protected void onPause() {
        super.onPause();
        // Polling stops while the screen is paused. Only a finishing worker task or onDestroy
        // clears busy again.
        busy = true;
    }
    //绑定view
    @Override
    protected void bindViews() {
        super.bindViews();
        // Failures while finding views or setting listeners are logged and do not stop the
        // activity from starting.
        try {
            initViews();
            bindClickListeners();
        } catch (Exception e) {
            LogModel.printLog("YT**OverSpeedGDActivity", e);
        }

    }

}
