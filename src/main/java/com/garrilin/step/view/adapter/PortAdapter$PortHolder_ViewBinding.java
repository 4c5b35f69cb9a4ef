/*
 * Binds the six text views of a PortAdapter.PortHolder, for description, value, minus, add, read
 * and write, from a port row, and nulls them on unbind; a second unbind throws
 * IllegalStateException.
 */
package com.garrilin.step.view.adapter;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.garrilin.ytsmartopen.R;

public class PortAdapter$PortHolder_ViewBinding implements Unbinder {
  private PortAdapter.PortHolder target;

  @UiThread
  public PortAdapter$PortHolder_ViewBinding(PortAdapter.PortHolder target, View source) {
    this.target = target;

    // Each lookup fails if the view is missing or is not a TextView.
    target.tvDesc = Utils.findRequiredViewAsType(source, R.id.desc, "field 'tvDesc'", TextView.class);
    target.tvValue = Utils.findRequiredViewAsType(source, R.id.value, "field 'tvValue'", TextView.class);
    target.tvMinus = Utils.findRequiredViewAsType(source, R.id.minus, "field 'tvMinus'", TextView.class);
    // The add view's id comes from the QMUI library's R class, so the row layout must use that id
    // for the lookup to succeed.
    target.tvAdd = Utils.findRequiredViewAsType(source, com.qmuiteam.qmui.R.id.add, "field 'tvAdd'", TextView.class);
    target.tvRed = Utils.findRequiredViewAsType(source, R.id.tv_red, "field 'tvRed'", TextView.class);
    target.tvWrite = Utils.findRequiredViewAsType(source, R.id.tv_write, "field 'tvWrite'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PortAdapter.PortHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvDesc = null;
    target.tvValue = null;
    target.tvMinus = null;
    target.tvAdd = null;
    target.tvRed = null;
    target.tvWrite = null;
  }
}
