/*
 * Shows a warning dialog whose text is chosen by the integer "tag" extra, and keeps the confirm
 * button disabled until the agreement checkbox is ticked. onCreate sets the layout and then runs
 * initView, setWarnText and bindListeners in that order, because the later two use the views found
 * by initView. Only tag 2 makes the buttons navigate: confirm opens SealElectricActivity and
 * finishes this screen, and cancel calls Y15SealStarActivity.jump. For any other tag both clicks
 * fall through without action.
 */
package com.garrilin.yt.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.garrilin.smart.utils.StyleUtils;
import com.garrilin.yt.activity.y15.SealElectricActivity;
import com.garrilin.yt.activity.y15.Y15SealStarActivity;
import com.garrilin.ytsmartopen.R;

public class WarnInfoActivity extends Dialog1Activity implements View.OnClickListener {

    private TextView infoText;
    private Button confirmButton;
    private Button cancelButton;
    private CheckBox agreeCheckBox;

    /**
     * Copy of the "tag" extra stored by setWarnText; onClick compares it with 2 to decide whether
     * either button navigates.
     */
    private int warnType;

    private void initView() {
        setWindowWidthRatio(0.8f);
        infoText = findViewById(R.id.tv_info);
        confirmButton = findViewById(R.id.bt_confirm);
        cancelButton = findViewById(R.id.bt_cancel);
        // Confirm starts disabled, so it can only be pressed after the checkbox listener below
        // enables it.
        confirmButton.setEnabled(false);
        agreeCheckBox = findViewById(R.id.cb);
    }

    private void setWarnText() {
        // A missing extra yields 0, which, like any tag other than 1 or 2, leaves the text as "tag
        // error".
        int i = getIntent().getIntExtra("tag", 0);
        warnType = i;
        String s = "tag error";
        switch (i) {
            case 1:
                s = "一、严禁任何人员在井道内任何位置放置、暂存任何物品或暂息任何人员\n二、严禁在拆除和短接井道器任何安全机电部件的情况下进行电梯的操作运行\n三、当电梯在运行状态时，严禁人员进入井道，并随时作好防范措施";
                break;
            case 2:
                s = "1、本测试参考TSG/T 7001—2023 中A1.3.12.3中要求的“在驱动主机制动器失效的情况下进行其制动性能试验，观察、测量其是否能够使停靠在任何层站的发生意外移动的轿厢在 1.2m 的移动距离范围内运行速度不大于 0.3m/s。“\n2、测试前需确保：\n1）、电梯处于自动运转模式。\n2）、电子封星功能正常。\n3）、轻载不在最高阶或重载不在最低阶。\n4）、电梯处于平层停止状态。\n5）、开门禁止以及外呼禁止状态。\n6）、在测试画面已正常走行一次以上。";
                break;
        }
        infoText.setText(s);
    }

    private void bindListeners() {
        agreeCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Unticking the box is ignored, so once the confirm button is enabled it stays
            // enabled.
            if (isChecked) {
                StyleUtils.changeButton(confirmButton, 11);
                confirmButton.setEnabled(true);
            }
        });
        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        int i = v.getId();
        switch (i) {
            case R.id.bt_confirm:
                if (warnType == 2) {
                    startActivity(new Intent(activityContext, SealElectricActivity.class));
                    finish();
                }
                break;
            case R.id.bt_cancel:
                // Unlike confirm, cancel on tag 2 does not call finish after jumping.
                if (warnType == 2) {
                    Y15SealStarActivity.jump(activityContext);
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_warn_info);
        initView();
        setWarnText();
        bindListeners();
    }

}
