package dialog;

import android.content.Context;
import android.view.View;

import com.garrilin.smart.widget.DialogInfo;

/**
 * Message dialog with a positive button and, when a negative text is given, a negative one.
 */
public abstract class AlertDialogs {

    public interface DialogCallback {
        void clickPositive();

        void clickNegative();
    }

    public static void show(Context context, String message, String positive, String negative,
                            final DialogCallback callback) {
        DialogInfo dialog = new DialogInfo.DialogInfoBuilder(context)
                .setMessage(message)
                .setPositiveButton(positive)
                .setNegativeButton(negative)
                .setListener(new DialogInfo.OnButtonClickListener() {
                    @Override
                    public void clickNegative(View tv) {
                        if (callback != null) {
                            callback.clickNegative();
                        }
                    }

                    @Override
                    public void clickPositive(View tv) {
                        if (callback != null) {
                            callback.clickPositive();
                        }
                    }
                }).create();
        dialog.show();
        dialog.applyWindowLayout(context);
    }
}
