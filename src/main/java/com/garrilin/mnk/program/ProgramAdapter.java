/*
 * List adapter that shows each ProgramEntity's name and version in an inflated row. It recycles
 * rows through a ViewHolder kept as the row's tag and shades rows alternately.
 */
package com.garrilin.mnk.program;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrilin.smart.utils.LogModel;
import com.garrilin.ytsmartopen.R;

import java.util.List;

public class ProgramAdapter extends BaseAdapter {
    private static final String TAG = "YT**ProgramAdapter";

    private final Context context;

    private final List<ProgramEntity> list;

    public ProgramAdapter(Context context, List<ProgramEntity> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh row is inflated and its views are looked up once and stored as the tag; a
        // recycled row reuses that holder, so only the texts and colour are set each time.
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.program_item, null);
            holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
            holder.tv_version = (TextView) convertView.findViewById(R.id.tv_version);
            holder.ll_item = convertView.findViewById(R.id.ll_item);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.tv_name.setText(list.get(position).getName());
        holder.tv_version.setText(list.get(position).getVersion());


        // Even positions get gray and odd ones darkGray, so the header at 0 is gray and the first
        // entry at 1 is darkGray. The background is set on every bind, so a recycled row never
        // keeps its old shade.
        if (position % 2 == 0) {
            LogModel.i(TAG, "0");
            holder.ll_item.setBackgroundResource(R.color.gray);
        } else {
            LogModel.i(TAG, "1");
            holder.ll_item.setBackgroundResource(R.color.darkGray);
        }
        return convertView;
    }


    /**
     * Caches a row's views so getView avoids repeated lookups.
     */
    private static class ViewHolder {
        LinearLayout ll_item;
        TextView tv_name;
        TextView tv_version;

    }
}
