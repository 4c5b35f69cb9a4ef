/*
 * Lists an array of strings in a RecyclerView, one prompt_item row per string, shown in its
 * floor_item TextView. Tapping a row hands that same string to the OnItemClick set through
 * setItemClick; the listener is read when the click happens, so it can be set after binding.
 */
package com.garrilin.step.ttoperator.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.garrilin.ytsmartopen.R;

public class FloorPromptAdapter extends RecyclerView.Adapter<FloorPromptAdapter.FloorPromptHolder> {

    private String[] prompts;
    private Context context;
    private OnItemClick itemClick;

    public void setItemClick(OnItemClick itemClick) {
        this.itemClick = itemClick;
    }

    /**
     * eg:onBindViewHolder 方法里处理了数据与View的绑定 ,可以直接操作holder得到在xml 中定义的view
     */
    @Override
    public void onBindViewHolder(@NonNull FloorPromptHolder holder, int position) {
        String floor = prompts[position];
        holder.floorText.setText(floor);
        // A new click listener is set on every bind and captures this position's string, so a
        // recycled holder reports the item it currently shows.
        holder.floorText.setOnClickListener(view -> {
            this.itemClick.onItemClick(floor);
        });
    }

    /**
     * eg:创建ViewHolder，返回每一项的布局
     */
    @NonNull
    @Override
    public FloorPromptHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflates with the constructor's context rather than the parent's, and without attaching,
        // because RecyclerView adds the view itself.
        View view = LayoutInflater.from(context).inflate(R.layout.prompt_item, parent, false);
        FloorPromptHolder floorPromptHolder = new FloorPromptHolder(view);
        return floorPromptHolder;
    }

    public FloorPromptAdapter(String[] prompts, Context context) {
        this.prompts = prompts;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        // The row count follows the array length; the array is held by reference, not copied.
        return this.prompts.length;
    }

    public interface OnItemClick {
        void onItemClick(String floor);
    }

    public class FloorPromptHolder extends RecyclerView.ViewHolder {
        TextView floorText;

        /**
         * eg: ViewHolder，得到每一项界面控件的实例
         */
        public FloorPromptHolder(View itemView) {
            super(itemView);
            floorText = (TextView) itemView.findViewById(R.id.floor_item);
        }
    }

}
