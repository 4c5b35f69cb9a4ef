/*
 * Edits a parameter whose raw value packs a floor number and a height into one integer as floor *
 * 100 + height. bindVariable fills read-only labels for the factory default and for the current
 * value, shown whole and split into floor and height by FloorHighHelper. It also attaches a
 * watcher that re-checks the height text after each edit, and focuses the floor field for writable
 * variables. The height field is served by a custom keyboard created in initViews, so back presses
 * and keyboard hiding close that keyboard too. onConfirm either writes the raw default, or checks
 * both fields and writes the packed value.
 */
package app.dialog;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.garrilin.mnk.model.parameter.Variable;
import com.garrilin.mnk.tools.CustomKeyboard;
import com.garrilin.mnk.tools.NumberUtils2;
import com.garrilin.ytsmartopen.R;

public class EditFloorHighDialog extends EditDialog {

    private TextView facValueText;
    private TextView valueText;
    private TextView floorText;
    private TextView highText;

    private EditText floorEdit;
    private EditText floorHighEdit;

    private CustomKeyboard keyboardHelper;

    public EditFloorHighDialog(Context context) {
        this(context, 0);
    }

    public EditFloorHighDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * A null result from FloorHighHelper.parseFloorHigh counts as unsupported text and puts an
     * error on the height field. The watcher and onConfirm both rely on this one check.
     */
    private boolean isSupportedInput(String inputString) {
        Integer high = FloorHighHelper.parseFloorHigh(inputString);
        if (high == null) {
            floorHighEdit.setError(getContext().getString(R.string.unsupported_chars));
            return false;
        } else {
            return true;
        }
    }

    @Override
    public int getLayoutResId() {
        return R.layout.dialog_edit_floor_high;
    }

    /**
     * Hides the custom keyboard attached to the height field as well as whatever the base class
     * hides.
     */
    @Override
    protected void hideKeyboard() {
        super.hideKeyboard();
        if (keyboardHelper.isShowing()) {
            keyboardHelper.hide();
        }
    }

    @Override
    public void initViews() {
        facValueText = findViewById(R.id.edit_high_fac_value);
        valueText = findViewById(R.id.edit_high_value);
        floorText = findViewById(R.id.edit_high_floor);
        highText = findViewById(R.id.edit_high_highshow);

        floorEdit = findViewById(R.id.edit_high_floor_et);
        floorHighEdit = findViewById(R.id.edit_high_floorhigh_et);

        keyboardHelper = FloorHighHelper.createKeyboard(getContext(), getWindow(), floorHighEdit);
    }

    /**
     * Back first dismisses an open custom keyboard. Only a press made while it is closed reaches
     * the dialog's normal back handling.
     */
    @Override
    public void onBackPressed() {
        if (keyboardHelper.isShowing()) {
            keyboardHelper.hide();
        } else {
            super.onBackPressed();
        }

    }

    @Override
    public void bindVariable(Variable variable) {
        super.bindVariable(variable);
        if (headView != null){
            headView.setText(variable.getName());
        }

        facValueText.setText(getContext().getString(R.string.edit_normal_fac_value, FloorHighHelper.formatValue(variable.getRawDefaultValue())));

        valueText.setText(getContext().getString(R.string.edit_value, FloorHighHelper.formatValue(variable.getRawValue())));
        floorText.setText(getContext().getString(R.string.edit_floor, FloorHighHelper.formatFloor(variable.getRawValue())));
        highText.setText(getContext().getString(R.string.edit_floor_high, FloorHighHelper.formatFloorHigh(variable.getRawValue())));

        // Only the height field is watched. The floor field is checked just for emptiness, in
        // onConfirm.
        floorHighEdit.addTextChangedListener(watcher);

        // Read-only variables return here, so no field gets focus and no keyboard opens.
        if (!variable.isWriteable()) {
            return;
        }

        // Posted with a 100 ms delay instead of run at once. It requests focus on the floor field,
        // then asks the input method manager to show the system keyboard for it.
        floorEdit.postDelayed(new Runnable() {
            @Override
            public void run() {
                floorEdit.requestFocus();
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(floorEdit, 0);
            }
        }, 100);
    }

    final private TextWatcher watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            isSupportedInput(s.toString());
        }
    };

    @Override
    protected void onConfirm(boolean isDefault) {
        int value;
        // The default path writes the raw default directly and skips both field checks.
        if (isDefault) {
            value = variable.getRawDefaultValue();
        } else {
            String floorString = floorEdit.getText().toString();
            if (TextUtils.isEmpty(floorString)) {
                floorEdit.setError(getContext().getString(R.string.please_enter));
                return;
            }
            String highString = floorHighEdit.getText().toString();
            // A non-null parse result is required here, which keeps the unboxing of parseFloorHigh
            // below from receiving null.
            if (!isSupportedInput(highString)){
                return;
            }
            int floor = NumberUtils2.parseIntSafe(floorString);
            int high = FloorHighHelper.parseFloorHigh(highString);
            // Example: floor 12 and height 35 give 12 * 100 + 35 = 1235.
            value = floor * 100 + high;
        }
        writeValue(value);
    }

}
