/*
 * Edit dialog for a floor value. It shows the factory value and the current value as codes through
 * FloorFormat, together with the current value's display text. The new value is typed into an
 * EditText through a custom keyboard. Every text change is checked with FloorFormat.parse, and
 * input it cannot parse is flagged on the field; confirm writes the parsed value or the factory
 * default.
 */
package app.dialog;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import com.garrilin.mnk.model.parameter.Variable;
import com.garrilin.mnk.tools.CustomKeyboard;
import com.garrilin.ytsmartopen.R;

public class FloorEditDialog extends EditDialog {

    private EditText expShowInput;
    private TextView facValueView;
    private TextView valueView;
    private TextView showView;
    private CustomKeyboard keyboardHelper;

    /**
     * Validates the whole text after each edit so an error shows as soon as it is typed.
     */
    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            validateInput(s.toString());
        }

    };

    public FloorEditDialog(Context context) {
        this(context, 0);
    }

    public FloorEditDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.dialog_edit_floor;
    }

    /**
     * Also closes the custom keyboard, which writeValue reaches through hideKeyboard before
     * showing progress.
     */
    @Override
    protected void hideKeyboard() {
        super.hideKeyboard();
        if (keyboardHelper.isShowing()) {
            keyboardHelper.hide();
        }
    }

    @Override
    protected void initViews() {
        facValueView = (TextView) findViewById(R.id.edit_floor_fac_value);
        valueView = (TextView) findViewById(R.id.edit_floor_value);
        showView = (TextView) findViewById(R.id.edit_floor_show);
        expShowInput = (EditText) findViewById(R.id.edit_floor_expshow);
        // The custom keyboard is tied to the input field and this dialog's window.
        keyboardHelper = FloorFormat.createKeyboard(getContext(), getWindow(), expShowInput);
    }

    @Override
    public void onBackPressed() {
        // The first back press closes the custom keyboard; only when it is closed does back
        // dismiss the dialog.
        if (keyboardHelper.isShowing()) {
            keyboardHelper.hide();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void bindVariable(Variable variable) {
        super.bindVariable(variable);
        if (headView != null) {
            headView.setText(variable.getName());
        }
        facValueView.setText(getContext().getString(R.string.edit_normal_fac_value,
                FloorFormat.formatCode(variable.getRawDefaultValue())));

        valueView.setText(getContext().getString(R.string.edit_value,
                FloorFormat.formatCode(variable.getRawValue())));
        showView.setText(getContext().getString(R.string.edit_show,
                FloorFormat.formatShow(variable.getRawValue())));
        expShowInput.addTextChangedListener(textWatcher);

        // Read-only variables keep the keyboard closed, since their value cannot be written.
        if (!variable.isWriteable()) {
            return;
        }
        keyboardHelper.show();
    }

    @Override
    protected void onConfirm(boolean factoryValue) {
        int rawValue;
        if (factoryValue) {
            rawValue = variable.getRawDefaultValue();
        } else {
            String inputText = expShowInput.getText().toString();
            // Unparsable input leaves the error on the field and writes nothing.
            if (!validateInput(inputText)) {
                return;
            }
            // parse cannot return null here because validateInput has just accepted the same text,
            // so the unboxing to int is safe from a null.
            rawValue = FloorFormat.parse(inputText);
        }
        writeValue(rawValue);
    }

    private boolean validateInput(String inputText) {
        // A null result means the text cannot be turned into a floor code.
        Integer output = FloorFormat.parse(inputText);
        if (output == null) {
            expShowInput.setError(getContext().getString(R.string.unsupported_chars));
            return false;
        }
        return true;
    }
}
