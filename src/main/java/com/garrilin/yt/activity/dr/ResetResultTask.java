/*
 * Runs on the main thread after ResetThread writes the default. The value read back goes to the
 * dialog grid at position 1, the current-value row, and into the edit field.
 */
package com.garrilin.yt.activity.dr;

class ResetResultTask implements Runnable {
    final ResetThread resetThread;
    final String displayValue;


    /**
     * constructor.
     *
     * @param resetThread  ResetThread
     * @param displayValue display value
     */
    ResetResultTask(ResetThread resetThread, String displayValue) {
        this.resetThread = resetThread;
        this.displayValue = displayValue;
    }

    @Override
    public void run() {
        resetThread.dialogListener.activity.paramDialog.dispatchGridItemClick(resetThread.dialogListener.infoAdapter,
                resetThread.gridView, 1, displayValue);
        resetThread.dialogListener.activity.paramDialog.fillText(resetThread.text, displayValue);
    }
}
