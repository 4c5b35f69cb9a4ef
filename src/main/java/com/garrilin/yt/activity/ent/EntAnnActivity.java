package com.garrilin.yt.activity.ent;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.garrilin.smart.app.LocalMainActivity;
import com.garrilin.smart.rw.protocol.KeyNavigator;
import com.garrilin.smart.utils.HintException;
import com.garrilin.smart.utils.LogModel;
import com.garrilin.ytsmartopen.R;

import java.text.SimpleDateFormat;
import java.util.Date;

import app.device.EntCommands;
import app.device.YtUtils;

import dialog.AlertDialogs;

/**
 * The ENT value-added functions, started by EntMainActivity with the order number ("mfg") and its
 * deadline from the order-number table ("deal_line", yyyy-MM-dd). The board is checked for expiry
 * first: an expired board has its data reset and is refused, and the buttons stay disabled. Each
 * function runs on the "ent" thread; the panel functions show the board's LCD text afterwards.
 */
public class EntAnnActivity extends LocalMainActivity implements View.OnClickListener {
    private static final String TAG = "YT**EntAnnActivity";

    private String mfg;
    private String dealLine;
    private TextView lcdText;
    private EditText codeInput;
    private Button[] buttons;
    private HandlerThread workerThread;
    private Handler workerHandler;

    // 21: LCD text, 30: enable the buttons, 61/62: show/hide progress, 80: alert, 81: refusal, 90: toast
    final Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            if (isFinishing()) {
                return;
            }
            switch (msg.what) {
                case 21:
                    lcdText.setText(YtUtils.getMessageText(msg));
                    break;
                case 30:
                    for (Button b : buttons) {
                        b.setEnabled(true);
                    }
                    break;
                case 61:
                    showProgressDialog(getString(R.string.please_wait));
                    break;
                case 62:
                    hideProgressDialog();
                    break;
                case 80:
                case 81:
                    final boolean refused = msg.what == 81;
                    AlertDialogs.show(activity, YtUtils.getMessageText(msg), getString(R.string.confirm), null, new AlertDialogs.DialogCallback() {
                        @Override
                        public void clickPositive() {
                            if (refused) {
                                finish();
                            }
                        }

                        @Override
                        public void clickNegative() {
                        }
                    });
                    break;
                case 90:
                    Toast.makeText(activity, YtUtils.getMessageText(msg), Toast.LENGTH_LONG).show();
                    break;
            }
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.activity_ent_ann;
    }

    @Override
    protected void findTitleViews() {
        super.findTitleViews();
        lcdText = findViewById(R.id.tv_lcd);
        codeInput = findViewById(R.id.et_code);
        buttons = new Button[]{findViewById(R.id.bt_check), findViewById(R.id.bt_mode), findViewById(R.id.bt_time),
                findViewById(R.id.bt_export), findViewById(R.id.bt_nav)};
        for (Button b : buttons) {
            b.setOnClickListener(this);
            b.setEnabled(false);
        }
        Intent intent = getIntent();
        mfg = intent.getStringExtra("mfg");
        dealLine = intent.getStringExtra("deal_line");
    }

    @Override
    protected void initData() {
        super.initData();
        initTitleBar(getString(R.string.ent_ann));
        workerThread = new HandlerThread("ent");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(@NonNull Message msg) {
                if (!isFinishing()) {
                    runFunction(msg.what, (String) msg.obj);
                }
                return true;
            }
        });
        workerHandler.sendEmptyMessage(0);
    }

    @Override
    @SuppressLint("NonConstantResourceId")
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_check:
                workerHandler.sendEmptyMessage(1);
                break;
            case R.id.bt_mode:
                workerHandler.sendEmptyMessage(2);
                break;
            case R.id.bt_time:
                workerHandler.sendEmptyMessage(3);
                break;
            case R.id.bt_export:
                workerHandler.sendEmptyMessage(4);
                break;
            case R.id.bt_nav:
                workerHandler.sendMessage(workerHandler.obtainMessage(5, codeInput.getText().toString().trim().toUpperCase()));
                break;
        }
    }

    /**
     * 0 expiry check, 1 work-order check against deal_line (exports a record), 2 set-up mode,
     * 3 set the date in the set-up mode, 4 record export, 5 go to a panel mode by its code.
     */
    private void runFunction(int what, String code) {
        uiHandler.sendEmptyMessage(61);
        try {
            switch (what) {
                case 0:
                    if (EntCommands.isExpired()) {
                        EntCommands.resetData();
                        throw new HintException(getString(R.string.ent_expired));
                    }
                    uiHandler.sendEmptyMessage(30);
                    break;
                case 1:
                    EntCommands.verifyWorkOrder(dealLine, mfg);
                    uiHandler.sendMessage(uiHandler.obtainMessage(90, getString(R.string.ent_checked)));
                    break;
                case 2:
                    EntCommands.setupMode();
                    break;
                case 3:
                    EntCommands.setupMode();
                    EntCommands.pressEnter();
                    EntCommands.setTime(new SimpleDateFormat("yyMMdd").format(new Date()));
                    EntCommands.pressEnter();
                    break;
                case 4:
                    EntCommands.exportRecord();
                    uiHandler.sendMessage(uiHandler.obtainMessage(90, getString(R.string.ent_exported)));
                    break;
                case 5:
                    KeyNavigator.navigateTo(code);
                    break;
            }
            if (what == 2 || what == 3 || what == 5) {
                uiHandler.sendMessage(uiHandler.obtainMessage(21, EntCommands.readKeyFile().trim()));
            }
        } catch (HintException e) {
            uiHandler.sendMessage(uiHandler.obtainMessage(81, e.getMessage()));
        } catch (Exception e) {
            LogModel.printLog(TAG, e);
            uiHandler.sendMessage(uiHandler.obtainMessage(80, e.toString()));
        } finally {
            uiHandler.sendEmptyMessage(62);
        }
    }

    @Override
    protected void onDestroy() {
        if (workerThread != null) {
            workerThread.quit();
        }
        uiHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
