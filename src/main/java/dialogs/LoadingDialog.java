package dialogs;

import android.content.Context;
import android.widget.TextView;

import base.BaseDialog;

import com.garrilin.ytsmartopen.R;

/**
 * A spinner with a message, shown while a link or a task is under way.
 */
public class LoadingDialog extends BaseDialog {
    private final TextView messageView;

    public LoadingDialog(Context context) {
        super(context, 0);
        setCanceledOnTouchOutside(false);
        messageView = findViewById(R.id.loading_message);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.dialog_loading;
    }

    public void setMessage(String message) {
        messageView.setText(message);
    }
}
