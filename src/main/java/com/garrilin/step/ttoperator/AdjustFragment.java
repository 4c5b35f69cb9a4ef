/*
 * Screen for reading and writing two fine-adjust values for one floor, shown in adUpValue and
 * adDownValue, through the host activity's service. setAdjustFloor must run first: it parses the
 * floor after a 500 ms delay and triggers a read, and until then floor is 0. Reads and writes run
 * on new threads, call activity.login(true) before each request, and post view updates back with
 * runOnUiThread. The device holds each value 20 higher than shown, so reads subtract 20 and writes
 * add 20.
 */
package com.garrilin.step.ttoperator;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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

import com.qmuiteam.qmui.widget.QMUIEmptyView;
import com.garrilin.step.presenter.BasePresenter;
import com.garrilin.step.tool.SPTool;
import com.garrilin.step.tool.ToastUtil;
import com.garrilin.step.tool.ToastUtils;
import com.garrilin.step.ttoperator.util.Protocol;
import com.garrilin.step.ttoperator.util.TTProtocol;
import com.garrilin.step.view.activity.TTOperateActivity;
import com.garrilin.ytsmartopen.R;

import java.nio.charset.StandardCharsets;

public class AdjustFragment extends Fragment {

    private TTOperateActivity activity;
    // 平层微调楼层
    @BindView(R.id.adust_floor)
    TextView tvAdjustFloor;

    //平层微调值
    @BindView(R.id.adjust_value)
    EditText adDownValue;
    @BindView(R.id.ad_up)
    EditText adUpValue;
    @BindView(R.id.empty_view)
    QMUIEmptyView emptyView;
    @BindView(R.id.btn_write)
    TextView tvWrite;
    private Unbinder unbinder;
    private BasePresenter presenter;
    /**
     * Floor number set by setAdjustFloor; requests send floor - 1, so floor 3 goes out as 2.
     */
    int floor;

    /**
     * The activity is set here, or taken from the host in onCreateView when the fragment is recreated.
     */
    public static AdjustFragment newInstance(TTOperateActivity activity){
        AdjustFragment instance = new AdjustFragment();
        instance.activity = activity;
        return instance;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.adjust_view,container,false);
        unbinder = ButterKnife.bind(this,view);
        // newInstance is not used when the fragment is recreated, so the host activity and a
        // BasePresenter parent fragment are recovered here; the request callbacks use both.
        if (activity == null && getActivity() instanceof TTOperateActivity) activity = (TTOperateActivity) getActivity();
        if (presenter == null && getParentFragment() instanceof BasePresenter) presenter = (BasePresenter) getParentFragment();
        tvWrite.setVisibility(onDenied() ? View.GONE : View.VISIBLE);
        return view;
    }

    /**
     * Any stored level below 3 shows the write button.
     */
    private boolean onDenied() {
        // Level 3 (the default) hides the write button, as on the other screens. Reading stays
        // available.
        return (int) SPTool.get(activity,"Authlevel",3) >= 3;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    @OnClick({R.id.btn_read,R.id.btn_write})
    public void onViewClick(View view){
        switch (view.getId()) {
            case R.id.btn_read:
                readMicroValue();
                break;
            case R.id.btn_write:
                writeMicroValue();
                break;
        }
    }

    private void readMicroValue() {
        new Thread(){
            @Override
            public void run() {
                super.run();
                // The read request is "AN" plus the floor index, and the reply is parsed at fixed
                // positions below.
                String s = Protocol.decimalToAscii(floor - 1,2);
                activity.login(true);
                activity.getBtService().ttProtocol.write("AN" + s, new TTProtocol.CallBack() {
                    @Override
                    public void onStart() {
                        activity.runOnUiThread(() -> presenter.showDialog(""));
                    }

                    @Override
                    public void onError() {

                    }

                    @Override
                    public void onComplete() {
                        activity.runOnUiThread(() -> presenter.dismissDialog());
                    }

                    @Override
                    public void onSuccess(byte[] buf) {
                        // Reply layout read here: bytes 5-6 as hex text, 7-10 the up value, 11-14
                        // the down value. A short reply or bad text throws and is swallowed, which
                        // leaves the fields unchanged. E.g. a stored 25 is shown as 5.
                        try {
                            byte[] orders = new byte[2];
                            System.arraycopy(buf,5,orders,0,2);
                            Integer.parseInt(new String(orders),16);
                            byte[] values = new byte[4];
                            byte[] valueTwo = new byte[4];
                            System.arraycopy(buf,7,values,0,4);
                            System.arraycopy(buf,11,valueTwo,0,4);
                            int valueInt = Protocol.asciiToDecimal(new String(values));
                            int valueTwoInt = Protocol.asciiToDecimal(new String(valueTwo));
                            activity.runOnUiThread(() -> {
                                adUpValue.setText(String.valueOf(valueInt-20));
                                adDownValue.setText(String.valueOf(valueTwoInt-20));
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }.start();
    }

    private void writeMicroValue() {
        int valueInt;
        int valueTwoInt;
        // Both fields are parsed before any thread starts, so bad input sends nothing; e.g.
        // entering -3 sends 17.
        try {
            valueInt = Integer.parseInt(adUpValue.getText().toString().trim()) + 20;
            valueTwoInt = Integer.parseInt(adDownValue.getText().toString().trim()) + 20;
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.showToast(activity,"输入值不合法");
            return;
        }
        new Thread(){
            @Override
            public void run() {
                super.run();
                // The up value goes out in an FN0 frame and the down value in an FN1 frame, each
                // preceded by its own login and sent with writeSync with 500 as its argument.
                String write1 = "FN0" + Protocol.decimalToAscii(floor - 1,2) + Protocol.decimalToAscii(valueInt,4);
                write1 = Protocol.packageFrame(write1);
                activity.login(true);
                byte[] b1 = activity.getBtService().writeSync(write1.getBytes(StandardCharsets.ISO_8859_1),500);
                String write2 = "FN1" + Protocol.decimalToAscii(floor - 1,2);
                write2 += Protocol.decimalToAscii(valueTwoInt,4);
                write2 = Protocol.packageFrame(write2);
                activity.login(true);
                byte[] b2 = activity.getBtService().writeSync(write2.getBytes(StandardCharsets.ISO_8859_1),500);
                activity.runOnUiThread(() -> {
                    try {
                        // Success needs an 'F' at index 5 of both replies, after which the values
                        // are read back. A null or short reply throws and is reported as failure.
                        if (b1[5] == 'F' && b2[5] == 'F'){
                            ToastUtil.showToast(getString(R.string.action_success));
                            readMicroValue();
                        }else {
                            ToastUtil.showToast(getString(R.string.action_failure));
                            activity.login(true);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ToastUtil.showToast(getString(R.string.action_failure));
                    }
                });
            }
        }.start();
    }

    /**
     * 设置平层根据楼层查询平层微调
     * @param src 楼层
     */
    public void setAdjustFloor(String src, BasePresenter presenter) {
        if (this.presenter == null) this.presenter = presenter;
        // Posts to the main thread after 500 ms, where the views are touched. The floor is the
        // text after the first character, e.g. "F3" gives 3, and a missing, non-numeric or
        // non-positive value shows the empty view instead of reading.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            floor = -1;
            try {
                floor = Integer.parseInt(src.substring(1));
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (floor <= 0) {
                emptyView.show("","无法获取平层微调楼层编号");
            }else {
                emptyView.hide();
                tvAdjustFloor.setText(src);
                readMicroValue();
            }
        },500);
    }
}
