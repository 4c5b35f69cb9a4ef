package com.garrilin.mnk.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.garrilin.mnk.model.parameter.Group;
import com.garrilin.ytsmartopen.R;

import java.util.List;

/**
 * Binds each parameter group to one row showing its code and name.
 */
public class ParamGroupListAdapter extends BaseQuickAdapter<Group, BaseViewHolder> {
    public ParamGroupListAdapter(List data) {
        super(R.layout.item_params_group, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, Group item) {
        helper.setText(R.id.item_code, item.getCode());
        helper.setText(R.id.item_name, item.getName());
    }
}
