/*
 * Shows fault records as read-only rows, each giving fault code, sub-code, floor, speed, load and
 * fault time. Every value is prefixed by a localized label from string resources and a colon, and
 * rows have no click handling.
 */
package com.garrilin.step.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.garrilin.step.model.bean.FaultInfo;
import com.garrilin.ytsmartopen.R;

import java.util.List;

public class FaultAdapter extends RecyclerView.Adapter<FaultAdapter.FaultHolder> {

    private List<FaultInfo> datas;
    private Context context;

    /**
     * The list is kept by reference; the adapter itself never copies or changes it.
     */
    public FaultAdapter(List<FaultInfo> datas, Context context) {
        this.datas = datas;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return datas.size();
    }

    @NonNull
    @Override
    public FaultHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.fault_info_item, parent, false);
        return new FaultHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull FaultHolder holder, int position) {
        FaultInfo info = datas.get(position);
        // Each line is label + ':' + value, e.g. a fault_code label and code 12 give '<label>:12';
        // string concatenation turns a null object value into 'null'.
        String code= context.getResources().getString(R.string.fault_code)+":"+info.getFaultCode();
        holder.tvCode.setText(code);
        String subcode=context.getResources().getString(R.string.fault_sub_code)+":"+info.getSubCode();
        holder.tvSubCode.setText(subcode);
        String floor=context.getResources().getString(R.string.fault_floor)+":"+info.getNowFlr();
        holder.tvFloor.setText(floor);
        String speed=context.getResources().getString(R.string.speed)+":"+info.getSpeed();
        holder.tvSpeed.setText(speed);
        String load=context.getResources().getString(R.string.load)+":"+info.getLoad();
        holder.tvLoad.setText(load);
        String faultDate=context.getResources().getString(R.string.fault_time)+":"+info.getFaultDate();
        holder.tvFaultdate.setText(faultDate);
    }

    public class FaultHolder extends RecyclerView.ViewHolder {
        TextView tvCode;
        TextView tvSubCode;
        TextView tvFloor;
        TextView tvSpeed;
        TextView tvLoad;
        TextView tvFaultdate;
        /**
         * Looks up the six text views once per holder, so binding only sets text.
         */
        public FaultHolder(@NonNull View itemView) {
            super(itemView);
            tvCode = itemView.findViewById(R.id.tv_code);
            tvSubCode =  itemView.findViewById(R.id.tv_subCode);
            tvFloor =  itemView.findViewById(R.id.tv_floor);
            // Speed, load and date views are found by the ids speed, load and fault_date, which
            // must exist in fault_info_item for binding to set their text.
            tvSpeed = itemView.findViewById(R.id.speed);
            tvLoad =  itemView.findViewById(R.id.load);
            tvFaultdate =  itemView.findViewById(R.id.fault_date);
        }
    }
}
