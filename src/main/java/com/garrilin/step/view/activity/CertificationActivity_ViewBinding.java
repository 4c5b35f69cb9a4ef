/*
 * Binds CertificationActivity to its layout: the constructor finds each required view by id, fills
 * the activity's top bar and log text fields, and attaches debounced click listeners that forward
 * to onViewClick or onViewSignClick. Each clickable view is also kept in a private field so unbind
 * can later detach its listener. unbind clears the activity's fields and these listeners, and
 * throws if called a second time.
 */
package com.garrilin.step.view.activity;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.qmuiteam.qmui.widget.QMUITopBarLayout;
import com.garrilin.ytsmartopen.R;

public class CertificationActivity_ViewBinding implements Unbinder {
  private CertificationActivity target;

  private View tvLogView;

  private View searchView;

  private View closeView;

  private View btnAuthorityView;

  private View btnSnView;

  private View unBindView;

  private View deviceStatueView;

  @UiThread
  public CertificationActivity_ViewBinding(CertificationActivity target) {
    // Roots the lookups at the window's decor view, so the activity's content view must already be
    // set or the required lookups fail.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public CertificationActivity_ViewBinding(final CertificationActivity target, View source) {
    this.target = target;

    View view;
    target.topBarLayout = Utils.findRequiredViewAsType(source, R.id.topBar, "field 'topBarLayout'", QMUITopBarLayout.class);
    // tv_log is both a bound field and a click source, so it is found once as a plain View and
    // then cast, rather than looked up twice.
    view = Utils.findRequiredView(source, R.id.tv_log, "field 'tvLog' and method 'onViewClick'");
    target.tvLog = Utils.castView(view, R.id.tv_log, "field 'tvLog'", TextView.class);
    tvLogView = view;
    // The debouncing listener ignores a click that follows within the same main-thread pass, so a
    // double tap calls the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.search, "method 'onViewClick'");
    searchView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.close, "method 'onViewClick'");
    closeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClick(v);
      }
    });
    // The four sign buttons share onViewSignClick, so that handler must tell them apart by the
    // clicked view's id.
    view = Utils.findRequiredView(source, R.id.btn_authority, "method 'onViewSignClick'");
    btnAuthorityView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewSignClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_sn, "method 'onViewSignClick'");
    btnSnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewSignClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.unBind, "method 'onViewSignClick'");
    unBindView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewSignClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.device_statue, "method 'onViewSignClick'");
    deviceStatueView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewSignClick(v);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    CertificationActivity target = this.target;
    // The target doubles as a bound flag: null means unbind already ran, so a second call fails
    // here instead of touching the nulled views.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.topBarLayout = null;
    target.tvLog = null;

    // Removing each listener drops the view's reference to an anonymous listener that holds the
    // activity, before the view reference itself is released.
    tvLogView.setOnClickListener(null);
    tvLogView = null;
    searchView.setOnClickListener(null);
    searchView = null;
    closeView.setOnClickListener(null);
    closeView = null;
    btnAuthorityView.setOnClickListener(null);
    btnAuthorityView = null;
    btnSnView.setOnClickListener(null);
    btnSnView = null;
    unBindView.setOnClickListener(null);
    unBindView = null;
    deviceStatueView.setOnClickListener(null);
    deviceStatueView = null;
  }
}
