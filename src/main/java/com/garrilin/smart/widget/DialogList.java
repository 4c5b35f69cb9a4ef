/*
 * Shows a titled list of strings in a dialog and reports the tapped entry. DialogListBuilder only
 * stores the title, items and listener. create inflates a fresh layout and a new DialogList on
 * each call, fills the title, backs the ListView with an ArrayAdapter over the items and attaches
 * the click handler, so every setter must be called before create to take effect. A tap passes the
 * entry's string to OnItemSelectListener and leaves the dialog open.
 */
package com.garrilin.smart.widget;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.garrilin.smart.utils.LogModel;
import com.garrilin.ytsmartopen.R;

import java.util.List;

public class DialogList extends AlertDialog {
    public DialogList(Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * Same sizing as the other dialogs: three quarters of the display width, so 720 px gives
     * 720/4*3 = 540, with wrap-content height and a transparent window background.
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
    public static class DialogListBuilder {
        private final Context context;
        /**
         * A raw list whose entries must be Strings, because a tap casts the chosen entry to
         * String.
         */
        private List items;
        private String title;
        private OnItemSelectListener listener;

        /**
         * DialogListBuilder 构造器
         * @param context 此对象用于加载UI资源
         */
        public DialogListBuilder(Context context) {
            this.context = context;
        }

        public DialogList create() {
            DialogList dialog = new DialogList(context, R.style.DialogTheme2);
            View view = LayoutInflater.from(context).inflate(R.layout.dialog_list, null);
            TextView titleTV = view.findViewById(R.id.tv_title);
            ListView itemLV = view.findViewById(R.id.lv_item);
            if (title != null) {
                titleTV.setText(title);
            }
            // With null items the ListView gets no adapter and shows nothing. A null title leaves
            // the layout's own text in place.
            if (items != null) {
                itemLV.setAdapter(new ArrayAdapter(context, R.layout.list_item_dialog, R.id.tv_name, items));
            }
            // The click handler is attached only if a listener is already set at this point.
            // Setting one after create does not affect the dialog already built.
            if (listener != null) {
                itemLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The position indexes the builder's current items field. That is the list
                        // the adapter was built from unless setItems is called again after create.
                        String name = (String) items.get(position);
                        LogModel.i("YT**DialogList", "name"+name);
                        listener.onItemSelected(name);
                    }
                });
            }
            dialog.setView(view);
            return dialog;
        }

        public DialogListBuilder setItems(List items) {
            this.items = items;
            return this;
        }

        public DialogListBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public DialogListBuilder setListener(OnItemSelectListener listener) {
            this.listener = listener;
            return this;
        }
    }

    /**
     * 此接口用于列表条目选择的监听
     */
    public interface OnItemSelectListener {
        /**
         * 点击列表条目的交互方法
         */
        void onItemSelected(String name);
    }
}
