/*
 * Shows or builds one-button message dialogs. The static showDialog overloads build, show and lay
 * out a DialogInfo with only a confirm button. An instance keeps a Context so createDialog can
 * return an unshown Material alert dialog for the caller to show.
 */
package com.garrilin.smart.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Message;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.garrilin.smart.widget.DialogInfo;
import com.garrilin.ytsmartopen.R;

public class DialogUtils {
    private static final String TAG = "**DialogUtil";
    private Context context;

    public static void showDialog(Context context, Message message) {
        // The Message text comes from LogModel.getMsg, which strips the exception prefix and
        // returns "-11" for a null Message; the negative button is passed as null and both click
        // callbacks are empty.
        DialogInfo dialogInfo =  new DialogInfo.DialogInfoBuilder(context).setMessage(LogModel.getMsg(message)).setPositiveButton(context.getString(R.string.confirm)).setNegativeButton(null)
		    .setListener(new DialogInfo.OnButtonClickListener(){ 
                @Override
                public void clickNegative(View view) { }
                @Override
                public void clickPositive(View view) { }
            }).create();
        dialogInfo.show();
		// applyWindowLayout is called only after show, on the dialog already displayed.
		dialogInfo.applyWindowLayout(context);
    }

    public static void showDialog(Context context, String message) {
        DialogInfo dialogInfo =  new DialogInfo.DialogInfoBuilder(context).setMessage(message).setPositiveButton(context.getString(R.string.confirm)).setNegativeButton(null)
        .setListener(new DialogInfo.OnButtonClickListener(){ 
            @Override
            public void clickNegative(View view) { }
            @Override
            public void clickPositive(View view) { }
        }).create();
        dialogInfo.show();
        dialogInfo.applyWindowLayout(context);
    }

    public DialogUtils(Context context) {
        this.context = context;
    }

    public AlertDialog createDialog(Message message) {
        MaterialAlertDialogBuilder materialAlertDialogBuilder = new MaterialAlertDialogBuilder(context);
        materialAlertDialogBuilder.setMessage(LogModel.getMsg(message));
        // The listener is empty, so a click only closes the dialog through AlertDialog's default
        // button handling.
        materialAlertDialogBuilder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        return materialAlertDialogBuilder.create();
    }
}
