package dialogs;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import base.BaseDialog;

import com.garrilin.ytsmartopen.R;

/**
 * A question with a negative and a positive button. Each button closes the dialog, then runs its
 * listener.
 */
public class ConfirmDialog extends BaseDialog {
    private final TextView titleView;
    private final TextView messageView;
    private final TextView negativeButton;
    private final TextView positiveButton;
    private View.OnClickListener negativeListener;
    private View.OnClickListener positiveListener;

    public ConfirmDialog(Context context) {
        super(context, 0);
        setCancelable(false);
        titleView = findViewById(R.id.confirm_title);
        messageView = findViewById(R.id.confirm_message);
        negativeButton = findViewById(R.id.confirm_negative);
        positiveButton = findViewById(R.id.confirm_positive);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (negativeListener != null) {
                    negativeListener.onClick(v);
                }
            }
        });
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (positiveListener != null) {
                    positiveListener.onClick(v);
                }
            }
        });
    }

    @Override
    public int getLayoutResId() {
        return R.layout.dialog_confirm;
    }

    public void setTexts(String title, String positiveText, String negativeText) {
        titleView.setText(title);
        positiveButton.setText(positiveText);
        negativeButton.setText(negativeText);
    }

    public void setMessage(String message) {
        messageView.setText(message);
    }

    public void setNegativeListener(View.OnClickListener listener) {
        this.negativeListener = listener;
    }

    public void setPositiveListener(View.OnClickListener listener) {
        this.positiveListener = listener;
    }
}
