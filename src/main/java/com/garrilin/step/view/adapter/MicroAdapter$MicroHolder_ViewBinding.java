/*
 * Assigns a MicroAdapter.MicroHolder's floor and micro text view fields from a row view and nulls
 * them on unbind, which may happen only once.
 */
package com.garrilin.step.view.adapter;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.garrilin.ytsmartopen.R;

public class MicroAdapter$MicroHolder_ViewBinding implements Unbinder {
  private MicroAdapter.MicroHolder target;

  @UiThread
  public MicroAdapter$MicroHolder_ViewBinding(MicroAdapter.MicroHolder target, View source) {
    this.target = target;

    target.tvFloor = Utils.findRequiredViewAsType(source, R.id.tv_floor, "field 'tvFloor'", TextView.class);
    // tvMicro is bound to the view with id tv_up, not to an id named after the field.
    target.tvMicro = Utils.findRequiredViewAsType(source, R.id.tv_up, "field 'tvMicro'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MicroAdapter.MicroHolder target = this.target;
    // Throws on a second unbind, because the first cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvFloor = null;
    target.tvMicro = null;
  }
}
