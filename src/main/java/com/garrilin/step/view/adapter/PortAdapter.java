/*
 * Shows port entries as rows of description and current value with minus, add, read and write
 * controls, passing each action to an optional listener with the row position. Permission comes
 * from the stored Authlevel value: at level 3 only reading works and the write control is hidden.
 * Add and minus both go through changeValue, and read and write both go through readNewValue, told
 * apart by the boolean.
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

import com.garrilin.step.tool.SPTool;
import com.garrilin.step.ttoperator.BasePortActivity;
import com.garrilin.step.ttoperator.bean.PortBean;
import com.garrilin.ytsmartopen.R;

import java.util.List;

public class PortAdapter extends RecyclerView.Adapter<PortAdapter.PortHolder> {
    private OnItemClick itemClick;
    private List<PortBean> dates;
    private BasePortActivity activity;

    public PortAdapter(BasePortActivity activity, List<PortBean> dates) {
        this.activity = activity;
        this.dates = dates;
    }

    @Override
    public int getItemCount() {
        return dates.size();
    }

    public void setItemClick(OnItemClick itemClick) {
        this.itemClick = itemClick;
    }

    public interface OnItemClick {
        void readNewValue(int position, boolean isRed);

        void changeValue(int position, boolean isAdd);
    }

    @NonNull
    @Override
    public PortHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.port_item, parent, false);
        return new PortHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull PortHolder holder, int position) {
        PortBean data = dates.get(position);
        holder.tvDesc.setText(data.getDesc());
        holder.tvValue.setText(String.valueOf(data.getPortValue()));
        // Auth level 3 may only read values, not change or write them
        int authlevel = (int) SPTool.get(activity, "Authlevel", 3);
        holder.tvAdd.setOnClickListener(v -> {
            if (itemClick != null && authlevel != 3) {
                itemClick.changeValue(position, true);
            }
        });
        holder.tvMinus.setOnClickListener(v -> {
            if (itemClick != null && authlevel != 3) {
                itemClick.changeValue(position, false);
            }
        });
        // Reading is allowed at every level; true marks a read, while the write control passes
        // false.
        holder.tvRed.setOnClickListener(v -> {
            if (itemClick != null) {
                itemClick.readNewValue(position, true);
            }
        });
        holder.tvWrite.setOnClickListener(v -> {
            if (itemClick != null&&authlevel!=3) {
                itemClick.readNewValue(position, false);
            }
        });
        // Visibility is set both ways because holders are reused, so a row rebound at level 3 must
        // hide a write button left visible earlier.
        holder.tvWrite.setVisibility(authlevel==3?View.GONE:View.VISIBLE);
    }


    public class PortHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.desc)
        TextView tvDesc;
        @BindView(R.id.value)
        TextView tvValue;
        @BindView(R.id.minus)
        TextView tvMinus;
        @BindView(com.qmuiteam.qmui.R.id.add)
        TextView tvAdd;
        @BindView(R.id.tv_red)
        TextView tvRed;
        @BindView(R.id.tv_write)
        TextView tvWrite;

        public PortHolder(@NonNull View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }


    }
}
