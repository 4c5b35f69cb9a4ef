package dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.garrilin.ytsmartopen.R;

/**
 * Non-cancellable dialog with a spinner and a message, shown while a long task runs.
 */
public class LoadingDialog extends Dialog {

    private CharSequence message;
    private TextView messageView;

    public LoadingDialog(Context context) {
        super(context, R.style.DialogTheme2);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_loading);
        messageView = findViewById(R.id.tv_loading);
        messageView.setText(message);
    }

    public void setMessage(String message) {
        this.message = message;
        if (messageView != null) {
            messageView.setText(message);
        }
    }
}
