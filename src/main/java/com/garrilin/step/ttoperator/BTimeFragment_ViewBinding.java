/*
 * Binds BTimeFragment's tvTime from the layout and routes its clicks to onViewClick through a
 * debouncing listener. unbind() clears the field and the listener again.
 */
package com.garrilin.step.ttoperator;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garrilin.ytsmartopen.R;

public class BTimeFragment_ViewBinding implements Unbinder {
  private BTimeFragment target;

  private View tvTimeView;

  @UiThread
  public BTimeFragment_ViewBinding(BTimeFragment target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.tv_time, "field 'tvTime' and method 'onViewClick'");
    target.tvTime = Utils.castView(view, R.id.tv_time, "field 'tvTime'", TextView.class);
    // Kept so that unbind can remove the click listener from the same view.
    tvTimeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClick(v);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    BTimeFragment target = this.target;
    // A second unbind throws, because target is nulled on the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvTime = null;

    tvTimeView.setOnClickListener(null);
    tvTimeView = null;
  }
}
