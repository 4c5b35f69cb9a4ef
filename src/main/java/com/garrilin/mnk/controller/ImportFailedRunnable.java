/*
 * Resets the import screen to its empty state, then asks DialogManager for the failure dialog,
 * keeping the activity and record list for that dialog's buttons.
 */
package com.garrilin.mnk.controller;

import com.garrilin.mnk.tools.DialogManager;

import java.util.List;

class ImportFailedRunnable implements Runnable {
    final ImportPackageActivity activity;
    final List list;

    ImportFailedRunnable(ImportPackageActivity activity, List list) {
        this.activity = activity;
        this.list = list;
    }

    @Override
    public void run() {
        activity.initView();
        DialogManager.showDialog(new ImportFailedDialogFactory(this));
    }
}
