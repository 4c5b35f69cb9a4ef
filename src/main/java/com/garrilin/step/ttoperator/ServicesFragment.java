/*
 * Shows one floor's service start and end times and reads and writes them over the activity's
 * Bluetooth service. setServiceFloor picks the floor and starts a read. Tapping a time opens a
 * picker; the chosen time, joined with the other field's current time, is sent as a write, and
 * each write reply triggers a fresh read that refills both fields. Reads and writes run on their
 * own threads, log in through the activity first, and move back to the UI thread for dialogs,
 * toasts and text. The floor, the bound views and tvSelect are the state these paths share.
 */
package com.garrilin.step.ttoperator;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.garrilin.step.ttoperator.util.ByteUtil;
import com.garrilin.step.ttoperator.util.Protocol;
import com.garrilin.step.ttoperator.util.TTProtocol;
import com.garrilin.step.view.activity.TTOperateActivity;
import com.garrilin.ytsmartopen.R;

import java.util.Calendar;

import picker.TimePickerBuilder;

import picker.TimePickerView;

public class ServicesFragment extends Fragment {
    @BindView(R.id.service_floor)
    TextView serviceFloor;
    @BindView(R.id.start_time)
    TextView startTime;
    @BindView(R.id.end_time)
    TextView endTime;
    @BindView(R.id.empty_view)
    QMUIEmptyView emptyView;

    /**
     * Set by newInstance, or taken from the host in onCreateView if it is still null. Every read,
     * write and permission check goes through it.
     */
    private TTOperateActivity activity;
    private TimePickerView pvTime;

    /**
     * The time field tapped last. The picker callback checks its ID to decide whether the choice
     * is the new start or the new end.
     */
    private TextView tvSelect;
    private Unbinder unbinder;

    /**
     * Shows and hides the busy dialog around each Bluetooth exchange. It comes from the parent
     * fragment in onCreateView or from setServiceFloor, whichever sets it first.
     */
    private BasePresenter presenter;

    /**
     * The device sends a time as it is written: the hex of the decimal HHmm ("033E" is 08:30).
     */
    private String getTimeHex(byte[] month){
        // Parses the four ASCII characters as base 16 and zero-pads the decimal to four digits,
        // giving "0830", the HHmm text parseTimeStr expects. A non-hex byte throws
        // NumberFormatException.
        return String.format("%04d", Integer.parseInt(new String(month), 16));
    }
    /**
     * Works the other way from the byte form: decimal HHmm text in, uppercase hex out. For example
     * "1700" parses to 1700, which is "6A4", and that goes through Protocol.addSymbol with "0" and
     * 4 for its four-character slot in the write command. Non-numeric text throws.
     */
    private String getTimeHex(String time){
        String hexString = Integer.toHexString(Integer.parseInt(time)).toUpperCase();
        hexString = Protocol.addSymbol(hexString, "0", 4);
        return hexString;
    }

