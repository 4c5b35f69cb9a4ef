/*
 * Hides the soft keyboard by passing a view's window token to the InputMethodManager: for the view
 * focused in an Activity, for a given EditText, or for each view of a list.
 */
package com.garrilin.smart.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.util.List;

public class SoftKeyboardUtils {

    private static final String TAG = "**" + SoftKeyboardUtils.class.getSimpleName();

    /**
     * 输入法的隐藏
     *
     * @param activity Activity
     */
    public static void hideSoftKeyboard(Activity activity) {
        // Exceptions, such as one from a null activity, are caught and logged instead of thrown.
        try {
            View view = activity.getCurrentFocus();
            // With no focused view there is no window token to pass, so nothing is hidden.
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                // HIDE_NOT_ALWAYS does not hide a keyboard that was opened with SHOW_FORCED.
                imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        } catch (Exception e) {
            LogModel.printLog(TAG, e);
        }
    }

    /**
     * 收起键盘
     *
     * @param context  上下文
     * @param editText 对应焦点的EditText
     */
    public static void closeKeyboard(EditText editText, Context context) {

        // Unlike hideSoftKeyboard, nothing is caught here, and flags 0 hides the keyboard without
        // the HIDE_NOT_ALWAYS restriction.
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0); //接收软键盘输入的编辑文本或其它视图
    }

    public static void hideSoftKeyboard(Context context, List<View> list) {
        // A null list is ignored; an empty list hides nothing.
        if (list == null) {
            return;
        }

        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context
                .INPUT_METHOD_SERVICE);

        for (View tmpView : list) {
            imm.hideSoftInputFromWindow(tmpView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

    }

}
