package com.garrilin.step.ttoperator.component;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;

import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogView;
import com.garrilin.step.tool.SPTool;
import com.garrilin.step.tool.ToastUtil;
import com.garrilin.step.ttoperator.util.ParametersUtil;
import com.garrilin.step.ttoperator.util.TTProtocol;
import com.garrilin.step.view.activity.TTOperateActivity;
import com.garrilin.ytsmartopen.R;

/**
 * The lift number (电梯编号) of the parameter menu: read from the board (AU) when the dialog opens,
 * written with F1 as LiftNoFragment writes it (8 characters); level 3 may only read.
 */
public class ElevatorNoDialog extends QMUIDialog.EditTextDialogBuilder {
    private final TTOperateActivity activity;

    public ElevatorNoDialog(TTOperateActivity activity) {
        super(activity);
        this.activity = activity;
        setPlaceholder("请输入8位电梯编号");
        addAction(R.string.cancel_btn, (dialog, index) -> dialog.dismiss());
        if ((int) SPTool.get(activity, "Authlevel", 3) != 3) {
            addAction(R.string.write, (dialog, index) -> write(dialog));
        }
    }

    @Override
    protected View onCreateContent(@NonNull QMUIDialog dialog, @NonNull QMUIDialogView parent, @NonNull Context context) {
        View content = super.onCreateContent(dialog, parent, context);
        new Thread(() -> {
            String no = new ParametersUtil(activity, null).readBordNo();
            activity.runOnUiThread(() -> getEditText().setText(no));
        }).start();
        return content;
    }

    private void write(QMUIDialog dialog) {
        String no = getEditText().getText().toString().trim();
        if (no.length() < 8) {
            ToastUtil.showToast("电梯编号必须为8位");
            return;
        }
        new Thread(() -> {
            activity.login(true);
            activity.getBtService().ttProtocol.write("F1" + no, new TTProtocol.CallBack() {
                @Override
                public void onStart() {
                }

                @Override
                public void onSuccess(byte[] data) {
                    boolean done = data.length > 5 && data[5] == 'F';
                    activity.runOnUiThread(() -> {
                        ToastUtil.showToast(activity.getString(done ? R.string.action_success : R.string.action_failure));
                        if (done) {
                            dialog.dismiss();
                        }
                    });
                }

                @Override
                public void onError() {
                    activity.runOnUiThread(() -> ToastUtil.showToast(activity.getString(R.string.action_failure)));
                }

                @Override
                public void onComplete() {
                }
            });
        }).start();
    }
}
