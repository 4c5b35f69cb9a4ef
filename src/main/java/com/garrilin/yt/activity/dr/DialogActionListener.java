/*
 * Handles the buttons of the parameter edit dialog for one register. Confirming, from the OK
 * button or the edit field, checks that the typed value is a number inside the bounds and then
 * starts a SetValueThread. Reset starts a ResetThread, refresh starts a RefreshThread, and back
 * cancels the dialog. Each worker thread reaches the activity, address, scale and dialog adapter
 * through the final fields captured here, and reports back through the activity's uiHandler.
 */
package com.garrilin.yt.activity.dr;

import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.garrilin.smart.utils.LogModel;
import com.garrilin.smart.utils.SoftKeyboardUtils;
import com.garrilin.smart.widget.DialogParamSet;
import com.garrilin.ytsmartopen.R;

import app.ui.adapter.InfoAdapter;

class DialogActionListener implements DialogParamSet.OnParamActionListener {
    final DrSetActivity activity;
    /**
     * Register address passed to DrRegisterAccess for every read and write.
     */
    final String address;
    /**
     * Scale pattern used by formatValue and toScaledHex; null or empty means a scale of 1.
     */
    final String parse;
    final InfoAdapter infoAdapter;
    final String minValue;
    /**
     * Raw hex default from the database, which ResetThread writes back; null, empty or "-" means
     * no default is known.
     */
    final String maxValue;
    final String systemValue;

    /**
     * constructor.
     *
     * @param activity    object of DrSetActivity.
     * @param address     modBus of setting item.
     * @param parse       parse string of setting item.
     * @param infoAdapter InfoAdapter.
     */
    DialogActionListener(DrSetActivity activity, String address, String parse,
                                InfoAdapter infoAdapter, String minValue, String maxValue, String systemValue) {
        this.activity = activity;
        this.address = address;
        this.parse = parse;
        this.infoAdapter = infoAdapter;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.systemValue=systemValue;
    }

    @Override
    public void onAction(View view, InfoAdapter adapter, GridView gridView, EditText text, String value) {
        try {
            switch (view.getId()) {
                case R.id.et_set:
                    //fall through to tv_ok case
                case R.id.tv_ok:
                    SoftKeyboardUtils.closeKeyboard(text, activity.activityContext);
                    text.clearFocus();
                    // The edit field is emptied before validation, so a rejected value does not
                    // stay in it; the worker threads refill it with the value read back.
                    activity.paramDialog.fillText(text, "");
                    if (value.length() == 0) {
                        activity.uiHandler.sendMessage(activity.uiHandler.obtainMessage(80, "设定值异常，" + value));
                        return;
                    }
                    try {
                        Double.parseDouble(value);
                    }catch(NumberFormatException e){
                        activity.uiHandler.sendMessage(activity.uiHandler.obtainMessage(80, "设定值异常，" + value));
                        return;
                    }
                    // Either bound is skipped when null or empty, and the maximum is also skipped
                    // when it is "X". Example: min "0", max "50" and value "60" show the
                    // out-of-range dialog with "0 - 50". A non-numeric bound throws, and the catch
                    // below shows it as a toast.
                    if (minValue != null && minValue.length() != 0
                            && (Double.parseDouble(value)<Double.parseDouble(minValue))
                            || (maxValue != null && maxValue.length() != 0 && !maxValue.equals("X")
                            &&(Double.parseDouble(value)>Double.parseDouble(maxValue)))) {
                        activity.uiHandler.sendMessage(activity.uiHandler.obtainMessage(80,
                                activity.getString(R.string.out_range)+"\n"
                                        +activity.getString(R.string.range_value1)+minValue+ " - "+ maxValue));
                        return;
                    }
                    new SetValueThread(this, value, gridView, text).start();
                    break;
                case R.id.tv_reset:
                    //reset to system value
                    new ResetThread(this, text, gridView).start();
                    break;
                case R.id.tv_back:
                    // Cancelling dismisses the dialog, and the dismiss listener set in
                    // showEditDialog then reloads the list.
                    activity.paramDialog.cancel();
                    break;
                case R.id.iv_refresh:
                    // Falls into default, which only breaks.
                    new RefreshThread(this, text, gridView).start();
                default:
                    break;
            }
        } catch (Exception e) {
            LogModel.printLog("YT**DrSetActivity", e);
            activity.uiHandler.sendMessage(activity.uiHandler.obtainMessage(90, e.toString()));
        }
    }
}
