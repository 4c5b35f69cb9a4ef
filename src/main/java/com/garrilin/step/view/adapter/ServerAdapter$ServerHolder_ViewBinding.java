/*
 * Binds the three time-row text views of a ServerAdapter.ServerHolder from an inflated item view,
 * then clears them again on unbind. The constructor looks each view up by id and type and fails if
 * one is missing. unbind nulls the holder's fields and the stored target.
 */
package com.garrilin.step.view.adapter;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.garrilin.ytsmartopen.R;

public class ServerAdapter$ServerHolder_ViewBinding implements Unbinder {
  private ServerAdapter.ServerHolder target;

  @UiThread
  public ServerAdapter$ServerHolder_ViewBinding(ServerAdapter.ServerHolder target, View source) {
    this.target = target;

    target.tvFloor = Utils.findRequiredViewAsType(source, R.id.tv_floor, "field 'tvFloor'", TextView.class);
    target.tvStart = Utils.findRequiredViewAsType(source, R.id.tv_start, "field 'tvStart'", TextView.class);
    target.tvEnd = Utils.findRequiredViewAsType(source, R.id.tv_end, "field 'tvEnd'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ServerAdapter.ServerHolder target = this.target;
    // A second unbind finds the target already null and throws, so each binding can be cleared
    // only once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvFloor = null;
    target.tvStart = null;
    target.tvEnd = null;
  }
}
