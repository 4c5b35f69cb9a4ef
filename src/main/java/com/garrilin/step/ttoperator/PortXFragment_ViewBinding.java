/*
 * Binds the three view fields of PortXFragment to views found by id in the inflated layout, and
 * clears them again on unbind. The constructor fails if a view is missing or has a different type.
 */
package com.garrilin.step.ttoperator;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.qmuiteam.qmui.widget.QMUIEmptyView;
import com.garrilin.ytsmartopen.R;

public class PortXFragment_ViewBinding implements Unbinder {
  private PortXFragment target;

  @UiThread
  public PortXFragment_ViewBinding(PortXFragment target, View source) {
    this.target = target;

    target.tvPortDesc = Utils.findRequiredViewAsType(source, R.id.port_desc, "field 'tvPortDesc'", TextView.class);
    target.editPortValue = Utils.findRequiredViewAsType(source, R.id.port_value, "field 'editPortValue'", EditText.class);
    target.emptyView = Utils.findRequiredViewAsType(source, R.id.empty_view, "field 'emptyView'", QMUIEmptyView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PortXFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing the target first means that a second unbind call finds it null and throws
    // IllegalStateException.
    this.target = null;

    target.tvPortDesc = null;
    target.editPortValue = null;
    target.emptyView = null;
  }
}
