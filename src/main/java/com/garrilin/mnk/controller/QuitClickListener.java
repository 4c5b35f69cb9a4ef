/*
 * Handles the import failure dialog's quit button by leaving through back handling, which
 * importing no longer blocks.
 */
package com.garrilin.mnk.controller;

import android.view.View;

class QuitClickListener implements View.OnClickListener {
    final ImportFailedDialogFactory factory;

    QuitClickListener(ImportFailedDialogFactory factory) {
        this.factory = factory;
    }

    @Override
    public void onClick(View view) {
        factory.runnable.activity.onBackPressed();
    }
}
