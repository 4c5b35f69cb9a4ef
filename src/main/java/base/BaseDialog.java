package base;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Dialog whose content is the layout getLayoutResId names. The layout is set in the constructor,
 * so subclass constructors can look their views up at once.
 */
public abstract class BaseDialog extends Dialog {
    private View progressView;

    public BaseDialog(Context context, int themeResId) {
        super(context, themeResId);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(getLayoutResId());
    }

    public abstract int getLayoutResId();

    /** Lays a spinner over the content, e.g. while values are read from the controller. */
    public void showProgress() {
        if (progressView == null) {
            FrameLayout content = findViewById(android.R.id.content);
            progressView = new ProgressBar(getContext());
            content.addView(progressView, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
        progressView.setVisibility(View.VISIBLE);
    }

    public void hideProgress() {
        if (progressView != null) {
            progressView.setVisibility(View.GONE);
        }
    }
}
