/*
 * Connects an ETimeFragment to views found under a source view. The constructor fills the switch
 * and both date label fields and routes clicks on the two date labels and the board enable view to
 * onViewClick through debouncing listeners. unbind clears these fields and listeners and can
 * succeed only once.
 */
package com.garrilin.step.ttoperator;

import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garrilin.ytsmartopen.R;

public class ETimeFragment_ViewBinding implements Unbinder {
  private ETimeFragment target;

  private View enableStartView;

  private View enableEndView;

  private View boardEnableView;

  @UiThread
  public ETimeFragment_ViewBinding(final ETimeFragment target, View source) {
    this.target = target;

    target.aSwitch = Utils.findRequiredViewAsType(source, R.id.ck_open, "field 'aSwitch'", Switch.class);
    View view;
    // The start date view is first required as a click target, then cast into the tvStartDate
    // field.
    view = Utils.findRequiredView(source, R.id.enable_start, "method 'onViewClick'");
    target.tvStartDate = Utils.castView(view, R.id.enable_start, "field 'tvStartDate'", TextView.class);
    enableStartView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.enable_end, "field 'tvEndDate' and method 'onViewClick'");
    target.tvEndDate = Utils.castView(view, R.id.enable_end, "field 'tvEndDate'", TextView.class);
    enableEndView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClick(p0);
      }
    });
    // The board enable view has no field and is kept only so unbind can remove its listener.
    view = Utils.findRequiredView(source, R.id.tv_board_enable, "method 'onViewClick'");
    boardEnableView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClick(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ETimeFragment target = this.target;
    // The first call nulls target, so a repeated unbind fails here.
    if (target == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }
    this.target = null;

    target.aSwitch = null;
    target.tvStartDate = null;
    target.tvEndDate = null;

    enableStartView.setOnClickListener(null);
    enableStartView = null;
    enableEndView.setOnClickListener(null);
    enableEndView = null;
    boardEnableView.setOnClickListener(null);
    boardEnableView = null;
  }
}
