/*
 * Runs on the UI thread after the write completes and reports success to the import activity.
 */
package com.garrilin.mnk.controller;

class ImportCompleteRunnable implements Runnable {
    final ImportCallback callback;

    ImportCompleteRunnable(ImportCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.activity.onImportSuccess();
    }
}
