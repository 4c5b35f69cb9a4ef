/*
 * Lists MenuBean entries as a mix of section titles and selectable rows in one RecyclerView.
 * Entries with a null tag get view type 1 and the title layout, and all others get type 2 and the
 * item layout. Every row shows the bean's description in tv_info, so both layouts must contain
 * that id. Taps are forwarded by position to the optional OnItemClick listener.
 */
package com.garrilin.step.view.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.garrilin.step.model.bean.MenuBean;
import com.garrilin.step.view.activity.TTOperateActivity;
import com.garrilin.ytsmartopen.R;

import java.util.List;

public class SortAdapter extends RecyclerView.Adapter<SortAdapter.SortHolder> {
    private TTOperateActivity activity;
    List<MenuBean> dates;
    private OnItemClick itemClick;

    public interface OnItemClick {
        void onItemClick(int position);
    }

    @NonNull
    @Override
    public SortHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View parentView = null;
        // The type comes from getItemViewType, where 1 means the entry has no tag.
        if (viewType == 1) {
            parentView = LayoutInflater.from(activity).inflate(R.layout.menu_title, parent, false);
        } else {
            parentView =  LayoutInflater.from(activity).inflate(R.layout.sort_item, parent, false);
        }
        return new SortHolder(parentView);
    }

    public class SortHolder extends RecyclerView.ViewHolder {
        View parentView;
        TextView tvInfo;
        public SortHolder(@NonNull View itemView) {
            super(itemView);
            parentView = itemView;
            tvInfo = itemView.findViewById(R.id.tv_info);
        }
    }

    public SortAdapter(List<MenuBean> dates, TTOperateActivity activity) {
        this.dates = dates;
        this.activity = activity;
    }


    @Override
    public void onBindViewHolder(@NonNull SortHolder holder, int position) {
        MenuBean bean = dates.get(position);
        holder.tvInfo.setText(bean.getDesc().get());
        // Title rows get a click listener too, so the receiver sees taps on headers as well. The
        // position is the one captured when the row was bound.
        holder.parentView.setOnClickListener(v -> {
            if (itemClick != null) {
                itemClick.onItemClick(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return dates.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (dates.get(position).getTag()==null) {
            return 1;
        }
        return 2;
    }

    public void setItemClick(OnItemClick itemClick) {
        this.itemClick = itemClick;
    }
}
