/*
 * Lists floors with a floor number string and a second text from getMicroStr, and reports taps on
 * that second text to an optional listener by position. It follows the same pattern as
 * FloorAdapter but uses micro_item and a narrower tap target.
 */
package com.garrilin.step.view.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.garrilin.step.ttoperator.bean.FloorBean;
import com.garrilin.step.view.activity.BaseActivity;
import com.garrilin.ytsmartopen.R;

import java.util.List;

public class MicroAdapter extends RecyclerView.Adapter<MicroAdapter.MicroHolder> {
    private OnItemClick itemClick;
    private List<FloorBean> dates;
    private BaseActivity activity;

    /**
     * The list is held as given, so changes to it appear only after a notify call on the adapter.
     */
    public MicroAdapter(List<FloorBean> dates, BaseActivity activity) {
        this.dates = dates;
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        return dates.size();
    }

    public void setItemClick(OnItemClick itemClick) {
        this.itemClick = itemClick;
    }

    public interface OnItemClick {
        void onItemClick(int position);
    }

    @NonNull
    @Override
    public MicroHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.micro_item, parent, false);
        return new MicroHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MicroHolder holder, int position) {
        FloorBean data = dates.get(position);
        holder.tvFloor.setText(data.getNumStr());
        holder.tvMicro.setText(data.getMicroStr());
        // Only the micro text is clickable, not the whole row; the listener gets the position this
        // row was bound at.
        holder.tvMicro.setOnClickListener(v -> {
            if (itemClick != null) {
                itemClick.onItemClick(position);
            }
        });
    }


    public class MicroHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.tv_floor)
        TextView tvFloor;
        @BindView(R.id.tv_up)
        TextView tvMicro;

        public MicroHolder(@NonNull View itemView) {
            super(itemView);
            // Fills tvFloor and tvMicro; unlike FloorHolder, this holder keeps no reference to the
            // row view.
            ButterKnife.bind(this, itemView);
        }


    }
}
