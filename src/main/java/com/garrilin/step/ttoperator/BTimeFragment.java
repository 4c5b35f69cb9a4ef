/*
 * Shows the controller's clock and lets a permitted user set it. While the fragment is visible and
 * resumed, read() runs a background loop that sends "A9" through the activity's Bluetooth service
 * every 500 ms. Each reply is formatted by constructStr and shown in tvTime. Tapping the time
 * opens a date-time picker, and the chosen time goes to writeTime, which sends "F9" plus
 * yyMMddHHmmss. The polling loop and the visibility and lifecycle callbacks share mThreadRun and
 * mReadThread, and activity and presenter must both be set before any request runs because the
 * request callbacks use them.
 */
package com.garrilin.step.ttoperator;

import android.os.Bundle;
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

import com.garrilin.step.presenter.BasePresenter;
import com.garrilin.step.tool.SPTool;
import com.garrilin.step.tool.ToastUtil;
import com.garrilin.step.tool.ToastUtils;
import com.garrilin.step.ttoperator.util.TTProtocol;
import com.garrilin.step.view.activity.TTOperateActivity;
import com.garrilin.ytsmartopen.R;

import java.util.Calendar;

import picker.TimePickerBuilder;

import picker.TimePickerView;

public class BTimeFragment extends Fragment {

    /**
     * Set and cleared by BTimeFragment_ViewBinding; it is null after onDestroyView, which is why
     * the reply handlers check it before use.
     */
    @BindView(R.id.tv_time)
    TextView tvTime;
    /**
     * Supplies login, the Bluetooth service and the UI thread for every request this fragment
     * sends.
     */
    private TTOperateActivity activity;
    Unbinder unbinder;
    /**
     * Shows and hides the progress dialog around each request; it is taken from the parent
     * fragment in onCreateView or from setBoardTime, whichever sets it first.
     */
    private BasePresenter presenter;

    /**
     * This is the stop signal for the polling loop; a loop also ends once a newer read thread
     * replaces it. onPause and onHiddenChanged(true) clear it, and the loop ends after its
     * current 500 ms sleep.
     */
    private boolean mThreadRun = true;
    /**
     * The newest polling thread; being volatile, a replacement written here is seen by an older
     * loop, which then quits.
     */
    private volatile Thread mReadThread;
    /**
     * Last value passed to onHiddenChanged, checked by onResume so that polling does not restart
     * while the fragment is hidden.
     */
    boolean isHidden = false;
    TimePickerView pvTime;

