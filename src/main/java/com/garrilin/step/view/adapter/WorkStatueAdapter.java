package com.garrilin.step.view.adapter;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garrilin.step.model.bean.WorkStatueContainsTitleBean;

import java.util.List;

/**
 * The part status list in sections: each section's title, then its parts in a grid (StatueAdapter).
 */
public class WorkStatueAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TITLE = 0;
    private static final int PARTS = 1;

    private final List<WorkStatueContainsTitleBean> datas;
    private final Context context;
    private final int protol;

    public WorkStatueAdapter(List<WorkStatueContainsTitleBean> datas, Context context, int protol) {
        this.datas = datas;
        this.context = context;
        this.protol = protol;
    }

    @Override
    public int getItemCount() {
        return datas.size() * 2;
    }

    @Override
    public int getItemViewType(int position) {
        return position % 2 == 0 ? TITLE : PARTS;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TITLE) {
            TextView title = new TextView(context);
            title.setPadding(16, 12, 16, 4);
            return new RecyclerView.ViewHolder(title) {
            };
        }
        RecyclerView grid = new RecyclerView(context);
        grid.setLayoutManager(new GridLayoutManager(context, 3));
        grid.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return new RecyclerView.ViewHolder(grid) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        WorkStatueContainsTitleBean bean = datas.get(position / 2);
        if (holder.itemView instanceof TextView) {
            ((TextView) holder.itemView).setText(bean.getTitle());
        } else {
            ((RecyclerView) holder.itemView).setAdapter(new StatueAdapter(bean.getDatas(), context, protol));
        }
    }
}
