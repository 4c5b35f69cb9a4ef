/*
 * Builds a parameter-entry dialog with a title, a refresh icon, a grid of info items, a numeric
 * text field and back, reset and ok buttons. DialogParamSetBuilder stores the title, preset text,
 * InfoAdapter and listener, and create inflates a fresh view and dialog and binds them, so setters
 * must come before create. Every user action goes to the single OnParamActionListener.onAction,
 * which receives the triggering view plus the adapter, grid and field so the listener can update
 * them. The last argument carries the typed text for ok and the keyboard send action, and an empty
 * string for the rest. None of these handlers dismisses the dialog.
 */
package com.garrilin.smart.widget;

import android.content.Context;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.garrilin.smart.utils.LogModel;
import com.garrilin.ytsmartopen.R;

import app.ui.adapter.InfoAdapter;

public class DialogParamSet extends AlertDialog {

    public DialogParamSet(Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * Sets the window width to three quarters of the display width, so 1080 px gives 810, with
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
     * Replaces the field's text at any time. The builder's setText only supplies the initial value
     * applied in create.
     */
    public void fillText(EditText et, String text) {
        et.setText(text);
    }

    /**
     * Forwards a grid click to the adapter's setContent with the grid, position and text. The
     * dialog keeps no state of its own for this.
     */
    public void dispatchGridItemClick(InfoAdapter adapter, GridView gv, int position, String clickedText) {
        adapter.setContent(gv, position, clickedText);

    }

    /**
     * 此类用于配置对话框的UI和监听相关信息
     */
    public static class DialogParamSetBuilder {
        private final Context context;
        /**
         * The click handlers read this field each time an action fires, so they pass the adapter
         * current at that moment. It is null if none was set.
         */
        private InfoAdapter adapter;
        private String title;
        private String text;
        private OnParamActionListener listener;

        /**
         * DialogParamSetBuilder 构造器
         *
         * @param context 此对象用于加载UI资源
         */
        public DialogParamSetBuilder(Context context) {
            this.context = context;
        }

        public DialogParamSetBuilder setListener(OnParamActionListener listener) {
            this.listener = listener;
            return this;
        }

        public DialogParamSet create() {
            DialogParamSet dialog = new DialogParamSet(context, R.style.DialogTheme2);
            View view = LayoutInflater.from(context).inflate(R.layout.item_param_set, null);
            TextView titleTV = view.findViewById(R.id.tv_title);
            ImageView refresh = view.findViewById(R.id.iv_refresh);
            GridView gv = view.findViewById(R.id.gv_info);
            EditText et = view.findViewById(R.id.et_set);
            // The send action pairs with the editor listener below, which passes the text the same
            // way ok does. The raw input type requests a numeric keyboard.
            et.setImeOptions(EditorInfo.IME_ACTION_SEND);
            et.setRawInputType(InputType.TYPE_CLASS_NUMBER);
            TextView back = view.findViewById(R.id.tv_back);
            TextView reset = view.findViewById(R.id.tv_reset);
            TextView ok = view.findViewById(R.id.tv_ok);
            if (title != null) {
                titleTV.setText(title);
            }
            if (adapter != null) {
                gv.setAdapter(adapter);
            }
            if (text != null) {
                et.setText(text);
            }
            // Handlers exist only when a listener is set before create. Without one, the buttons,
            // refresh icon and send key trigger nothing from this class.
            if (listener != null) {
                refresh.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Refresh, back and reset all pass an empty string, so the listener must
                        // tell them apart by the view argument.
                        listener.onAction(refresh, adapter, gv, et, "");
                    }
                });
                back.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onAction(back, adapter, gv, et, "");
                    }
                });
                reset.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onAction(reset, adapter, gv, et, "");
                    }
                });
                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The text is read at click time, so it reflects what the user typed,
                        // including an empty string when the field is blank.
                        listener.onAction(ok, adapter, gv, et, et.getText().toString());
                    }
                });
                et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        LogModel.i("YT**DialogList", "actionId," + actionId);
                        // Only a send action is handled. Any other action returns false and
                        // leaves the default handling in place.
                        if (actionId == EditorInfo.IME_ACTION_SEND) {
                            // The field itself is passed as the triggering view, so the listener
                            // can tell send apart from ok even though both carry the text.
                            listener.onAction(et, adapter, gv, et, et.getText().toString());
                            return true;
                        }
                        return false;
                    }
                });
            }
            dialog.setView(view);
            return dialog;
        }

        public DialogParamSetBuilder setAdapter(InfoAdapter adapter) {
            this.adapter = adapter;
            return this;
        }

        public DialogParamSetBuilder setText(String text) {
            this.text = text;
            return this;
        }

        public DialogParamSetBuilder setTitle(String title) {
            this.title = title;
            return this;
        }
    }

    /**
     * 此接口用于对话框中各按钮点击和输入完成的监听
     */
    public interface OnParamActionListener {
        /**
         * 按钮点击或输入完成的交互方法
         */
        void onAction(View view,InfoAdapter adapter, GridView gridView, EditText et, String oper);
    }

}