    /**
     * @param date yyMMddHHmmss，例如 210702095917
     * @return 例如 2021-07-02 09:59:17
     */
    private String constructStr(String date) {
        // The century prefix "20" is fixed, so yy 21 becomes 2021. A six-character input such as
        // 210702 gives only the date, 2021-07-02. Shorter input throws inside the try and the
        // partly built text is returned, so "2107" yields "2021-07-".
        StringBuilder builder = new StringBuilder("20");
        try {
            builder.append(date.substring(0, 2));
            builder.append("-");
            builder.append(date.substring(2, 4));
            builder.append("-");
            builder.append(date.substring(4, 6));
            if (date.length() > 6) {
                builder.append(" ");
                builder.append(date.substring(6, 8));
                builder.append(":");
                builder.append(date.substring(8, 10));
                builder.append(":");
                builder.append(date.substring(10, 12));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return builder.toString();
    }

    /**
     * The activity is set here, or taken from the host in onCreateView when the fragment is
     * recreated.
     */
    public static BTimeFragment newInstance(TTOperateActivity activity) {
        BTimeFragment fragment = new BTimeFragment();
        fragment.activity = activity;
        return fragment;
    }


    /**
     * 权限是否不足
     */
    private boolean onDenied() {
        // Only a stored Authlevel of 3 blocks editing; any other level lets the picker open.
        int authlevel = (int) SPTool.get(activity, "Authlevel", 3);
        return authlevel == 3;
    }

    /**
     * 读取控制器的时间
     */
    private void read() {
        // Each call starts a fresh thread and records it in mReadThread, so an earlier loop fails
        // its mReadThread == this check and ends; after two calls, only one loop remains once the
        // older one finishes its sleep.
        Thread thread = new Thread() {

            @Override
            public void run() {
                super.run();
                while (mThreadRun && mReadThread == this) {
                    // A login precedes the request on every pass of the loop.
                    activity.login(true);
                    activity.getBtService().ttProtocol.write("A9", new TTProtocol.CallBack() {
                        @Override
                        public void onComplete() {
                            // Posted to the UI thread because the presenter's dialog touches
                            // views.
                            activity.runOnUiThread(() -> presenter.dismissDialog());

                        }

                        @Override
                        public void onError() {
                        }

                        @Override
                        public void onStart() {
                            activity.runOnUiThread(() -> presenter.showDialog(""));
                        }

                        @Override
                        public void onSuccess(byte[] values) {
                            try {
                                byte[] newbytes = new byte[12];
                                // Reply bytes 5 to 16 hold the time as 12 yyMMddHHmmss characters;
                                // a reply shorter than 17 bytes makes arraycopy throw, which is
                                // caught and leaves the display unchanged.
                                System.arraycopy(values, 5, newbytes, 0, 12);
                                String time = new String(newbytes);
                                activity.runOnUiThread(() -> {
                                    // tvTime is null if the view was destroyed while the request
                                    // was pending.
                                    if (tvTime != null) tvTime.setText(constructStr(time));
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    try {
                        // Sets the pace to about two requests per second.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        // Assigned before start so that the new thread's first loop check already finds itself
        // current.
        mReadThread = thread;
        thread.start();
    }

    /**
     * 写时间
     *
     * @param date 时间
     */
    private void writeTime(String date) {
        // Converts the picker's text to yyMMddHHmmss; a null result ends the method without
        // sending anything.
        String time = ToastUtils.parseTimeStr(date, "yyMMddHHmmss");
        if (time == null) return;
        // The write runs on its own thread, apart from the polling loop, which keeps sending A9
        // requests meanwhile.
        new Thread() {
            @Override
            public void run() {
                super.run();
                activity.login(true);
                activity.getBtService().ttProtocol.write("F9" + time, new TTProtocol.CallBack() {
                    @Override
                    public void onComplete() {
                        activity.runOnUiThread(() -> presenter.dismissDialog());

                    }

                    @Override
                    public void onError() {

                    }

                    @Override
                    public void onStart() {
                        activity.runOnUiThread(() -> presenter.showDialog(""));
                    }

                    @Override
                    public void onSuccess(byte[] values) {
                        activity.runOnUiThread(() -> {
                            // Success requires a reply longer than 5 bytes whose byte 5 is 0x46;
                            // any other reply shows the failure toast and logs in again.
                            if (values.length > 5 && values[5] == 0x46) {
                                ToastUtil.showToast(getString(R.string.action_success));
                            } else {
                                ToastUtil.showToast(getString(R.string.action_failure));
                                activity.login(true);
                            }
                        });

                    }
                });
            }
        }.start();
    }


    public void initPickTime() {
        //时间选择器
        Calendar startTime = Calendar.getInstance();
        Calendar endTime = Calendar.getInstance();
        startTime.set(2000, 1, 1);
        endTime.set(2050, 12, 31);

        // Confirming a choice formats the Date's millisecond time with ToastUtils.parseTime and
        // passes the text to writeTime, which converts it again.
        pvTime = new TimePickerBuilder(activity, (date, v1) -> {
                    writeTime(ToastUtils.parseTime(date.getTime()));
                }).s(new boolean[]{true, true, true, true, true, true}).g("取消").n("确定")
                .q(16).l(14).r("选择日期").j(false).c(false).p(0xFF000000).i(0xFF888888)
                .m(0xFF000000).f(0xFF000000).o(0xFFFFFFFF).e(0xFFFFFFFF).h(Calendar.getInstance()).k(startTime, endTime)
                .b(true).d(false).j(true)
                .a();
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View inflate = inflater.inflate(R.layout.board_time, container, false);
        unbinder = ButterKnife.bind(this, inflate);
        // Falls back to the host activity when newInstance did not set it, as when the system
        // recreates the fragment.
        if (activity == null && getActivity() instanceof TTOperateActivity) activity = (TTOperateActivity) getActivity();
        // Takes the presenter from a parent fragment that implements BasePresenter, unless
        // setBoardTime already supplied one.
        if (presenter == null && getParentFragment() instanceof BasePresenter) presenter = (BasePresenter) getParentFragment();
        return inflate;
    }

    @OnClick({R.id.tv_time})
    public void onViewClick(View view) {
        switch (view.getId()) {
            case R.id.tv_time:
                // Users without permission get no picker.
                if (onDenied()) return;
                // The picker is built on the first tap and reused afterwards.
                if (pvTime == null) {
                    initPickTime();
                }
                pvTime.z(Calendar.getInstance());
                pvTime.t();
                break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears tvTime, so later reply handlers find it null.
        unbinder.unbind();
    }

    /**
     * Keeps the first presenter it receives and starts polling; each call starts a new loop that
     * replaces any running one.
     */
    public void setBoardTime(BasePresenter presenter) {
        if (this.presenter == null) {
            this.presenter = presenter;
        }
        read();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        this.isHidden = hidden;
        // Hiding stops the loop after its current sleep; showing the fragment again starts a new
        // loop.
        if (hidden) {
            mThreadRun = false;
        } else {
            mThreadRun = true;
            read();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Polling stops while paused; onResume restarts it unless the fragment is hidden.
        mThreadRun = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!isHidden) {
            mThreadRun = true;
            read();
        }
    }
}