    /**
     * Sends "FC", the two-character floor index and eight hex characters (start, then end) from a
     * new thread. Each callback reaches the dialog and toasts through runOnUiThread.
     */
    private void writeServerTime(final String time){
        new Thread(){
            @Override
            public void run() {
                super.run();
                String floor1 = Protocol.decimalToAscii(floor-1, 2);
                String cmd = time;
                activity.login(true);
                activity.getBtService().ttProtocol.write("FC"+ floor1 + cmd, new TTProtocol.CallBack() {
                    @Override
                    public void onError() {
                        activity.runOnUiThread(() -> {
                            ToastUtil.showToast(getString(R.string.action_failure));
                        });
                    }

                    @Override
                    public void onStart() {
                        activity.runOnUiThread(() -> {
                            presenter.showDialog("");
                        });
                    }

                    @Override
                    public void onComplete() {
                        activity.runOnUiThread(() -> {
                            presenter.dismissDialog();
                        });
                    }

                    @Override
                    public void onSuccess(byte[] b) {
                        String message = "read====" + ByteUtil.bytesToHexString(b);
                        try {
                            activity.runOnUiThread(()->{
                                // The sixth byte of the reply is the status: 'F' counts as
                                // success, and anything else shows failure and logs in again. In
                                // both cases the times are read back, so the fields show what the
                                // device holds rather than what was picked.
                                if(b[5] == 'F'){
                                    ToastUtil.showToast(getString(R.string.action_success));
                                }else{
                                    ToastUtil.showToast(getString(R.string.action_failure));
                                    activity.login(true);
                                }
                                readServerTime();
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Sends "AC" plus the floor index and, on a reply, refills both time fields. It runs after
     * each write, after setServiceFloor and from the read button. An error shows nothing, and the
     * fields keep their last values.
     */
    private void readServerTime(){
        new Thread(){
            @Override
            public void run() {
                super.run();
                // Floors count from one in this class and from zero in the command: floor 5 goes
                // out as index 4, through Protocol.decimalToAscii with width 2.
                String floor1 = Protocol.decimalToAscii(floor-1, 2);
                activity.login(true);
                activity.getBtService().ttProtocol.write("AC"+ floor1, new TTProtocol.CallBack() {
                    @Override
                    public void onError() {
                    }

                    @Override
                    public void onStart() {
                        activity.runOnUiThread(() -> {
                            presenter.showDialog("");
                        });
                    }

                    @Override
                    public void onComplete() {
                        activity.runOnUiThread(() -> {
                            presenter.dismissDialog();
                        });
                    }

                    @Override
                    public void onSuccess(byte[] b) {
                        // The reply needs at least 15 bytes: index 5-6 hold a hex status, 7-10 the
                        // start time and 11-14 the end time, each the hex of the HHmm. A short reply or a
                        // non-hex status throws before the UI is touched, so neither field
                        // changes.
                        try {
                            byte[] enable = new byte[2];
                            System.arraycopy(b, 5, enable,0,2);
                            int intStatus = Integer.parseInt(new String(enable), 16);

                            byte[] timeStart = new byte[4];
                            System.arraycopy(b, 7, timeStart,0,4);
                            // parseTimeStr turns HHmm into HH:mm: the bytes "06A4" become "1700"
                            // and then "17:00".
                            String startTimeStr = ToastUtils.parseTimeStr(getTimeHex(timeStart), "HH:mm", "HHmm");

                            byte[] timeEnd = new byte[4];
                            System.arraycopy(b, 11, timeEnd,0,4);
                            String endTimeStr = ToastUtils.parseTimeStr(getTimeHex(timeEnd), "HH:mm", "HHmm");

                            // Both texts are built on the callback's thread; only the setText
                            // calls move to the UI thread.
                            activity.runOnUiThread(()->{
                                startTime.setText(startTimeStr);
                                endTime.setText( endTimeStr);

                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }.start();
    }

    public ServicesFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout of this fragment
        View view = inflater.inflate(R.layout.service_view, container, false);
        // Keeps the Unbinder so onDestroyView can null the bound views and detach their click
        // listeners.
        unbinder = ButterKnife.bind(this, view);
        // Covers a fragment the system recreated through the public constructor, where newInstance
        // never ran. A host of any other type leaves activity null.
        if (activity == null && getActivity() instanceof TTOperateActivity) activity = (TTOperateActivity) getActivity();
        // Only a parent fragment that implements BasePresenter is taken; setServiceFloor can still
        // supply one later.
        if (presenter == null && getParentFragment() instanceof BasePresenter) presenter = (BasePresenter) getParentFragment();
        return view;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nulls serviceFloor, startTime, endTime and emptyView and removes the three click
        // listeners.
        unbinder.unbind();
    }

    /**
     * Instances made here have the activity set; one the system recreates through the public
     * constructor takes it from its host in onCreateView.
     */
    public static ServicesFragment newInstance(TTOperateActivity activity) {
        ServicesFragment fragment = new ServicesFragment();
        fragment.activity = activity;
        return fragment;
    }

    @OnClick({R.id.start_time, R.id.end_time, R.id.btn_read})
    public void onViewClick(View view){
        // Both time fields share one path. The read button skips the permission check.
        switch (view.getId()){
            case R.id.start_time:
            case R.id.end_time:
                // A user whose stored level is 3 gets no picker and so cannot write times.
                if (onDenied()) return;
                // The picker is built once and reused. tvSelect is set after show, but the
                // callback only runs when the user confirms, so it still knows which field was
                // tapped.
                if (null == pvTime) {
                    initPickTime();
                }
                pvTime.show();
                tvSelect = (TextView) view;
                break;
            case R.id.btn_read:
                readServerTime();
                break;
        }
    }

    private boolean onDenied() {
        // A missing "Authlevel" preference defaults to 3, so with no stored level, time editing is
        // denied. Any other value allows it.
        int Authlevel = (int) SPTool.get(activity, "Authlevel", 3);
        if (Authlevel == 3) {
            return true;
        }else{
            return false;
        }
    }

    public void initPickTime(){
        Calendar now = Calendar.getInstance();
        Calendar startDate = Calendar.getInstance();
        Calendar endDate = Calendar.getInstance();
        //时间选择器
        startDate.set(2000,1,1);
        endDate.set(2050,12,31);
        // The callback keeps only the hour and minute of the chosen date, so the date range and
        // default date set below never reach the device.
        pvTime = new TimePickerBuilder(activity, (date, v) -> {//选中事件回调
            String stamp = ToastUtils.parseTime(date.getTime(), "HH:mm");
            StringBuilder sbTime = new StringBuilder();

            // The picked time is formatted HH:mm, rewritten as HHmm and hex-encoded, and the other
            // field supplies the second half. For example, picking 08:30 as the start while the
            // end shows 17:00 sends the hex of 830 and then the hex of 1700 ("33E" and "6A4", each
            // through addSymbol).
            if(tvSelect.getId() == R.id.start_time){
                sbTime.append(getTimeHex(ToastUtils.parseTimeStr(stamp, "HHmm", "HH:mm")));
                String endTimeStr = endTime.getText().toString().trim();
                // An empty field is sent as 00:00 rather than left out, because the command always
                // carries both times.
                if(TextUtils.isEmpty(endTimeStr)){
                    endTimeStr = "00:00";
                }
                sbTime.append(getTimeHex(ToastUtils.parseTimeStr(endTimeStr, "HHmm", "HH:mm")));
            }else{
                String startTimeStr = startTime.getText().toString().trim();
                if(TextUtils.isEmpty(startTimeStr)){
                    startTimeStr = "00:00";
                }
                sbTime.append(getTimeHex(ToastUtils.parseTimeStr(startTimeStr, "HHmm", "HH:mm")));
                sbTime.append(getTimeHex(ToastUtils.parseTimeStr(stamp, "HHmm", "HH:mm")));
            }
            // The fields do not change here; they update only when the read that follows a write
            // reply comes back.
            writeServerTime(sbTime.toString());

        }).setType(new boolean[]{false, false, false, true, true, false})
                .setCancelText("取消")// 取消按钮文字
                .setSubmitText("确定")// 确认按钮文字
                .setTitleSize(16)//标题文字大小
                .setButtonTextSize(14)//确定取消按钮大小
                .setTitleText("选择日期")// 标题文字方式
                .setOutSideCancelable(false)
                .setCenterLabel(false)
                .setTitleColor(Color.BLACK)// 标题文字颜色
                .setSubmitColor(Color.GRAY)// 确定按钮文字颜色
                .setCancelColor(Color.GRAY)// 取消按钮文字颜色
                .setTextColor(Color.GRAY)// 滚轮字体颜色
                .setBgColor(Color.WHITE)// 滚轮背景颜色
                .setDividerColor(Color.WHITE)// 线条颜色
                .setDate(now)//设置默认时间
                .setRangeDate(startDate,endDate)//选择范围
                .setCyclic(true)//支持循环
                .setScrollSeparately(false)//设置选择的三级单位是否可分开滚动
                .setOutSideCancelable(true)
                .build();
    }

    /**
     * The floor number parsed in setServiceFloor. It is 0 until then, and -1 after a label that
     * fails to parse.
     */
    int floor;

    /**
     * Keeps the first presenter it sees. The floor is parsed from the label's characters after the
     * first, so a label ending in "5" after one leading character gives 5. A null, empty,
     * one-character or non-numeric tail leaves floor at -1.
     */
    public void setServiceFloor(String floor, BasePresenter presenter) {
        if (this.presenter==null){
            this.presenter = presenter;
        }
        // new Handler() binds to the calling thread's Looper, so this must be called from a thread
        // that has one, normally the UI thread.
        new Handler().postDelayed(()->{
            this.floor = -1;
            try {
                this.floor = Integer.parseInt(floor.substring(1));
            }catch (Exception e){
                e.printStackTrace();
            }
            // Zero, negative or unparsed floors show the empty view and skip the read. Floor 1 and
            // up hide it, show the label and read that floor's times.
            if(this.floor<=0){
                emptyView.show("","无此楼层");
            }else{
                emptyView.hide();
                serviceFloor.setText(floor);

                readServerTime();
            }
        }, 300);
    }


}
