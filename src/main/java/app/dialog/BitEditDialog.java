/*
 * Edit dialog for a bit-field variable in which each list row stands for one bit. Tapping a row
 * flips both that row's switch and the matching bit in bitValue. Confirm writes either bitValue or
 * the factory default through EditDialog.writeValue. bitValue is reset from the variable's raw
 * value whenever the variable is bound and whenever a device read completes.
 */
package app.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.LogUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.garrilin.mnk.adapter.EditBitAdapter;
import com.garrilin.mnk.constants.ShowType;
import com.garrilin.mnk.model.edit.EditSelectItem;
import com.garrilin.mnk.model.parameter.Variable;
import com.garrilin.mnk.tools.NumberUtils2;
import com.garrilin.mnk.view.LabelSwitch;
import com.garrilin.ytsmartopen.R;

import java.util.List;

public class BitEditDialog extends EditDialog {
    private TextView facValueView;
    private EditBitAdapter adapter;
    /**
     * Working copy of the raw value being edited; bit n belongs to list row n.
     */
    private int bitValue;

    public BitEditDialog(Context context) {
        this(context, 0);
    }

    public BitEditDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.dialog_edit_bit;
    }

    @Override
    public void initViews() {
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.bit_list);
        facValueView = (TextView) findViewById(R.id.bit_facval);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new EditBitAdapter(null);
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // Read-only variables ignore taps, so neither the rows nor bitValue change.
                if (!variable.isWriteable()) {
                    return;
                }
                // The new selection is stored in the row data so that redrawing the row shows the
                // toggled state.
                boolean selected = ((EditSelectItem) BitEditDialog.this.adapter.getData().get(position)).isSelected();
                ((EditSelectItem) BitEditDialog.this.adapter.getData().get(position)).setSelected(!selected);
                // XOR flips only the tapped row's bit. With bitValue 0b0101, tapping row 1 gives
                // 0b0111, and tapping it again restores 0b0101.
                bitValue = bitValue ^ (1 << position);
                LabelSwitch item_select = view.findViewById(R.id.item_select);
                item_select.setOpen(!selected);
                LogUtils.d(NumberUtils2.toBinary16String(bitValue));
            }
        });
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onValueLoaded() {
        // A completed read replaces bitValue with the device value, dropping any local toggles,
        // and rebuilds the rows from the updated variable.
        bitValue = variable.getRawValue();
        adapter.setNewData(EditSelectItem.getEditSelectItems(variable));
    }

    @Override
    public void bindVariable(Variable variable) {
        super.bindVariable(variable);
        bitValue = variable.getRawValue();
        if (headView != null) {
            headView.setText(variable.getName());
        }
        // The factory value is shown as a 16-digit binary string so it lines up with the bit rows.
        facValueView.setText(String.format(getContext().getString(R.string.edit_normal_fac_value),
                NumberUtils2.toBinary16String(variable.getRawDefaultValue())));
        // The variable's show type selects how the adapter renders each bit row.
        int showType = (int) variable.getShowType();
        adapter.setShowType(ShowType.parse(showType));
        List<EditSelectItem> data = EditSelectItem.getEditSelectItems(variable);
        adapter.setNewData(data);
    }

    @Override
    protected void onConfirm(boolean factoryValue) {
        // The factory button writes the default raw value; the confirm button writes the toggled
        // bitValue.
        int value = factoryValue ? variable.getRawDefaultValue() : bitValue;
        writeValue(value);
    }
}
