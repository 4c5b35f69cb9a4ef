package dialogs;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import base.BaseDialog;

import callback.ElevNoInputCallback;

import com.garrilin.mnk.controller.ConnectionController;
import com.garrilin.mnk.tools.AppContext;
import com.garrilin.mnk.tools.ThreadUtils;
import com.garrilin.ytsmartopen.R;

import java.nio.charset.StandardCharsets;

import frame.FrameWriter;
import frame.WriteCallback;

/**
 * Asks for the elevator number of a controller that holds none and writes it to the controller's
 * number registers (8 ASCII bytes, padded with 0). The callback runs on the main thread.
 */
public class ElevNoDialog extends BaseDialog {
    private static final int NUMBER_BYTES = 8;

    private final EditText input;
    private ElevNoInputCallback callback;

    public ElevNoDialog(Context context) {
        super(context, 0);
        setCancelable(false);
        input = findViewById(R.id.elev_no_input);
        findViewById(R.id.elev_no_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (callback != null) {
                    callback.onFailure();
                }
            }
        });
        findViewById(R.id.elev_no_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String number = input.getText().toString().trim();
                if (TextUtils.isEmpty(number) || number.length() > NUMBER_BYTES) {
                    input.setError(getContext().getString(R.string.please_enter));
                    return;
                }
                writeNumber(number);
            }
        });
    }

    @Override
    public int getLayoutResId() {
        return R.layout.dialog_elev_no;
    }

    public void setCallback(ElevNoInputCallback callback) {
        this.callback = callback;
    }

    private void writeNumber(String number) {
        showProgress();
        byte[] data = new byte[NUMBER_BYTES];
        byte[] ascii = number.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(ascii, 0, data, 0, ascii.length);
        final boolean[] written = {false};
        FrameWriter.write(AppContext.getDatabase(), ConnectionController.MFG_ADDRESS, NUMBER_BYTES / 2, data,
                new WriteCallback() {
                    @Override
                    public void onSuccess(int address) {
                        written[0] = true;
                    }

                    @Override
                    public void onError(int address, int errorCode) {
                    }

                    @Override
                    public void onTimeout(int address) {
                    }

                    @Override
                    public void onComplete() {
                        ThreadUtils.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                hideProgress();
                                dismiss();
                                if (callback == null) {
                                    return;
                                }
                                if (written[0]) {
                                    callback.onSuccess();
                                } else {
                                    callback.onFailure();
                                }
                            }
                        });
                    }
                });
    }
}
