/*
 * Edits a parameter whose raw value packs a left and a right integer into one number, written as
 * left * 1000 + right. bindVariable enables the fields only for writable variables. It splits the
 * current value into the two fields and derives per-part bounds from the variable's minimum and
 * maximum. It then attaches one watcher per field that re-validates that field after each change.
 * onValueLoaded refreshes both fields from the raw value. onConfirm checks each part against its
 * own bounds and writes the packed value, or writes the raw default.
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
import com.garrilin.mnk.tools.NumberUtils2;
import com.garrilin.ytsmartopen.R;

public class EditLevelingDialog extends EditDialog {

    private TextView facValueText;
    private EditText left;
    private EditText right;

    /**
     * Per-part bounds, set in bindVariable from the variable's overall minimum and maximum.
     * validateLeft and validateRight compare against them, so they must be set before any text is
     * validated.
     */
    private int mLeftMinScale;
    private int mLeftMaxScale;
    private int mRightMinScale;
    private int mRightMaxScale;

    /**
     * Empty text gets the "please enter" error and an out-of-range number gets the range error;
     * both return false. A value inside mLeftMinScale..mLeftMaxScale, bounds included, returns
     * true.
     */
    private boolean validateLeft(String inputText) {
        if (TextUtils.isEmpty(inputText)) {
            left.setError(getContext().getString(R.string.please_enter));
            return false;
        } else {
            int val = NumberUtils2.parseIntSafe(inputText);
            if (val < mLeftMinScale || val > mLeftMaxScale) {
                left.setError(getContext().getString(R.string.please_enter_in_range));
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Same rules as validateLeft, applied to the right field against
     * mRightMinScale..mRightMaxScale.
     */
    private boolean validateRight(String inputText) {
        if (TextUtils.isEmpty(inputText)) {
            right.setError(getContext().getString(R.string.please_enter));
            return false;
        } else {
            int val = NumberUtils2.parseIntSafe(inputText);
            if (val < mRightMinScale || val > mRightMaxScale) {
                right.setError(getContext().getString(R.string.please_enter_in_range));
                return false;
            } else {
                return true;
            }
        }
    }

    public EditLevelingDialog(Context context) {
        this(context, 0);
    }

    public EditLevelingDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.dialog_edit_leveling;
    }

    @Override
    public void initViews() {
        facValueText = findViewById(R.id.edit_leveling_fac_value);
        left = findViewById(R.id.edit_leveling_left);
        right = findViewById(R.id.edit_leveling_right);
    }

    @Override
    public void onValueLoaded() {
        // The left part is the raw value divided by 1000 and the right part is the remainder by
        // 100; for 3045 this gives 3 and 45.
        left.setText(String.valueOf(variable.getRawValue() / 1000));
        right.setText(String.valueOf(variable.getRawValue() % 100));
    }

    @Override
    public void bindVariable(Variable variable) {
        super.bindVariable(variable);

        if (headView != null){
            headView.setText(variable.getName());
        }

        // Read-only variables get disabled fields and later return before the focus step.
        left.setEnabled(variable.isWriteable());
        right.setEnabled(variable.isWriteable());

        String defaultValueText = getContext().getString(R.string.edit_normal_fac_value);
        defaultValueText = String.format(defaultValueText, variable.getPrecisionRawDefaultValue());
        facValueText.setText(defaultValueText);

        // Text is set before the watchers are attached, so these initial values are not validated.
        left.setText(String.valueOf(variable.getRawValue() / 1000));
        right.setText(String.valueOf(variable.getRawValue() % 100));

        left.addTextChangedListener(leftWatcher);
        right.addTextChangedListener(rightWatcher);

        // Bounds are split the same way as the value: a minimum of 1000 and a maximum of 9099 give
        // left 1..9 and right 0..99.
        int minValue = NumberUtils2.parseIntSafe(variable.getMinimumValue());
        int maxValue = NumberUtils2.parseIntSafe(variable.getMaximumValue());

        mLeftMinScale = minValue / 1000;
        mLeftMaxScale = maxValue / 1000;
        mRightMinScale = minValue % 100;
        mRightMaxScale = maxValue % 100;

        if (!variable.isWriteable()) {
            return;
        }

        // After a 100 ms delay, focuses the left field and asks the input method manager to show
        // the system keyboard for it.
        left.postDelayed(new Runnable() {
            @Override
            public void run() {
                left.requestFocus();
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(left, 0);
            }
        }, 100);

    }

    final private TextWatcher leftWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            validateLeft(s.toString());
        }
    };

    final private TextWatcher rightWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            validateRight(s.toString());
        }
    };

    @Override
    protected void onConfirm(boolean isDefault) {
        int value;
        if (isDefault) {
            value = variable.getRawDefaultValue();
        } else {
            String leftString = left.getText().toString();
            String rightString = right.getText().toString();
            // Left is checked first. If it fails, the method returns before the right field is
            // checked, so only the left error appears.
            if (!validateLeft(leftString)) {
                return;
            }
            if (!validateRight(rightString)) {
                return;
            }

            int leftValue = NumberUtils2.parseIntSafe(leftString);
            int rightValue = NumberUtils2.parseIntSafe(rightString);
            // Example: left 3 and right 45 give 3 * 1000 + 45 = 3045.
            value = leftValue * 1000 + rightValue;
        }
        writeValue(value);
    }
}
