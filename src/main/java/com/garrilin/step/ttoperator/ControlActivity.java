/*
 * Lets the user set two on/off values with two switch views. A click on either switch sends one FX
 * command that carries the state of both. onCreate binds the views and sets the title from the
 * intent. It also routes both switch clicks to control, which runs the write on a new thread and
 * shows the loading view until the write completes.
 */
package com.garrilin.step.ttoperator;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.qmuiteam.qmui.widget.QMUILoadingView;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;
import com.garrilin.step.ttoperator.util.TTProtocol;
import com.garrilin.step.view.activity.BaseActivity;
import com.garrilin.step.view.view.SwitchView;
import com.garrilin.ytsmartopen.R;

public class ControlActivity extends BaseActivity {

    @BindView(R.id.top_bar)
    QMUITopBarLayout topBarLayout;
    @BindView(R.id.save_statue)
    SwitchView saveStatue;
    @BindView(R.id.light_statue)
    SwitchView lightStatue;
    @BindView(R.id.load_view)
    QMUILoadingView loadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.control_view);
        ButterKnife.bind(this);
        topBarLayout.addLeftBackImageButton().setOnClickListener(v -> onBackPressed());

        final Intent intent = getIntent();
        String title = intent.getStringExtra("title");
        topBarLayout.setTitle(title);
        lightStatue.setOnClickCheckedListener(this::control);
        saveStatue.setOnClickCheckedListener(this::control);
    }

    /**
     * The command is FX followed by the light digit and then the save digit, 1 for checked and 0
     * otherwise; light on and save off gives FX10. Both switches are read when the thread runs, so
     * the command carries their state at that moment.
     */
    private void control() {
        new Thread() {
            @Override
            public void run() {
                super.run();
                synchronized (this) {
                    // FX + LIGHT_Control + SAVE_Control
                    StringBuilder sb = new StringBuilder("FX");
                    sb.append(lightStatue.isChecked() ? 1 : 0);
                    sb.append(saveStatue.isChecked() ? 1 : 0);
                    getBtService().ttProtocol.write(sb.toString(),
                            new TTProtocol.CallBack() {

                                @Override
                                public void onStart() {
                                    runOnUiThread(() -> {
                                        loadingView.setVisibility(View.VISIBLE);
                                    });
                                }

                                // The reply is not examined; only the loading view reacts to the
                                // write.
                                @Override
                                public void onSuccess(byte[] result) {
                                }

                                @Override
                                public void onError() {
                                }

                                @Override
                                public void onComplete() {
                                    runOnUiThread(() -> {
                                        loadingView.setVisibility(View.GONE);
                                    });
                                }

                            });
                }
            }

        }.start();
    }
}
