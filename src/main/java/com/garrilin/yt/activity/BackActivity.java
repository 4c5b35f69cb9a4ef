package com.garrilin.yt.activity;

import android.content.Intent;
import android.view.KeyEvent;

import com.garrilin.smart.app.LocalMainActivity;
import com.garrilin.smart.app.MyApplication;
import com.garrilin.ytsmartopen.R;

import common.AppExiter;

/**
 * Opened by TimerService when the re-sync period has passed and the phone is offline: the records
 * are overdue for upload, so the work stops here and the technician signs in again, which needs
 * the network and uploads them.
 */
public class BackActivity extends LocalMainActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_back;
    }

    @Override
    protected void findTitleViews() {
        super.findTitleViews();
        setTitle2(getString(R.string.app_name));
        findViewById(R.id.bt_confirm).setOnClickListener(v -> backToLogin());
    }

    /**
     * Closes every open screen and the unit's link, then opens the sign-in screen alone.
     */
    private void backToLogin() {
        AppExiter.finishAll();
        MyApplication.getInstance().setSerialPort(null);
        Intent intent = new Intent(this, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            backToLogin();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
