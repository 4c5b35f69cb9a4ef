/*
 * Reads and writes the board's elevator number over Bluetooth. The host activity and presenter
 * come from newInstance, onAttach or setLiftNo, and the presenter shows and hides the busy dialog
 * around each transfer. setLiftNo starts a read and hides the write button for auth level 3. A
 * write checks the input, logs in, sends "F1" plus the number through ttProtocol, judges the reply
 * byte and then reads the number back.
 */
package com.garrilin.step.ttoperator;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.qmuiteam.qmui.util.QMUIKeyboardHelper;
import com.garrilin.step.presenter.BasePresenter;
import com.garrilin.step.tool.SPTool;
import com.garrilin.step.tool.ToastUtil;
import com.garrilin.step.ttoperator.util.InitUtil;
import com.garrilin.step.ttoperator.util.TTProtocol;
import com.garrilin.step.view.activity.TTOperateActivity;
import com.garrilin.ytsmartopen.R;

public class LiftNoFragment extends Fragment {

    @BindView(R.id.btn_write)
     TextView tvWrite;
    @BindView(R.id.edit_lift)
    EditText editLiftNo;

    private Unbinder unbinder;
    private TTOperateActivity activity;
    /**
     * Must be set, by the parent fragment or by setLiftNo, before any read or write, because both
     * call it unconditionally.
     */
    BasePresenter presenter;
    public static LiftNoFragment newInstance(TTOperateActivity activity){
        LiftNoFragment f=new LiftNoFragment();
        f.activity=activity;
        return f;
    }
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Fills each field only when it is still empty, so values passed to newInstance or
        // setLiftNo are kept.
        if (activity == null && context instanceof TTOperateActivity) {
            activity = (TTOperateActivity) context;
        }
        if (presenter == null && getParentFragment() instanceof BasePresenter) {
            presenter = (BasePresenter) getParentFragment();
        }
    }
    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.board_no,container,false);
        unbinder= ButterKnife.bind(this, view);
        return view;
    }
    public void setLiftNo(BasePresenter presenter) {
        if (this.presenter ==null){
            this.presenter=presenter;
        }
        // The visibility change is posted with a 50 ms delay on the calling thread's looper
        // instead of being applied at once.
        new Handler().postDelayed(()->tvWrite.setVisibility(onDenied()?View.GONE:View.VISIBLE),50);
        readLiftId();
    }

    /**
     * 判断权限等级
     */
    private boolean onDenied() {
        // A missing Authlevel defaults to 3, which hides the write button.
        int autn = (int) SPTool.get(activity, "Authlevel", 3);
        // Only level 3 is denied; every other stored level shows the write button.
        boolean  deny = autn == 3;
        return deny;
    }


    @OnClick({R.id.btn_write, R.id.btn_read})
    public void onViewClick(View view) {
        switch (view.getId()) {
            case R.id.btn_read:
                readLiftId();
                break;
            case R.id.btn_write:
                writeLiftId();
                break;
        }
    }

    private void readLiftId(){
        new Thread(){
            @Override
            public void run() {
                super.run();
                // The dialog is shown before the blocking readBordNo and closed once the result
                // has been posted.
                activity.runOnUiThread(()->presenter.showDialog(""));
                InitUtil util=new InitUtil(activity);
                String s="";
                s= util.readBordNo();
                String finalS = s;
                activity.runOnUiThread(() -> {
                    // The field can be null here when the view was unbound in onDestroyView before
                    // the read finished.
                    if (editLiftNo != null) {
                        editLiftNo.setText(finalS);
                    }
                    presenter.dismissDialog();
                });
                try{
                    Thread.sleep(1000L);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }.start();
    }


    private void writeLiftId(){
        QMUIKeyboardHelper.hideKeyboard(editLiftNo);
        String inputStr = editLiftNo.getText().toString().trim();
        if (TextUtils.isEmpty(inputStr)) {
            ToastUtil.showToast("电梯编号不能为空");
            return;
        }
        // Only shorter input is rejected: "1234567" fails, while "123456789" is sent as is.
        if (inputStr.length() < 8) {
            ToastUtil.showToast("电梯编号必须为8位");
            return;
        }
        new Thread(){
            @Override
            public void run() {
                super.run();
                // Logs in before the write command is sent over the same Bluetooth service.
                activity.login(true);
                activity.getBtService().ttProtocol.write("F1" + inputStr, new TTProtocol.CallBack() {
                    @Override
                    public void onStart() {
                        activity.runOnUiThread(()->presenter.showDialog(""));
                    }
                    @Override
                    public void onSuccess(byte[] datas) {
                        try {
                            // Byte 5 of the reply, decoded with the default charset, decides the
                            // result: "F" means success. On failure the code logs in again, and in
                            // both cases the number is read back into the field.
                            byte[] temps = new byte[]{datas[5]};
                            String s = new String(temps);
                            activity.runOnUiThread(() -> {
                                if ("F".equals(s)) {
                                    ToastUtil.showToast(activity.getString(R.string.action_success));
                                } else {
                                    ToastUtil.showToast(activity.getString(R.string.action_failure));
                                    activity.login(true);
                                }
                                readLiftId();
                            });
                        }catch (Exception e){
                            // A short reply or other exception is only printed, with no toast and
                            // no read-back.
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onComplete() {
                        activity.runOnUiThread(()->presenter.dismissDialog());
                    }

                    @Override
                    public void onError() {

                    }
                });
            }
        }.start();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }
}
