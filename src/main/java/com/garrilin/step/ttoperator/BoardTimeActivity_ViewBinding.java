/*
 * Links the activity's bound fields to views. The constructor looks up each view by ID under a
 * root view and stores it in the matching package-private field, and unbind sets them all back to
 * null.
 */
package com.garrilin.step.ttoperator;

import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.qmuiteam.qmui.widget.QMUILoadingView;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;
import com.garrilin.ytsmartopen.R;

public class BoardTimeActivity_ViewBinding implements Unbinder {
  private BoardTimeActivity target;

  @UiThread
  public BoardTimeActivity_ViewBinding(BoardTimeActivity target) {
    // With no root given, the window's decor view is searched, so this must run after
    // setContentView.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public BoardTimeActivity_ViewBinding(BoardTimeActivity target, View source) {
    this.target = target;

    // Each lookup throws an exception that names the field when the ID is absent or the view has
    // another type.
    target.topBarLayout = Utils.findRequiredViewAsType(source, R.id.top_bar, "field 'topBarLayout'", QMUITopBarLayout.class);
    target.tvTime = Utils.findRequiredViewAsType(source, R.id.tv_time, "field 'tvTime'", TextView.class);
    target.tvEndTime = Utils.findRequiredViewAsType(source, R.id.tv_end_time, "field 'tvEndTime'", TextView.class);
    target.loadingView = Utils.findRequiredViewAsType(source, R.id.loading, "field 'loadingView'", QMUILoadingView.class);
    target.tvBoardEnable = Utils.findRequiredViewAsType(source, R.id.tv_board_enable, "field 'tvBoardEnable'", TextView.class);
    target.aSwitch = Utils.findRequiredViewAsType(source, R.id.ck_open, "field 'aSwitch'", Switch.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    BoardTimeActivity target = this.target;
    // A second unbind throws, because the first call clears target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.topBarLayout = null;
    target.tvTime = null;
    target.tvEndTime = null;
    target.loadingView = null;
    target.tvBoardEnable = null;
    target.aSwitch = null;
  }
}
