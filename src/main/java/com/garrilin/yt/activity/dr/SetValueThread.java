/*
 * Writes a user-entered value to a register from a background thread, after DialogActionListener
 * has checked it. toScaledHex turns the display value into a hex word, which is written, read back
 * and formatted. The result is posted as a SetValueResultTask; any failure shows a toast (code 90)
 * and leaves the edit field empty.
 */
package com.garrilin.yt.activity.dr;

import android.widget.EditText;
import android.widget.GridView;

import com.garrilin.smart.utils.LogModel;

import app.device.DrRegisterAccess;

class SetValueThread extends Thread {
    final DialogActionListener dialogListener;
    final String value;
    final GridView gridView;
    final EditText text;

    /**
     * constructor.
     *
     * @param dialogListener parent DialogActionListener object.
     * @param value          value.
     * @param gridView       grid of the dialog.
     * @param text           widget which shows the setting value.
     */
    SetValueThread(DialogActionListener dialogListener, String value, GridView gridView, EditText text) {
        this.dialogListener = dialogListener;
        this.value = value;
        this.gridView = gridView;
        this.text = text;
    }

    @Override
    public void run() {
        super.run();
        try {
            // Example: "25.0" with parse "0.1" is written as "00FA".
            String modValue = dialogListener.activity.toScaledHex(value, dialogListener.parse);
            DrRegisterAccess.readRegister(dialogListener.address, 1);
            DrRegisterAccess.writeRegister(dialogListener.address, modValue);
            // Showing the read-back value shows what the device holds rather than what was sent.
            String currentOk = DrRegisterAccess.readRegister(dialogListener.address, 1);
            LogModel.i("YT**DrSetActivity", dialogListener.address + ",ok," + currentOk);
            currentOk = dialogListener.activity.formatValue(currentOk, dialogListener.parse);
            dialogListener.activity.uiHandler.post(new SetValueResultTask(this, currentOk));
        } catch (Exception e) {
            LogModel.printLog("YT**DrSetActivity", e);
            dialogListener.activity.uiHandler.sendMessage(dialogListener.activity.uiHandler
                    .obtainMessage(90, e.toString()));
        }
    }
}
