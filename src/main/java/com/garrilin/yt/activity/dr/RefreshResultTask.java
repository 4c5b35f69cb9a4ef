/*
 * Runs on the main thread after RefreshThread reads a register. It passes the formatted value to
 * the dialog grid at position 1, the current-value row, and puts the same value in the edit field.
 */
package com.garrilin.yt.activity.dr;

class RefreshResultTask implements Runnable {
    final RefreshThread refreshThread;
    final String displayValue;

    /*
     * constructor.
     *
     * @param refreshThread parent RefreshThread object.
     * @param displayValue  displayValue.
     */
    RefreshResultTask(RefreshThread refreshThread, String displayValue) {
        this.refreshThread = refreshThread;
        this.displayValue = displayValue;
    }

    @Override
    public void run() {
        refreshThread.dialogListener.activity.paramDialog
                .dispatchGridItemClick(refreshThread.dialogListener.infoAdapter,
                        refreshThread.gridView, 1, displayValue);
        refreshThread.dialogListener.activity.paramDialog.fillText(refreshThread.text, displayValue);
    }
}
