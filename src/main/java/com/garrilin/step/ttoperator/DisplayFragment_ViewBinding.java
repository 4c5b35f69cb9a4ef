/*
 * Connects a DisplayFragment to views found under a source view. The constructor looks up four
 * views by id, stores them in the fragment's fields, and sends clicks on the write and read
 * buttons to onViewClick through debouncing listeners. unbind undoes all of this and can succeed
 * only once.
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

import com.qmuiteam.qmui.widget.QMUIEmptyView;
import com.garrilin.ytsmartopen.R;

public class DisplayFragment_ViewBinding implements Unbinder {
  private DisplayFragment target;

  private View btnWriteView;

  private View btnReadView;

  @UiThread
  public DisplayFragment_ViewBinding(final DisplayFragment target, View source) {
    this.target = target;

    target.tvDisplay = Utils.findRequiredViewAsType(source, R.id.tv_display, "field 'tvDisplay'", TextView.class);
    View view;
    // The write button is both the tvWrite field and a click target, so it is looked up once and
    // then cast.
    view = Utils.findRequiredView(source, R.id.btn_write, "field 'tvWrite' and method 'onViewClick'");
    target.tvWrite = Utils.castView(view, R.id.btn_write, "field 'tvWrite'", TextView.class);
    btnWriteView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClick(p0);
      }
    });
    target.editDisplay = Utils.findRequiredViewAsType(source, R.id.edit_display, "field 'editDisplay'", EditText.class);
    target.emptyView = Utils.findRequiredViewAsType(source, R.id.empty_view, "field 'emptyView'", QMUIEmptyView.class);
    view = Utils.findRequiredView(source, R.id.btn_read, "method 'onViewClick'");
    // The read button has no field and is kept here only so unbind can remove its listener.
    btnReadView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClick(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    DisplayFragment target = this.target;
    // The first call nulls target, so a second call fails here.
    if (target == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }
    this.target = null;

    target.tvDisplay = null;
    target.tvWrite = null;
    target.editDisplay = null;
    target.emptyView = null;

    btnWriteView.setOnClickListener(null);
    btnWriteView = null;
    btnReadView.setOnClickListener(null);
    btnReadView = null;
  }
}
