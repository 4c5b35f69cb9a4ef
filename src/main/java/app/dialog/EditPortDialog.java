/*
 * Edits a parameter chosen from a list of options, where a switch picks which of each option's two
 * values is used. The switch starts open when the current raw value lies in 1..32 or 65..96. Every
 * toggle also passes the new state to the adapter through setUseSecondary. Clicking a row marks it
 * selected in the adapter. onConfirm writes the selected option's getValue when the switch is open
 * and its getValue2 when closed, or writes the raw default.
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
import com.garrilin.mnk.model.parameter.Option;
import com.garrilin.mnk.model.parameter.Variable;
import com.garrilin.mnk.view.LabelSwitch;
import com.garrilin.ytsmartopen.R;

public class EditPortDialog extends EditDialog {

    private LabelSwitch portSwitch;
    private TextView facValueText;
    private EditDropDownAdapter portAdapter;

    public EditPortDialog(Context context) {
        this(context, 0);
    }

    public EditPortDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * Example: 20 and 70 count as open; 0, 33 and 64 do not.
     */
    private boolean isValidPort(int value) {
        return (value >= 1 && value <= 32) || (value >= 65 && value <= 96);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.dialog_edit_port;
    }

    @Override
    public void initViews() {
        portSwitch = findViewById(R.id.port_state);
        portSwitch.setText(getContext().getString(R.string.keep_open), getContext().getString(R.string.keep_close));
        // Flips the switch and then syncs the adapter's secondary flag to the new state. This
        // keeps the list and the value picked in onConfirm on the same mode.
        portSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                portSwitch.setOpen(!portSwitch.isOpen());
                portAdapter.setUseSecondary(portSwitch.isOpen());
            }
        });

        RecyclerView rv = findViewById(R.id.port_list);
        facValueText = findViewById(R.id.port_facval);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        rv.setLayoutManager(layoutManager);

        portAdapter = new EditDropDownAdapter(true, null);
        portAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                portAdapter.selectPosition(position);
            }
        });
        rv.setAdapter(portAdapter);
    }

    @Override
    public void onValueLoaded() {
        // Reloads the option list from the variable once its value has loaded.
        portAdapter.setNewData(EditSelectItem.getEditSelectItems(variable));
    }

    @Override
    public void bindVariable(Variable variable) {
        super.bindVariable(variable);

        if (headView != null){
            headView.setText(variable.getName());
        }

		// Sets the switch without animation from the current value, then mirrors it to the adapter
		// before the list data is set.
		portSwitch.setOpenImmediately(isValidPort(variable.getRawValue()));
        portAdapter.setUseSecondary(portSwitch.isOpen());

        portAdapter.setNewData(EditSelectItem.getEditSelectItems(variable));

        String defaultValueText = getContext().getString(R.string.edit_normal_fac_value);
        defaultValueText = String.format(defaultValueText, String.valueOf(variable.getRawDefaultValue()));
        facValueText.setText(defaultValueText);
    }

    @Override
    protected void onConfirm(boolean isDefault) {
        // Starts from the raw default, which is kept when isDefault is true.
        int value = variable.getRawDefaultValue();
        if (!isDefault) {
			Option selected = portAdapter.getSelectedOption();
			// Open uses the selected option's getValue; closed uses its getValue2.
			value = portSwitch.isOpen() ? selected.getValue() : selected.getValue2();
        }
        writeValue(value);
    }

}
