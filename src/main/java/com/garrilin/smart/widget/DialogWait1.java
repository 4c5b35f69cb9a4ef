/*
 * Shows a waiting dialog with a title line and an info line. The builder creates the dialog and
 * inflates its layout at construction. setTitle and setMessage write straight into the two
 * TextViews and ignore null. create attaches the view to the dialog and returns the same instance
 * on every call, and the window is sized only when the caller invokes applyWindowLayout.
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

public class DialogWait1 extends AlertDialog {

    public DialogWait1(Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * Sets the width to three quarters of the display width, computed as width/4*3 so the quarter
     * is truncated first; 1082 px gives 270*3 = 810. Height wraps the content.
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
    public static class DialogWait1Builder {

        private final View view;
        private final DialogWait1 dialog;
        private final TextView info;
        private final TextView title;


        /**
         * DialogWait1Builder 构造器
         * @param context 此对象用于创建对话框和加载UI资源
         */
        public DialogWait1Builder(Context context) {
            dialog = new DialogWait1(context, R.style.DialogTheme2);
            view = LayoutInflater.from(context).inflate(R.layout.layout_dialog_wait1, null);
            info = view.findViewById(R.id.tv_info);
            title = view.findViewById(R.id.tv_title);
        }


        public DialogWait1 create() {
            dialog.setView(view);
            return dialog;
        }

        /**
         * Writes into the info view, and null keeps the layout's text. Because this view is the
         * one attached in create, calling this later updates a dialog that is already showing.
         */
        public DialogWait1Builder setMessage(String message) {
            if (message != null) {
                this.info.setText(message);
            }
            return this;
        }

        /**
         * The parameter named message fills the title view, and null is ignored the same way.
         */
        public DialogWait1Builder setTitle(String message) {
            if (message != null) {
                this.title.setText(message);
            }
            return this;
        }

    }

}
