/*
 * Base for the parameter edit dialogs. The constructor finds the shared header and tail views,
 * wires cancel to dismiss and the factory and confirm buttons to onConfirm(true) and
 * onConfirm(false), then lets the subclass build its views. bindVariable stores the variable; for
 * a read-only one it sends a one-item read frame whose response updates the raw value and calls
 * onValueLoaded, and each timeout retries after 100 ms while the dialog shows. writeValue shows
 * progress and writes through a lazily created ParameterWriter. It then switches the edit-part
 * panel to success, timeout or error on the main thread, and success dismisses the dialog after
 * one second.
 */
package app.dialog;

import android.content.Context;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.StringUtils;
import com.garrilin.mnk.model.parameter.Variable;
import com.garrilin.mnk.tools.AppContext;
import com.garrilin.mnk.tools.ThreadUtils;
import com.garrilin.ytsmartopen.R;

public abstract class EditDialog extends base.BaseDialog {
    /**
     * Created on the first write and reused for every later write from this dialog.
     */
    protected param.ParameterWriter writer;
    protected TextView headReadonlyView, headView, cancelButton, factoryValueView, ensureButton;
    protected LinearLayout tailLayout;
    protected Variable variable;
    /**
     * The read frame and callback are built on the first read and reused by every retry.
     */
    private protocol.RequestCallback readCallback;
    private byte[] requestBytes;
    /**
     * Value of the most recent write, resent by the retry button.
     */
    private int lastValue = 0;

