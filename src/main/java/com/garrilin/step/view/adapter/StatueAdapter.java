/*
 * Shows a list of PartStatueBean entries, each as a main checkbox for the part and two checkboxes
 * for its main lock and self lock. All three are set from the bean's values on bind. The protol
 * value given to the constructor decides, for the whole list, whether the lock checkboxes are
 * shown.
 */
package com.garrilin.step.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.garrilin.step.model.bean.PartStatueBean;
import com.garrilin.ytsmartopen.R;

import java.util.List;

public class StatueAdapter extends RecyclerView.Adapter<StatueAdapter.StatueHolder> {
    private List<PartStatueBean> datas;
    private Context context;
    private int protol;

    public class StatueHolder extends RecyclerView.ViewHolder {
        CheckBox checkBox;
        CheckBox mainBind;
        CheckBox selfBind;

        public StatueHolder(View itemView) {
            super(itemView);
            // The main checkbox id comes from the QMUI library's resources, while the two lock
            // boxes use the app's own ids.
            checkBox = itemView.findViewById(com.qmuiteam.qmui.R.id.checkbox);
            mainBind=itemView.findViewById(R.id.ck_main_bind);
            selfBind=itemView.findViewById(R.id.switch_off);
        }
    }

    public StatueAdapter(List<PartStatueBean> datas, Context context,int protol) {
        this.datas = datas;
        this.context = context;
        this.protol=protol;
    }

    @Override
    public int getItemViewType(int position) {
        // The type only separates recycling pools; onCreateViewHolder inflates the same layout for
        // every type.
        return datas.get(position).getItemType();
    }

    @NonNull
    @Override
    public StatueHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View parentView = LayoutInflater.from(context).inflate(R.layout.work_statue_item, parent, false);
        return new StatueHolder(parentView);
    }

    @Override
    public void onBindViewHolder(@NonNull StatueHolder holder, int position) {
        PartStatueBean partStatueBean = datas.get(position);
        holder.checkBox.setText(partStatueBean.getText());
        // Checked only when the part is authorized and its status is 1. An unauthorized part is
        // unchecked and marked selected. For example, authorized false with status 1 gives
        // unchecked and selected.
        holder.checkBox.setChecked(partStatueBean.isAuthorized() && partStatueBean.getStatue()==1);
        holder.checkBox.setSelected(!partStatueBean.isAuthorized());

        // A lock box is checked only for the value 1; any other value leaves it unchecked.
        holder.mainBind.setChecked(partStatueBean.getMainLock()==1);
        holder.selfBind.setChecked(partStatueBean.getSelfLock()==1);
        // Both branches set visibility because a recycled holder keeps the last row's state.
        // Protocol 1 hides both lock boxes, and any other value shows them.
        if (protol == 1) {
            holder.mainBind.setVisibility(View.GONE);
            holder.selfBind.setVisibility(View.GONE);
        }else{
            holder.mainBind.setVisibility(View.VISIBLE);
            holder.selfBind.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return datas.size();
    }
}
