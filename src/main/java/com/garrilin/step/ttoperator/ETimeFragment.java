/*
 * Shows and edits a device's enable switch and its enable date range through the host activity's
 * Bluetooth service. Clicks are ignored at auth level 3. Otherwise they either toggle the board
 * with an FE1 command or open a date picker, whose choice is written with FE0 followed by the
 * start and end dates. Each request runs on a new thread and logs in first, and its callbacks post
 * UI work back through runOnUiThread. A successful write calls read, which gets the switch state
 * with a framed synchronous AE1 and the dates with AE0. The presenter's dialog is shown and
 * dismissed around these requests.
 */
package com.garrilin.step.ttoperator;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.garrilin.smart.utils.LogModel;
import com.garrilin.step.presenter.BasePresenter;
import com.garrilin.step.tool.SPTool;
import com.garrilin.step.tool.ToastUtil;
import com.garrilin.step.tool.ToastUtils;
import com.garrilin.step.ttoperator.util.Protocol;
import com.garrilin.step.ttoperator.util.TTProtocol;
import com.garrilin.step.view.activity.TTOperateActivity;
import com.garrilin.ytsmartopen.R;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;

import picker.TimePickerBuilder;

import picker.TimePickerView;

public class ETimeFragment extends Fragment {
    private static final String TAG = "YT**ETimeFragment";
    /**
     * Set only from device replies in read and setBoardOpen, never directly from a click.
     */
    @BindView(R.id.ck_open)
    Switch aSwitch;
    /**
     * The date labels also open the picker. Their text, in the 20yy-MM-dd form from constructStr,
     * is read back by writeETime for whichever half is not being changed.
     */
    @Nullable
    @BindView(R.id.enable_start)
    TextView tvStartDate;
    @BindView(R.id.enable_end)
    TextView tvEndDate;
    /**
     * Built on the first date click and reused after that.
     */
    private TimePickerView pvTime;
    private TTOperateActivity activity;
    private Unbinder unbinder;
    /**
     * The date label tapped last. writeETime checks it to decide whether the picked date replaces
     * the start or the end.
     */
    private TextView showView;
    private BasePresenter presenter;

