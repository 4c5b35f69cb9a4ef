/*
 * Gives debug screens a shared connection-lost dialog, title helpers and an up arrow that acts
 * like back. checkConnection inspects the connection held in AppContext. When that connection is
 * missing or disconnected, it shows the dialog through DialogManager, and the dialog's confirm
 * button jumps to MainMnkActivity.
 */
package com.garrilin.mnk.controller;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import dialogs.NoticeDialog;
import com.garrilin.mnk.MainMnkActivity;
import com.garrilin.mnk.tools.AppContext;
import com.garrilin.mnk.tools.DialogManager;
import com.garrilin.ytsmartopen.R;

public class DebugBaseActivity extends AppCompatActivity {

    private void showBreakDialog(int res) {
        // Works on the activity that DialogManager reports as current, not necessarily this one,
        // and shows nothing over MainMnkActivity or over screens outside this class hierarchy.
        Activity activity = DialogManager.getCurrentActivity();
        if (activity instanceof MainMnkActivity) {
            return;
        }
        if (!(activity instanceof DebugBaseActivity)) {
            return;
        }

        // The fixed key lets dismissBreakDialog remove the dialog later.
        DialogManager.showDialogWithKey("BREAK_DIALOG", new DialogManager.DialogFactory() {
            @Override
            public Dialog create(Context context) {
                NoticeDialog dialog = new NoticeDialog(context);
                dialog.setContent(getString(R.string.notice), getString(res));
                dialog.setConfirmListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MainMnkActivity.jump(context);
                    }
                });
                return dialog;
            }
        });
    }

    public boolean checkConnection() {
        AppContext appContext = AppContext.getInstance();
        // False is returned only after the dialog has been shown, so callers need only abort.
        if (appContext == null || appContext.database == null || appContext.database.isDisconnected()) {
            showConnectionBreak();
            return false;
        }
        return true;
    }

    public void showConnectionBreak() {
        showBreakDialog(R.string.connection_break);
    }

    public void showDeviceBreak() {
        showBreakDialog(R.string.device_break);
    }

    public void dismissBreakDialog() {
        DialogManager.dismissDialog("BREAK_DIALOG");
    }

    public void setTitleRes(int stringId) {
        // Does nothing without an action bar; otherwise it also shows the up arrow, which
        // onOptionsItemSelected routes to onBackPressed.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) {
            return;
        }
        actionBar.setTitle(stringId);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    public void setTitleText(String title) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) {
            return;
        }
        actionBar.setTitle(title);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
