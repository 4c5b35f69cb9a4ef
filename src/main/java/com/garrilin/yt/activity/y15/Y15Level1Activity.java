/*
 * Runs a manufacturer-selection screen that fetches device parameters for a chosen manufacturer
 * and writes them to a Y15 device. All device and network work runs on one background
 * HandlerThread, which reports back through numbered messages to uiHandler on the main thread for
 * progress, toasts, alerts and follow-up buttons. On start it reads a status block, and a set bit
 * in the status word hides the manufacturer choice. The start button chains submitFeedback,
 * getData and selectFactory. After a network failure, the sync and set buttons repeat the last two
 * separately, sharing requestBundle, msgContent and networkFailed between runs.
 */
package com.garrilin.yt.activity.y15;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garrilin.smart.utils.LogModel;
import com.garrilin.smart.utils.NumberUtils;
import com.garrilin.smart.utils.ToastUtils;
import com.garrilin.smart.widget.DialogInfo;
import com.garrilin.smart.widget.DialogList;
import com.garrilin.ytsmartopen.R;

import app.database.UniversalDataStore;

import app.device.ParamSyncer;
import app.device.Y15Model;

import app.comm.DeviceCommand;

import app.device2.Y15MenuHelper;

public class Y15Level1Activity extends LocalY15Activity implements View.OnClickListener {

    private static final String TAG = "YT**Y15Level1A";

    private RadioGroup factoryGroup;
    private Button startButton, syncButton, setButton;
    /**
     * Remark sent with the request: "1" or "2" from the radio group, empty until one is chosen.
     */
    private String feedbackType = "";
    private TextView infoText;
    private LinearLayout factoryLayout;
    /**
     * Parameter text from the last successful getData; selectFactory refuses to run while it is
     * null or empty.
     */
    private String msgContent = null;
    /**
     * Request built by submitFeedback and reused by getData when the sync button retries.
     */
    private Bundle requestBundle;
    /**
     * Set only when the first fetch in submitFeedback throws; a later getData then asks the user
     * to press the set button.
     */
    private boolean networkFailed;
    /**
     * Single looper thread and its handler; every device and network call goes through them, so
     * these calls never overlap.
     */
    private HandlerThread workThread;
    private Handler workHandler;
    private DialogList announcementDialog;
    /**
     * Four hex digits from offset 86 of the status read; readStatus tests bit 8 of it.
     */
    private int statusCode;
    private int statusFlag;

