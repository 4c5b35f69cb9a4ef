/*
 * Runs a step-height test screen for a Y15 device and shows the device's live floor, position and
 * arrow while it waits. A Timer task reads a 32-unit status block every 800 ms and parses it in
 * parseStatus, which fills the floor, position and arrow fields and posts message 10 so
 * messageHandler copies them into the views. The button asks for confirmation, then pauses polling
 * and starts a worker thread in runHighTest. The worker checks status bits, writes command frames,
 * and posts either a refusal or failure message, or message 12 with highTestDone set. Once polling
 * resumes, parseStatus watches for the final result and reports it once. Every view change goes
 * through messageHandler on the main looper, while the polling, testRunning and result flags are
 * shared by the main, timer and worker threads.
 */
package com.garrilin.yt.activity.y15;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrilin.smart.app.MyApplication;
import com.garrilin.smart.utils.LogModel;
import com.garrilin.smart.utils.StyleUtils;
import com.garrilin.smart.widget.DialogList;
import com.garrilin.ytsmartopen.R;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import app.database.UniversalDataStore;

import app.device.Y15Model;
import app.device.YtUtils;

import app.comm.DeviceCommand;

import dialog.AlertDialogs;
import dialog.MessageDialog;

import app.device2.Y15MenuHelper;

public class Y15HighActivity extends LocalY15Activity implements View.OnClickListener {
    private Button highButton;
    private ImageView wayImage;
    private TextView floorText;
    private TextView positionText;
    private LinearLayout conditionLayout;
    private String floor;
    private String position;
    private String pictureUrl;
    /**
     * Gate checked by the poll task. It is cleared while the worker runs so the timer skips its
     * reads, and the worker's finally sets it again. An exception from the device read also clears
     * it, and only a later test run sets it back.
     */
    private boolean polling = true;
    private TimerTask pollTask;
    private Timer pollTimer;
    private AlertDialog waitDialog;
    /**
     * Bit 0 of the flag byte from the latest poll. When it is set, the poll task calls
     * DeviceCommand.prepareWrite after parsing.
     */
    private boolean writeProtected;
    /**
     * Set by runHighTest only after the second frame is written. parseStatus looks for a result
     * only while this is true.
     */
    private boolean highTestDone;
    /**
     * Makes sure each test run reports its result once. runHighTest clears it at the start, and
     * parseStatus sets it when it maps a result.
     */
    private boolean resultReceived;
    /**
     * Volatile because the worker's finally writes it and the wait dialog's cancel listener reads
     * it on the main thread.
     */
    private volatile boolean testRunning;
    private DialogList dialogList;