    public EditDialog(Context context, int themeResId) {
        super(context, themeResId);
        // Tapping outside the dialog cancels it, the same as the cancel button.
        setCanceledOnTouchOutside(true);
        headReadonlyView = (TextView) findViewById(R.id.head_readonly);
        headView = (TextView) findViewById(R.id.head_tv);
        cancelButton = (TextView) findViewById(R.id.tail_cancle);
        factoryValueView = (TextView) findViewById(R.id.tail_factory_value);
        ensureButton = (TextView) findViewById(R.id.tail_ensure);
        tailLayout = (LinearLayout) findViewById(R.id.tail_lay);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        factoryValueView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onConfirm(true);
            }
        });
        ensureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onConfirm(false);
            }
        });

        // Runs inside this constructor, before the subclass constructor body and the subclass
        // field initializers, so an override must not depend on those fields.
        initViews();
    }

    protected abstract void initViews();

    public void bindVariable(Variable variable) {
        this.variable = variable;
        if (headView != null) {
            headView.setText(variable.getName());
        }
        // Read-only variables get the read-only header and lose the cancel, factory and confirm
        // buttons.
        headReadonlyView.setVisibility(variable.isWriteable() ? View.GONE : View.VISIBLE);
        tailLayout.setVisibility(variable.isWriteable() ? View.VISIBLE : View.GONE);

        // Read-only variables are read from the device instead of edited
        if (!variable.isWriteable()) {
            requestRead();
        }
    }

    public void onValueLoaded() {
    }

    /**
     * Retries stop once the dialog is dismissed; otherwise the next read is sent after 100 ms.
     */
    private void scheduleRefresh() {
        if (!isShowing()) {
            return;
        }
        headReadonlyView.postDelayed(new Runnable() {
            @Override
            public void run() {
                requestRead();
            }
        }, 100);
    }

    private void requestRead() {
        if (variable == null) {
            return;
        }
        prepareCallbacks();
        // The same cached frame bytes and callback are sent on every read.
        AppContext.getDatabase().send(requestBytes, readCallback);
    }

    private void prepareCallbacks() {
        if (variable == null) {
            return;
        }
        if (requestBytes == null) {
            // Reads one item starting at the variable's address.
            requestBytes = protocol.Frame.ofRead((int) variable.getAddress(), 1).toBytes();
        }
        if (readCallback == null) {
            readCallback = new protocol.RequestCallback() {
                @Override
                public void onResponse(protocol.Frame frame) {
                    // The device value is stored in the variable before the subclass hook runs, so
                    // onValueLoaded sees it.
                    variable.setRawValue(protocol.FrameReader.readInt(frame));
                    onValueLoaded();
                }

                @Override
                public void onSent() {

                }

                @Override
                public void onError(int errorCode) {

                }

                @Override
                public void onTimeout() {
                    // Retry the read while the dialog is still showing
                    scheduleRefresh();
                }
            };
        }
    }

    protected void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Nothing is done when no input method is active or the window has no token yet.
        if (!imm.isActive()) {
            return;
        }

        IBinder windowToken = getWindow().peekDecorView().getWindowToken();
        if (windowToken == null) {
            return;
        }
        imm.hideSoftInputFromWindow(windowToken, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public void showKeyboard() {
        // The custom keyboard area and the progress/result panel are shown one at a time;
        // getEditPartLayout reverses this.
        findViewById(R.id.keyboard_wrap).setVisibility(View.VISIBLE);
        FrameLayout editPartLayout = findViewById(R.id.layout_edit_part);
        if (editPartLayout != null) {
            editPartLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Inflates the progress/result panel into the content view on first use; later calls make the
     * existing panel visible again.
     */
    private FrameLayout getEditPartLayout() {
        findViewById(R.id.keyboard_wrap).setVisibility(View.GONE);
        FrameLayout editPartLayout = findViewById(R.id.layout_edit_part);
        if (editPartLayout == null) {
            FrameLayout content = findViewById(android.R.id.content);
            LayoutInflater.from(getContext()).inflate(R.layout.item_edit_part, content);
            editPartLayout = findViewById(R.id.layout_edit_part);
        } else {
            editPartLayout.setVisibility(View.VISIBLE);
        }

        return editPartLayout;
    }

    public void showPreparing() {
        View layout = getEditPartLayout();
        layout.findViewById(R.id.layout_edit_success).setVisibility(View.GONE);
        layout.findViewById(R.id.layout_edit_failed).setVisibility(View.GONE);
        layout.findViewById(R.id.layout_edit_prepare).setVisibility(View.VISIBLE);
        TextView textView = layout.findViewById(R.id.text_edit_prepare);
        // Same panel as showPrepare, differing only in the status text.
        textView.setText(R.string.edit_write_setting);
    }

    public void showPrepare() {
        View layout = getEditPartLayout();
        layout.findViewById(R.id.layout_edit_success).setVisibility(View.GONE);
        layout.findViewById(R.id.layout_edit_failed).setVisibility(View.GONE);
        layout.findViewById(R.id.layout_edit_prepare).setVisibility(View.VISIBLE);
        TextView textView = layout.findViewById(R.id.text_edit_prepare);
        textView.setText(R.string.edit_write_prepare);
    }

    public void showError(int errCode) {
        String errMessage = errors.ErrorMessages.getMessage(getContext(), errCode);
        // Puts the error message above its code, e.g. "message" then "(5)" on the next line.
        String errText = StringUtils.format("%s\n(%d)", errMessage, errCode);
        showErrorText(errText);
    }

    private void showErrorText(String text) {
        View layout = getEditPartLayout();
        layout.findViewById(R.id.layout_edit_success).setVisibility(View.GONE);
        layout.findViewById(R.id.layout_edit_failed).setVisibility(View.VISIBLE);
        layout.findViewById(R.id.layout_edit_prepare).setVisibility(View.GONE);
        TextView errorText = layout.findViewById(R.id.text_edit_error);
        errorText.setText(text);
        View write_cancel = layout.findViewById(R.id.write_cancel);
        // Listeners are set again each time an error is shown, replacing earlier ones.
        write_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        View write_retry = layout.findViewById(R.id.write_retry);
        write_retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retry resends the last value for the same variable.
                writeValue(lastValue);
            }
        });
    }

    public void showTimeout() {
        String text = getContext().getString(R.string.edit_write_timeout);
        showErrorText(text);
    }

    public void showSuccess() {
        View layout = getEditPartLayout();
        layout.findViewById(R.id.layout_edit_success).setVisibility(View.VISIBLE);
        layout.findViewById(R.id.layout_edit_failed).setVisibility(View.GONE);
        layout.findViewById(R.id.layout_edit_prepare).setVisibility(View.GONE);
        // Leaves the success panel visible for one second before closing.
        tailLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        }, 1000);
    }

    protected String getUnitText() {
        String unit = variable.getUnit();
        if (TextUtils.isEmpty(unit)) {
            // A missing unit still yields a single space, so callers can append the result
            // unconditionally.
            unit = "";
        }
        return " " + unit;
    }

    protected abstract void onConfirm(boolean factoryValue);

    protected void writeValue(int value) {
        LogUtils.d(value);
        // UI changes are posted to the main thread, so writeValue itself may be called from any
        // thread.
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                hideKeyboard();
                showPreparing();
            }
        });

        if (writer == null) {
            AppContext instance = AppContext.getInstance();
            writer = new param.ParameterWriter(instance.label, AppContext.getDatabase(), instance.currentUser.getUser(), instance.dataStore);
        }

        // Stored before the write starts so that the retry button repeats exactly this value.
        lastValue = value;
        writer.write(variable, value, new param.WriteCallback() {
            @Override
            public void onSuccess() {
                // Writer callbacks may arrive off the main thread, so each result is posted back
                // before the views are touched.
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        showSuccess();
                    }
                });
            }

            @Override
            public void onTimeout() {
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        showTimeout();
                    }
                });
            }

            @Override
            public void onError(int code) {
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        showError(code);
                    }
                });
            }
        });
    }
}
