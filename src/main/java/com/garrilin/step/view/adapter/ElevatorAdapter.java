/*
 * Lists elevator records, one row each with name, number and DTU number, and reports taps to an
 * optional listener by adapter position. The list is held by reference, so changes to it show only
 * after the adapter is notified.
 */
package com.garrilin.step.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.garrilin.step.model.bean.RecordItem;
import com.garrilin.ytsmartopen.R;

import java.util.List;

public class ElevatorAdapter extends RecyclerView.Adapter<ElevatorAdapter.ElevatorHolder> {
    private OnItemClick itemClick;
    private List<RecordItem> records;
    private Context context;

    public ElevatorAdapter(List<RecordItem> records, Context context) {
        this.records = records;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return records.size();
    }

    public void setItemClick(OnItemClick itemClick) {
        this.itemClick = itemClick;
    }

    public interface OnItemClick {
        void onItemClick(int position);
    }

    @NonNull
    @Override
    public ElevatorHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.elevator_item, parent, false);
        return new ElevatorHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ElevatorHolder holder, int position) {
        RecordItem item = records.get(position);
        // Labels are fixed Chinese text for elevator name, elevator number and elevator DTU
        // number, followed by the record's values.
        holder.eleName.setText("电梯名称："+item.getName());
        holder.eleNo.setText("电梯编号："+item.getLiftId());
        holder.eleDtu.setText("电梯DTU号："+item.getDtuId());

        // The listener is read at click time, so one set after binding still receives taps; the
        // position passed is the one this row was bound with.
        holder.view.setOnClickListener(v -> {
            if (itemClick != null) {
                itemClick.onItemClick(position);
            }
        });
    }


    public class ElevatorHolder extends RecyclerView.ViewHolder {
       private TextView eleName;
       private TextView eleNo;
       private TextView eleDtu;
       /**
        * Whole row view, used as the tap target.
        */
       private View view;

        public ElevatorHolder(@NonNull View itemView) {
            super(itemView);
            eleName = itemView.findViewById(R.id.ele_name);
            eleNo = itemView.findViewById(R.id.ele_no);
            eleDtu = itemView.findViewById(R.id.ele_dtu);
            view=itemView;
        }


    }
}
