/*
 * Handles the package-ready dialog's cancel button by leaving the import screen through
 * onBackPressed, without writing anything.
 */
package com.garrilin.mnk.controller;

import android.view.View;

class ReadyCancelListener implements View.OnClickListener {
    final ReadyDialogFactory factory;

    ReadyCancelListener(ReadyDialogFactory factory) {
        this.factory = factory;
    }

    @Override
    public void onClick(View view) {
        factory.runnable.activity.onBackPressed();
    }
}
