/*
 * Lists floors, each row showing a floor number string and its display text, and reports row taps
 * to an optional listener. The fields in FloorHolder are filled by ButterKnife through
 * FloorAdapter$FloorHolder_ViewBinding, and the click target is the whole row.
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

public class FloorAdapter extends RecyclerView.Adapter<FloorAdapter.FloorHolder> {
    private OnItemClick itemClick;
    private List<FloorBean> dates;
    /**
     * Used only as the context for inflating rows.
     */
    private BaseActivity activity;

    public FloorAdapter(List<FloorBean> dates, BaseActivity activity) {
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
    public FloorHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.floor_item, parent, false);
        return new FloorHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull FloorHolder holder, int position) {
        FloorBean data = dates.get(position);
        holder.tvRealFloor.setText(data.getNumStr());
        holder.tvDisplay.setText(data.getDisplay());
        // A new listener is set on each bind, replacing the one from the row's previous position;
        // a tap with no listener set is ignored.
        holder.view.setOnClickListener(v -> {
            if (itemClick != null) {
                itemClick.onItemClick(position);
            }
        });
    }


    public class FloorHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.tv_real_floor)
        TextView tvRealFloor;
        @BindView(R.id.tv_display)
        TextView tvDisplay;
        private View view;

        public FloorHolder(@NonNull View itemView) {
            super(itemView);
            // Must run before the fields are used; it assigns tvRealFloor and tvDisplay from the
            // row view.
            ButterKnife.bind(this, itemView);
            view=itemView;
        }


    }
}
