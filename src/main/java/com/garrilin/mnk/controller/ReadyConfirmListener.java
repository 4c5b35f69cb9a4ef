/*
 * Handles the package-ready dialog's confirm button: it logs the choice and starts writing the
 * record list that readAndExport loaded.
 */
package com.garrilin.mnk.controller;

import android.view.View;

import com.garrilin.smart.utils.LogModel;

class ReadyConfirmListener implements View.OnClickListener {
    final ReadyDialogFactory factory;

    ReadyConfirmListener(ReadyDialogFactory factory) {
        this.factory = factory;
    }

    @Override
    public void onClick(View view) {
        LogModel.i("YT**ImportPackageActivity", "importPackage");
        factory.runnable.activity.startImport(factory.runnable.list);
    }
}
