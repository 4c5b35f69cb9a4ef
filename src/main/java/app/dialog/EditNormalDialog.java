/*
 * Edits a single numeric parameter with a decimal precision and checks input against a minimum and
 * maximum. Each bound is either a fixed value on the variable or, when flagged as bound, read from
 * the device. bindVariable fills the factory default and unit labels, attaches a watcher and
 * starts loadRange. When either bound is flagged, loading runs as a chain: the minimum is resolved
 * first, the maximum only after the minimum's request completes, and the range text and progress
 * are updated on the main thread at the end. The watcher and onConfirm share validateValue, which
 * reads the minValue and maxValue fields that this chain fills. onConfirm converts the text to a
 * scaled integer using the precision and writes it.
 */
package app.dialog;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.garrilin.mnk.model.parameter.Variable;
import com.garrilin.mnk.tools.AppContext;
import com.garrilin.mnk.tools.NumberUtils2;
import com.garrilin.mnk.tools.ThreadUtils;
import com.garrilin.ytsmartopen.R;

import protocol.Frame;
import protocol.FrameReader;
import protocol.RequestCallback;

public class EditNormalDialog extends EditDialog {

    private TextView facValueText;
    private TextView rangeText;
    private EditText valueEdit;
    private TextView unitText;

    /**
     * Bounds as decimal numbers. They are written by loadRange, loadMinValue, loadMaxValue and the
     * device-read callbacks, and read by validateValue and updateRangeText.
     */
    private double minValue;
    private double maxValue;

    public EditNormalDialog(Context context) {
        this(context, 0);
    }

    public EditNormalDialog(Context context, int themeResId) {
        super(context, themeResId);
        // Views are looked up here in the constructor, so the fields are set before bindVariable
        // can use them.
        initViews();
    }

    /**
     * Read-only variables always pass. Otherwise the trimmed text must be non-empty, lie within
     * minValue..maxValue inclusive and have no more decimals than the precision allows. Each
     * failure sets its own error message, and a pass clears the error.
     */
    private boolean validateValue(String inputText) {
        if (!variable.isWriteable()) {
            return true;
        }
        inputText = inputText.trim();
        // Equal bounds reject every input without setting any error message.
        if (minValue == maxValue) {
            return false;
        }
        if (TextUtils.isEmpty(inputText)) {
            valueEdit.setError(getContext().getString(R.string.please_enter));
            return false;
        }
        double val = NumberUtils2.parseDoubleSafe(inputText);
        if (minValue > val || maxValue < val) {
            valueEdit.setError(getContext().getString(R.string.please_enter_in_range));
            return false;
        } else {
            if (!NumberUtils2.isScaleValid(inputText, variable.getPrecision())) {
                valueEdit.setError(getContext().getString(R.string.please_enter_in_precision));
                return false;
            } else {
                valueEdit.setError(null);
                return true;
            }
        }
    }

    @Override
    public int getLayoutResId() {
        return R.layout.dialog_edit_normal;
    }

    @Override
    public void initViews() {
        facValueText = findViewById(R.id.edit_normal_fac_value);
        rangeText = findViewById(R.id.edit_normal_range);
        valueEdit = findViewById(R.id.edit_normal_set_value);
        unitText = findViewById(R.id.edit_normal_unit);
    }

    @Override
    public void onValueLoaded() {
        // Shows the current value as text in the variable's precision.
        valueEdit.setText(variable.getPrecisionRawValue());
    }

    /**
     * When neither bound is flagged, both come straight from the variable and the range text is
     * set at once. Otherwise a progress indicator is shown and the chain through loadMinValue and
     * loadMaxValue runs; its last step hides the indicator.
     */
    private void loadRange() {
        if (!variable.getIsMinBinded() && !variable.getIsMaxBinded()) {
            minValue = NumberUtils2.parseDoubleSafe(variable.getMinimumValue());
            maxValue = NumberUtils2.parseDoubleSafe(variable.getMaximumValue());
            updateRangeText();
        } else {
            showProgress();
            loadMinValue();
        }
    }

