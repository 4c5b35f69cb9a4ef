package dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.garrilin.ytsmartopen.R;

/**
 * Waiting dialog with a message and a cancel button; callers keep it and cancel() it when the
 * work is done.
 */
public abstract class MessageDialog {

    public interface CancelListener {
        void clickNegative();
    }

    public static AlertDialog show(Context context, CharSequence message, final CancelListener listener) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setMessage(message)
                .setCancelable(false)
                .setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.clickNegative();
                        }
                    }
                })
                .create();
        dialog.show();
        return dialog;
    }
}
