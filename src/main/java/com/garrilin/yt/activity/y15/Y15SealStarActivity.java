/*
 * Shows a screen with two buttons whose visibility depends on a status value read from the device,
 * and sends the user to one of two follow-up screens. Device reads run off the main thread: on a
 * HandlerThread worker at startup, or on a fresh thread on pull-to-refresh. Both paths use
 * refreshButtons, which passes the visibility decision to the main thread by posting to uiHandler.
 * uiHandler is the only way back to the UI: codes 61 and 62 show and hide a progress dialog, 80
 * shows an error dialog and 90 a toast. Back, by key or by title icon, opens the inspect screen
 * and closes this one.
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

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.comm.DeviceCommand;
import com.garrilin.smart.utils.DialogUtils;
import com.garrilin.smart.utils.LogModel;
import com.garrilin.smart.utils.ToastUtils;
import com.garrilin.yt.activity.WarnInfoActivity;
import com.garrilin.ytsmartopen.R;

public class Y15SealStarActivity extends LocalY15Activity implements View.OnClickListener {
    private static final String TAG = "YT**Y15SealStarActivity";

    private Button contactorButton;
    private Button electricButton;
    private HandlerThread workThread;
    private Handler workHandler;

    /**
     * Bound to the main looper so that background threads reach dialogs and toasts only through
     * it. Messages that arrive after finish() are dropped.
     */
    final Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (isFinishing()) {
                return;
            }
            // Unknown codes are ignored. Codes 61, 80 and 90 pass the message on to helpers that
            // take their text from it, and 62 needs no payload.
            switch (msg.what) {
                case 61:
                    showProgressDialog(LogModel.getMsg(msg));
                    break;
                case 62:
                    hideProgressDialog();
                    break;
                case 80:
                    DialogUtils.showDialog(activityContext, msg);
                    break;
                case 90:
                    ToastUtils.showLong(activityContext, msg);
                    break;
            }
        }
    };

    public static void jump(Context context) {
        Intent intent = new Intent(context, Y15SealStarActivity.class);
        context.startActivity(intent);
    }

    private void initRefresh() {
        final SwipeRefreshLayout swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.srl);
        swipeRefresh.setColorSchemeResources(R.color.colorAccent);
        swipeRefresh.setSize(SwipeRefreshLayout.LARGE);
        swipeRefresh.setProgressViewEndTarget(true, 400);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A new thread per pull keeps the blocking device read off the main thread. It
                // bypasses the worker queue, so a pull can run while the startup read is still in
                // progress.
                new Thread() {
                    @Override
                    public void run() {
                        refreshButtons();
                        // The spinner stops 100 ms after refreshButtons returns, on the main
                        // thread, whether or not the read succeeded, because refreshButtons
                        // catches its own exceptions.
                        uiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                swipeRefresh.setRefreshing(false);
                            }
                        }, 100);
                    }
                }.start();
            }
        });
    }

    /**
     * Creates the single worker that runs the startup read. It must exist before onInit queues
     * message 0, and onDestroy quits it.
     */
    private void initWorkThread() {
        workThread = new HandlerThread("feedback");
        workThread.start();

        workHandler = new Handler(workThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Once the activity is finishing, queued work is skipped so no device read starts
                // for a closed screen.
                if (isFinishing()) {
                    return false;
                }

                try {
                    switch (msg.what) {
                        case 0:
                            refreshButtons();
                            break;
                    }
                } catch (Exception e) {
                    LogModel.printLog(TAG, e);
                    uiHandler.sendMessage(uiHandler.obtainMessage(80 ,e.toString()));
                } finally {
                    // Code 62 is sent after every handled message, on success or failure, so any
                    // progress dialog opened during the read gets hidden.
                    uiHandler.sendMessage(uiHandler.obtainMessage(62));
                }
                return false;
            }
        });
    }

    /**
     * Reads the status and sets button visibility. It can be called from any background thread
     * because every view change is posted to uiHandler.
     */
    private void refreshButtons() {
        try {
            loadDeviceInfo(uiHandler);
            // The reply is treated as a string of two-character fields, and only the characters at
            // 6–8 and 8–10 are used below.
            final String status = DeviceCommand.readData(0x800561L,3);
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Example: if characters 6–8 are "0A", the contactor button shows;
                        // anything else hides it. If characters 8–10 are "00", the electric button
                        // hides; any other value shows it. A reply too short for a substring
                        // throws here and is only logged, so the remaining visibility stays as it
                        // was.
                        if("0A".equals(status.substring(6,8))) {
                            contactorButton.setVisibility(View.VISIBLE);
                        } else {
                            contactorButton.setVisibility(View.GONE);
                        }
                        if("00".equals(status.substring(8,10))) {
                            electricButton.setVisibility(View.GONE);
                        } else {
                            electricButton.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                        LogModel.printLog(TAG, e);
                    }
                }
            });
        } catch (Exception e) {
            LogModel.printLog(TAG, e);
            // Read failures appear as a long toast (90), not a dialog.
            uiHandler.sendMessage(uiHandler.obtainMessage(90 ,e.toString()));
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_y15_seal_star;
    }

    @Override
    protected void onInit() {
        super.onInit();
        setTitleText(getString(R.string.seal_star));
        showMfgText(null, uiHandler);

        // The title-bar back icon does the same as the hardware back key in onKeyDown.
        setBackClickListener(new IconClickListener() {
            @Override
            public void onIconClick(View v) {
                Y15InspectActivity.jump(activityContext);
                finish();
            }
        });

        // The worker starts before its first message, so workHandler is not null when message 0 is
        // queued.
        initWorkThread();
        workHandler.sendMessage(workHandler.obtainMessage(0));
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()) {
            // Each choice opens the next screen and finishes this one, so this screen does not
            // stay on the back stack.
            case R.id.bt_contactor:
                SealContactorActivity.jump(activityContext);
                finish();
                break;
            case R.id.bt_electric:
                intent = new Intent(activityContext, WarnInfoActivity.class);
                // WarnInfoActivity receives "tag" as the int extra 2.
                intent.putExtra("tag", 2);
                startActivity(intent);
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // quit() stops the worker looper and discards its pending messages. The null check covers
        // a destroy before onInit ran.
        if(workThread != null) {
            workThread.quit();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        // Back is consumed by returning true and replaced by a jump to the inspect screen. Other
        // keys keep their default handling.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            Y15InspectActivity.jump(activityContext);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void bindViews() {
        super.bindViews();
        contactorButton = (Button) findViewById(R.id.bt_contactor);
        contactorButton.setOnClickListener(this);
        electricButton = (Button) findViewById(R.id.bt_electric);
        electricButton.setOnClickListener(this);
        initRefresh();
    }
}
