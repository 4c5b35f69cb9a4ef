/*
 * Builds the confirm dialog that asks whether to import the package just found. Its negative
 * button goes to ReadyCancelListener and its positive button to ReadyConfirmListener, and both
 * reach the activity and list through the runnable.
 */
package com.garrilin.mnk.controller;

import android.app.Dialog;
import android.content.Context;

import com.garrilin.mnk.tools.DialogManager;
import com.garrilin.ytsmartopen.R;

import dialogs.ConfirmDialog;

class ReadyDialogFactory implements DialogManager.DialogFactory {
    final ReadyDialogRunnable runnable;

    ReadyDialogFactory(ReadyDialogRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public Dialog create(Context context) {
        ConfirmDialog dialog = new ConfirmDialog(context);
        dialog.setMessage(runnable.activity.getString(R.string.package_ready));
        dialog.setNegativeListener(new ReadyCancelListener(this));
        dialog.setPositiveListener(new ReadyConfirmListener(this));
        return dialog;
    }
}
