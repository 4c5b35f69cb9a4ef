package com.garrilin.step;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.qmuiteam.qmui.widget.QMUITopBarLayout;
import com.garrilin.step.view.activity.BaseActivity;
import com.garrilin.step.view.activity.CertificationActivity;
import com.garrilin.step.view.activity.ElevatorActivity;
import com.garrilin.step.view.activity.TTOperateActivity;
import com.garrilin.step.view.log.LogActivity;
import com.garrilin.ytsmartopen.R;

/**
 * The SYS module's hub, opened for SYS units once the order number is checked: TT operation,
 * parts certification, the elevator archive and the communication log.
 */
public class MainStepActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_step_view);
        QMUITopBarLayout topBar = findViewById(R.id.top_bar);
        topBar.addLeftBackImageButton().setOnClickListener(v -> onBackPressed());
        topBar.setTitle(R.string.step_main);
        findViewById(R.id.tt_operate).setOnClickListener(this);
        findViewById(R.id.parts_bind).setOnClickListener(this);
        findViewById(R.id.elevator_archive).setOnClickListener(this);
        findViewById(R.id.step_log).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tt_operate) {
            startActivity(new Intent(this, TTOperateActivity.class));
        } else if (id == R.id.parts_bind) {
            startActivity(new Intent(this, CertificationActivity.class));
        } else if (id == R.id.elevator_archive) {
            startActivity(new Intent(this, ElevatorActivity.class));
        } else if (id == R.id.step_log) {
            startActivity(new Intent(this, LogActivity.class));
        }
    }
}
