/*
 * Connects ServicesFragment to its inflated layout for ButterKnife. The constructor looks up the
 * four view fields by ID and routes clicks on the start time, end time and read button to
 * onViewClick; unbind undoes all of it. ButterKnife.bind finds this class through its name. It
 * keeps references to the three clickable views so unbind can detach their listeners.
 */
package com.garrilin.step.ttoperator;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.qmuiteam.qmui.widget.QMUIEmptyView;
import com.garrilin.ytsmartopen.R;

public class ServicesFragment_ViewBinding implements Unbinder {
    private ServicesFragment target;

    private View startTimeView;
    private View endTimeView;
    private View btnReadView;

    @UiThread
    public ServicesFragment_ViewBinding(final ServicesFragment target, View source) {
        this.target = target;

        // A required lookup throws if the ID is missing or the view is of another type; the quoted
        // text names the member in that error.
        target.serviceFloor = Utils.findRequiredViewAsType(source, R.id.service_floor, "field 'serviceFloor'", TextView.class);
        View startTimeSource = Utils.findRequiredView(source, R.id.start_time, "field 'startTime' and method 'onViewClick'");
        target.startTime = Utils.castView(startTimeSource, R.id.start_time, "field 'startTime'", TextView.class);
        startTimeView = startTimeSource;
        // The debouncing listener drops a click that arrives before the previous one has been
        // handled, so a quick double tap runs onViewClick once.
        startTimeSource.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onViewClick(clicked);
            }
        });
        View endTimeSource = Utils.findRequiredView(source, R.id.end_time, "field 'endTime' and method 'onViewClick'");
        target.endTime = Utils.castView(endTimeSource, R.id.end_time, "field 'endTime'", TextView.class);
        endTimeView = endTimeSource;
        endTimeSource.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onViewClick(clicked);
            }
        });
        target.emptyView = Utils.findRequiredViewAsType(source, R.id.empty_view, "field 'emptyView'", QMUIEmptyView.class);
        // The read button has no field, only the click handler, so nothing is cast here.
        View btnReadSource = Utils.findRequiredView(source, R.id.btn_read, "method 'onViewClick'");
        btnReadView = btnReadSource;
        btnReadSource.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onViewClick(clicked);
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        ServicesFragment target = this.target;
        if(target != null) {
            // Clearing target first makes a second unbind take the else branch and throw.
            this.target = null;
            target.serviceFloor = null;
            target.startTime = null;
            target.endTime = null;
            target.emptyView = null;
            // Removing each listener drops the views' references to the fragment through target.
            startTimeView.setOnClickListener(null);
            startTimeView = null;
            endTimeView.setOnClickListener(null);
            endTimeView = null;
            btnReadView.setOnClickListener(null);
            btnReadView = null;
        } else {
            throw new IllegalStateException("Bindings already cleared.");
        }
    }


}
