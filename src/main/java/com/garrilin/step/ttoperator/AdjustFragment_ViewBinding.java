/*
 * Connects AdjustFragment's annotated fields to the views in its layout and sends clicks on
 * btn_read and btn_write to onViewClick through debouncing listeners. unbind must be called only
 * once: it nulls the fields and removes both listeners, and a second call throws
 * IllegalStateException.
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

import com.qmuiteam.qmui.widget.QMUIEmptyView;
import com.garrilin.ytsmartopen.R;

public class AdjustFragment_ViewBinding implements Unbinder {
  private AdjustFragment target;

  /**
   * Held only so unbind can remove their click listeners.
   */
  private View writeClickView;
  private View readClickView;

  @UiThread
  public AdjustFragment_ViewBinding(final AdjustFragment target, View source) {
    this.target = target;

    target.tvAdjustFloor = Utils.findRequiredViewAsType(source, R.id.adust_floor, "field 'tvAdjustFloor'", TextView.class);
    target.adDownValue = Utils.findRequiredViewAsType(source, R.id.adjust_value, "field 'adDownValue'", EditText.class);
    target.adUpValue = Utils.findRequiredViewAsType(source, R.id.ad_up, "field 'adUpValue'", EditText.class);
    target.emptyView = Utils.findRequiredViewAsType(source, R.id.empty_view, "field 'emptyView'", QMUIEmptyView.class);
    View view;
    // The write button is both the tvWrite field and a click source, so one lookup serves both.
    view = Utils.findRequiredView(source, R.id.btn_write, "field 'tvWrite' and method 'onViewClick'");
    target.tvWrite = Utils.castView(view, R.id.btn_write, "field 'tvWrite'", TextView.class);
    writeClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_read, "method 'onViewClick'");
    readClickView = view;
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
    AdjustFragment target = this.target;
    // target is cleared first, so it doubles as the flag that the bindings are already gone.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvAdjustFloor = null;
    target.adDownValue = null;
    target.adUpValue = null;
    target.emptyView = null;
    target.tvWrite = null;

    writeClickView.setOnClickListener(null);
    writeClickView = null;
    readClickView.setOnClickListener(null);
    readClickView = null;
  }
}
