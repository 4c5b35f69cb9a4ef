/*
 * Reads and writes two board settings through the service from getBtService and shows them on one
 * screen. onCreate picks the mode from the intent, and initView starts that mode's polling loop,
 * which keeps refreshing the text views. Tapping a time view opens a shared date picker. The
 * picker's callback sends the chosen value on a new thread, and the mode decides which write
 * command is used. Each of the three write methods shows the loading view on start, hides it on
 * completion and reports the reply with a toast.
 */
package com.garrilin.step.ttoperator;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.qmuiteam.qmui.widget.QMUILoadingView;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;
import com.garrilin.step.tool.ToastUtils;
import com.garrilin.step.ttoperator.util.ByteUtil;
import com.garrilin.step.ttoperator.util.Protocol;
import com.garrilin.step.ttoperator.util.TTProtocol;
import com.garrilin.step.view.activity.BaseActivity;
import com.garrilin.ytsmartopen.R;

import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.util.Calendar;

import picker.TimePickerBuilder;

import picker.TimePickerView;

/**
 * Screen with two modes chosen by the "isBoardTime" extra. Board time mode reads with A9 and
 * writes with F9. Validity mode reads with AE1 and AE0, writes the period with FE0 and writes the
 * switch with FE1. The polling thread starts from onCreate and again from onResume after a pause,
 * and keeps running while mThreadRun is true and it is the latest polling thread.
 */
public class BoardTimeActivity extends BaseActivity {
    @BindView(R.id.top_bar)
    QMUITopBarLayout topBarLayout;
    @BindView(R.id.tv_time)
    TextView tvTime;
    @BindView(R.id.tv_end_time)
    TextView tvEndTime;
    @BindView(R.id.loading)
    QMUILoadingView loadingView;
    @BindView(R.id.tv_board_enable)
    TextView tvBoardEnable;
    @BindView(R.id.ck_open)
    Switch aSwitch;

