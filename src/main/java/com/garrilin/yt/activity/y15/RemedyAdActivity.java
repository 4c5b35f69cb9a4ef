/*
 * Runs a parameter remedy on the device and hands back whether it succeeded. On open,
 * checkPreconditions checks two device flags and posts a dialog whose confirm starts startRemedy;
 * the button starts it too. startRemedy, on a worker thread, resyncs, rechecks both flags, runs
 * ParamSyncer.startSync with the manufacturer code and then restartAndSync. Progress, errors and
 * success reach the screen through uiHandler message codes. remedyDone goes back as "remedyFlag"
 * with RESULT_OK (-1) from the success dialog, the back key or the title back.
 */
package com.garrilin.yt.activity.y15;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.garrilin.smart.app.LocalMainActivity;
import com.garrilin.smart.utils.DialogUtils;
import com.garrilin.smart.utils.LogModel;
import com.garrilin.smart.utils.ToastUtils;
import com.garrilin.ytsmartopen.R;

import app.comm.DeviceCommand;

import app.database.UniversalDataStore;

import app.device.ParamSyncer;
import app.device.StatusListener;
import app.device.Y15Model;

import dialog.AlertDialogs;

public class RemedyAdActivity extends LocalMainActivity implements View.OnClickListener {
    private Button makeButton;
    /**
     * Turns true only after a full successful run and is the value returned as "remedyFlag".
     */
    private boolean remedyDone = false;
    /**
     * Written by compareParams' onResult and read in its onMessage, so onMessage sees false unless
     * onResult has already run.
     */
    private boolean paramSynced;
    private StringBuilder logBuilder;

