/*
 * Edit dialog that lists a variable's selectable options. Tapping a row marks it as selected in
 * the adapter, and confirm writes that option's value, or the factory default, through writeValue.
 * The rows are built from the variable on bind, and rebuilt after a device read has stored a new
 * raw value.
 */
package app.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.garrilin.mnk.adapter.EditDropDownAdapter;
import com.garrilin.mnk.model.edit.EditSelectItem;
import com.garrilin.mnk.model.parameter.Variable;
import com.garrilin.ytsmartopen.R;

import java.util.List;

public class DropDownEditDialog extends EditDialog {

    private TextView facValueView;
    private EditDropDownAdapter adapter;

    public DropDownEditDialog(Context context) {
        this(context, 0);
    }

    public DropDownEditDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.dialog_edit_dropdown;
    }

    @Override
    protected void initViews() {
        RecyclerView recyclerView = findViewById(R.id.dropdown_list);
        facValueView = findViewById(R.id.dropdown_facval);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter starts with no data; rows arrive in bindVariable.
        adapter = new EditDropDownAdapter(false, null);
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // The dialog's own adapter field is used, and it tracks the single selected row
                // that onConfirm reads.
                DropDownEditDialog.this.adapter.selectPosition(position);
            }
        });
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onValueLoaded() {
        // Rows are rebuilt from the variable, whose raw value the read has just replaced.
        adapter.setNewData(EditSelectItem.getEditSelectItems(variable));
    }

    @Override
    public void bindVariable(Variable variable) {
        super.bindVariable(variable);
        // The factory value is shown in the variable's precision-formatted form instead of as a
        // raw integer.
        facValueView.setText(String.format(getContext().getString(R.string.edit_normal_fac_value),
                variable.getPrecisionRawDefaultValue()));
        List<EditSelectItem> data = EditSelectItem.getEditSelectItems(variable);
        adapter.setNewData(data);
    }

    @Override
    protected void onConfirm(boolean factoryValue) {
        // The factory button writes the raw default; the confirm button writes the value of the
        // option the adapter holds as selected.
        int value = factoryValue ? variable.getRawDefaultValue() : adapter.getSelectedOption().getValue();
        writeValue(value);
    }
}
