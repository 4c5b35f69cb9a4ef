package com.garrilin.mnk.adapter;

import com.blankj.utilcode.util.StringUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.garrilin.mnk.model.edit.EditSelectItem;
import com.garrilin.mnk.model.parameter.Option;
import com.garrilin.ytsmartopen.R;

import java.util.List;

/**
 * Binds a single-choice list of options, marking the selected row. Each row label is built from an
 * option value and its trimmed description, in the form "value:desc". When the secondary flag was
 * enabled at construction, setUseSecondary switches which of the option's two values is shown and
 * redraws the list.
 */
public class EditDropDownAdapter extends BaseQuickAdapter<EditSelectItem, BaseViewHolder> {
    /**
     * Fixed at construction. When false, setUseSecondary has no effect and the label always uses
     * getValue.
     */
    private final boolean secondaryEnabled;
    private boolean useSecondary;

    public EditDropDownAdapter(boolean enabled, List data) {
        super(R.layout.item_drop_down, data);
        this.secondaryEnabled = enabled;
    }

    @Override
    protected void convert(BaseViewHolder helper, EditSelectItem item) {
        helper.getView(R.id.item_select).setSelected(item.isSelected());

        Option option = item.getOption();
        int value = useSecondary ? option.getValue() : option.getValue2();
        helper.setText(R.id.item_name,
                !secondaryEnabled ?
                        StringUtils.format("%d:%s", option.getValue(), option.getDesc().trim()) :
                        StringUtils.format("%d:%s", value, option.getDesc().trim()));
    }

    /**
     * Returns the first selected item's option in list order, or null when nothing is selected or
     * the list is empty.
     */
    public Option getSelectedOption() {
        for (EditSelectItem item : getData()) {
            if (item.isSelected()) {
                return item.getOption();
            }
        }

        return null;
    }

    public void setUseSecondary(boolean useSecondary) {
        if (!secondaryEnabled) {
            return;
        }

        this.useSecondary = useSecondary;
        notifyDataSetChanged();
    }

    /**
     * Clears every selection first, so at most one item is selected afterwards. If getItem yields
     * null, all items stay cleared.
     */
    public void selectPosition(int position) {
        for (EditSelectItem item : getData()) {
            item.setSelected(false);
        }

        EditSelectItem item = getItem(position);
        if(item!=null){
            item.setSelected(true);
        }
        notifyDataSetChanged();
    }
}
