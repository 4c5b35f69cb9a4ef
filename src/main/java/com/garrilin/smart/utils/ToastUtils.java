/*
 * Shows a toast for plain text or for a Message, long or short; a Message is first turned into
 * text by LogModel.getMsg.
 */
package com.garrilin.smart.utils;

import android.content.Context;
import android.os.Message;
import android.widget.Toast;

public class ToastUtils {

    public static void showLong(Context context, CharSequence msg) {
        // The toast is created with null text and filled in by setText before showing. Each call
        // creates a new Toast and does not cancel one already on screen.
        Toast toast = Toast.makeText(context, null,
                Toast.LENGTH_LONG);

        toast.setText(msg);
        toast.show();
    }

    public static void showShort(Context context, CharSequence msg) {
        Toast toast = Toast.makeText(context, null,
                Toast.LENGTH_SHORT);

        toast.setText(msg);
        toast.show();
    }

    public static void showLong(Context context, Message msg) {
        Toast toast = Toast.makeText(context, null,
                Toast.LENGTH_LONG);
        String myMsg = LogModel.getMsg(msg);
        toast.setText(myMsg);
        toast.show();
    }

    public static void showShort(Context context, Message msg) {
        Toast toast = Toast.makeText(context, null,
                Toast.LENGTH_SHORT);
        String myMsg = LogModel.getMsg(msg);
        toast.setText(myMsg);
        toast.show();
    }
}
