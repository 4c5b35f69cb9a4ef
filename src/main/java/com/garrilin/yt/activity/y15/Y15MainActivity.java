/*
 * Entry screen of Y15 mode. Setup in findTitleViews sets the application mode to 15, wires three
 * buttons, calls DeviceCommand.syncAfterReset and reads the manufacturer code. That code tags
 * every usage record saved from this screen and is passed to KeyActivity. Each button records its
 * press, then opens a list dialog of Y15 menu items, KeyActivity or Y15InspectActivity. Setup
 * errors post message 81, whose confirm finishes the screen; click errors post 80, which only
 * informs. Back resets the mode to 0.
 */
package com.garrilin.yt.activity.y15;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.garrilin.smart.app.LocalMainActivity;
import com.garrilin.smart.app.MyApplication;
import com.garrilin.smart.utils.LogModel;
import com.garrilin.smart.utils.StyleUtils;
import com.garrilin.smart.widget.DialogList;
import com.garrilin.yt.activity.KeyActivity;
import com.garrilin.ytsmartopen.R;

import app.comm.DeviceCommand;
import app.database.UniversalDataStore;
import app.device.Y15Model;
import app.device.YtUtils;
import app.device2.Y15MenuHelper;
import dialog.AlertDialogs;

public class Y15MainActivity extends LocalMainActivity implements View.OnClickListener {
    private static String logTag="YT**Y15MainA";
    private Button annButton,pwdButton,testButton;
    /**
     * Set in findTitleViews after syncAfterReset. If setup fails first it stays null and is passed
     * on as is to the saves and the KeyActivity extra.
     */
    private String mfgCode;
    private DialogList annDialog;//公告dialog
    private void initView() {
        annButton = findViewById(R.id.bt_ann);
        StyleUtils.changeButton(annButton, 1);
        annButton.setOnClickListener(this);
        pwdButton = findViewById(R.id.bt_pwd);
        StyleUtils.changeButton(pwdButton, 1);
        pwdButton.setOnClickListener(this);
        testButton = findViewById(R.id.bt_test);
        StyleUtils.changeButton(testButton, 1);
        testButton.setOnClickListener(this);
    }
    public static void jump(Context context) {
        context.startActivity(new Intent(context, Y15MainActivity.class));
    }
    private void initExtras() {
    }
    /**
     *  显示公告对话框
     */
    private void showAnnouncementDialog() {
        // Cancels a dialog from an earlier press so repeated taps do not stack dialogs. This runs
        // directly on the UI thread because onClick calls it.
        if (annDialog != null) {
            annDialog.cancel();
        }
        final Y15MenuHelper menuHelper = new Y15MenuHelper(activity);
        annDialog = new DialogList.DialogListBuilder(activity)
                .setTitle(getString(R.string.ann))
                .setItems(menuHelper.getMenuItems())
                .setListener(new DialogList.OnItemSelectListener() {
                    @Override
                    public void onItemSelected(String item) {
                        // Records the chosen item under key "1000" with the manufacturer code,
                        // opens it, then closes the dialog and finishes this screen.
                        UniversalDataStore.saveUniversalData("1000", mfgCode, item + logTag);
                        menuHelper.jumpToMenuItem(item);
                        if(annDialog!=null)
                            annDialog.cancel();
                        finish();
                    }
                })
                .create();
        annDialog.show();
        annDialog.applyWindowLayout(activity);
    }
    @Override
    protected int getLayoutId() {
        return R.layout.activity_y15_main;
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    @Override
    protected void findTitleViews() {
        super.findTitleViews();
        // Mode setup has its own try, so a failure there is only logged and the views are still
        // initialised.
        try {
            MyApplication.getInstance().setMode(15);//设定模式
        }catch (Exception e){LogModel.printLog(logTag, e);}
        try{
            initView();
            initExtras();
            // Sync runs before the code is read. If either throws, mfgCode stays unset and message
            // 81 shows an alert whose confirm closes the screen.
            DeviceCommand.syncAfterReset();
            mfgCode = Y15Model.readMfgCode();
        }  catch (Exception e) {
            LogModel.printLog(logTag, e);
            handler.sendMessage(handler.obtainMessage(81, e.toString()));
        }
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        try{
            switch (v.getId()) {
                case R.id.bt_ann://公告增值功能
                    try {
                        // Each case saves its press in an inner try, so a failed save is only
                        // logged and the navigation after it still runs.
                        UniversalDataStore.saveUniversalData("1000", mfgCode, annButton.getText().toString()+logTag);
                    } catch (Exception e) {
                        LogModel.printLog(logTag, e);
                    }
                    showAnnouncementDialog();
                    break;

                case R.id.bt_pwd://密码管理
                    try {
                        UniversalDataStore.saveUniversalData("1000", mfgCode, pwdButton.getText().toString()+logTag);
                    } catch (Exception e) {
                        LogModel.printLog(logTag, e);
                    }
                    Intent intentKey = new Intent(this,KeyActivity.class);
                    // KeyActivity receives the manufacturer code under "mfg" and the type "Y15"
                    // under "type".
                    intentKey.putExtra("mfg", mfgCode);
                    intentKey.putExtra("type","Y15");
                    startActivity(intentKey);
                    break;

                case R.id.bt_test://体验监测
                    try {
                        UniversalDataStore.saveUniversalData("1000", mfgCode, testButton.getText().toString()+logTag);
                    } catch (Exception e) {
                        LogModel.printLog(logTag, e);
                    }
                    startActivity(new Intent(this, Y15InspectActivity.class));
                    break;

                default:
                    break;
            }
        }catch (Exception e){handler.sendMessage(handler.obtainMessage(80, e.toString()));}
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                // Leaving undoes setMode(15) from findTitleViews. Returning true consumes the key,
                // so the default back handling is skipped.
                MyApplication.getInstance().setMode(0);//设定模式
            }catch (Exception e){LogModel.printLog(logTag, e);}
            finish();
            return true;
        }else{
            return super.onKeyDown(keyCode, event);
        }
    }


    final Handler handler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            if (isFinishing()) {
                // After finish() the message goes to the default handling and no dialog is shown.
                super.handleMessage(msg);return;
            }
            try {
                switch (msg.what) {
                    case 80://失败
                        AlertDialogs.show(Y15MainActivity.this,  YtUtils.getMessageText(msg),
                                getString(R.string.confirm),
                                null,
                                new AlertDialogs.DialogCallback() {
                                    @Override
                                    public void clickNegative() {
                                    }
                                    @Override
                                    public void clickPositive() {
                                    }
                                });
                        break;
                    // Setup failure: confirming the alert finishes this screen, unlike 80, whose
                    // buttons do nothing.
                    case 81://失败
                        AlertDialogs.show(Y15MainActivity.this,  YtUtils.getMessageText(msg),
                                getString(R.string.confirm),
                                null,
                                new AlertDialogs.DialogCallback() {
                                    @Override
                                    public void clickNegative() {
                                    }
                                    @Override
                                    public void clickPositive() {finish();
                                    }
                                });
                        break;

                    case 90://错误toast
                        // Strips the exception class prefix, so "java.lang.Exception: timeout"
                        // shows as "timeout".
                        Toast.makeText(Y15MainActivity.this, msg.obj.toString().replaceAll("java.lang.Exception:", "").trim(), Toast.LENGTH_SHORT).show();
                        break;

                    default:
                        break;
                }
            }catch (Exception e){LogModel.printLog(logTag, e);}
        }
    };



}
