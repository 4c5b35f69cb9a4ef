/*
 * Assigns the activity's five bound view fields from views found by id under a root view, and sets
 * them back to null on unbind. findRequiredViewAsType throws when a view is missing or of the
 * wrong type, naming the field in the message. The one-argument constructor uses the window's
 * decor view as the root, so the content view must already be set.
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

public class DisplayFloorActivity_ViewBinding implements Unbinder {
  private DisplayFloorActivity target;

  @UiThread
  public DisplayFloorActivity_ViewBinding(DisplayFloorActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public DisplayFloorActivity_ViewBinding(DisplayFloorActivity target, View source) {
    this.target = target;

    target.topBarLayout = Utils.findRequiredViewAsType(source, R.id.top_bar, "field 'topBarLayout'", QMUITopBarLayout.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recycler, "field 'recyclerView'", RecyclerView.class);
    target.loadingView = Utils.findRequiredViewAsType(source, R.id.loading, "field 'loadingView'", QMUILoadingView.class);
    target.tvEnd = Utils.findRequiredViewAsType(source, R.id.tv_end, "field 'tvEnd'", TextView.class);
    target.tvStart = Utils.findRequiredViewAsType(source, R.id.tv_start, "field 'tvStart'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    DisplayFloorActivity target = this.target;
    // Bindings can be cleared once; a second unbind throws instead of silently nulling again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.topBarLayout = null;
    target.recyclerView = null;
    target.loadingView = null;
    target.tvEnd = null;
    target.tvStart = null;
  }
}
