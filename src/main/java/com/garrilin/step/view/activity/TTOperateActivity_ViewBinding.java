/*
 * Binds TTOperateActivity's views with ButterKnife. The constructor looks up each required view by
 * id in the source view and stores it in the activity's fields. It also routes search and tv_close
 * clicks to onViewClicked through debouncing listeners. unbind clears the fields and the listeners
 * again and may run only once.
 */
package com.garrilin.step.view.activity;

import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.qmuiteam.qmui.widget.QMUITopBarLayout;
import com.garrilin.ytsmartopen.R;

public class TTOperateActivity_ViewBinding implements Unbinder {
    private TTOperateActivity target;

    private View viewSearch;
    private View viewClose;

    @UiThread
    public TTOperateActivity_ViewBinding(TTOperateActivity activity) {
        // With no source given, views are looked up from the window's decor view.
        this(activity, activity.getWindow().getDecorView());
    }

    @UiThread
    public TTOperateActivity_ViewBinding(TTOperateActivity target, View source) {
        this.target = target;

        View view;
        // findRequiredViewAsType throws if the id is missing or the view has the wrong type, so a
        // layout change fails at bind time.
        target.topBarLayout = Utils.findRequiredViewAsType(source, R.id.top_bar, "field 'topBarLayout'", QMUITopBarLayout.class);
        target.viewPager = Utils.findRequiredViewAsType(source, R.id.vip, "field 'viewPager'", ViewPager.class);
        target.rgIndicator = Utils.findRequiredViewAsType(source, R.id.rg_indicator, "field 'rgIndicator'", RadioGroup.class);
        target.rbMenu = Utils.findRequiredViewAsType(source, R.id.rb_menu, "field 'rbMenu'", RadioButton.class);
        target.rbFunction = Utils.findRequiredViewAsType(source, R.id.rb_func, "field 'rbFunction'", RadioButton.class);
        target.rbFault = Utils.findRequiredViewAsType(source, R.id.rb_fault, "field 'rbFault'", RadioButton.class);
        target.btnPermission = Utils.findRequiredViewAsType(source, R.id.btn_permission, "field 'btnPermission'", TextView.class);

        view = Utils.findRequiredView(source, R.id.search, "method 'onViewClicked'");
        viewSearch = view;
        // DebouncingOnClickListener ignores rapid repeat clicks before they reach onViewClicked.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });

        view = Utils.findRequiredView(source, R.id.tv_close, "method 'onViewClicked'");
        viewClose = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        TTOperateActivity target = this.target;
        // A second unbind throws, because target is set to null on the first call.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.topBarLayout = null;
        target.viewPager = null;
        target.rgIndicator = null;
        target.rbMenu = null;
        target.rbFunction = null;
        target.rbFault = null;
        target.btnPermission = null;

        // Removing the listeners stops the views from holding references back to the activity.
        viewSearch.setOnClickListener(null);
        viewSearch = null;
        viewClose.setOnClickListener(null);
        viewClose = null;
    }
}
