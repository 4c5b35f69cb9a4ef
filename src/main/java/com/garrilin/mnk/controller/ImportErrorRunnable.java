/*
 * Runs on the UI thread after a write error and passes the original record list to onImportFailed.
 */
package com.garrilin.mnk.controller;

class ImportErrorRunnable implements Runnable {
    final ImportCallback callback;

    ImportErrorRunnable(ImportCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.activity.onImportFailed(callback.list);
    }
}