    /**
     * Main-thread handler that work-thread code uses to touch views. Messages arriving after
     * finish has started are dropped, and a view exception is only logged.
     */
    final Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (isFinishing()) return;
            try {
                switch (msg.what) {
                    // hide progress
                    case 62:
                        hideProgressDialog();
                        break;
                    // show progress
                    case 61:
                        showProgressDialog(LogModel.getMsg(msg));
                        break;
                    // Sent after a failed network fetch: the text tells the user to press sync,
                    // and that button is revealed. Pressing start hides it again.
                    case 11:
                        infoText.setText(LogModel.getMsg(msg));
                        syncButton.setVisibility(View.VISIBLE);
                        break;
                    // Sent by getData once a retried fetch succeeds, revealing the set button that
                    // runs selectFactory.
                    case 12:
                        infoText.setText(LogModel.getMsg(msg));
                        setButton.setVisibility(View.VISIBLE);
                        break;
                    // APS elevator
                    case 21:
                        infoText.setText("APS电梯，无需执行操作");
                        factoryLayout.setVisibility(View.GONE);
                        break;
                    // toast
                    case 90:
                        ToastUtils.showLong(activityContext, LogModel.getMsg(msg));
                        break;
                    // alert dialog
                    case 80:
                        // Shows step results and the text of exceptions thrown on the work thread.
                        DialogInfo alertDialog = new DialogInfo.DialogInfoBuilder(activityContext)
                                .setMessage(LogModel.getMsg(msg))
                                .setPositiveButton(getString(R.string.confirm))
                                .setNegativeButton(getString(R.string.cancel))
                                .setListener(new DialogInfo.OnButtonClickListener() {
                                    @Override
                                    public void clickPositive(View view) {

                                    }

                                    @Override
                                    public void clickNegative(View view) {

                                    }
                                })
                                .create();
                        alertDialog.show();
                        alertDialog.applyWindowLayout(activityContext);
                        break;
                }
            } catch (Exception e) {
                LogModel.printLog(TAG, e);
            }

        }
    };

    /**
     * Builds the dialog on the main thread and cancels any earlier one, so only the latest stays
     * referenced. Picking an item hands it to Y15MenuHelper.jumpToMenuItem, closes the dialog and
     * finishes this screen.
     */
    private void showAnnouncement() {
        try {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (announcementDialog != null) {
                        announcementDialog.cancel();
                    }
                    final Y15MenuHelper menuHelper = new Y15MenuHelper(activityContext);
                    announcementDialog = new DialogList.DialogListBuilder(activityContext)
                            .setTitle(getString(R.string.ann))
                            .setItems(menuHelper.getMenuItems())
                            .setListener(new DialogList.OnItemSelectListener() {
                                @Override
                                public void onItemSelected(String item) {
                                    menuHelper.jumpToMenuItem(item);
                                    if (announcementDialog != null) {
                                        announcementDialog.cancel();
                                    }
                                    finish();
                                }
                            })
                            .create();
                    announcementDialog.show();
                    announcementDialog.applyWindowLayout(activityContext);
                }
            });
        } catch (Exception e) {
            LogModel.printLog(TAG, e);
        }
    }

    /**
     * The back icon, like the hardware back key in onKeyDown, opens Y15MainActivity and then
     * finishes this screen.
     */
    private void initTitleBar() {
        setBackClickListener(new IconClickListener() {
            @Override
            public void onIconClick(View v) {
                Y15MainActivity.jump(activityContext);
                finish();
            }
        });
        setMoreClickListener(new IconClickListener() {
            @Override
            public void onIconClick(View v) {
                showAnnouncement();
            }
        });
        try {
            setTitleText(getString(R.string.level_factory));
            showMfgText(null, uiHandler);
        } catch (Exception e) {
            LogModel.printLog(TAG, e);
        }
    }

    private void bindListeners() {

        // Each change is logged with UniversalDataStore, then mapped to feedbackType. Any other
        // id, such as the -1 a cleared group reports, leaves the previous value in place.
        factoryGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                LogModel.i(TAG, "i," + i);
                UniversalDataStore.saveUniversalData("1000",deviceInfo,"rg-"+i+TAG);
                switch (i) {
                    case R.id.rb_fb:
                        feedbackType = "1";
                        break;
                    case R.id.rb_02:
                        feedbackType = "2";
                        break;
                }
            }
        });

        startButton.setOnClickListener(this);
        syncButton.setOnClickListener(this);
        setButton.setOnClickListener(this);

    }

    private void setupSwipeRefresh() {
        final SwipeRefreshLayout swipeLayout = findViewById(R.id.srl);
        swipeLayout.setColorSchemeResources(R.color.colorAccent);
        swipeLayout.setSize(SwipeRefreshLayout.LARGE);
        swipeLayout.setProgressViewEndTarget(true, 400);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                // readStatus does device I/O, so it runs on the work queue after any queued device
                // operation. The spinner stops 100 ms after it returns.
                workHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        readStatus();
                        uiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                swipeLayout.setRefreshing(false);
                            }
                        }, 100);
                    }
                });
            }
        });

    }

    /**
     * Codes 1 to 3 show a progress dialog whose text is prefixed R, G or S. An exception becomes
     * an alert with its text, and the finally block always hides the progress dialog. Because
     * there is one thread, steps from onInit, the buttons and pull-to-refresh run one at a time in
     * queue order.
     */
    private void startWorkThread() {
        workThread = new HandlerThread("feedback");
        workThread.start();
        workHandler = new Handler(workThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Once the screen is finishing, queued steps are skipped, so they neither touch
                // the device nor post to a closing screen.
                if (isFinishing()) return false;
                try {
                    switch (msg.what) {
                        case 0:
                            readStatus();
                            break;
                        case 1:
                            uiHandler.sendMessage(uiHandler.obtainMessage(61, "R" + getString(R.string.please_wait)));
                            submitFeedback();
                            break;
                        case 2:
                            uiHandler.sendMessage(uiHandler.obtainMessage(61, "G" + getString(R.string.please_wait)));
                            getData();
                            break;
                        case 3:
                            uiHandler.sendMessage(uiHandler.obtainMessage(61, "S" + getString(R.string.please_wait)));
                            selectFactory();
                            break;
                    }
                } catch (Exception e) {
                    LogModel.printLog(TAG, e);
                    uiHandler.sendMessage(uiHandler.obtainMessage(80, e.toString()));
                } finally {
                    uiHandler.sendMessage(uiHandler.obtainMessage(62));
                }
                return false;
            }
        });
    }

    /**
     * Shows and hides its own progress because it is called both from message 0 and from
     * pull-to-refresh. It reads 195 units at address 4223264 as a hex string. Characters 86–89
     * become statusCode (e.g. "0A1F" gives 2591), and characters 68–69 become statusFlag. A short
     * or non-hex reply ends in a toast rather than an alert.
     */
    private void readStatus() {
        try {
            uiHandler.sendMessage(uiHandler.obtainMessage(61, getString(R.string.please_wait)));
            loadDeviceInfo(uiHandler);
            String content = DeviceCommand.readData(4223264L, 195);
            int fIndex = 86;
            int sIndex = fIndex + 4;
            statusCode = Integer.parseInt(content.substring(fIndex, sIndex), 16);
            statusFlag = Integer.parseInt(content.substring(68, 70), 16);
            // When NumberUtils.isBitV1 reports bit 8, message 21 shows the APS notice and hides
            // the manufacturer layout.
            if (NumberUtils.isBitV1(statusCode, 8)) {
                uiHandler.sendMessage(uiHandler.obtainMessage(21));
            }
        } catch (Exception e) {
            LogModel.printLog(TAG, e);
            uiHandler.sendMessage(uiHandler.obtainMessage(90, e.toString()));
        } finally {
            uiHandler.sendMessage(uiHandler.obtainMessage(62));
        }
    }

    /**
     * Needs msgContent from a successful getData. Without it, it throws a message naming the sync
     * button, which the work thread shows as an alert.
     */
    private void selectFactory() throws Exception {
        if (msgContent != null && msgContent.length() > 0) {
            loadDeviceInfo(uiHandler);
            // A true result from writeParams leads to the extra frame writes and a device reset. A
            // false result only reports that the sensor parameters are already correct.
            if (ParamSyncer.writeParams(activityContext, msgContent)) {
                // Takes hex digits 6–9 of the special read, halves the value and sends it as four
                // uppercase hex digits after two prefixes. For example, "0C80" is 3200, halved to
                // 1600, and sent as "80000640" and "80010640". An odd value loses its remainder.
                int midDsp = Integer.parseInt(DeviceCommand.readSpecial(8392960L).substring(6, 10), 16) / 2;
                DeviceCommand.writeFrame(4223776L, 4, "8000" + String.format("%04X", midDsp));
                DeviceCommand.writeFrame(4223776L, 4, "8001" + String.format("%04X", midDsp));
                // The restart toast goes out before resetDevice, and the success alert follows
                // after a 100 ms pause.
                uiHandler.sendMessage(uiHandler.obtainMessage(90, "电梯重启中"));
                Y15Model.resetDevice();
                Thread.sleep(100);
                uiHandler.sendMessage(uiHandler.obtainMessage(80, "厂商选择成功，请做阶高后确认电梯平层是否正常"));
            } else {
                uiHandler.sendMessage(uiHandler.obtainMessage(80, "平层感应器参数正确"));
            }
        } else {
            throw new Exception("请点击 " + syncButton.getText().toString() + " 按钮");
        }
    }

    /**
     * Clears networkFailed first, so only a failure in this run routes the user through the sync
     * and set buttons. If the first fetch throws, the user is told to press sync and the run
     * stops. Otherwise getData fetches again with the same stored bundle, and selectFactory writes
     * the result.
     */
    private void submitFeedback() throws Exception {
        networkFailed = false;
        if (feedbackType == null || feedbackType.length() == 0) {
            throw new Exception("请选择厂商重试");
        }
        loadDeviceInfo(uiHandler);
        String mfgNo = Y15Model.readMfgCode();
        String mpuVersion = Y15Model.readH8Info(false).getString("name");
        LogModel.i(TAG, feedbackType + "," + mfgNo + "," + mpuVersion);
        requestBundle = new Bundle();
        requestBundle.putString("mfg", mfgNo);
        requestBundle.putString("mpu_version", mpuVersion);
        requestBundle.putString("func", "F002");
        requestBundle.putString("remark", feedbackType);
        try {
            ParamSyncer.fetchParams(activityContext, requestBundle);
        } catch (Exception e) {
            networkFailed = true;
            String msg = "请至网络好的地方,点击 " + syncButton.getText().toString() + " 按钮";
            uiHandler.sendMessage(uiHandler.obtainMessage(11, msg));
            throw new Exception(msg);
        }
        getData();
        selectFactory();
    }

    /**
     * A nonzero code throws with the server's code and message. It relies on requestBundle from an
     * earlier submitFeedback. After a failed network run, it reveals the set button and alerts the
     * user instead of writing straight away.
     */
    private void getData() throws Exception {
        BaseBundle bundle = ParamSyncer.fetchParams(activityContext, requestBundle);
        int code = bundle.getInt("code");
        if (code != 0) {
            String exception = bundle.getString("message");
            throw new Exception("数据异常，" + code + "，" + exception);
        }
        msgContent = bundle.getString("msg_content");
        if (networkFailed) {
            String msg = "请点击 " + setButton.getText().toString() + " 按钮";
            uiHandler.sendMessage(uiHandler.obtainMessage(12, msg));
            uiHandler.sendMessage(uiHandler.obtainMessage(80, msg));
        }
    }


    private void initView() {

        infoText = findViewById(R.id.tv_info);

        startButton = findViewById(R.id.bt_start);
        syncButton = findViewById(R.id.bt_sync);
        setButton = findViewById(R.id.bt_set);
        factoryLayout = findViewById(R.id.ll_factory);
        factoryGroup = findViewById(R.id.rg_f);
    }

    /**
     * Starts the screen with no extras.
     */
    public static void jump(Context context) {
        context.startActivity(new Intent(context, Y15Level1Activity.class));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_level1;
    }

    /**
     * startWorkThread must run before the first message is queued, because workHandler is created
     * there. Message 0 then reads the device status on that thread.
     */
    @Override
    protected void onInit() {
        super.onInit();
        initTitleBar();
        startWorkThread();
        workHandler.sendMessage(workHandler.obtainMessage(0));
    }

    /**
     * Every view registered here is a Button, so the cast holds, and its label is logged before
     * dispatch. Start hides the sync and set buttons so each run begins without stale retry steps.
     * Each button only queues work and never blocks the main thread.
     */
    @SuppressLint("NonConstantResourceId")
    public void onClick(View v) {
        Button button = (Button) v;
        UniversalDataStore.saveUniversalData("1000",deviceInfo,button.getText().toString()+TAG);
        switch (v.getId()) {
            case R.id.bt_start:
                infoText.setText("");
                syncButton.setVisibility(View.GONE);
                setButton.setVisibility(View.GONE);
                workHandler.sendMessage(workHandler.obtainMessage(1));
                break;
            case R.id.bt_sync:
                infoText.setText("");
                workHandler.sendMessage(workHandler.obtainMessage(2));
                break;
            case R.id.bt_set:
                infoText.setText("");
                workHandler.sendMessage(workHandler.obtainMessage(3));
                break;
        }
    }

    /**
     * Quitting the looper discards steps still queued; a step already running continues until it
     * returns.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (workThread != null) workThread.quit();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Y15MainActivity.jump(activityContext);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Finds the views, attaches listeners and sets up pull-to-refresh. An exception in any of
     * these is only logged, which leaves the later setup steps undone.
     */
    @Override
    protected void bindViews() {
        super.bindViews();
        try {
            initView();
            bindListeners();
            setupSwipeRefresh();
        } catch (Exception e) {
            LogModel.printLog(TAG, e);
        }
    }


}
