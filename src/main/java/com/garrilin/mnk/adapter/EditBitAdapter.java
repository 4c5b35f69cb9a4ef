package com.garrilin.mnk.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.garrilin.mnk.constants.ShowType;
import com.garrilin.mnk.model.edit.EditSelectItem;
import com.garrilin.mnk.view.LabelSwitch;
import com.garrilin.ytsmartopen.R;

import java.util.List;

/**
 * Binds bit options as labelled switches. The switch labels read NO/NC only when showType is noNc,
 * and ON/OFF for any other value including null. Each switch is set straight to the item's
 * selected state, and the row label is built from the option's value and description.
 */
public class EditBitAdapter extends BaseQuickAdapter<EditSelectItem, BaseViewHolder> {
    private ShowType showType;

    public EditBitAdapter(List data) {
        super(R.layout.item_bit, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, EditSelectItem item) {
        LabelSwitch lbItem = helper.getView(R.id.item_select);
        if (showType == ShowType.noNc) {
            lbItem.setText("NO","NC");
        }else {
            lbItem.setText("ON","OFF");
        }
        lbItem.setOpenImmediately(item.isSelected());
        // Example: an option with value 3 and description "Door" is shown as "Bit3：Door".
        helper.setText(R.id.item_name, "Bit" + item.getOption().getValue() + "："+item.getOption().getDesc());
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
    }

    /**
     * The adapter is not notified here, so the new labels appear only when rows are next bound.
     */
    public void setShowType(ShowType showType) {
        this.showType = showType;
    }
}
