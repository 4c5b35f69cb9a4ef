/*
 * Reads a tapped row's register off the main thread, so the edit dialog opens with a fresh value
 * instead of the one stored in the bundle at load time. The result goes to a ShowDialogTask. A
 * failed read shows an error dialog (code 80) and no edit dialog.
 */
package com.garrilin.yt.activity.dr;

import android.os.Bundle;

import com.garrilin.smart.utils.LogModel;

import app.device.DrRegisterAccess;

class ValueFetchThread extends Thread {
    final ItemClickListener listener;
    final String modBus;
    final Bundle bundle;

    /**
     * constructor.
     *
     * @param listener ItemClickListener
     * @param modBus   modBus
     * @param bundle   Bundle
     */
    ValueFetchThread(ItemClickListener listener, String modBus, Bundle bundle) {
        this.listener = listener;
        this.modBus = modBus;
        this.bundle = bundle;
    }

    @Override
    public void run() {
        super.run();
        try {
            String currentValue = DrRegisterAccess.readRegister(modBus, 1);
            listener.activity.uiHandler.post(new ShowDialogTask(this, currentValue));
        } catch (Exception e) {
            LogModel.printLog("YT**DrSetActivity", e);
            listener.activity.uiHandler.sendMessage(listener.activity.uiHandler.obtainMessage(80, e.toString()));
        }
    }
}
