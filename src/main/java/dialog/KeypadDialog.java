package dialog;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import base.BaseDialog;

import com.garrilin.mnk.tools.NumberUtils2;
import com.garrilin.ytsmartopen.R;

/**
 * Asks for a number (a group password). Confirm closes the dialog and hands the number on; an
 * empty entry is not accepted.
 */
public class KeypadDialog extends BaseDialog {

    public interface OnConfirmListener {
        void onConfirm(int value);
    }

    private final EditText input;
    private OnConfirmListener listener;

    public KeypadDialog(Context context) {
        super(context, 0);
        input = findViewById(R.id.keypad_input);
        findViewById(R.id.keypad_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        findViewById(R.id.keypad_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = input.getText().toString().trim();
                if (TextUtils.isEmpty(text)) {
                    input.setError(getContext().getString(R.string.please_enter));
                    return;
                }
                dismiss();
                if (listener != null) {
                    listener.onConfirm(NumberUtils2.parseIntSafe(text));
                }
            }
        });
    }

    @Override
    public int getLayoutResId() {
        return R.layout.dialog_keypad;
    }

    public void setOnConfirmListener(OnConfirmListener listener) {
        this.listener = listener;
    }
}
