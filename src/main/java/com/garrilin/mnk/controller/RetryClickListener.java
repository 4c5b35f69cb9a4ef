/*
 * Handles the import failure dialog's retry button by starting the import again with the same
 * record list that failed.
 */
package com.garrilin.mnk.controller;

import android.view.View;

class RetryClickListener implements View.OnClickListener {
    final ImportFailedDialogFactory factory;

    RetryClickListener(ImportFailedDialogFactory factory) {
        this.factory = factory;
    }

    @Override
    public void onClick(View view) {
        factory.runnable.activity.startImport(factory.runnable.list);
    }
}
