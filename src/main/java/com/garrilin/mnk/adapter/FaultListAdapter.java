package com.garrilin.mnk.adapter;

import android.content.Context;
import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.garrilin.mnk.model.FaultDesc;
import com.garrilin.mnk.model.parameter.Info;
import com.garrilin.mnk.model.parameter.Level;
import com.garrilin.mnk.model.parameter.Solution;
import com.garrilin.ytsmartopen.R;

import java.util.List;

/**
 * Fills one fault row from a FaultDesc. The name, level and the three solution fields fall back to
 * "--" when their source object is null. The main and sub codes are turned into text and placed
 * into the format strings held in resources.
 */
public class FaultListAdapter extends BaseQuickAdapter<FaultDesc, BaseViewHolder> {
    public FaultListAdapter(List data) {
        super(R.layout.item_fault_list, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, FaultDesc item) {
        View view = helper.getView(R.id.item_faultname);
        // The context is taken from a row view because convert receives no context directly and
        // the format strings are read from resources.
        Context context = view.getContext();
        Info info = item.info;
        helper.setText(R.id.item_faultname, info == null ? "--" : info.getName());
        // The code is concatenated into a string so it can be passed as text to the resource
        // format string. For example, mainCode 12 is placed into it as "12".
        helper.setText(R.id.item_des1, String.format(context.getString(R.string.fault_des1), "" + item.mainCode));
        helper.setText(R.id.item_des2, String.format(context.getString(R.string.fault_des2), "" + item.subCode));

        Level faultLevel = item.level;
        helper.setText(R.id.item_des3_value, faultLevel == null ? "--" : faultLevel.getLimitDesc());

        Solution solution = item.solution;
        helper.setText(R.id.item_des4_value, solution == null ? "--" : solution.getCause());
        helper.setText(R.id.item_des5_value, solution == null ? "--" : solution.getSolution());
        helper.setText(R.id.item_des6_value, solution == null ? "--" : solution.getConfirm());
    }
}
