/*
 * Forwards the parameter writer's progress, completion and error events to ImportPackageActivity,
 * posting each one to the UI thread through statusText as a small Runnable. It keeps the record
 * list so the error path can hand it back for a retry.
 */
package com.garrilin.mnk.controller;

import app.elevator.export.WriteProgressCallback;

import com.blankj.utilcode.util.LogUtils;

import java.util.List;

class ImportCallback implements WriteProgressCallback {
    final ImportPackageActivity activity;
    final List list;

    ImportCallback(ImportPackageActivity activity, List list) {
        this.activity = activity;
        this.list = list;
    }

    @Override
    public void onProgress(int i) {
        activity.statusText.post(new ProgressUpdateRunnable(this, i));
    }

    @Override
    public void onComplete() {
        activity.statusText.post(new ImportCompleteRunnable(this));
    }

    @Override
    public void onError(String str) {
       LogUtils.e(str);
        activity.statusText.post(new ImportErrorRunnable(this));
    }
}
