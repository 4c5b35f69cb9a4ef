/*
 * Runs a remedy-rule procedure against a Y15 device, with the slow steps on a background looper
 * and the results reported on screen. Button clicks, pull-to-refresh and startup each send a
 * numbered message to a HandlerThread handler. That handler reads device data, fetches parameters
 * through ParamSyncer, writes them back and resets the device. It reports back through numbered
 * messages to a main-looper handler, which updates text, buttons, toasts and dialogs. Because
 * every step runs on one looper, steps run one after another and never overlap, sharing state
 * through msgContent, requestBundle and hasError.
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
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garrilin.smart.utils.LogModel;
import com.garrilin.smart.utils.StringUtils;
import com.garrilin.smart.utils.ToastUtils;
import com.garrilin.smart.widget.DialogInfo;
import com.garrilin.ytsmartopen.R;

import app.comm.DeviceCommand;
import app.device.ParamSyncer;
import app.device.UniversalRecord;
import app.device.Y15Model;

public class RemedyRuleActivity extends LocalY15Activity implements View.OnClickListener {

    private TextView infoText;
    private Button btnStart;
    private Button btnSync;
    private Button btnSet;
    private LinearLayout factoryLayout;
    private TextView msgText;
    private HandlerThread feedbackThread;
    private Handler feedbackHandler;
    /**
     * Parameter text from the last fetch that returned code 0; restartElevator throws while it is
     * null or empty.
     */
    private String msgContent;
    /**
     * Built only by uploadRemedyInfo and reused by getData, so a fetch from the Sync button
     * depends on an earlier Start.
     */
    private Bundle requestBundle;
    /**
     * Set true only when the first fetch in uploadRemedyInfo fails and cleared at the next Start,
     * so a later successful Sync can tell it must offer the Set button.
     */
    private boolean hasError;

    /**
     * Only this main-looper handler touches views. Codes: 61 shows the progress dialog, 62 hides
     * it, 90 toasts, 80 opens a dialog, 21 and 1 set infoText and msgText, and 11 and 12 also
     * reveal the Sync and Set buttons.
     */
    final Handler uiHandler = new Handler( Looper.getMainLooper()) {

        @Override
        public void handleMessage( Message msg) {

            super.handleMessage(msg);
            // Drops messages that arrive after the activity starts finishing, so late worker
            // results never touch a closing window.
            if ( isFinishing()) return;

            try {

                switch ( msg.what) {

                    case 61:
                        showProgressDialog(LogModel.getMsg(msg));
                    break;

                    case 62:
                        hideProgressDialog();
                    break;

                    case 21:
                        infoText.setText(LogModel.getMsg(msg));
                    break;

                    case 90:
                        ToastUtils.showLong(activityContext, LogModel.getMsg(msg));
                    break;

                    case 80:
                        // Both button callbacks are empty, so this dialog only reports the message
                        // and starts no follow-up action.
                        DialogInfo dialog = new DialogInfo.DialogInfoBuilder(activityContext)
                    .setMessage(LogModel.getMsg(msg))
                    .setPositiveButton(getString(R.string.confirm))
                    .setNegativeButton(getString(R.string.cancel))
                    .setListener(new DialogInfo.OnButtonClickListener() {
                        @Override
                        public void clickPositive( View inView) {
                        }
                        @Override
                        public void clickNegative( View inView) {
                        }
                    })
                    .create();
                        dialog.show();
                        dialog.applyWindowLayout(activityContext);
                    break;

                    // Sent after the first fetch fails, revealing Sync so the user can retry the
                    // fetch on its own.
                    case 11:
                        infoText.setText(LogModel.getMsg(msg));
                        btnSync.setVisibility(View.VISIBLE);
                    break;

                    // Sent when a Sync fetch succeeds after an earlier failure, revealing Set so
                    // the write and reset can be run separately.
                    case 12:
                        infoText.setText(LogModel.getMsg(msg));
                        btnSet.setVisibility(View.VISIBLE);
                    break;

                    case 1:
                        msgText.setText(LogModel.getMsg(msg));
                    break;
                }
            } catch ( Exception exc) {

                LogModel.printLog("YT**RemedyRuleA", exc);
            }
        }
    };

    private void initView() {

        infoText = findViewById( R.id.tv_info);
        btnStart = findViewById( R.id.bt_start);
        btnSync = findViewById( R.id.bt_sync);
        btnSet = findViewById( R.id.bt_set);
        factoryLayout = findViewById( R.id.ll_factory);
        msgText = findViewById( R.id.tv_msg);
    }

    /**
     * Starts the screen with no extras; nothing in this class reads the intent.
     */
    public static void jump( Context inContext) {

        Intent start = new Intent( inContext, RemedyRuleActivity.class);
        inContext.startActivity(start);
    }

    @Override
    protected int getLayoutId() {

        return R.layout.activity_rule_remedy;
    }

    @Override
    protected void bindViews() {

        super.bindViews();

        try {

            // Keeps the screen on because a single step can run for minutes, as the progress text
            // tells the user.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            initView();
            bindListeners();
            initRefresh();
        }  catch ( Exception exc) {

            LogModel.printLog("YT**RemedyRuleA", exc);
        }
    }

    private void bindListeners() {

        btnStart.setOnClickListener(this);
        btnSync.setOnClickListener(this);
        btnSet.setOnClickListener(this);
    }

    private void initRefresh() {

        final SwipeRefreshLayout refreshLayout = findViewById( R.id.srl);

        refreshLayout.setColorSchemeResources(R.color.colorAccent);
        refreshLayout.setSize( SwipeRefreshLayout.LARGE);
        // Enables scaling of the spinner and sets its resting offset to 400 pixels.
        refreshLayout.setProgressViewEndTarget( true, 400);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {

                // Runs on the feedback looper, so a refresh waits until the current step ends.
                final Runnable refreshThread = new Runnable() {

                    @Override
                    public void run() {

                        runSync();

                        // Clearing the spinner must happen on the main thread, so it goes back
                        // through uiHandler after runSync's own messages are queued.
                        uiHandler.postDelayed(new Runnable() {

                            @Override
                            public void run() {

                                refreshLayout.setRefreshing( false);
                            }
                        }, 100L);
                    }
                };

                feedbackHandler.post(refreshThread);
            }
        });
    }

    @Override
    protected void onInit() {

        super.onInit();
        setBackClickListener(new LocalY15Activity.IconClickListener() {

            @Override
            public void onIconClick( View view) {

                finish();
            }
        });

        try {

            setTitleText(getString(R.string.new_rule_remedy));
            showMfgText(null, uiHandler);
        }  catch ( Exception e) {

            LogModel.printLog("YT**RemedyRuleA", e);
        }

        // The thread and handler must exist before message 0 is sent; that message runs the first
        // runSync.
        initFeedbackThread();
        feedbackHandler.sendMessage(feedbackHandler.obtainMessage(0));
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick( View view) {

        // Logs the pressed button's label before dispatch. The cast holds because only the three
        // buttons get this listener.
        UniversalRecord.saveRecord(activityContext, new UniversalRecord("RemedyRuleA", ((Button)view).getText().toString(), deviceInfo));

        switch ( view.getId()) {

            case R.id.bt_start: {
                // Start clears old output and hides Sync and Set, so those buttons reappear only
                // from this run's messages.
                infoText.setText("");
                btnSync.setVisibility(View.GONE);
                btnSet.setVisibility(View.GONE);
                feedbackHandler.sendMessage(feedbackHandler.obtainMessage(1));
            }
            break;

            case R.id.bt_sync: {
                infoText.setText("");
                feedbackHandler.sendMessage(feedbackHandler.obtainMessage(2));
            }
            break;

            case R.id.bt_set: {
                infoText.setText("");
                feedbackHandler.sendMessage(feedbackHandler.obtainMessage(3));
            }
            break;
        }
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // Quitting drops queued messages, but a step already running finishes on its own; its UI
        // messages are then ignored by the isFinishing check.
        if ( feedbackThread != null) feedbackThread.quit();
    }

    private void initFeedbackThread() {

        feedbackThread = new HandlerThread("feedback");
        feedbackThread.start();

        feedbackHandler = new Handler( feedbackThread.getLooper(), new Handler.Callback() {

            @Override
            public boolean handleMessage( Message msg) {

                if ( isFinishing()) return false;

                try {

                    // Code 0 refreshes device data, 1 runs the full Start sequence, 2 only fetches
                    // (Sync) and 3 only writes and resets (Set).
                    switch ( msg.what) {

                        case 0: {
                            runSync();
                        }
                        break;

                        case 1: {
                            uiHandler.sendMessage(uiHandler.obtainMessage(61, getString(R.string.new_rule_remedy) + " (R)\n" + getString(R.string.please_wait) + "\n\n大约需要2分钟，请勿退出此页面，直至提示成功"));
                            uploadRemedyInfo();
                        }
                        break;

                        case 2: {
                            uiHandler.sendMessage(uiHandler.obtainMessage(61, getString(R.string.new_rule_remedy) + " (G)\n" + getString(R.string.please_wait) + "\n\n大约需要2分钟，请勿退出此页面，直至提示成功"));
                            getData();
                        }
                        break;

                        case 3: {
                            uiHandler.sendMessage(uiHandler.obtainMessage(61, getString(R.string.new_rule_remedy) + " (S)\n" + getString(R.string.please_wait) + "\n\n大约需要2分钟，请勿退出此页面，直至提示成功"));
                            restartElevator();
                        }
                        break;
                    }
                } catch ( Exception exc) {
                    LogModel.printLog("YT**RemedyRuleA", exc);
                    uiHandler.sendMessage(uiHandler.obtainMessage(80, exc.toString()));
                } finally {
                    uiHandler.sendMessage(uiHandler.obtainMessage(62));
                }

                return false;
            }
        });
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
     * Catches its own errors and reports them as a toast rather than a dialog. It never throws, so
     * the refresh callback always reaches the code that clears the spinner.
     */
    private void runSync() {

        try {
            uiHandler.sendMessage(uiHandler.obtainMessage(61, getString(R.string.please_wait)));
            loadDeviceInfo(uiHandler);
        } catch ( Exception exc) {
            LogModel.printLog("YT**RemedyRuleA", exc);
            uiHandler.sendMessage(uiHandler.obtainMessage(90, exc.toString()));
        } finally {
            uiHandler.sendMessage(uiHandler.obtainMessage(62));
        }
    }

    /**
     * Requires a fetched msgContent and reloads device info before writing. A write that returns
     * true is followed by a toast, a device reset, a 100 ms pause and a dialog tagged (10); a
     * false return goes straight to a dialog tagged (11).
     */
    private void restartElevator() throws Exception {

        if ( msgContent == null || msgContent.length() == 0) throw new Exception("请点击 " + btnSync.getText().toString() + " 按钮");
        loadDeviceInfo(uiHandler);

        if ( ParamSyncer.writeParams( activityContext, msgContent)) {
            uiHandler.sendMessage(uiHandler.obtainMessage(90, "电梯重启中"));
            Y15Model.resetDevice();
            Thread.sleep(100L);
            uiHandler.sendMessage(uiHandler.obtainMessage( 80, getString(R.string.new_rule_remedy) + getString(R.string.successful) + "(10)"));
        } else {
            uiHandler.sendMessage(uiHandler.obtainMessage( 80, getString(R.string.new_rule_remedy) + getString(R.string.successful) + "(11)"));
        }
    }

    /**
     * Collects the manufacturing code, the two firmware names and two special readings, then
     * builds the request and runs fetch, getData and restartElevator in sequence. Any exception
     * aborts the rest.
     */
    private void uploadRemedyInfo() throws Exception {

        hasError = false;
        String mfgCode = Y15Model.readMfgCode();
        String mpuVersion = Y15Model.readH8Info(false).getString("name");
        String invVersion = Y15Model.readInvInfo(false).getString("name");
        // Takes the four characters at indexes 6 to 9 of the reply and converts them with
        // hexToAscii. The brake reading keeps indexes 6 and 7 as raw text.
        String identifier = StringUtils.hexToAscii(DeviceCommand.readSpecial(0x80042EL).substring(0x06, 0x0A));
        String singleBrake = DeviceCommand.readSpecial(0x8004B8L).substring(0x06, 0x08);

        // Shows the read values before any network call, so they stay visible even if the fetch
        // fails.
        uiHandler.sendMessage(uiHandler.obtainMessage( 1, " U8 : " + mpuVersion + "\nU40 : " + invVersion + "\n标识 : " + identifier + "\n单闸 : " + singleBrake));
        String remark = invVersion + "," + identifier + "," + singleBrake;
        requestBundle = new Bundle();
        requestBundle.putString( "mfg", mfgCode);
        requestBundle.putString( "mpu_version", mpuVersion);
        // The remark joins the inverter version, identifier and brake reading, separated by
        // commas.
        requestBundle.putString( "func", "F005");
        requestBundle.putString( "remark", remark);

        // Only this first fetch is guarded. On failure it marks hasError, reveals Sync with a tip
        // and rethrows the tip, so the worker also shows it in a dialog.
        try {
            ParamSyncer.fetchParams( activityContext, requestBundle);
        } catch ( Exception exc) {
            hasError = true;
            String tip = "请至网络好的地方,点击 " + btnSync.getText().toString() + " 按钮";
            uiHandler.sendMessage(uiHandler.obtainMessage(11, tip));
            throw new Exception(tip);
        }
        // getData fetches again with the same bundle. hasError is still false here, so no Set
        // prompt appears and the write and reset follow directly.
        getData();
        restartElevator();
    }

    /**
     * Fetches with the saved requestBundle and throws with the returned code and message when code
     * is not 0. Otherwise it stores msg_content and, after an earlier failed Start, asks the user
     * to press Set.
     */
    private void getData() throws Exception {

        BaseBundle result = ParamSyncer.fetchParams(activityContext, requestBundle);
        int code = result.getInt("code");

        if ( code != 0) {
            String message = result.getString("message");
            throw new Exception("数据异常，" + code + "，" + message);
        }

        msgContent = result.getString("msg_content");

        if ( hasError) {
            String tip = "请点击 " + btnSet.getText().toString() + " 按钮";
            uiHandler.sendMessage(uiHandler.obtainMessage(12, tip));
            uiHandler.sendMessage(uiHandler.obtainMessage(80, tip));
        }
    }
}
