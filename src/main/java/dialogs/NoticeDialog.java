package dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.garrilin.ytsmartopen.R;

/**
 * Notice with a title, a message and one confirm button; the confirm listener runs before the
 * dialog closes.
 */
public class NoticeDialog extends Dialog {

    private String title, message;
    private View.OnClickListener confirmListener;

    public NoticeDialog(Context context) {
        super(context, R.style.DialogTheme2);
        setCancelable(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_notice);
        ((TextView) findViewById(R.id.tv_title)).setText(title);
        ((TextView) findViewById(R.id.tv_message)).setText(message);
        findViewById(R.id.tv_positive).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (confirmListener != null) {
                    confirmListener.onClick(v);
                }
                dismiss();
            }
        });
    }

    public void setContent(String title, String message) {
        this.title = title;
        this.message = message;
    }

    public void setConfirmListener(View.OnClickListener listener) {
        this.confirmListener = listener;
    }
}