    /**
     * All work in this fragment goes through the stored activity, set here or, when the system
     * recreates the fragment, taken from its host in onCreateView.
     */
    public static ETimeFragment newInstance(TTOperateActivity activity){
        ETimeFragment fragment = new ETimeFragment();
        fragment.activity = activity;
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.board_enable,container,false);
        unbinder = ButterKnife.bind(this, view);
        // Only fills activity when newInstance did not. If the host is some other type, activity
        // stays null.
        if (activity == null && getActivity() instanceof TTOperateActivity) activity = (TTOperateActivity) getActivity();
        // Lets a parent fragment that implements BasePresenter supply the dialog presenter when
        // setEnableBoard has not done so.
        if (presenter == null && getParentFragment() instanceof BasePresenter) presenter = (BasePresenter) getParentFragment();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the bound view fields and click listeners. The binding throws if this runs twice.
        unbinder.unbind();
    }

    /**
     * Turns six digits into 20yy-MM-dd, adding " HH:mm:ss" from characters 6 to 11 when the input
     * is longer. For example, "240315" gives "2024-03-15".
     */
    private String constructStr(String str){
        StringBuilder sb = new StringBuilder("20");
        try {
            sb.append(str.substring(0,2)).append("-")
                    .append(str.substring(2,4)).append("-")
                    .append(str.substring(4,6));
            if (str.length() > 6) {
                sb.append(" ").append(str.substring(6, 8)).append(":")
                        .append(str.substring(8, 10)).append(":")
                        .append(str.substring(10,12));
            }
        }catch(Exception e){e.printStackTrace();}
        return sb.toString();
    }

    @OnClick({R.id.enable_start, R.id.enable_end, R.id.tv_board_enable})
    public void onViewClick(View v){
        if (onDenied()) return;
        switch (v.getId()){
            case R.id.tv_board_enable:
                // Asks for the opposite of the switch's current state. The switch changes only
                // once the device confirms.
                setBoardOpen(!aSwitch.isChecked());
                break;
            case R.id.enable_start:
            case R.id.enable_end:
                if (pvTime == null) initPickTime();
                pvTime.t();
                // Recorded after the picker is shown but before the user can pick, so the
                // selection callback sees the right label.
                showView = (TextView) v;
                break;
            default:
                break;
        }
    }

    private boolean onDenied(){
        // Uses the "Authlevel" value from SPTool, with 3 as the fallback argument. Level 3 denies
        // every click and any other value allows it.
        int level = (Integer) SPTool.get(activity, "Authlevel", 3);
        LogModel.i(TAG,"level:"+level);
        if (level == 3) return true;
        return false;
    }

    private void setBoardOpen(final boolean isOpen){
        // Login and the write run off the UI thread, and every UI change from the callbacks is
        // posted back with runOnUiThread.
        new Thread(){
            @Override
            public void run() {
                super.run();
                activity.login(true);
                // The command is FE1 followed by 1 to enable or 0 to disable, for example FE11.
                activity.getBtService().ttProtocol.write("FE1"+(isOpen?"1":"0"), new TTProtocol.CallBack() {
                    @Override
                    public void onStart() {
                        activity.runOnUiThread(() -> presenter.showDialog(""));
                    }

                    @Override
                    public void onSuccess(byte[] recv) {
                        try {
                            activity.runOnUiThread(() -> {
                                // A reply counts as success only if it has more than five bytes
                                // and byte 5 equals 1+'E', which is 70, the code of 'F'. The
                                // length check guards the index. On success, read refreshes both
                                // the switch and the dates.
                                if (recv.length > 5 && recv[5] == 1+'E') {
                                    ToastUtil.showToast(getString(R.string.action_success));
                                    aSwitch.setChecked(isOpen);
                                    read();
                                } else {
                                    ToastUtil.showToast(getString(R.string.action_failure));
                                    // On failure the switch keeps its old state and login is
                                    // repeated.
                                    activity.login(true);
                                }
                            });
                        }catch(Exception e){e.printStackTrace();}
                    }

                    @Override
                    public void onError() {

                    }

                    @Override
                    public void onComplete() {
                        activity.runOnUiThread(() -> presenter.dismissDialog());
                    }
                });
            }
        }.start();
    }

    private void read(){
        new Thread(){
            @Override
            public void run() {
                super.run();
                activity.runOnUiThread(() -> presenter.showDialog(""));
                byte[] result;
                boolean isOpen = false;
                try {
                    // The switch state is fetched with a framed AE1 command, sent synchronously
                    // with a 500 ms timeout. ISO-8859-1 is used so each character becomes one
                    // byte.
                    String enableBoard = Protocol.packageFrame("AE1");
                    activity.login(true);
                    result = activity.getBtService().writeSync(
                            enableBoard.getBytes(StandardCharsets.ISO_8859_1),500L);
                    // Byte 6 of the reply is '1' when the board is enabled. A failed send or a
                    // short reply throws, is caught, and leaves the switch unchanged.
                    isOpen = result[6] == '1';
                    // A new local is needed because the lambda requires an effectively final value
                    // and isOpen is reassigned.
                    boolean finalIsOpen = isOpen;
                    activity.runOnUiThread(() -> aSwitch.setChecked(finalIsOpen));
                }catch (Exception e){e.printStackTrace();}
                activity.login(true);
                // The dates come from a separate asynchronous AE0 request.
                activity.getBtService().ttProtocol.write("AE0", new TTProtocol.CallBack() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onSuccess(byte[] recv) {
                        try {
                            String str = new String(recv);
                            // Reply characters 6 to 11 hold the start date and 12 to 17 the end
                            // date, each six digits for constructStr. A reply shorter than 18
                            // characters throws, and the labels stay as they were.
                            String start = str.substring(6, 12);
                            String end = str.substring(12, 18);
                            activity.runOnUiThread(() -> {
                                tvStartDate.setText(constructStr(start));
                                tvEndDate.setText(constructStr(end));
                            });
                        }catch (Exception e){e.printStackTrace();}
                    }

                    @Override
                    public void onError() {

                    }

                    @Override
                    public void onComplete() {}
                });
                activity.runOnUiThread(() -> presenter.dismissDialog());
            }
        }.start();
    }

    private void writeETime(String date){
        new Thread(){
            @Override
            public void run() {
                super.run();
                // The command is FE0, then the start date, then the end date, each formatted with
                // the pattern yyMMdd. An example is FE0240101240630.
                StringBuilder eTime = new StringBuilder("FE0");
                // The tapped label's half gets the new date, and the other half comes from the
                // other label's current text.
                if (showView.getId() == R.id.enable_start){
                    eTime.append(ToastUtils.parseTimeStr(date,"yyMMdd"));
                    eTime.append(ToastUtils.parseTimeStr(tvEndDate.getText().toString(),"yyMMdd"));
                }else{
                    eTime.append(ToastUtils.parseTimeStr(tvStartDate.getText().toString(),"yyMMdd"));
                    eTime.append(ToastUtils.parseTimeStr(date,"yyMMdd"));
                }
                activity.login(true);
                activity.getBtService().ttProtocol.write(eTime.toString(),new TTProtocol.CallBack() {
                    @Override
                    public void onStart() {
                        activity.runOnUiThread(() -> presenter.showDialog(""));
                    }

                    @Override
                    public void onSuccess(byte[] recv) {
                        try {
                            activity.runOnUiThread(() -> {
                                // Uses the same success test as setBoardOpen. On success, read
                                // reloads the dates shown in both labels.
                                if (recv.length > 5 && recv[5] == 1+'E') {
                                    ToastUtil.showToast(getString(R.string.action_success));
                                    read();
                                }else {
                                    ToastUtil.showToast(getString(R.string.action_failure));
                                    activity.login(true);
                                }
                            });
                        }catch(Exception e){e.printStackTrace();}
                    }

                    @Override
                    public void onError() {
                        // Only this write path reports an error reply to the user.
                        activity.runOnUiThread(() -> ToastUtil.showToast(getString(R.string.action_failure)));
                    }

                    @Override
                    public void onComplete() {
                        activity.runOnUiThread(() -> presenter.dismissDialog());
                    }
                });
            }
        }.start();
    }

    public void initPickTime() {
        Calendar selectedDate = Calendar.getInstance();//系统当前时间
        Calendar startDate = Calendar.getInstance();
        Calendar endDate = Calendar.getInstance();
        startDate.set(2000, 1, 1);
        endDate.set(2050, 12, 31);
        //时间选择器
        pvTime = new TimePickerBuilder(activity, (date, v) -> {//选中事件回调
            String newTime = ToastUtils.parseTime(date.getTime());
            writeETime(newTime);
        })
        .s(new boolean[]{true, true, true, false, false, false})
                .g("取消")//取消按钮文字
                .n("确定")//确认按钮文字
                .q(16)//滚轮文字大小
                .l(14)//标题文字大小
                .r("选择日期")//标题文字
                .j(false)
                .c(false)//点击外部是否回弹对应的item
                .p(0xFF000000)//确定按钮文字颜色
                .i(0xFF888888)//取消按钮文字颜色
                .m(0xFF888888)//左边文字颜色
                .f(0xFF888888)//右边文字颜色
                .o(0xFFFFFFFF)//滚轮背景颜色 0xFF RR GG BB
                .e(0xFFFFFFFF)//滚轮单位背景颜色
                .h(selectedDate)// 默认选中当前时间
                .k(startDate, endDate)//起止日期范围
                .b(true)//是否循环滚动
                .d(false)//开启与关闭 单位的显示
                .j(true)
                .a();
    }

    /**
     * The presenter must be set, here or from the parent fragment in onCreateView, before any read
     * or write, since both show and dismiss its dialog. This also triggers the first read.
     */
    public void setEnableBoard(BasePresenter mPresenter) {
        this.presenter = mPresenter;
        read();
    }

}
