/*
 * Looks up the five views that MicroAdjustActivity declares with @BindView and assigns them to its
 * fields. unbind sets those fields back to null so the activity no longer holds them. Each lookup
 * is a required one, so a layout that lacks any of these ids fails at bind time rather than later.
 */
package com.garrilin.step.ttoperator;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.qmuiteam.qmui.widget.QMUILoadingView;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;
import com.garrilin.ytsmartopen.R;

public class MicroAdjustActivity_ViewBinding implements Unbinder {
  private MicroAdjustActivity target;

  @UiThread
  public MicroAdjustActivity_ViewBinding(MicroAdjustActivity target) {
    // The one-argument form binds against the window's decor view, so it must run after
    // setContentView.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MicroAdjustActivity_ViewBinding(MicroAdjustActivity target, View source) {
    this.target = target;

    target.topBarLayout = Utils.findRequiredViewAsType(source, R.id.top_bar, "field 'topBarLayout'", QMUITopBarLayout.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recycler, "field 'recyclerView'", RecyclerView.class);
    target.loadingView = Utils.findRequiredViewAsType(source, R.id.loading, "field 'loadingView'", QMUILoadingView.class);
    target.tvStart = Utils.findRequiredViewAsType(source, R.id.tv_start, "field 'tvStart'", TextView.class);
    target.tvEnd = Utils.findRequiredViewAsType(source, R.id.tv_end, "field 'tvEnd'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MicroAdjustActivity target = this.target;
    // A second unbind throws because target was already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.topBarLayout = null;
    target.recyclerView = null;
    target.loadingView = null;
    target.tvStart = null;
    target.tvEnd = null;
  }
}
