/*
 * Writes a register's default value back to the device from a background thread. With no known
 * default it throws at once, showing a toast and leaving the field as it was. Otherwise it clears
 * the edit field, writes the default, reads the register back and posts a ResetResultTask with the
 * formatted result.
 */
package com.garrilin.yt.activity.dr;

import android.widget.EditText;
import android.widget.GridView;

import com.garrilin.smart.utils.LogModel;

import app.device.DrRegisterAccess;

class ResetThread extends Thread {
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
    ResetThread(DialogActionListener dialogListener, EditText text, GridView gridView) {
        this.dialogListener = dialogListener;
        this.text = text;
        this.gridView = gridView;
    }

    @Override
    public void run() {
        super.run();
        try {
            String systemValue = dialogListener.systemValue;
            if(systemValue==null ||systemValue.length()==0||systemValue.equals("-")){
                throw new Exception("默认值，暂无法一键复归");
            }
            dialogListener.activity.uiHandler.post(() -> dialogListener.activity.paramDialog.fillText(text, ""));
            DrRegisterAccess.readRegister(dialogListener.address, 1);
            // Normalises the stored hex to at least four upper-case digits, so "64" becomes
            // "0064". A non-hex default throws here, before anything is written.
            systemValue = String.format("%04X", Integer.parseInt(systemValue,16));
            DrRegisterAccess.writeRegister(dialogListener.address, systemValue);
            // The value shown is the one read back after the write, not the one sent.
            String currentOk = DrRegisterAccess.readRegister(dialogListener.address, 1);
            LogModel.i("YT**DrSetActivity", dialogListener.address + ",reset," + currentOk);
            currentOk = dialogListener.activity.formatValue(currentOk, dialogListener.parse);
            dialogListener.activity.uiHandler.post(new ResetResultTask(this, currentOk));
        } catch (Exception e) {
            LogModel.printLog("YT**DrSetActivity", e);
            dialogListener.activity.uiHandler.sendMessage(
                    dialogListener.activity.uiHandler.obtainMessage(90, e.toString()));
        }
    }
}
