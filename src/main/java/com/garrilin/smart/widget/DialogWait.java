/*
 * Provides a simple waiting dialog that shows one line of information. DialogWaitBuilder creates
 * the dialog and inflates its layout in its constructor, and setMessage writes into the view
 * directly. create attaches the view and returns the same dialog on every call. No buttons or
 * cancel settings are added, so closing is left to the caller or to AlertDialog's default cancel
 * handling.
 */
package com.garrilin.smart.widget;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.garrilin.ytsmartopen.R;

public class DialogWait extends AlertDialog {

    public DialogWait(Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * Sizes the window to three quarters of the display width, so 1440 px gives 1080, with
     * wrap-content height and a transparent background.
     */
    public void applyWindowLayout(Context context) {
        Window window = getWindow();
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        window.setLayout(metrics.widthPixels / 4 * 3, ViewGroup.LayoutParams.WRAP_CONTENT); // 宽高可设置具体大小
        window.setBackgroundDrawableResource(android.R.color.transparent);
    }

    /**
     * 此类用于配置对话框的UI和监听相关信息
     */
    public static class DialogWaitBuilder {

        private final View view;
        private final DialogWait dialog;
        private final TextView message;

        /**
         * DialogWaitBuilder 构造器
         * @param context 此对象用于创建对话框和加载UI资源
         */
        public DialogWaitBuilder(Context context) {
            dialog = new DialogWait(context, R.style.DialogTheme2);
            view = LayoutInflater.from(context).inflate(R.layout.layout_dialog_wait, null);
            message = view.findViewById(R.id.tv_info);
        }


        /**
         * Attaches the view inflated in the constructor. Because setMessage edits that same view,
         * it can be called before or after create.
         */
        public DialogWait create() {
            dialog.setView(view);
            return dialog;
        }

        public DialogWaitBuilder setMessage(String message) {
            // A null message leaves the layout's default text in place.
            if (message != null) {
                this.message.setText(message);
            }
            return this;
        }

    }

}