    // 开板时间管理为true， 开板有效期为false
    private boolean isBoardTime;
    /**
     * Cleared in onPause and set again in onResume. Each polling loop checks it at the top of
     * every round, so after a pause a loop ends at its next check.
     */
    private boolean mThreadRun = true;
    /**
     * Holds the polling thread started last. Each read method replaces it before calling start, so
     * an older loop sees it is no longer the current thread at its next check and exits. volatile
     * makes the new value visible to the other threads.
     */
    private volatile Thread mPollThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.board_time_view);
        ButterKnife.bind(this);

        final Intent intent = getIntent();
        // A missing extra reads as false, which selects validity mode.
        isBoardTime = intent.getBooleanExtra("isBoardTime", false);
        topBarLayout.setTitle(intent.getStringExtra("title"));
        topBarLayout.addLeftBackImageButton().setOnClickListener(v -> onBackPressed());
        // The end date, the enable label and the switch belong only to validity mode, so board
        // time mode hides all three.
        tvEndTime.setVisibility(isBoardTime ? View.GONE : View.VISIBLE);
        tvBoardEnable.setVisibility(isBoardTime ? View.GONE : View.VISIBLE);
        aSwitch.setVisibility(isBoardTime ? View.GONE : View.VISIBLE);

        // Must come after ButterKnife.bind, because initView starts polling that writes to the
        // bound views and sets their click listeners.
        initView();
    }

    /**
     * Inserts separators into a digit string. The first six characters, read as yyMMdd, become
     * 20yy-MM-dd. If more characters follow, the next six are added as " HH:mm:ss". The century is
     * always 20. Input that is too short throws inside the try, which is caught, so the method
     * returns whatever was built so far. For example, a null or empty string gives just "20".
     */
    private String constructStr(String dateTimeStr) {
        StringBuilder stringBuilder = new StringBuilder("20");
        try {
            stringBuilder.append(dateTimeStr.substring(0, 2));
            stringBuilder.append("-");
            stringBuilder.append(dateTimeStr.substring(2, 4));
            stringBuilder.append("-");
            stringBuilder.append(dateTimeStr.substring(4, 6));
            if (dateTimeStr.length() > 6) {
                stringBuilder.append(" ");
                stringBuilder.append(dateTimeStr.substring(6, 8));
                stringBuilder.append(":");
                stringBuilder.append(dateTimeStr.substring(8, 10));
                stringBuilder.append(":");
                stringBuilder.append(dateTimeStr.substring(10, 12));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return stringBuilder.toString();
    }

    /**
     * Starts the polling loop for the current mode, then wires the click listeners. Before opening
     * the picker, each time view records in isStartTime which end of the period it edits; that
     * flag is read later, when the picked date is written.
     */
    private void initView() {
        if (isBoardTime) {
            readBoardTime();
        } else {
            readBoardValidity();
        }

        tvTime.setOnClickListener(v -> {
            isStartTime = true;
            showTime(tvTime);
        });
        tvEndTime.setOnClickListener(v -> {
            isStartTime = false;
            showTime(tvEndTime);
        });
        // Asks the board for the opposite of the switch's shown state. The switch is not changed
        // here; the next AE1 poll sets it from the board's reply.
        tvBoardEnable.setOnClickListener(v -> setBoardOpen(!aSwitch.isChecked()));
    }

    private void readBoardTime() {
        mPollThread = new Thread() {
            @Override
            public void run() {
                super.run();
                while (mThreadRun && mPollThread == this) {
                    getBtService().ttProtocol.write("A9",
                            new TTProtocol.CallBack() {
                                @Override
                                public void onStart() {
                                    runOnUiThread(() -> {
                                        loadingView.setVisibility(View.VISIBLE);
                                    });
                                }

                                @Override
                                public void onSuccess(byte[] result) {
                                    try {
                                        // Copies 12 bytes starting at offset 5 of the reply, which
                                        // constructStr formats as a date and a time. A reply
                                        // shorter than 17 bytes makes arraycopy throw, which is
                                        // caught, and the shown time stays unchanged.
                                        byte[] timeArr = new byte[12];
                                        System.arraycopy(result, 5, timeArr, 0, timeArr.length);
                                        String timeStr = new String(timeArr);
                                        runOnUiThread(() -> {
                                            tvTime.setText(constructStr(timeStr));
                                        });
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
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
                    try {
                        // An interrupt or other exception is only logged, and the loop goes on to
                        // its next check.
                        Thread.sleep(500);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

        };
        mPollThread.start();
    }

    /**
     * Each round does two reads. First comes a blocking AE1 request with a 500 ms timeout for the
     * enable flag, then an AE0 request whose callback fills the start and end dates, and then a 2
     * s sleep. The loading view is shown at the top of every round and hidden by the AE0
     * completion callback.
     */
    private void readBoardValidity() {
        mPollThread = new Thread() {
            @Override
            public void run() {
                super.run();
                while (mThreadRun && mPollThread == this) {
                    runOnUiThread(() -> {
                        loadingView.setVisibility(View.VISIBLE);
                    });
                    try {
                        // The command string is turned into bytes with ISO-8859-1, which gives one
                        // byte per char for chars below 256.
                        String command = Protocol.packageFrame("AE1");
                        byte[] value = getBtService().writeSync(command.getBytes(StandardCharsets.ISO_8859_1), 500);
                        // The switch is on only when byte 6 of the reply is the character '1'. A
                        // null reply, or one shorter than 7 bytes, throws, which is caught, so the
                        // switch keeps its state.
                        final boolean isEnable = value[6] == '1';
                        runOnUiThread(() -> {
                            aSwitch.setChecked(isEnable);
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    getBtService().ttProtocol.write("AE0",
                            new TTProtocol.CallBack() {
                                @Override
                                public void onStart() {
                                }

                                @Override
                                public void onSuccess(byte[] result) {
                                    try {
                                        String tmp = new String(result);
                                        // Characters 6 to 11 give the start and 12 to 17 the end,
                                        // six characters each, which constructStr formats as a
                                        // date only. A reply under 18 characters throws, and both
                                        // views keep their old text.
                                        String startTime = tmp.substring(6, 12);
                                        String endTime = tmp.substring(12, 18);
                                        runOnUiThread(() -> {
                                            tvTime.setText(constructStr(startTime));
                                            tvEndTime.setText(constructStr(endTime));
                                        });
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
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
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

        };
        mPollThread.start();
    }

    /**
     * Sends FE1 followed by 1 to enable or 0 to disable, on a new thread. A reply counts as
     * success only when it is longer than five bytes and byte 5 is 'F'; any other reply shows the
     * failure toast.
     */
    private void setBoardOpen(final boolean isOpen) {
        // 写入开板开关状态
        new Thread() {
            @Override
            public void run() {
                super.run();
                getBtService().ttProtocol.write("FE1" + (isOpen ? "1" : "0"),
                        new TTProtocol.CallBack() {

                            @Override
                            public void onStart() {
                                runOnUiThread(() -> {
                                    loadingView.setVisibility(View.VISIBLE);
                                });
                            }

                            @Override
                            public void onSuccess(byte[] result) {
                                try {
                                    runOnUiThread(() -> {
                                        if (result.length > 5 && result[5] == 'F') {
                                            ToastUtils.showToast(BoardTimeActivity.this, getString(R.string.action_success));
                                        } else {
                                            ToastUtils.showToast(BoardTimeActivity.this, getString(R.string.action_failure));
                                        }
                                    });
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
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

        }.start();
    }

    /**
     * Created on the first showTime call and reused afterwards. Its columns come from isBoardTime
     * when it is built, and isBoardTime is set only in onCreate, so one instance serves the whole
     * screen.
     */
    TimePickerView pvTime;

    /**
     * Presets the picker from the tapped view. In board time mode, or when the view is empty, the
     * preset is the current moment. Otherwise the text is parsed with yyyy-MM-dd, which matches
     * the date-only output of constructStr. If parsing throws, the exception is caught and the
     * picker opens without a new preset.
     */
    private void showTime(TextView tv) {
        if (pvTime == null) {
            initPickTime();
            pvTime.show();
        }
        try {
            String dateStr = tv.getText().toString().trim();
            Calendar calendar = Calendar.getInstance();
            if (TextUtils.isEmpty(dateStr) || isBoardTime) {
                // java.sql.Date extends java.util.Date, so Calendar.setTime accepts it.
                Date date = new Date(System.currentTimeMillis());
                calendar.setTime(date);
            } else {
                calendar.setTime(ToastUtils.parseMillions(dateStr, "yyyy-MM-dd"));
            }
            pvTime.setDate(calendar);
        } catch (Exception e) {
            e.printStackTrace();
        }
        pvTime.show();
    }

    /**
     * Set by the two time views just before the picker opens; true means a pick replaces the start
     * date, false means it replaces the end date.
     */
    boolean isStartTime = true;

    /**
     * Sends FE0 followed by the start date and then the end date, each formatted as yyMMdd. The
     * picked date fills the side named by isStartTime, and the other side is read from the text of
     * the other view, so both dates are always sent together.
     */
    private void writeBoardValidity(final String date) {
        // 写入 开板有效期时间
        new Thread() {
            @Override
            public void run() {
                super.run();
                StringBuilder sb = new StringBuilder("FE0");
                if (isStartTime) {
                    sb.append(ToastUtils.parseTimeStr(date, "yyMMdd")).append(ToastUtils.parseTimeStr(tvEndTime.getText().toString(), "yyMMdd"));
                } else {
                    sb.append(ToastUtils.parseTimeStr(tvTime.getText().toString(), "yyMMdd")).append(ToastUtils.parseTimeStr(date, "yyMMdd"));
                }
                getBtService().ttProtocol.write(sb.toString(),
                        new TTProtocol.CallBack() {

                            @Override
                            public void onStart() {
                                runOnUiThread(() -> {
                                    loadingView.setVisibility(View.VISIBLE);
                                });
                            }

                            @Override
                            public void onSuccess(byte[] result) {
                                try {
                                    runOnUiThread(() -> {
                                        if (result.length > 5 && result[5] == 'F') {
                                            ToastUtils.showToast(BoardTimeActivity.this, getString(R.string.action_success));
                                        } else {
                                            ToastUtils.showToast(BoardTimeActivity.this, getString(R.string.action_failure));
                                        }
                                    });
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            // Unlike setBoardOpen, an error here shows the failure toast.
                            @Override
                            public void onError() {
                                runOnUiThread(() -> ToastUtils.showToast(BoardTimeActivity.this, getString(R.string.action_failure)));
                            }

                            @Override
                            public void onComplete() {
                                runOnUiThread(() -> {
                                    loadingView.setVisibility(View.GONE);
                                });
                            }

                        });
            }

        }.start();
    }

    /**
     * Reformats the picked time as yyMMddHHmmss and sends it after F9. If ToastUtils.parseTimeStr
     * returns null, nothing is sent and no toast appears.
     */
    private void writeTime(final String date) {
        final String parseDate = ToastUtils.parseTimeStr(date, "yyMMddHHmmss");
        if (parseDate == null) {
            return;
        }
        // 写入开板时间
        new Thread() {
            @Override
            public void run() {
                super.run();
                getBtService().ttProtocol.write("F9" + parseDate,
                        new TTProtocol.CallBack() {

                            @Override
                            public void onStart() {
                                runOnUiThread(() -> {
                                    loadingView.setVisibility(View.VISIBLE);
                                });
                            }

                            @Override
                            public void onSuccess(byte[] result) {
                                runOnUiThread(() -> {
                                    if (result.length > 5 && result[5] == 'F') {
                                        ToastUtils.showToast(BoardTimeActivity.this, getString(R.string.action_success));
                                    } else {
                                        ToastUtils.showToast(BoardTimeActivity.this, getString(R.string.action_failure));
                                    }
                                });
                            }

                            @Override
                            public void onError() {
                                runOnUiThread(() -> ToastUtils.showToast(BoardTimeActivity.this, getString(R.string.action_failure)));
                            }

                            @Override
                            public void onComplete() {
                                runOnUiThread(() -> {
                                    loadingView.setVisibility(View.GONE);
                                });
                            }

                        });
            }

        }.start();
    }

    /**
     * 选择时间
     */
    public void initPickTime() {
        // Builds the single picker. Its callback formats the picked date with ToastUtils.parseTime
        // and passes the string to writeTime or writeBoardValidity according to the mode. For
        // validity, the value of isStartTime at that moment decides which end of the period
        // changes.
        Calendar selectedDate = Calendar.getInstance();
        Calendar startDate = Calendar.getInstance();
        Calendar endDate = Calendar.getInstance();
        startDate.set(2000, Calendar.JANUARY, 1);
        endDate.set(2050, Calendar.DECEMBER, 31);

        //时间选择器
        pvTime = new TimePickerBuilder(BoardTimeActivity.this, (date, v) -> {//选中事件回调
            String time = ToastUtils.parseTime(date.getTime());
            if (isBoardTime) {
                writeTime(time);
            } else {
                writeBoardValidity(time);
            }
        })
                .setType(new boolean[]{true, true, true, isBoardTime, isBoardTime, isBoardTime})// 时分秒仅在开板时间管理时显示
                .setCancelText("取消")//取消按钮文字
                .setSubmitText("确定")//确认按钮文字
                .setSubCalSize(16)
                .setContentTextSize(14)//滚轮文字大小
                .setTitleText("选择日期")//标题文字
                .setOutSideCancelable(false)//点击屏幕，点在控件外部范围时，是否取消显示
                .setCancelable(false)
                .setSubmitColor(Color.BLACK)//确定按钮文字颜色
                .setCancelColor(Color.GRAY)//取消按钮文字颜色
                .setTitleColor(Color.GRAY)//标题文字颜色
                .setDividerColor(Color.GRAY)
                .setBgColor(Color.WHITE)//滚轮背景颜色
                .setTextColorCenter(Color.BLACK)//设置选中项文字颜色
                .setDate(selectedDate)// 默认选中当前时间
                .setRangeDate(startDate, endDate)//起始终止年月日设定
                .setCyclic(true)//是否循环滚动
                .setDrawDividers(false)
                .setOutSideCancelable(true)//点击外部dismiss
                .build();
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Only clears the flag. The running loop ends at its next check, and onResume uses the
        // cleared flag to know that it must start a new loop.
        mThreadRun = false;
    }

    /**
     * Resets the flag and, after a pause, starts a new polling loop. A loop left over from before
     * the pause exits because it is no longer the latest polling thread.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Right after onCreate the flag is still true, so the first resume does not start a second
        // loop.
        if (!mThreadRun) {
            mThreadRun = true;
            if (isBoardTime) {
                readBoardTime();
            } else {
                readBoardValidity();
            }
        }
    }
}
