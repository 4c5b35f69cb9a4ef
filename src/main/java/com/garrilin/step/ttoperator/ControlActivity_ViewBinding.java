/*
 * Links ControlActivity's bound fields to views. The constructor looks up each view by ID under a
 * root view and stores it in the matching package-private field, and unbind sets them all back to
 * null.
 */
package com.garrilin.step.ttoperator;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.qmuiteam.qmui.widget.QMUILoadingView;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;
import com.garrilin.step.view.view.SwitchView;
import com.garrilin.ytsmartopen.R;

public class ControlActivity_ViewBinding implements Unbinder {
  private ControlActivity target;

  @UiThread
  public ControlActivity_ViewBinding(ControlActivity target) {
    // With no root given, the window's decor view is searched, so this must run after
    // setContentView.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ControlActivity_ViewBinding(ControlActivity target, View source) {
    this.target = target;

    target.topBarLayout = Utils.findRequiredViewAsType(source, R.id.top_bar, "field 'topBarLayout'", QMUITopBarLayout.class);
    target.lightStatue = Utils.findRequiredViewAsType(source, R.id.light_statue, "field 'lightStatue'", SwitchView.class);
    target.saveStatue = Utils.findRequiredViewAsType(source, R.id.save_statue, "field 'saveStatue'", SwitchView.class);
    target.loadingView = Utils.findRequiredViewAsType(source, R.id.load_view, "field 'loadingView'", QMUILoadingView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ControlActivity target = this.target;
    // A second unbind throws, because the first call clears target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.topBarLayout = null;
    target.lightStatue = null;
    target.saveStatue = null;
    target.loadingView = null;
  }
}