    /**
     * Codes: 3 confirm dialog that starts the remedy, 2 plain dialog, 1 success dialog that
     * returns the result, 11 failure dialog that shows the button, 61 and 62 show and hide
     * progress, 90 toast.
     */
    final Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (isFinishing()) {
                return;
            }
            try {
                switch (msg.what) {
                    case 3:
                        AlertDialogs.show(activity, LogModel.getMsg(msg), getString(R.string.confirm), null, new AlertDialogs.DialogCallback() {
                            @Override
                            public void clickPositive() {
                                startRemedy();
                            }

                            @Override
                            public void clickNegative() {
                            }
                        });
                        break;
                    case 2:
                        DialogUtils.showDialog(activity, msg);
                        break;
                    case 1:
                        AlertDialogs.show(activity, makeButton.getText().toString() + getString(R.string.success), getString(R.string.confirm), null, new AlertDialogs.DialogCallback() {
                            @Override
                            public void clickPositive() {
                                // Same result as the back key, so the caller reads remedyFlag
                                // either way.
                                Intent intent = new Intent();
                                intent.putExtra("remedyFlag", remedyDone);
                                setResult(-1, intent);
                                finish();
                            }

                            @Override
                            public void clickNegative() {
                            }
                        });
                        break;
                    case 11:
                        makeButton.setVisibility(View.VISIBLE);
                        DialogUtils.showDialog(activity, msg);
                        break;
                    case 61:
                        showProgressDialog(getString(R.string.param_remedy) + getString(R.string.enter) + getString(R.string.please_wait));
                        break;
                    case 62:
                        hideProgressDialog();
                        break;
                    case 90:
                        ToastUtils.showLong(activity, msg);
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                LogModel.printLog("YT**RemedyAdActivity", e);
            }
        }
    };

    private void bindListeners() {
        makeButton.setOnClickListener(this);
    }

    private void startRemedy() {
        new Thread() {
            @Override
            public void run() {
                // The progress dialog is hidden in finally, which also runs on the early returns
                // below.
                uiHandler.sendMessage(uiHandler.obtainMessage(61));
                try {
                    DeviceCommand.syncAfterReset();
                    Y15Model.readMfgCode();
                    // When either flag check fails, message 3 shows the reason, and its confirm
                    // calls startRemedy again so the run can be retried.
                    if (!Y15Model.checkFlagFF()) {
                        uiHandler.sendMessage(uiHandler.obtainMessage(3, RemedyAdActivity.this.getString(R.string.estop_confirm)));
                        return;
                    }
                    if (!Y15Model.checkFlagFF2()) {
                        uiHandler.sendMessage(uiHandler.obtainMessage(3, RemedyAdActivity.this.getString(R.string.dip_sw1_on)));
                        return;
                    }
                    Thread.sleep(10);
                    final String sn = Y15Model.readMfgCode();
                    Thread.sleep(10);
                    // A fresh builder for each run, filled by startSync's messages.
                    logBuilder = new StringBuilder();
                    uiHandler.sendMessage(uiHandler.obtainMessage(88, "remedy"));
                    // A one-element array so the listener can set a value read after startSync
                    // returns; if onResult has not run by then, the run counts as failed.
                    final boolean[] syncOk = {false};
                    ParamSyncer.startSync(activity, sn, new StatusListener() {
                        @Override
                        public void onMessage(String message) {
                            if (message != null && message.length() > 0) {
                                logBuilder.append(message);
                                LogModel.i("YT**RemedyAdActivity", "参数一致化," + message);
                            }
                        }

                        @Override
                        public void onResult(boolean success) {
                            syncOk[0] = success;
                        }
                    });
                    if (!syncOk[0]) {
                        throw new Exception("参数一致化,false");
                    }
                    // remedyDone becomes true only if startSync reports success and restartAndSync
                    // returns without throwing.
                    restartAndSync(RemedyAdActivity.this);
                    remedyDone = true;
                    uiHandler.sendMessage(uiHandler.obtainMessage(1));
                } catch (Exception e) {
                    LogModel.printLog("YT**RemedyAdActivity", e);
                    // Failure shows the button with a retry text naming it plus the exception
                    // text.
                    uiHandler.sendMessage(uiHandler.obtainMessage(11, "失败了，请点击" + makeButton.getText().toString() + "按钮重试\n" + e.toString()));
                } finally {
                    uiHandler.sendMessage(uiHandler.obtainMessage(62));
                }
            }
        }.start();
    }

    // Restarts the elevator, then compares and records the parameter consistency result.
    private void restartAndSync(Context context) throws Exception {
        uiHandler.sendMessage(uiHandler.obtainMessage(90, "电梯重启中"));
        Y15Model.resetDevice();
        // A manufacturer code containing "*" after the reset aborts with a retry-later error;
        // otherwise the code is read again for the comparison.
        if (Y15Model.readMfgCode().contains("*")) {
            throw new Exception(getString(R.string.retry_later));
        }
        final String mfgCode = Y15Model.readMfgCode();
        Thread.sleep(1000);
        // The result of the comparison is stored under key "3000" for this code, as true or false.
        ParamSyncer.compareParams(context, mfgCode, new StatusListener() {
            @Override
            public void onMessage(String message) {
                LogModel.i("YT**RemedyAdActivity", "isResult:" + paramSynced);
                if (paramSynced) {
                    UniversalDataStore.saveUniversalData("3000", mfgCode, "参数一致化,true");
                } else {
                    LogModel.i("YT**RemedyAdActivity", "参数一致化,false," + message);
                    UniversalDataStore.saveUniversalData("3000", mfgCode, "参数一致化,false");
                }
            }

            @Override
            public void onResult(boolean success) {
                paramSynced = success;
            }
        });
        // Called after compareParams returns, whatever the comparison gave.
        ParamSyncer.finishSync(context, mfgCode);
    }

    private void initView() {
        makeButton = findViewById(R.id.bt_make);
    }

    /**
     * Builds the parameter remedy title plus one line for each failed flag and always posts
     * message 3, so the confirm dialog appears even when both flags pass.
     */
    private void checkPreconditions() {
        getIntent();
        initTitleBar(getString(R.string.param_remedy));
        // the title bar's back hands remedyFlag back as the back key does
        setOnBackListener(view -> onKeyDown(KeyEvent.KEYCODE_BACK, null));
        new Thread() {
            @Override
            public void run() {
                try {
                    Y15Model.readMfgCode();
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append(getString(R.string.param_remedy));
                    if (!Y15Model.checkFlagFF()) {
                        stringBuilder.append("\n");
                        stringBuilder.append(getString(R.string.estop_confirm));
                    }
                    if (!Y15Model.checkFlagFF2()) {
                        stringBuilder.append("\n");
                        stringBuilder.append(getString(R.string.dip_sw1_on));
                    }
                    uiHandler.sendMessage(uiHandler.obtainMessage(3, "" + stringBuilder.toString()));
                } catch (Exception e) {
                    LogModel.printLog("YT**RemedyAdActivity", e);
                }
            }
        }.start();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_remedy_auto;
    }

    @Override
    protected void findTitleViews() {
        super.findTitleViews();
        // Keeps the screen on while the long remedy runs.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        initView();
        bindListeners();
        checkPreconditions();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.bt_make) {
            startRemedy();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent();
            intent.putExtra("remedyFlag", remedyDone);
            setResult(-1, intent);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
