/*
 * Shows a waiting dialog with a title and a message whose strings go through HtmlText.fromHtml
 * before display, unlike DialogWait1, which sets plain text. The builder creates the dialog and
 * inflates the layout in its constructor, and the setters write directly into the two TextViews.
 * create attaches the view and returns the same dialog instance on every call. Window sizing
 * happens only when the caller invokes applyWindowLayout on the dialog.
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

import app.device.HtmlText;

public class DialogWait2 extends AlertDialog {

    public DialogWait2(Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * Sets the window to three quarters of the display width, so 800 px gives 800/4*3 = 600, with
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
    public static class DialogWait2Builder {

        private final View view;
        private final DialogWait2 dialog;
        private final TextView message;
        private final TextView title;


        /**
         * DialogWait2Builder 构造器
         * @param context 此对象用于创建对话框和加载UI资源
         */
        public DialogWait2Builder(Context context) {
            dialog = new DialogWait2(context, R.style.DialogTheme2);
            view = LayoutInflater.from(context).inflate(R.layout.layout_dialog_wait2, null);
            message = view.findViewById(R.id.tv_message);
            title = view.findViewById(R.id.tv_title);
        }


        public DialogWait2 create() {
            dialog.setView(view);
            return dialog;
        }

        /**
         * A null message is skipped and the layout's text remains. Otherwise the result of
         * HtmlText.fromHtml is what the view displays.
         */
        public DialogWait2Builder setMessage(String message) {
            if (message != null) {
                this.message.setText(HtmlText.fromHtml(message));
            }
            return this;
        }

        /**
         * The title goes through the same null check and HtmlText conversion as the message.
         */
        public DialogWait2Builder setTitle(String message) {
            if (message != null) {
                this.title.setText(HtmlText.fromHtml(message));
            }
            return this;
        }

    }

}
