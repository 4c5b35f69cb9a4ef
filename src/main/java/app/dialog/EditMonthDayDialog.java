/*
 * Edits a parameter that packs two numbers into one integer as first * 100 + second. The fields
 * are labelled month and day when the variable's edit type is 8, and hour and minute otherwise.
 * bindVariable sets the labels and the factory default text, splits the current value into the two
 * fields, attaches a watcher per field and derives each field's bounds from the variable's minimum
 * and maximum. Each watcher re-validates its field after every change, setting or clearing that
 * field's error. onConfirm re-runs both checks and writes the packed value, or writes the raw
 * default.
 */
package app.dialog;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import com.garrilin.mnk.model.parameter.Variable;
import com.garrilin.mnk.tools.NumberUtils2;
import com.garrilin.ytsmartopen.R;

public class EditMonthDayDialog extends EditDialog {

    private TextView facValueText;
    private EditText value1Edit;
    private TextView name1Text;
    private EditText value2Edit;
    private TextView name2Text;

    /**
     * Bounds for the first part: the overall minimum and maximum divided by 100.
     */
    private int min1;
    private int max1;

    /**
     * Bounds for the second part: the last two digits, by remainder of 100, of the overall minimum
     * and maximum.
     */
    private int min2;
    private int max2;

    /**
     * Empty text and values outside min2..max2 set an error. A valid value clears any earlier
     * error, so the field stops showing one once it is corrected.
     */
    private boolean validateValue2(String inputText) {
        if (TextUtils.isEmpty(inputText)) {
            value2Edit.setError(getContext().getString(R.string.please_enter));
            return false;
        } else {
            int val = NumberUtils2.parseIntSafe(inputText);
            if (val < min2 || val > max2) {
                value2Edit.setError(getContext().getString(R.string.please_enter_in_range));
                return false;
            } else {
                value2Edit.setError(null);
                return true;
            }
        }
    }

    /**
     * Same rules as validateValue2, for the first field against min1..max1.
     */
    private boolean validateValue1(String inputText) {
        if (TextUtils.isEmpty(inputText)) {
            value1Edit.setError(getContext().getString(R.string.please_enter));
            return false;
        } else {
            int val = NumberUtils2.parseIntSafe(inputText);
            if (val < min1 || val > max1) {
                value1Edit.setError(getContext().getString(R.string.please_enter_in_range));
                return false;
            } else {
                value1Edit.setError(null);
                return true;
            }
        }
    }

    public EditMonthDayDialog(Context context) {
        this(context, 0);
    }

    public EditMonthDayDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.dialog_month_day;
    }

    @Override
    public void initViews() {
        facValueText = findViewById(R.id.md_facval);
        value1Edit = findViewById(R.id.md_value1);
        name1Text = findViewById(R.id.md_name1);
        value2Edit = findViewById(R.id.md_value2);
        name2Text = findViewById(R.id.md_name2);
    }

    @Override
    public void onValueLoaded() {
        // Splits by 100: a raw value of 1225 shows 12 in the first field and 25 in the second.
        value1Edit.setText(String.valueOf(variable.getRawValue() / 100));
        value2Edit.setText(String.valueOf(variable.getRawValue() % 100));
    }

    @Override
    public void bindVariable(Variable variable) {
        super.bindVariable(variable);
        final int editType = (int) variable.getEditType();

        if (headView != null){
            headView.setText(variable.getName());
        }

        // Read-only variables get disabled fields. This dialog requests no focus or keyboard in
        // either case.
        value1Edit.setEnabled(variable.isWriteable());
        value2Edit.setEnabled(variable.isWriteable());

        // edit type 8 is month/day, anything else hour/minute
        name1Text.setText(getContext().getString(editType == 8 ? R.string.edit_month : R.string.edit_hour));
        name2Text.setText(getContext().getString(editType == 8 ? R.string.edit_day : R.string.edit_min));

        String defaultValueText = getContext().getString(R.string.edit_normal_fac_value);
        defaultValueText = String.format(defaultValueText, variable.getPrecisionRawDefaultValue());
        facValueText.setText(defaultValueText);

        // Set before the watchers are added, so filling the fields here triggers no validation.
        value1Edit.setText(String.valueOf(variable.getRawValue() / 100));
        value2Edit.setText(String.valueOf(variable.getRawValue() % 100));

        value1Edit.addTextChangedListener(firstWatcher);
        value2Edit.addTextChangedListener(secondWatcher);

        // Each part is bounded on its own: a minimum of 101 and a maximum of 1231 give 1..12 for
        // the first field and 1..31 for the second.
        int minValue = NumberUtils2.parseIntSafe(variable.getMinimumValue());
        int maxValue = NumberUtils2.parseIntSafe(variable.getMaximumValue());

        min1 = minValue / 100;
        max1 = maxValue / 100;
        min2 = minValue % 100;
        max2 = maxValue % 100;
    }

    private final TextWatcher firstWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            validateValue1(s.toString());
        }
    };

    private final TextWatcher secondWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            validateValue2(s.toString());
        }
    };

    @Override
    protected void onConfirm(boolean isDefault) {
        int value;
        if (isDefault) {
            value = variable.getRawDefaultValue();
        } else {
            String val1String = value1Edit.getText().toString();
            String val2String = value2Edit.getText().toString();

            // The first field is checked first. A failure there returns before the second field is
            // checked.
            if (!validateValue1(val1String)) {
                return;
            }
            if (!validateValue2(val2String)) {
                return;
            }

            int val1= NumberUtils2.parseIntSafe(val1String);
            int val2= NumberUtils2.parseIntSafe(val2String);
            // Example: 12 and 25 give 12 * 100 + 25 = 1225.
            value = val1 * 100 + val2;
        }

        writeValue(value);
    }

}
