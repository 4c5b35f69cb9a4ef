/*
 * Fills a FloorAdapter.FloorHolder's two text view fields from a row view and clears them on
 * unbind; ButterKnife.bind in FloorHolder locates this class by its name.
 */
package com.garrilin.step.view.adapter;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.garrilin.ytsmartopen.R;

public class FloorAdapter$FloorHolder_ViewBinding implements Unbinder {
    private FloorAdapter.FloorHolder target;

    @UiThread
    public FloorAdapter$FloorHolder_ViewBinding(FloorAdapter.FloorHolder target, View source) {
        this.target = target;

        // Fails when a view with the id is missing or not a TextView; the quoted text names the
        // field in that error.
        target.tvRealFloor = Utils.findRequiredViewAsType(source, R.id.tv_real_floor, "field 'tvRealFloor'", TextView.class);
        target.tvDisplay = Utils.findRequiredViewAsType(source, R.id.tv_display, "field 'tvDisplay'", TextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        FloorAdapter.FloorHolder target = this.target;
        // A second unbind throws, since target is set to null on the first.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.tvRealFloor = null;
        target.tvDisplay = null;
    }
}
