/*
 * Binds ElevatorActivity's top bar, refresh layout, recycler and empty view fields by id under the
 * given root, failing if any view is absent or of another type. With no click bindings, unbind
 * only clears these fields; it may run once, and a second call throws.
 */
package com.garrilin.step.view.activity;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.qmuiteam.qmui.widget.QMUIEmptyView;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.garrilin.ytsmartopen.R;

public class ElevatorActivity_ViewBinding implements Unbinder {
  private ElevatorActivity target;

  @UiThread
  public ElevatorActivity_ViewBinding(ElevatorActivity target) {
    // Searching from the decor view covers the whole window, so setContentView must already have
    // run.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ElevatorActivity_ViewBinding(ElevatorActivity target, View source) {
    this.target = target;

    target.barLayout = Utils.findRequiredViewAsType(source, R.id.top_bar, "field 'barLayout'", QMUITopBarLayout.class);
    target.refreshLayout = Utils.findRequiredViewAsType(source, R.id.refresh, "field 'refreshLayout'", SmartRefreshLayout.class);
    target.eleRecycler = Utils.findRequiredViewAsType(source, R.id.ele_recycler, "field 'eleRecycler'", RecyclerView.class);
    target.emptyView = Utils.findRequiredViewAsType(source, R.id.empty_view, "field 'emptyView'", QMUIEmptyView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ElevatorActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.barLayout = null;
    target.refreshLayout = null;
    target.eleRecycler = null;
    target.emptyView = null;
  }
}
