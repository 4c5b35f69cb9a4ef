/*
 * Runs on the UI thread and sets the import activity's progress bar to the value the writer's
 * progress callback reported.
 */
package com.garrilin.mnk.controller;

class ProgressUpdateRunnable implements Runnable {
    final ImportCallback callback;
    final int progress;

    ProgressUpdateRunnable(ImportCallback callback, int progress) {
        this.callback = callback;
        this.progress = progress;
    }

    @Override
    public void run() {
        callback.activity.progressBar.setProgress(progress);
    }
}