    /**
     * Resolves minValue, then moves on to loadMaxValue. A fixed minimum goes there directly; a
     * bound one goes there from the request's onComplete.
     */
    private void loadMinValue() {
        if (!variable.getIsMinBinded()) {
            minValue = NumberUtils2.parseDoubleSafe(variable.getMinimumValue());
            loadMaxValue();
        } else {
            // the minimum is bound to another parameter, read it from the device
            Frame requestFrame = Frame.ofRead(NumberUtils2.parseIntSafe(variable.getMinimumValue()), 1);
            // The minimum string is parsed as the integer address to read, with a count of 1. The
            // integer in the reply is scaled by the variable's precision into minValue.
            AppContext.getDatabase().send(requestFrame.toBytes(), new RequestCallback() {
                @Override
                public void onResponse(Frame rsp) {
                    int result = FrameReader.readInt(rsp);
                    minValue = NumberUtils2.scaleToDouble(result, variable.getPrecision());
                }

                @Override
                public void onTimeout() {
                    // Timeouts and errors only show a toast, and minValue keeps whatever it held
                    // before.
                    showRangeLoadFailed(getContext().getString(R.string.device_break));
                }

                @Override
                public void onError(int reason) {
                    showRangeLoadFailed(errors.ErrorMessages.getMessage(getContext(), reason));
                }

                @Override
                public void onComplete() {
                    loadMaxValue();
                }
            });
        }
    }

    /**
     * Posts the toast to the main thread so the request callbacks can call it.
     */
    private void showRangeLoadFailed(final String text) {
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void loadMaxValue() {
        // Even this fixed-maximum path posts the UI update to the main thread, because
        // loadMaxValue can be entered from the minimum request's onComplete.
        if (!variable.getIsMaxBinded()) {
            maxValue = NumberUtils2.parseDoubleSafe(variable.getMaximumValue());
            ThreadUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    updateRangeText();
                    hideProgress();
                }
            });
        } else {
            // the maximum is bound to another parameter, read it from the device
            Frame requestFrame = Frame.ofRead(NumberUtils2.parseIntSafe(variable.getMaximumValue()), 1);
            // Same read as for the minimum, using the maximum string as the address and scaling
            // the reply into maxValue.
            AppContext.getDatabase().send(requestFrame.toBytes(), new RequestCallback() {
                @Override
                public void onResponse(Frame rsp) {
                    int result = FrameReader.readInt(rsp);
                    maxValue = NumberUtils2.scaleToDouble(result, variable.getPrecision());
                }

                @Override
                public void onTimeout() {
                    showRangeLoadFailed(getContext().getString(R.string.device_break));
                }

                @Override
                public void onError(int reason) {
                    showRangeLoadFailed(errors.ErrorMessages.getMessage(getContext(), reason));
                }

                // The range text and progress change only after the maximum request completes, so
                // both bounds appear together.
                @Override
                public void onComplete() {
                    ThreadUtils.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            updateRangeText();
                            hideProgress();
                        }
                    });
                }
            });
        }
    }

    /**
     * Builds "min unit - max unit", with each bound formatted to the variable's precision, and
     * places it inside the edit_normal_range string.
     */
    private void updateRangeText() {
        String rangeTip = getContext().getString(
                R.string.edit_normal_range,
                String.format(
                        "%s%s - %s%s",
                        NumberUtils2.formatScaled(minValue, variable.getPrecision()),
                        getUnitText(),
                        NumberUtils2.formatScaled(maxValue, variable.getPrecision()),
                        getUnitText()
                )
        );
        rangeText.setText(rangeTip);
    }

    @Override
    public void bindVariable(Variable variable) {
        super.bindVariable(variable);
        valueEdit.setEnabled(variable.isWriteable());
        valueEdit.addTextChangedListener(valueWatcher);

        String defaultValueText = getContext().getString(R.string.edit_normal_fac_value);
        // The unit is appended to the default value text, while unitText shows it beside the input
        // field.
        defaultValueText = String.format(defaultValueText, variable.getPrecisionRawDefaultValue() + getUnitText());
        facValueText.setText(defaultValueText);
        unitText.setText(getUnitText());

        // Range loading runs for read-only variables too, because it comes before the writable
        // check.
        loadRange();

        if (!variable.isWriteable()) {
            return;
        }

        // After a 100 ms delay, focuses the value field and asks the input method manager to show
        // the system keyboard for it.
        valueEdit.postDelayed(new Runnable() {
            @Override
            public void run() {
                valueEdit.requestFocus();
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(valueEdit, 0);
            }
        }, 100);
    }

    private final TextWatcher valueWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            validateValue(s.toString());
            // Moves the cursor to the end of the text after each change.
            valueEdit.setSelection(s.toString().length());
        }
    };

    @Override
    public void onConfirm(boolean isDefault) {
        int value;
        if (isDefault) {
            value = variable.getRawDefaultValue();
        } else {
            // validateValue trims its own copy of the text, so the conversion below trims again to
            // keep surrounding spaces out of toScaledInt.
            if (!validateValue(valueEdit.getText().toString())) {
                return;
            }
            value = NumberUtils2.toScaledInt(valueEdit.getText().toString().trim(), variable.getPrecision());
        }

        writeValue(value);
    }
}
