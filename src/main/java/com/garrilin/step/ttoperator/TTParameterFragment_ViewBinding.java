/*
 * Connects TTParameterFragment to its inflated layout. The constructor looks up each required
 * view, casts it into the fragment's fields, and routes six clickable views to onViewClick through
 * debouncing listeners. unbind reverses this by clearing the fields and listeners, and it may run
 * only once. ButterKnife.bind in onCreateView creates this binding, and onDestroyView calls
 * unbind.
 */
package com.garrilin.step.ttoperator;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.qmuiteam.qmui.widget.QMUILoadingView;
import com.garrilin.step.view.view.SwitchView;
import com.garrilin.ytsmartopen.R;

public class TTParameterFragment_ViewBinding implements Unbinder {
  /**
   * Set in the constructor and cleared by unbind; a null value marks the binding as already
   * released.
   */
  private TTParameterFragment target;

  /**
   * These views are kept only so that unbind can remove their click listeners.
   */
  private View tvImportView;
  private View tvExportView;
  private View portXView;
  private View portYView;
  private View tvLightView;
  private View tvSaveView;

  @UiThread
  public TTParameterFragment_ViewBinding(final TTParameterFragment target, View source) {
    this.target = target;

    // Each lookup throws when the id is absent from source or the view has the wrong type, and the
    // message names the field.
    target.editSearch = Utils.findRequiredViewAsType(source, R.id.edit_search, "field 'editSearch'", EditText.class);
    target.loadingView = Utils.findRequiredViewAsType(source, R.id.loading, "field 'loadingView'", QMUILoadingView.class);
    target.lightSw = Utils.findRequiredViewAsType(source, R.id.light_statue, "field 'lightSw'", SwitchView.class);
    target.saveEmSw = Utils.findRequiredViewAsType(source, R.id.save_statue, "field 'saveEmSw'", SwitchView.class);

    View clickView0 = Utils.findRequiredView(source, R.id.tv_import, "field 'tvImport' and method 'onViewClick'");
    target.tvImport = Utils.castView(clickView0, R.id.tv_import, "field 'tvImport'", TextView.class);
    this.tvImportView = clickView0;
    // DebouncingOnClickListener ignores a click that follows another too closely, so a double tap
    // reaches onViewClick once.
    clickView0.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClick(p0);
      }
    });

    View clickView1 = Utils.findRequiredView(source, R.id.tv_export, "field 'tvExport' and method 'onViewClick'");
    target.tvExport = Utils.castView(clickView1, R.id.tv_export, "field 'tvExport'", TextView.class);
    this.tvExportView = clickView1;
    clickView1.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClick(p0);
      }
    });

    View clickView2 = Utils.findRequiredView(source, R.id.port_x, "field 'tvPortX' and method 'onViewClick'");
    target.tvPortX = Utils.castView(clickView2, R.id.port_x, "field 'tvPortX'", TextView.class);
    this.portXView = clickView2;
    clickView2.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClick(p0);
      }
    });

    View clickView3 = Utils.findRequiredView(source, R.id.port_y, "field 'tvPortY' and method 'onViewClick'");
    target.tvPortY = Utils.castView(clickView3, R.id.port_y, "field 'tvPortY'", TextView.class);
    this.portYView = clickView3;
    clickView3.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClick(p0);
      }
    });

    // tv_light and tv_save have no field in the fragment; only their clicks are bound.
    View clickView4 = Utils.findRequiredView(source, R.id.tv_light, "method 'onViewClick'");
    this.tvLightView = clickView4;
    clickView4.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClick(p0);
      }
    });

    View clickView5 = Utils.findRequiredView(source, R.id.tv_save, "method 'onViewClick'");
    this.tvSaveView = clickView5;
    clickView5.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClick(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    TTParameterFragment target = this.target;
    // A second unbind throws instead of touching views that were already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields lets the fragment release its old view hierarchy after onDestroyView.
    target.editSearch = null;
    target.loadingView = null;
    target.lightSw = null;
    target.saveEmSw = null;
    target.tvImport = null;
    target.tvExport = null;
    target.tvPortX = null;
    target.tvPortY = null;

    // Listeners are removed as well, since each one holds the fragment through target.
    this.tvImportView.setOnClickListener(null);
    this.tvImportView = null;
    this.tvExportView.setOnClickListener(null);
    this.tvExportView = null;
    this.portXView.setOnClickListener(null);
    this.portXView = null;
    this.portYView.setOnClickListener(null);
    this.portYView = null;
    this.tvLightView.setOnClickListener(null);
    this.tvLightView = null;
    this.tvSaveView.setOnClickListener(null);
    this.tvSaveView = null;
  }
}
