/*
 * Opens the edit dialog on the main thread with the register value ValueFetchThread just read.
 * Errors from showEditDialog, such as a value formatValue cannot parse as hex, are shown as a
 * dialog (code 80).
 */
package com.garrilin.yt.activity.dr;

import com.garrilin.smart.utils.LogModel;

class ShowDialogTask implements Runnable {
    final ValueFetchThread fetchThread;
    final String value;

    /**
     * constructor.
     *
     * @param fetchThread ValueFetchThread
     * @param value       value
     */
    ShowDialogTask(ValueFetchThread fetchThread, String value) {
        this.fetchThread = fetchThread;
        this.value = value;
    }

    @Override
    public void run() {
        try {
            fetchThread.listener.activity.showEditDialog(fetchThread.bundle, value);
        } catch (Exception e) {
            LogModel.printLog("YT**DrSetActivity", e);
            fetchThread.listener.activity.uiHandler.sendMessage(
                    fetchThread.listener.activity.uiHandler.obtainMessage(80, e.toString()));
        }
    }
}
