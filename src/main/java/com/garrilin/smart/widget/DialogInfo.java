/*
 * Builds a confirm-style dialog with a message and up to two text buttons. DialogInfoBuilder
 * creates the DialogInfo and inflates its layout in its constructor, so setMessage and the button
 * setters write straight into the views. create then wires the click handlers, lets the back key
 * and outside touches close the dialog, attaches the view and returns the dialog. Either button
 * first notifies the optional OnButtonClickListener and then dismisses the dialog.
 * applyWindowLayout is not called by the builder; the caller invokes it on the returned dialog to
 * size its window.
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

import com.garrilin.smart.utils.LogModel;
import com.garrilin.ytsmartopen.R;

public class DialogInfo extends AlertDialog {
    public DialogInfo(Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * Sizes the window to three quarters of the default display width, with wrap-content height.
     * The division runs before the multiplication, so 1080 px gives 1080/4*3 = 810, and 1081 px
     * also gives 810. The transparent background leaves only the inflated layout's own drawing
     * visible.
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
    public static class DialogInfoBuilder {
        private final View view;
        private final DialogInfo dialog;
        private final TextView message;
        private final TextView negativeButton;
        private final TextView positiveButton;
        private final View divider;
        /**
         * Read on each click rather than captured in create, so a listener set after create still
         * receives clicks. When it is null, a click only dismisses the dialog.
         */
        private OnButtonClickListener listener;

        /**
         * DialogInfoBuilder 构造器
         * @param context 此对象用于创建对话框和加载UI资源
         */
        public DialogInfoBuilder(Context context) {
            dialog = new DialogInfo(context, R.style.DialogTheme2);
            // Inflated once per builder with no parent, and create hands this same view to the
            // same dialog. Calling create twice therefore returns one dialog with its click
            // handlers replaced.
            view = LayoutInflater.from(context).inflate(R.layout.layout_dialog_info, null);
            message = view.findViewById(R.id.tv_message);
            negativeButton = view.findViewById(R.id.tv_negative);
            positiveButton = view.findViewById(R.id.tv_positive);
            divider = view.findViewById(R.id.view_m);
        }

        public DialogInfoBuilder setListener(OnButtonClickListener listener) {
            this.listener = listener;
            return this;
        }

        public DialogInfo create() {
            //取消
            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LogModel.i("YT**DialogInfo", "11");
                    if (listener != null) {
                        listener.clickNegative(negativeButton);
                    }
                    // Dismiss runs after the callback, so the listener runs while the dialog is
                    // still showing.
                    dialog.dismiss();
                }
            });
            //确定
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LogModel.i("YT**DialogInfo", "12");
                    if (listener != null) {
                        listener.clickPositive(positiveButton);
                    }
                    dialog.dismiss();
                }
            });
            dialog.setCancelable(true);//返回键可关闭
            dialog.setCanceledOnTouchOutside(true);//点击窗体外消失
            dialog.setView(view);
            return dialog;
        }

        public DialogInfoBuilder setMessage(String message) {
            this.message.setText(message);
            return this;
        }

        /**
         * Only a non-null label makes the negative button and its divider visible. With null, both
         * keep the visibility the layout gives them.
         */
        public DialogInfoBuilder setNegativeButton(String value) {
            if (value != null) {
                negativeButton.setVisibility(View.VISIBLE);
                divider.setVisibility(View.VISIBLE);
                negativeButton.setText(value);
            }
            return this;
        }

        /**
         * A null value keeps the layout's own label. Unlike the negative button setter, this one
         * never changes visibility.
         */
        public DialogInfoBuilder setPositiveButton(String value) {
            if (value != null) {
                positiveButton.setText(value);
            }
            return this;
        }
    }

    /**
     * 此接口用于点击确定和取消的监听
     */
    public interface OnButtonClickListener {
        /**
         * 点击取消按钮的交互方法
         */
        void clickNegative(View tv);

        /**
         * 点击确定按钮的交互方法
         */
        void clickPositive(View tv);
    }


}
