/*
 * ButterKnife binding for ParameterFragment. The constructor looks up each view by id in source,
 * casts it and stores it in the fragment's fields, and wires both buttons to onViewClick through
 * DebouncingOnClickListener, which filters rapid repeated clicks. findRequiredView throws if an id
 * is missing from the layout. unbind undoes all of this once, and a second call throws
 * IllegalStateException.
 */
package com.garrilin.step.ttoperator;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.qmuiteam.qmui.widget.QMUIEmptyView;
import com.garrilin.ytsmartopen.R;

public class ParameterFragment_ViewBinding implements Unbinder {
  private ParameterFragment target;

  private View btnWriteView;

  /**
   * The read button has no field on the fragment, so this reference is the only way unbind can
   * reach it to remove its listener.
   */
  private View btnReadView;

  @UiThread
  public ParameterFragment_ViewBinding(final ParameterFragment target, View source) {
    this.target = target;

    View view;
    target.tvParameterDesc = Utils.findRequiredViewAsType(source, R.id.parameter_desc, "field 'tvParameterDesc'", TextView.class);
    target.bitRecycler = Utils.findRequiredViewAsType(source, R.id.list, "field 'bitRecycler'", RecyclerView.class);
    target.editParameterValue = Utils.findRequiredViewAsType(source, R.id.parameter_value, "field 'editParameterValue'", EditText.class);
    target.tvUnit = Utils.findRequiredViewAsType(source, R.id.tv_unit, "field 'tvUnit'", TextView.class);
    target.emptyView = Utils.findRequiredViewAsType(source, R.id.empty_view, "field 'emptyView'", QMUIEmptyView.class);
    view = Utils.findRequiredView(source, R.id.btn_write, "field 'btnWrite' and method 'onViewClick'");
    target.btnWrite = Utils.castView(view, R.id.btn_write, "field 'btnWrite'", TextView.class);
    btnWriteView = view;
    // Both listeners pass the clicked view, and onViewClick branches on its id.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_read, "method 'onViewClick'");
    btnReadView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClick(v);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ParameterFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first makes a repeat unbind fail the check above instead of clearing twice.
    this.target = null;

    target.tvParameterDesc = null;
    target.bitRecycler = null;
    target.editParameterValue = null;
    target.tvUnit = null;
    target.emptyView = null;
    target.btnWrite = null;

    // Detaching the listeners drops their references to the fragment.
    btnWriteView.setOnClickListener(null);
    btnWriteView = null;
    btnReadView.setOnClickListener(null);
    btnReadView = null;
  }
}
