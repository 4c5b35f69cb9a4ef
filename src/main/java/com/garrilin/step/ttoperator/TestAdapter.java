/*
 * Shows a list of strings in a RecyclerView, one per row. Each row is inflated from test_tv, and
 * its text is set from the list entry at that position.
 */
package com.garrilin.step.ttoperator;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.garrilin.ytsmartopen.R;

import java.util.List;

public class TestAdapter extends RecyclerView.Adapter<TestAdapter.RecordHolder> {

    /**
     * The list is kept as given, so getItemCount and onBindViewHolder read its current contents.
     */
    private List<String> datas;
    private Context context;

    @Override
    public void onBindViewHolder(@NonNull TestAdapter.RecordHolder holder, int position) {
        holder.textView.setText(datas.get(position));
    }

    @NonNull
    @Override
    public TestAdapter.RecordHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.test_tv, parent, false);
        return new RecordHolder(v);
    }

    public TestAdapter(List<String> datas, Context context) {
        this.datas = datas;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return datas.size();
    }

    public class RecordHolder extends RecyclerView.ViewHolder {
        TextView textView;

        public RecordHolder(@NonNull View itemView) {
            super(itemView);
            // The text view is looked up by the QMUI message id inside the test_tv row.
            textView = itemView.findViewById(com.qmuiteam.qmui.R.id.message);
        }
    }
}
