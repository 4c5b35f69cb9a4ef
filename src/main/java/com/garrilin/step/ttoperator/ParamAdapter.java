/*
 * Lists ParameterBean items in a RecyclerView, one param_menu_item row each, showing the item's
 * name and its parameter number. The arrow image is hidden and a line drawable is placed to the
 * right of the number. A row click reports the row's position to the listener set through
 * setItemClick, if one is set.
 */
package com.garrilin.step.ttoperator;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.garrilin.step.ttoperator.bean.ParameterBean;
import com.garrilin.ytsmartopen.R;

import java.util.List;

public class ParamAdapter extends RecyclerView.Adapter<ParamAdapter.ParameterHolder> {
    /**
     * Held, not copied, so changes to the caller's list show only after a notify call on this
     * adapter.
     */
    private List<ParameterBean> menuItems;
    private Context context;
    private OnItemClick itemClick;

    public interface OnItemClick {
        void onItemClick(int position);
    }

    /**
     * Non-static so it can reach the adapter's context for resources; a holder can only be created
     * through an adapter instance.
     */
    public class ParameterHolder extends RecyclerView.ViewHolder {
        TextView tvMenuText;
        ImageView tvArrow;
        TextView fPosition;
        View itemView;

        public ParameterHolder(@NonNull View itemView) {
            super(itemView);
            tvMenuText = itemView.findViewById(R.id.menu_text);
            tvArrow = itemView.findViewById(R.id.arrow);
            tvArrow.setVisibility(View.GONE);
            fPosition = itemView.findViewById(R.id.f_position);
            Drawable line = context.getResources().getDrawable(R.drawable.line);
            int dimension = (int) context.getResources().getDimension(R.dimen.size20);
            // setCompoundDrawables draws with the drawable's own bounds, so they are set to a
            // size20 square first; with empty bounds the line would draw nothing.
            line.setBounds(0,0,dimension,dimension);
            fPosition.setCompoundDrawables(null,null,line,null);
            this.itemView = itemView;
        }
    }

    public ParamAdapter(List<ParameterBean> menuItems, Context context) {
        this.menuItems = menuItems;
        this.context = context;
    }

    @NonNull
    @Override
    public ParameterHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.param_menu_item, parent, false);
        return new ParameterHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ParameterHolder holder, int position) {
        ParameterBean paramItem = menuItems.get(position);
        holder.tvMenuText.setText(paramItem.getName());
        String floor = paramItem.getParameterNo();
        holder.fPosition.setText(floor);
        // The listener is replaced on each bind and reports the position this row was last bound
        // at.
        holder.itemView.setOnClickListener(v -> {
                // With no listener set, clicks do nothing.
                if (itemClick != null) {
                    itemClick.onItemClick(position);
                }
        });
    }

    @Override
    public int getItemCount() {
        return menuItems.size();
    }

    public void setItemClick(OnItemClick itemClick) {
        this.itemClick = itemClick;
    }
}
