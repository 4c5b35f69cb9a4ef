/*
 * Posted by onPackageFound so it runs on the UI thread; it holds the loaded record list and shows
 * the ready dialog through DialogManager.
 */
package com.garrilin.mnk.controller;

import com.garrilin.mnk.tools.DialogManager;

import java.util.List;

class ReadyDialogRunnable implements Runnable {
    final ImportPackageActivity activity;
    final List list;

    ReadyDialogRunnable(ImportPackageActivity activity, List list) {
        this.activity = activity;
        this.list = list;
    }

    @Override
    public void run() {
        DialogManager.showDialog(new ReadyDialogFactory(this));
    }
}
