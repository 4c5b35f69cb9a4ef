/*
 * Shows a list of icon-and-label entries, each a FunctionItem pairing a drawable resource with a
 * string resource. Rows are inflated once and reused through a view holder, and the label's string
 * resource id doubles as the row id.
 */
package app.ui.adapter2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrilin.ytsmartopen.R;

import java.util.List;

/**
 * 描述： 功能列表适配器
 */
public class FunctionAdapter extends BaseAdapter {

    private final Context context;

    /**
     * 列表内容
     */
    private final List items;

    /**
     * Holds resource ids, not loaded values; getView resolves them when a row is bound.
     */
    public static class FunctionItem {

        public FunctionItem(int iconRes, int textRes) {
            this.iconRes = iconRes;
            this.textRes = textRes;
        }

        int iconRes;
        int textRes;
    }


    /**
     * Every element of items must be a FunctionItem, since getItemId and getView cast to it.
     */
    public FunctionAdapter(Context context, List items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Returns the label's string resource id rather than the position, so two entries with the
        // same label share an id.
        FunctionItem item = (FunctionItem) items.get(i);

        return item.textRes;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        View view = convertView;
        FunctionViewHolder holder;

        // A fresh row is inflated only when no recycled view is offered; otherwise the holder
        // stored in its tag is reused.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_function, null);

            holder = new FunctionViewHolder();

            holder.textView = view.findViewById(R.id.txFunc);
            holder.iconView = view.findViewById(R.id.ivFunc);

            view.setTag(holder);
        }else{
            holder = (FunctionViewHolder) view.getTag();
        }

        FunctionItem item = (FunctionItem) items.get(i);
        // setText with an int loads a string resource, so textRes must be a valid string id.
        holder.textView.setText(item.textRes);
        holder.iconView.setImageResource(item.iconRes);

        return view;
    }

    private static class FunctionViewHolder {
        public TextView textView;
        public ImageView iconView;
    }


}
