/*
 * Turns a tap on a parameter row into an edit request. It maps the row to its bundle and starts a
 * ValueFetchThread, which reads the register and then opens the dialog.
 */
package com.garrilin.yt.activity.dr;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.garrilin.smart.utils.LogModel;

class ItemClickListener implements AdapterView.OnItemClickListener {
    final DrSetActivity activity;

    /**
     * constructor.
     *
     * @param activity object of DrSetActivity.
     */
    ItemClickListener(DrSetActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView av, View view, int position, long id) {
        try {
            // Position 0 is the header. A row opens only once the load has added its bundle at
            // index position - 1.
            if (position > 0 && activity.bundleList.size() >= position) {
                Bundle intent = (Bundle) activity.bundleList.get(position - 1);
                String modBus = intent.getString("ad");
                new ValueFetchThread(this, modBus, intent).start();
            }
        } catch (Exception e) {
            LogModel.printLog("YT**DrSetActivity", e);
            activity.uiHandler.sendMessage(activity.uiHandler.obtainMessage(80, e.toString()));
        }
    }
}
