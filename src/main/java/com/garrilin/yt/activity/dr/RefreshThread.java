/*
 * Rereads one register in the background when the dialog's refresh icon is tapped. It clears the
 * edit field through uiHandler, reads the register at the listener's address, formats the result
 * with the listener's scale, and posts a RefreshResultTask to show it. A failure leaves the field
 * empty and shows a toast (code 90).
 */
package com.garrilin.yt.activity.dr;

import android.widget.EditText;
import android.widget.GridView;

import com.garrilin.smart.utils.LogModel;

import app.device.DrRegisterAccess;

class RefreshThread extends Thread {
    final DialogActionListener dialogListener;
    final EditText text;
    final GridView gridView;

    /**
     * constructor.
     *
     * @param dialogListener parent DialogActionListener object.
     * @param text           widget which shows the setting value.
     * @param gridView       grid of the dialog.
     */
    RefreshThread(DialogActionListener dialogListener, EditText text, GridView gridView) {
        this.dialogListener = dialogListener;
        this.text = text;
        this.gridView = gridView;
    }

    @Override
    public void run() {
        super.run();
        try {
            dialogListener.activity.uiHandler.post(() -> dialogListener.activity.paramDialog.fillText(text, ""));
            String refreshValue = DrRegisterAccess.readRegister(dialogListener.address, 1);
            LogModel.i("YT**DrSetActivity", dialogListener.address + ",refresh," + refreshValue);
            // A null, empty or "-" reading is shown unchanged.
            String displayValue = dialogListener.activity.formatValue(refreshValue, dialogListener.parse);
            dialogListener.activity.uiHandler.post(new RefreshResultTask(this, displayValue));
        } catch (Exception e) {
            LogModel.printLog("YT**DrSetActivity", e);
            dialogListener.activity.uiHandler.sendMessage(
                    dialogListener.activity.uiHandler.obtainMessage(90, e.toString()));
        }
    }
}
