/*
 * Runs on the main thread after SetValueThread writes a value. The read-back display value goes to
 * the dialog grid at position 1, the current-value row, and into the edit field that onAction
 * emptied.
 */
package com.garrilin.yt.activity.dr;

class SetValueResultTask implements Runnable {
    final SetValueThread setValueThread;
    final String displayValue;


    /**
     * constructor.
     *
     * @param setValueThread parents SetValueThread
     * @param displayValue   display value
     */
    SetValueResultTask(SetValueThread setValueThread, String displayValue) {
        this.setValueThread = setValueThread;
        this.displayValue = displayValue;
    }

    @Override
    public void run() {
        setValueThread.dialogListener.activity.paramDialog
                .dispatchGridItemClick(setValueThread.dialogListener.infoAdapter,
                        setValueThread.gridView, 1, displayValue);
        setValueThread.dialogListener.activity.paramDialog.fillText(setValueThread.text, displayValue);
    }
}
