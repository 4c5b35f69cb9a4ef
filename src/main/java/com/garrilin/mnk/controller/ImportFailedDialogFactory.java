/*
 * Builds the confirm dialog shown when an import fails. Its negative button goes to
 * RetryClickListener and its positive button to QuitClickListener.
 */
package com.garrilin.mnk.controller;

import android.app.Dialog;
import android.content.Context;

import com.garrilin.mnk.tools.DialogManager;
import com.garrilin.ytsmartopen.R;

import dialogs.ConfirmDialog;

class ImportFailedDialogFactory implements DialogManager.DialogFactory {
    final ImportFailedRunnable runnable;

    ImportFailedDialogFactory(ImportFailedRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public Dialog create(Context context) {
        // Builds the dialog on the activity held by the runnable rather than on the context
        // DialogManager passes in.
        ConfirmDialog dialog = new ConfirmDialog(runnable.activity);
        dialog.setTexts(runnable.activity.getString(R.string.notice), runnable.activity.getString(R.string.quit),
                runnable.activity.getString(R.string.tryAgain));
        dialog.setMessage(runnable.activity.getString(R.string.package_import_failed));
        // Both listeners reach the activity and the failed record list through this factory's
        // runnable.
        dialog.setNegativeListener(new RetryClickListener(this));
        dialog.setPositiveListener(new QuitClickListener(this));
        return dialog;
    }
}