    /**
     * Bound to the main looper, so messages from the timer and worker threads update views on the
     * UI thread. Messages that arrive once the activity is finishing are passed to the base
     * handler and ignored.
     */
    final Handler messageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            if (Y15HighActivity.this.isFinishing()) {
                super.handleMessage(message);
                return;
            }
            try {
                switch (message.what) {
                    // Shows the values parseStatus last stored. The fields are written on the
                    // timer thread and read here.
                    case 10:
                        Y15HighActivity.this.floorText.setText(Y15HighActivity.this.floor);
                        Y15HighActivity.this.positionText.setText(Y15HighActivity.this.position);
                        Y15Model.setArrowIcon(Y15HighActivity.this.pictureUrl, Y15HighActivity.this.wayImage);
                        break;
                    case 11:
                        // First wait dialog, shown before the worker starts. The worker's later
                        // messages cancel it through waitDialog.
                        Y15HighActivity.this.waitDialog = MessageDialog.show(Y15HighActivity.this.activityContext, "请稍后...", new MessageDialog.CancelListener() {
                            @Override
                            public void clickNegative() {
                                // Cancelling restores the button only if the test thread has
                                // ended. A running thread still posts a result that restores it.
                                StyleUtils.changeButton(Y15HighActivity.this.highButton, Y15HighActivity.this.testRunning ? 0 : 1);
                                Y15HighActivity.this.highButton.setEnabled(!Y15HighActivity.this.testRunning);
                            }
                        });
                        break;
                    case 12:
                        // The measuring dialog replaces the first wait dialog. The field keeps
                        // only the newest dialog, so the old one must be cancelled here or it
                        // would stay open.
                        if (Y15HighActivity.this.waitDialog != null) {
                            Y15HighActivity.this.waitDialog.cancel();
                        }
                        Y15HighActivity.this.waitDialog = MessageDialog.show(Y15HighActivity.this.activityContext, "阶高测定中...", new MessageDialog.CancelListener() {
                            @Override
                            public void clickNegative() {
                                StyleUtils.changeButton(Y15HighActivity.this.highButton, 1);
                                Y15HighActivity.this.highButton.setEnabled(true);
                            }
                        });
                        break;
                    case 21:
                        StyleUtils.changeButton(Y15HighActivity.this.highButton, 1);
                        Y15HighActivity.this.highButton.setEnabled(true);
                        // Shows the condition layout again, which confirmHighTest hid. Code 21 is
                        // used for every refusal from runHighTest's pre-checks.
                        Y15HighActivity.this.conditionLayout.setVisibility(View.VISIBLE);
                        if (Y15HighActivity.this.waitDialog != null) {
                            Y15HighActivity.this.waitDialog.cancel();
                        }
                        AlertDialogs.show(Y15HighActivity.this.activityContext, "不满足阶高测定条件", Y15HighActivity.this.getString(R.string.confirm), null, new AlertDialogs.DialogCallback() {
                            @Override
                            public void clickPositive() {
                            }

                            @Override
                            public void clickNegative() {
                            }
                        });
                        break;
                    case 22:
                        StyleUtils.changeButton(Y15HighActivity.this.highButton, 1);
                        Y15HighActivity.this.highButton.setEnabled(true);
                        if (Y15HighActivity.this.waitDialog != null) {
                            Y15HighActivity.this.waitDialog.cancel();
                        }
                        // The senders put a String in obj, so the dialog shows the text chosen by
                        // runHighTest or parseStatus.
                        AlertDialogs.show(Y15HighActivity.this.activityContext, YtUtils.getMessageText(message), Y15HighActivity.this.getString(R.string.confirm), null, new AlertDialogs.DialogCallback() {
                            @Override
                            public void clickPositive() {
                            }

                            @Override
                            public void clickNegative() {
                            }
                        });
                        break;
                    case 23:
                        StyleUtils.changeButton(Y15HighActivity.this.highButton, 1);
                        Y15HighActivity.this.highButton.setEnabled(true);
                        if (Y15HighActivity.this.waitDialog != null) {
                            Y15HighActivity.this.waitDialog.cancel();
                        }
                        AlertDialogs.show(Y15HighActivity.this.activityContext, YtUtils.getMessageText(message), Y15HighActivity.this.getString(R.string.confirm), null, new AlertDialogs.DialogCallback() {
                            @Override
                            public void clickPositive() {
                            }

                            @Override
                            public void clickNegative() {
                            }
                        });
                        break;
                    // Poll errors can arrive during a test while the button is disabled, so this
                    // case closes the dialog but leaves the button as it is.
                    case 80:
                        if (Y15HighActivity.this.waitDialog != null) {
                            Y15HighActivity.this.waitDialog.cancel();
                        }
                        AlertDialogs.show(Y15HighActivity.this.activityContext, YtUtils.getMessageText(message), Y15HighActivity.this.getString(R.string.confirm), null, new AlertDialogs.DialogCallback() {
                            @Override
                            public void clickPositive() {
                            }

                            @Override
                            public void clickNegative() {
                            }
                        });
                        break;
                    case 81:
                        StyleUtils.changeButton(Y15HighActivity.this.highButton, 1);
                        Y15HighActivity.this.highButton.setEnabled(true);
                        if (Y15HighActivity.this.waitDialog != null) {
                            Y15HighActivity.this.waitDialog.cancel();
                        }
                        AlertDialogs.show(Y15HighActivity.this.activityContext, YtUtils.getMessageText(message), Y15HighActivity.this.getString(R.string.confirm), null, new AlertDialogs.DialogCallback() {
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

            }
            catch (Exception e) {
                // Logging here keeps a failing view update from escaping handleMessage.
                LogModel.printLog("YT**Y15HighA", e);
            }
        }
    };


    /**
     * Starts this screen from any context.
     */
    public static void jump(Context context) {
        context.startActivity(new Intent(context, Y15HighActivity.class));
    }

    /**
     * Asks for confirmation before a test. The positive path changes the UI, pauses polling and
     * starts the worker, and the handler messages later undo these changes.
     */
    private void confirmHighTest() {
        AlertDialogs.show(this.activityContext, "确定要阶高测定吗？", getString(R.string.confirm), getString(R.string.cancel), new AlertDialogs.DialogCallback() {
            @Override
            public void clickNegative() {
            }

            @Override
            public void clickPositive() {
                // Cleared before the thread starts, so the timer task skips its device reads while
                // runHighTest is reading and writing.
                Y15HighActivity.this.polling = false;
                Y15HighActivity.this.testRunning = true;
                Y15HighActivity.this.highButton.setEnabled(false);
                // Style 0 goes with the disabled button and style 1 with the enabled one, as in
                // every handler case that restores it.
                StyleUtils.changeButton(Y15HighActivity.this.highButton, 0);
                Y15HighActivity.this.conditionLayout.setVisibility(View.INVISIBLE);
                try {
                    // Records a usage entry under key "1000" with the device number and button
                    // text. If it fails, the failure is logged and the test still starts.
                    UniversalDataStore.saveUniversalData("1000", MyApplication.getInstance().getDeviceNo(), Y15HighActivity.this.highButton.getText().toString() + "YT**Y15HighA");
                }
                catch (Exception e) {
                    LogModel.printLog("YT**Y15HighA", e);
                }
                // Sent before the thread starts so the wait dialog exists by the time the worker's
                // outcome message cancels it.
                Y15HighActivity.this.messageHandler.sendMessage(Y15HighActivity.this.messageHandler.obtainMessage(11));
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            Y15HighActivity.this.runHighTest();
                        }
                        catch (Exception e2) {
                            LogModel.printLog("YT**Y15HighA", e2);
                            // Any exception, including a parse error on a short read, becomes
                            // message 81, which re-enables the button and shows the exception
                            // text.
                            Y15HighActivity.this.messageHandler.sendMessage(Y15HighActivity.this.messageHandler.obtainMessage(81, e2.toString()));
                        }
                        finally {
                            // Runs on success, refusal and exception alike. Polling must resume,
                            // because the test result is picked up only by parseStatus in later
                            // polls.
                            Y15HighActivity.this.polling = true;
                            Y15HighActivity.this.testRunning = false;
                        }
                    }
                }.start();
            }
        });
    }

    /**
     * Called from a background thread and builds the menu dialog on the main looper. Picking an
     * item logs it, opens that page and finishes this activity.
     */
    private void showAnnouncement() {
        try {
            this.messageHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Cancels any earlier list so repeated taps do not stack dialogs.
                    if (Y15HighActivity.this.dialogList != null) {
                        Y15HighActivity.this.dialogList.cancel();
                    }
                    final Y15MenuHelper helper = new Y15MenuHelper(Y15HighActivity.this.activityContext);
                    Y15HighActivity.this.dialogList = new DialogList.DialogListBuilder(Y15HighActivity.this.activityContext).setTitle(Y15HighActivity.this.getString(R.string.ann)).setItems(helper.getMenuItems()).setListener(new DialogList.OnItemSelectListener() {
                        @Override
                        public void onItemSelected(String targetPage) {
                            UniversalDataStore.saveUniversalData("1000", Y15HighActivity.this.deviceInfo, targetPage + "YT**Y15HighA");
                            helper.jumpToMenuItem(targetPage);
                            if (Y15HighActivity.this.dialogList != null) {
                                Y15HighActivity.this.dialogList.cancel();
                            }
                            Y15HighActivity.this.finish();
                        }
                    }).create();
                    Y15HighActivity.this.dialogList.show();
                    Y15HighActivity.this.dialogList.applyWindowLayout(Y15HighActivity.this.activityContext);
                }
            });
        }
        catch (Exception e) {
            LogModel.printLog("YT**Y15HighA", e);
        }
    }

    private void initTitleBar() {
        // Back opens Y15MainActivity explicitly before finishing.
        setBackClickListener(new LocalY15Activity.IconClickListener() {
            @Override
            public void onIconClick(View v) {
                Y15MainActivity.jump(Y15HighActivity.this.activityContext);
                Y15HighActivity.this.finish();
            }
        });
        setMoreClickListener(new LocalY15Activity.IconClickListener() {
            @Override
            public void onIconClick(View v) {
                // The thread only posts back to the handler, and all dialog work happens on the
                // main thread.
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        Y15HighActivity.this.showAnnouncement();
                    }
                }.start();
            }
        });
        setTitleText(getString(R.string.high));
        showMfgText(null, this.messageHandler);
    }

    /**
     * Runs on the worker thread and goes through gated checks. Each failed gate posts message 21
     * with its reason and stops. The frames are written only when the earlier checks pass.
     * Counting the sleeps, a full pass takes at least 6.2 s plus read time.
     */
    private void runHighTest() throws Exception {
        // Clears both flags first, so a result left over from an earlier run cannot be reported
        // for this one.
        this.highTestDone = false;
        this.resultReceived = false;
        String cp1Data = DeviceCommand.readData(4223696L, 32);
        // Characters 18 to 20 are read as one hex byte; for example, "A5" parses to 165. Bits of
        // this byte are tested below.
        int mainF = Integer.parseInt(cp1Data.substring(18, 20), 16);
        String acd = cp1Data.substring(8, 10);
        // These ACD values stop the test at once, before any frame is written.
        if (Arrays.asList("01", "02", "03", "04", "05", "06").contains(acd)) {
            this.messageHandler.sendMessage(this.messageHandler.obtainMessage(21, "ACD为" + acd + "不能做阶高测定"));
            return;
        }
        LogModel.i("YT**Y15HighA", "4:" + YtUtils.isBitSet(mainF, 4) + "7:" + YtUtils.isBitSet(mainF, 7));
        if (YtUtils.isBitSet(mainF, 4)) {
            this.messageHandler.sendMessage(this.messageHandler.obtainMessage(21, "请检查火灾开关"));
        } else if (!YtUtils.isBitSet(mainF, 7)) {
            this.messageHandler.sendMessage(this.messageHandler.obtainMessage(21, "请检查DIP SW1"));
        } else {
            Thread.sleep(100L);
            // The first frame write is followed by a 1 s pause, so the next read reflects the
            // state after the write.
            DeviceCommand.writeFrame(4223712L, 4, "8000FFFF");
            Thread.sleep(1000L);
            // Rereads the same block and offsets to test a second pair of bits.
            int mainH = Integer.parseInt(DeviceCommand.readData(4223696L, 32).substring(18, 20), 16);
            LogModel.i("YT**Y15HighA", "3:" + YtUtils.isBitSet(mainH, 3) + "5:" + YtUtils.isBitSet(mainH, 5));
            if (YtUtils.isBitSet(mainH, 3)) {
                this.messageHandler.sendMessage(this.messageHandler.obtainMessage(21, "请检查SDS开关位置"));
            } else if (YtUtils.isBitSet(mainH, 5)) {
                this.messageHandler.sendMessage(this.messageHandler.obtainMessage(21, "请检查上端阶SDS开关"));
            } else {
                // A 5 s wait comes before the third read, which supplies both the next bits and
                // the mode field.
                Thread.sleep(5000L);
                String cp1Data2 = DeviceCommand.readData(4223696L, 32);
                int mainN = Integer.parseInt(cp1Data2.substring(18, 20), 16);
                LogModel.i("YT**Y15HighA", "1:" + YtUtils.isBitSet(mainN, 1) + "6:" + YtUtils.isBitSet(mainN, 6));
                if (YtUtils.isBitSet(mainN, 1)) {
                    this.messageHandler.sendMessage(this.messageHandler.obtainMessage(21, "门锁未入力，请检查"));
                } else if (!YtUtils.isBitSet(mainN, 6)) {
                    this.messageHandler.sendMessage(this.messageHandler.obtainMessage(21, "CLS未入力，请检查"));
                } else {
                    // In this read the mode field is characters 30 to 34, while parseStatus reads
                    // 34 to 38 for its own check.
                    String mode_1 = cp1Data2.substring(30, 34);
                    LogModel.i("YT**Y15HighA", "mode_1:" + mode_1);
                    // The second frame is written only when the mode is "FFFF". The return skips
                    // the failure message below, and the result is then left to parseStatus.
                    if (mode_1.equals("FFFF")) {
                        Thread.sleep(100L);
                        DeviceCommand.writeFrame(4223712L, 4, "8001FFFF");
                        this.highTestDone = true;
                        this.messageHandler.sendMessage(this.messageHandler.obtainMessage(12));
                        return;
                    }
                    this.messageHandler.sendMessage(this.messageHandler.obtainMessage(22, "阶高测定失败"));
                }
            }
        }
    }

    /**
     * Runs on the timer thread and cuts fixed offsets from the status hex string. A string shorter
     * than 38 characters throws, and the poll task turns that into message 80. For example, a
     * floor field of "0A" is stored as "10".
     */
    private void parseStatus(String deviceStatus) {
        String mfg = deviceStatus.substring(12, 14);
        String acd = deviceStatus.substring(8, 10);
        LogModel.i("YT**Y15HighA", "mfc:" + mfg + ",acd:" + acd);
        this.floor = String.valueOf(Integer.valueOf(deviceStatus.substring(20, 22), 16));
        this.position = deviceStatus.substring(22, 30);
        this.pictureUrl = deviceStatus.substring(16, 18);
        int mainH = Integer.parseInt(deviceStatus.substring(18, 20), 16);
        this.writeProtected = YtUtils.isBitSet(mainH, 0);
        LogModel.i("YT**Y15HighA", "is_write_protect:" + this.writeProtected);
        String mode_1 = deviceStatus.substring(34, 38);
        // Result detection needs mode "0000", a started test and no result reported yet, so a mode
        // of "0000" outside a test is ignored.
        if (mode_1.equals("0000") && this.highTestDone && !this.resultReceived) {
            LogModel.i("YT**Y15HighA", "0000 mfc:" + mfg + ",acd:" + acd);
            int c = -1;
            // Maps ACD "0F" and "37" to a code-23 message and "33" to a code-22 failure. Any other
            // ACD is left for the mfg check below.
            switch (acd) {
                case "0F":
                    c = 0;
                    break;
                case "33":
                    c = 1;
                    break;
                case "37":
                    c = 2;
                    break;
                default:
                    break;
            }
            switch (c) {
                case 0:
                    this.resultReceived = true;
                    this.messageHandler.sendMessage(this.messageHandler.obtainMessage(23, "高速管制"));
                    break;
                case 1:
                    this.resultReceived = true;
                    this.messageHandler.sendMessage(this.messageHandler.obtainMessage(22, "阶高测定失败"));
                    break;
                case 2:
                    this.resultReceived = true;
                    this.messageHandler.sendMessage(this.messageHandler.obtainMessage(23, "阶高测定成功"));
                    break;
                default:
                    // With an unlisted ACD, mfg "56" counts as a failure. Any other combination
                    // reports nothing and waits for a later poll.
                    if ("56".equals(mfg)) {
                        this.resultReceived = true;
                        this.messageHandler.sendMessage(this.messageHandler.obtainMessage(22, "阶高测定失败"));
                        break;
                    }
                    break;
            }
        }
        // Sent on every poll, including the one that reports a result, so the display keeps
        // updating.
        this.messageHandler.sendMessage(this.messageHandler.obtainMessage(10));
    }

    /**
     * Builds the poll task and schedules it. Parse and prepareWrite errors are caught inside the
     * task and polling goes on. A failed device read stops polling and posts message 80.
     */
    public void startPolling() {
        this.pollTask = new TimerTask() {
            @Override
            public void run() {
                try {
                    // Skipped while a test runs, but the timer keeps firing.
                    if (Y15HighActivity.this.polling) {
                        String deviceStatus = DeviceCommand.readData(4223696L, 32);
                        try {
                            Y15HighActivity.this.parseStatus(deviceStatus);
                            if (Y15HighActivity.this.writeProtected) {
                                // Called only after a successful parse reports the write-protect
                                // bit.
                                DeviceCommand.prepareWrite();
                            }
                        }
                        catch (Exception e) {
                            LogModel.printLog("YT**Y15HighA", e);
                            Y15HighActivity.this.messageHandler.sendMessage(Y15HighActivity.this.messageHandler.obtainMessage(80, e.toString()));
                        }
                    }
                }
                catch (Exception e2) {
                    LogModel.printLog("YT**Y15HighA", e2);
                    Y15HighActivity.this.polling = false;
                    Y15HighActivity.this.messageHandler.sendMessage(Y15HighActivity.this.messageHandler.obtainMessage(80, e2.toString()));
                }
            }
        };
        try {
            (this.pollTimer = new Timer()).schedule(this.pollTask, 250L, 800L);
        }
        catch (Exception e) {
            LogModel.printLog("YT**Y15HighA", e);
        }
    }

    /**
     * Looks up the views this activity updates and routes button clicks to onClick.
     */
    protected void initView() {
        this.highButton = (Button) findViewById(R.id.bt_high);
        this.wayImage = (ImageView) findViewById(R.id.iv_way);
        this.floorText = (TextView) findViewById(R.id.tv_floor);
        this.positionText = (TextView) findViewById(R.id.tv_position);
        this.conditionLayout = (LinearLayout) findViewById(R.id.ll_condition);
        this.highButton.setOnClickListener(this);
    }

    @Override
    protected void bindViews() {
        // The base bindViews runs first, and the view lookups follow.
        super.bindViews();
        initView();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_high_y15;
    }

    @Override
    protected void onInit() {
        // Enables the button in style 1 and then starts polling, which keeps running until onStop.
        super.onInit();
        initTitleBar();
        StyleUtils.changeButton(this.highButton, 1);
        this.highButton.setEnabled(true);
        startPolling();
    }

    @SuppressLint({"NonConstantResourceId"})
    @Override
    public void onClick(View view) {
        // Only the test button is handled, and any other view is ignored.
        if (view.getId() == R.id.bt_high) {
            confirmHighTest();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogModel.d("YT**Y15HighA", "onDestroy()");
    }

    @Override
    public void onPause() {
        super.onPause();
        LogModel.d("YT**Y15HighA", "onPause()");
    }

    @Override
    public void onResume() {
        super.onResume();
        LogModel.d("YT**Y15HighA", "onResume()");
    }

    @Override
    public void onStop() {
        super.onStop();
        LogModel.d("YT**Y15HighA", "onStop()");
        // Cancels the task and its timer thread. A cancelled Timer cannot be scheduled again, so
        // only a new startPolling call would create another one.
        if (this.pollTask != null) {
            this.pollTask.cancel();
            this.pollTimer.cancel();
        }
    }
}
