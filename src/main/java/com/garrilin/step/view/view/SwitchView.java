package com.garrilin.step.view.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.SwitchCompat;

/**
 * A switch that tells its listener only of changes the user makes by tapping it, not of those the
 * code sets.
 */
public class SwitchView extends SwitchCompat {

    public interface OnClickCheckedListener {
        void onClickChecked();
    }

    private OnClickCheckedListener listener;

    public SwitchView(Context context) {
        super(context);
    }

    public SwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnClickCheckedListener(OnClickCheckedListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        if (listener != null) {
            listener.onClickChecked();
        }
        return handled;
    }
}
