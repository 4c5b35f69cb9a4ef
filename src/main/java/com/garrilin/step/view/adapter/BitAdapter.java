/*
 * Shows a list of bits as labelled switches and converts between them and one integer mask, with
 * bit i matching row i. setBitStatue stores a mask and sets each row's checked state from it, and
 * addItems reapplies that stored mask to a new list. A click on a row, when enabled and with a
 * listener set, flips that row, recomputes the mask with calculateValue and passes it to the
 * listener. update relabels a single row through ParamSort.
 */
package com.garrilin.step.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.garrilin.step.ttoperator.event.ParameterBitBean;
import com.garrilin.step.ttoperator.util.ParamSort;
import com.garrilin.ytsmartopen.R;

import java.util.ArrayList;
import java.util.List;

public class BitAdapter extends RecyclerView.Adapter<BitAdapter.BitHolder> {
    /**
     * Last mask given to setBitStatue; it starts at 0, so items added before any call start
     * unchecked.
     */
    private int value =0;
    /**
     * Clicks do nothing until setEnable(true); the default is false.
     */
    private boolean enable;
    private List<ParameterBitBean> bits = new ArrayList<>();
    private OnItemClick itemClick;
    private Context context;

    public BitAdapter(Context context) {
        this.context = context;
    }

    // Packs the checked state of each bit into an integer, bit i at position i.
    private int calculateValue(List<ParameterBitBean> bits){
        int value = 0;
        try {
            for (int i = 0; i < bits.size(); i++) {
                ParameterBitBean bit = bits.get(i);
                // Example: rows 0 and 2 checked give 1 + 4 = 5.
                value += bit.isChecked() ? 1 << i : 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    public void addItems(List<ParameterBitBean> items) {
        for (int i = 0; i < items.size(); i++) {
            ParameterBitBean item = items.get(i);
            // Example: with value 5 (binary 101), items 0 and 2 become checked and item 1
            // unchecked.
            item.setChecked((value>>i & 1) !=0);
        }
        if (bits == null) {
            bits = new ArrayList<>();
        }
        if (!bits.isEmpty()) {
            bits.clear();
        }
        notifyItemRangeRemoved(0, bits.size());
        bits.addAll(items);
        notifyItemRangeChanged(0, bits.size());
    }

    /**
     * Empties the list and returns how many rows it held; it sends no change notice to the
     * RecyclerView.
     */
    public int clear() {
        if (bits == null) {
            return 0;
        }
        int size = bits.size();
        bits.clear();
        return size;
    }

    @Override
    public int getItemCount() {
        return bits.size();
    }

    /**
     * Applies the mask to the rows already held and returns their count; it sends no change
     * notice, so the shown switches update only when rows are rebound.
     */
    public int  setBitStatue(int value){
        this.value=value;
        for (int i = 0; i < bits.size(); i++) {
            ParameterBitBean item = bits.get(i);
            item.setChecked((value>>i & 1) !=0);
        }
        return bits.size();
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public void setItemClick(OnItemClick itemClick) {
        this.itemClick = itemClick;
    }

    public interface OnItemClick {
        void onItemClick(int statue);
    }

    @NonNull
    @Override
    public BitHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.io_item, parent, false);
        return new BitHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull BitHolder holder, int position) {

        ParameterBitBean item = bits.get(position);
        holder.tvName.setText(item.getBitText());
        holder.toggle.setChecked(item.isChecked());
        holder.view.setOnClickListener(v -> {
            if (!enable){
                return;
            }
            if (itemClick != null) {
                // The flip happens only when a listener is set, and before calculateValue, so the
                // reported mask includes this row's new state.
                item.setChecked(!item.isChecked());
                int value = calculateValue(bits);
                itemClick.onItemClick(value);
                notifyItemChanged(position);
            }
        });
    }

    public void update(int bitNum, int intbit, String text) {
        // Numbers 16 to 31 are shifted down by 15, e.g. 20 becomes row 5; other numbers are used
        // as given, and only an index inside the list is relabelled.
        if (bitNum > 15 && bitNum <32){
            bitNum=bitNum-15;
        }
        if (bitNum < bits.size()) {
        ParamSort paramSort =new ParamSort();
       String desc=paramSort.getPortDesc(text,intbit);
            ParameterBitBean bean = bits.get(bitNum);
            bean.setBitText(desc);
        }
        notifyItemChanged(bitNum);
    }

    public class BitHolder extends RecyclerView.ViewHolder {
        View view;
        private TextView tvName;
        private Switch toggle;

        public BitHolder(@NonNull View itemView) {
            super(itemView);
            view = itemView;
            tvName = itemView.findViewById(R.id.tv_name);
            toggle = itemView.findViewById(R.id.toggle);
        }
    }
}
