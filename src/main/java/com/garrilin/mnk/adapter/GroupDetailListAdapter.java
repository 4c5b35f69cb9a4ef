package com.garrilin.mnk.adapter;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.TextView;

import formatter.VariableFormatter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.garrilin.mnk.model.parameter.Variable;
import com.garrilin.mnk.tools.ThreadUtils;
import com.garrilin.ytsmartopen.R;

import java.util.List;

/**
 * Binds variables as name/code/value rows. A tip icon is shown beside the value only when the
 * variable has an instruction. getRange gives a slightly widened slice of the data around the
 * visible rows, and refresh redraws on the main thread unless refreshing is suspended.
 */
public class GroupDetailListAdapter extends BaseQuickAdapter<Variable, BaseViewHolder> {
    private boolean suspendRefresh = false;

    public GroupDetailListAdapter(List data) {
        super(R.layout.item_group_detail, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, Variable item) {
        helper.setText(R.id.item_name, item.getName());
        helper.setText(R.id.item_code, item.getCode());
        helper.setText(R.id.item_value, VariableFormatter.formatValue(item));
        TextView view = helper.getView(R.id.item_value);
        Drawable drawable = view.getContext().getResources().getDrawable(R.mipmap.tip);
        // setCompoundDrawables uses the drawable's own bounds, so without a size the icon would
        // not be drawn. Here it is fixed at 64 by 64 pixels.
        drawable.setBounds(0, 0, 64, 64);
        Drawable right = TextUtils.isEmpty(item.getInstruction()) ? null : drawable;
        view.setCompoundDrawables(null,null,right,null);
    }

    /**
     * Widens the visible window by one row on each side, clamped to the data. With 20 items, a
     * visible window of 5..9 yields subList(4, 10), which is items 4 through 9, and 5..19 yields
     * subList(4, 20). The result is a view backed by the adapter's data list.
     */
    public List getRange(int firstVisiblePosition, int lastVisiblePosition) {
        firstVisiblePosition = Math.max(0,firstVisiblePosition-1);
        lastVisiblePosition = Math.min(lastVisiblePosition+1, getItemCount());
        return getData().subList(firstVisiblePosition, lastVisiblePosition);
    }

    public void setSuspendRefresh(boolean b) {
        this.suspendRefresh = b;
    }

    /**
     * Calls made while suspended are dropped, not queued. Clearing the flag does not redraw until
     * refresh is called again. Posting to the main thread lets callers refresh from any thread.
     */
    public void refresh() {
        if(this.suspendRefresh){
            return;
        }
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }
}
