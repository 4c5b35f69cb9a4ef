/*
 * Base activity that adds a title bar on top of LocalActivity. onCreate sets the subclass's
 * layout, then looks up the title views, then calls the initData hook, so subclasses can use the
 * views inside initData. The layout must contain tv_base_title, and iv_base_back wherever a back
 * button is set up.
 */
package com.garrilin.smart.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrilin.ytsmartopen.R;

/**
 * 基类
 *
 * @File: com.garrilin.smart.app.LocalMainActivity.java
 * @Description: 基类
 */
@SuppressLint("Registered")
public abstract class LocalMainActivity extends LocalActivity {

    protected abstract int getLayoutId();

    private TextView titleView, mfgView;
    private ImageView backButton;
    public  Context activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before findTitleViews, which searches this layout.
        setContentView(getLayoutId());
        activity = this;
        findTitleViews();
        initData();
    }

    protected void initData() {
    }

    protected void findTitleViews() {
        titleView = findViewById(R.id.tv_base_title);
        mfgView = findViewById(R.id.tv_base_mfg);
    }

    public void setTitle2(String text) {
        // titleView is null until onCreate has looked it up, or if the layout lacks tv_base_title.
        titleView.setText(text);
    }

    /**
     * 初始化返回按钮
     */
    public void initBackButton() {
        backButton = findViewById(R.id.iv_base_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        backButton.setVisibility(View.VISIBLE);
    }

    /**
     * 按钮点击接口回调
     */
    public interface OnBackClickListener {
        void onBackClick(View view);
    }

    /**
     * 设置返回按钮监听器
     *
     * @param listener 监听器
     */
    public void setOnBackListener(final OnBackClickListener listener) {
        backButton = findViewById(R.id.iv_base_back);
        // Replaces any click handler already set, including the finish() one from initBackButton;
        // the listener receives the back button view.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onBackClick(backButton);
            }
        });
        backButton.setVisibility(View.VISIBLE);
    }

    /**
     * 初始化标题栏，如果需要，可重写该函数
     *
     * @param title 标题
     */
    public void initTitleBar(final String title) {
        // Shows the back button, which finishes the activity, then sets the title text.
        initBackButton();
        setTitle2(title);
    }

}
