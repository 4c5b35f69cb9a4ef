/*
 * Binds BasePortActivity's top bar, grid and loading view by id, and unbind() clears all three
 * fields. Each lookup fails if its view is missing or has a different type.
 */
package com.garrilin.step.ttoperator;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.qmuiteam.qmui.widget.QMUILoadingView;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;
import com.garrilin.ytsmartopen.R;

public class BasePortActivity_ViewBinding implements Unbinder {
  private BasePortActivity target;

  @UiThread
  public BasePortActivity_ViewBinding(BasePortActivity target) {
    // When no root view is given, the window's decor view is searched, which covers the whole
    // activity layout.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public BasePortActivity_ViewBinding(BasePortActivity target, View source) {
    this.target = target;

    target.topBarLayout = Utils.findRequiredViewAsType(source, R.id.top_bar, "field 'topBarLayout'", QMUITopBarLayout.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recycler, "field 'recyclerView'", RecyclerView.class);
    target.loadingView = Utils.findRequiredViewAsType(source, R.id.loading, "field 'loadingView'", QMUILoadingView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    BasePortActivity target = this.target;
    // A second unbind throws, because target is nulled on the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.topBarLayout = null;
    target.recyclerView = null;
    target.loadingView = null;
  }
}
