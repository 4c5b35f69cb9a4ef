/*
 * Menu screen with three buttons. Import opens the import screen and passes on the "flag" extra
 * this screen was launched with, modify opens the settings screen, and test opens the tool screen.
 */
package com.garrilin.yt.activity.dr;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.garrilin.smart.app.LocalMainActivity;
import com.garrilin.ytsmartopen.R;

public class DrMainActivity extends LocalMainActivity implements View.OnClickListener {

    private Button btnTest;
    private Button btnImport;
    private Button btnModify;

    /**
     * The flag is stored only so onClick can forward it to the import screen.
     */
    public static void jump(Context context, String flag) {
        Intent intent = new Intent(context, DrMainActivity.class);
        intent.putExtra("flag", flag);
        context.startActivity(intent);
    }

    private void initView() {
        btnTest = (Button) findViewById(R.id.bt_test);
        btnImport = (Button) findViewById(R.id.bt_import);
        btnModify = (Button) findViewById(R.id.bt_modify);
    }

    /**
     * Must run after initView; before it the button fields are still null.
     */
    private void bindClickListeners() {
        this.btnTest.setOnClickListener(this);
        this.btnImport.setOnClickListener(this);
        this.btnModify.setOnClickListener(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_dr_main;
    }

    @Override
    protected void initData() {
        super.initData();
        setTitle(R.string.dr_tool);
        setOnBackListener(new OnBackClickListener() {
            @Override
            public void onBackClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void findTitleViews() {
        super.findTitleViews();
        initView();
        bindClickListeners();
    }

    /**
     * The switch uses resource IDs as case labels, which this lint check flags.
     */
    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_import:
                // The flag is forwarded unchanged, null if this screen was started without one.
                DrImportActivity.jump(this.activity, getIntent().getStringExtra("flag"));
                break;
            case R.id.bt_modify:
                DrSetActivity.jump(this.activity);
                break;
            case R.id.bt_test:
                DrToolActivity.jump(this.activity);
                break;
        }
    }
}
