package dialogs;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import base.BaseDialog;

import com.garrilin.ytsmartopen.R;

/**
 * A title, a message and one confirm button, which closes the dialog and then runs its listener.
 */
public class NoticeDialog extends BaseDialog {
    private final TextView titleView;
    private final TextView messageView;
    private View.OnClickListener confirmListener;

    public NoticeDialog(Context context) {
        super(context, 0);
        setCancelable(false);
        titleView = findViewById(R.id.notice_title);
        messageView = findViewById(R.id.notice_message);
        findViewById(R.id.notice_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (confirmListener != null) {
                    confirmListener.onClick(v);
                }
            }
        });
    }

    @Override
    public int getLayoutResId() {
        return R.layout.dialog_notice;
    }

    public void setContent(String title, String message) {
        titleView.setText(title);
        messageView.setText(message);
    }

    public void setConfirmListener(View.OnClickListener listener) {
        this.confirmListener = listener;
    }
}
