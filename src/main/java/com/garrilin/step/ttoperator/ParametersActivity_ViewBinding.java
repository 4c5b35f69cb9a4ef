/*
 * ButterKnife binding for ParametersActivity. It looks up the list and top bar by id, throwing if
 * either is missing, and stores them in the activity's fields. unbind clears them once and throws
 * IllegalStateException on a second call.
 */
package com.garrilin.step.ttoperator;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.qmuiteam.qmui.widget.QMUITopBarLayout;
import com.garrilin.ytsmartopen.R;

public class ParametersActivity_ViewBinding implements Unbinder {
    private ParametersActivity target;

    @UiThread
    public ParametersActivity_ViewBinding(ParametersActivity target, View source) {
        this.target = target;

        target.parameterRec = Utils.findRequiredViewAsType(source, R.id.parameters, "field 'parameterRec'", RecyclerView.class);
        target.barLayout = Utils.findRequiredViewAsType(source, R.id.top_bar, "field 'barLayout'", QMUITopBarLayout.class);
    }

    @UiThread
    public ParametersActivity_ViewBinding(ParametersActivity target) {
        // Searches the window's decor view, which contains the layout set by setContentView.
        this(target, target.getWindow().getDecorView());
    }

    @Override
    @CallSuper
    public void unbind() {
        ParametersActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Nulling target first makes a repeat call fail the check above.
        this.target = null;

        target.parameterRec = null;
        target.barLayout = null;
    }
}
