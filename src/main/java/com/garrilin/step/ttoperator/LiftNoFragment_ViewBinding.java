/*
 * Wires a LiftNoFragment's views from an inflated layout. It stores the lift-number EditText and
 * the write button in the fragment's fields. Clicks on both the write and the read button go to
 * the fragment's one onViewClick handler, which must tell them apart by the view it is given. The
 * two button views are kept here only so that unbind can detach their listeners.
 */
package com.garrilin.step.ttoperator;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garrilin.ytsmartopen.R;

public class LiftNoFragment_ViewBinding implements Unbinder {
  private LiftNoFragment target;

  private View writeButtonView;
  private View readButtonView;

  @UiThread
  public LiftNoFragment_ViewBinding(LiftNoFragment target, View source) {
    this.target = target;

    View view;
    target.editLiftNo = Utils.findRequiredViewAsType(source, R.id.edit_lift, "field 'editLiftNo'", EditText.class);
    view = Utils.findRequiredView(source, R.id.btn_write, "field 'tvWrite' and method 'onViewClick'");
    target.tvWrite = Utils.castView(view, R.id.btn_write, "field 'tvWrite'", TextView.class);
    writeButtonView = view;
    // ButterKnife's debouncing listener ignores repeat clicks posted before the first one has been
    // handled, so a fast double tap calls onViewClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_read, "method 'onViewClick'");
    readButtonView = view;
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
    LiftNoFragment target = this.target;
    // Clearing target first makes a second unbind fail at once with a clear message.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.editLiftNo = null;
    target.tvWrite = null;

    writeButtonView.setOnClickListener(null);
    writeButtonView = null;
    readButtonView.setOnClickListener(null);
    readButtonView = null;
  }
}
