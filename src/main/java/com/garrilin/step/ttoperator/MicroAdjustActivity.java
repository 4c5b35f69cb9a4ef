/*
 * Shows and edits each floor's levelling fine-adjustment value through the service returned by
 * getBtService. On create, a background thread reads the floor count and the address offset. It
 * then queries each floor in turn with a synchronous AN frame and appends one FloorBean row per
 * floor, whether or not the reply parsed. Tapping a row opens a signed-number dialog, and a valid
 * value goes to writeMicro, which sends two FN commands and, on a reply marked F, re-reads that
 * floor with readSingleMicro. onPause and onResume stop and continue the bulk read, and readCount
 * records how far it got.
 */
package com.garrilin.step.ttoperator;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton;
import com.qmuiteam.qmui.widget.QMUILoadingView;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.garrilin.step.tool.ToastUtils;
import com.garrilin.step.ttoperator.bean.FloorBean;
import com.garrilin.step.ttoperator.util.Protocol;
import com.garrilin.step.ttoperator.util.TTProtocol;
import com.garrilin.step.view.activity.BaseActivity;
import com.garrilin.step.view.adapter.MicroAdapter;
import com.garrilin.ytsmartopen.R;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class MicroAdjustActivity extends BaseActivity {
    @BindView(R.id.top_bar)
    QMUITopBarLayout topBarLayout;
    @BindView(R.id.recycler)
    RecyclerView recyclerView;
    @BindView(R.id.loading)
    QMUILoadingView loadingView;
    @BindView(R.id.tv_start)
    TextView tvStart;
    @BindView(R.id.tv_end)
    TextView tvEnd;
    /**
     * Number of rows the bulk read produces; it is read again at the start of every bulk read run.
     */
    private int maxFloor;
    /**
     * Added to a row position to get the controller address used in AN and FN commands, so row 0
     * is address bias.
     */
    private int bias;
    /**
     * Rows in address order; only the UI thread adds to it, one per floor the bulk read has
     * reached.
     */
    private List<FloorBean> dates;
    private MicroAdapter adapter;
    /**
     * Cleared in onPause and set again in onResume. A paused bulk read stops at its next floor and
     * goes on from there on resume.
     */
    private volatile boolean mThreadRun = true;

    /**
     * True while a bulk read thread runs. It is cleared and checked under the activity's lock, so
     * onResume and a finishing thread never both start a new read.
     */
    private boolean mReading;

    /**
     * Floors already queried and queued for display. A resumed read starts at address bias +
     * readCount and stops once readCount reaches maxFloor.
     */
    private int readCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.display_floor_view);
        ButterKnife.bind(this);
        topBarLayout.setTitle(getIntent().getStringExtra("title"));
        QMUIAlphaImageButton leftBackButton = topBarLayout.addLeftBackImageButton();
        leftBackButton.setOnClickListener(v -> onBackPressed());
        tvStart.setText("平层微调值");
        tvEnd.setVisibility(View.GONE);
        initView();
        // Starts the first bulk read. mReading is already true when onResume runs just after, so
        // onResume does not start a second one.
        readAllMicro();
    }

    private void initView() {
        dates = new ArrayList<>();
        adapter = new MicroAdapter(dates, this);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(this, linearLayoutManager.getOrientation()));
        recyclerView.setAdapter(adapter);
        // pos is the row position, which is also the FloorBean index that the write and the
        // re-read use.
        adapter.setItemClick(pos -> {
            QMUIDialog.EditTextDialogBuilder menuDialog = new QMUIDialog.EditTextDialogBuilder(this);
            menuDialog.setTitle("修改" + (pos + 1) + "F平层微调")
                    .setPlaceholder("请输入微调值(负数下调)")
                    .setInputType(InputType.TYPE_NUMBER_FLAG_SIGNED)
                    .addAction("取消", (dialog, index) -> dialog.dismiss())
                    .addAction("确定", (dialog, index) -> {
                        String content = menuDialog.getEditText().getText().toString();
                        // Each rejected input returns without dismissing, so the dialog stays open
                        // for correction.
                        if (TextUtils.isEmpty(content)) {
                            ToastUtils.showToast(this, "内容不能为空");
                            return;
                        }
                        int microValue;
                        try {
                            microValue = Integer.parseInt(content);
                        } catch (Exception e) {
                            e.printStackTrace();
                            ToastUtils.showToast(this, "输入数值非法");
                            return;
                        }
                        // Only the magnitude is limited, so values from -65535 to 65535 pass; the
                        // sign picks the direction in writeMicro.
                        if (Math.abs(microValue) > 65535) {
                            ToastUtils.showToast(this, "微调值范围0-65535");
                            return;
                        }
                        writeMicro(pos, microValue);
                        dialog.dismiss();
                    }).create().show();
        });
    }

    /**
     * 读取所有微调值
     */
    private void readAllMicro() {
        // Set on the caller's thread before the worker starts, so an onResume check made meanwhile
        // already sees a read in progress.
        mReading = true;
        new Thread() {
            @Override
            public void run() {
                super.run();
                runOnUiThread(() -> loadingView.setVisibility(View.VISIBLE));
                // Both are read again on every run, resumed ones included, before the loop bounds
                // are fixed.
                maxFloor = readMaxFloor();
                bias = readBias();

                // Example: bias 1, maxFloor 5 and readCount 2 after a pause give addresses 3, 4
                // and 5, the rows not yet read.
                for (int i = bias + readCount; i < maxFloor + bias; i++) {
                    // Checked once per floor, so a pause takes effect only after the floor in
                    // flight is done.
                    if (mThreadRun) {
                        String tx = "AN" + Protocol.decimalToAscii(i, 2);
                        String s = Protocol.packageFrame(tx);
                        // Blocks for up to 500 ms. A null reply leaves the row with no value set,
                        // but the row is still added.
                        byte[] rx = getBtService().writeSync(s.getBytes(StandardCharsets.ISO_8859_1), 500L);

                        FloorBean bean = new FloorBean(i);
                        if (rx != null) {
                            try {
                                byte[] desBytes = new byte[2];
                                // Reply layout: bytes 5-6 hold the address in hex, bytes 7-10 the
                                // positive part and bytes 11-14 the negative part. Each part is
                                // decoded with Protocol.asciiToDecimal, and the stored value is
                                // positive minus negative.
                                System.arraycopy(rx, 5, desBytes, 0, 2);
                                String aStr = new String(desBytes);
                                int addr = Integer.parseInt(aStr, 16);
                                // A reply whose address differs from i leaves the row without a
                                // value.
                                if (addr == i) {
                                    byte[] posBytes = new byte[4];
                                    byte[] negBytes = new byte[4];
                                    System.arraycopy(rx, 7, posBytes, 0, 4);
                                    System.arraycopy(rx, 11, negBytes, 0, 4);
                                    String pStr = new String(posBytes);
                                    String nStr = new String(negBytes);
                                    int microValue = Protocol.asciiToDecimal(pStr) - Protocol.asciiToDecimal(nStr);
                                    bean.setMicroValue(microValue);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Counted on this thread before the UI add runs, so readCount can briefly
                        // be ahead of dates.size().
                        readCount++;
                        runOnUiThread(() -> {
                            dates.add(bean);
                            adapter.notifyItemInserted(dates.size() - 1);
                        });
                    } else {
                        break;
                    }
                }
                runOnUiThread(() -> loadingView.setVisibility(View.GONE));
                // Same lock as onResume. If a resume came while this thread was finishing,
                // mReading was still true there, so the restart happens here instead.
                synchronized (MicroAdjustActivity.this) {
                    mReading = false;
                    if (mThreadRun && readCount < maxFloor) readAllMicro();
                }
            }
        }.start();
    }

    /**
     * 读取单个微调值
     *
     * @param index 楼层位置
     */
    private void readSingleMicro(final int index) {
        new Thread() {
            @Override
            public void run() {
                super.run();
                // index + bias maps the row back to its address, as in the bulk read.
                String s = Protocol.decimalToAscii(index + bias, 2);
                getBtService().ttProtocol.write("AN" + s, new TTProtocol.CallBack() {
                    @Override
                    public void onStart() {
                        runOnUiThread(() -> loadingView.setVisibility(View.VISIBLE));
                    }

                    @Override
                    public void onSuccess(byte[] result) {
                        // The row must already have been added by the bulk read; a tap on that
                        // row, which is how this gets called, means it has been.
                        FloorBean bean = dates.get(index);
                        try {
                            byte[] desBytes = new byte[2];
                            // Parsed with the same byte offsets as the bulk read. On a bad reply
                            // the exception is logged and the row keeps its old value.
                            System.arraycopy(result, 5, desBytes, 0, 2);
                            String aStr = new String(desBytes);
                            int i = Integer.parseInt(aStr, 16);
                            byte[] posBytes = new byte[4];
                            byte[] negBytes = new byte[4];
                            System.arraycopy(result, 7, posBytes, 0, 4);
                            System.arraycopy(result, 11, negBytes, 0, 4);
                            String pStr = new String(posBytes);
                            String nStr = new String(negBytes);
                            int microValue = Protocol.asciiToDecimal(pStr) - Protocol.asciiToDecimal(nStr);
                            bean.setMicroValue(microValue);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Runs even after a parse failure, redrawing the row with whatever value
                        // it holds.
                        runOnUiThread(() -> adapter.notifyItemChanged(index));
                    }

                    @Override
                    public void onError() {
                    }

                    @Override
                    public void onComplete() {
                        runOnUiThread(() -> loadingView.setVisibility(View.GONE));
                    }
                });
            }
        }.start();
    }

    /**
     * 写入微调值
     *
     * @param index       位置
     * @param microValues 微调值
     */
    private void writeMicro(final int index, final int microValues) {
        // Zero counts as down.
        boolean isUp = microValues > 0;
        StringBuilder fnCmdBuilder = new StringBuilder();
        int resetUpDown = isUp ? 1 : 0;
        fnCmdBuilder.append("FN");
        // The direction digit is 0 for up and 1 for down or zero.
        fnCmdBuilder.append(1 ^ resetUpDown);
        fnCmdBuilder.append(Protocol.decimalToAscii(index + bias, 2));
        // The count sent is the magnitude plus 20. For example, pos 2, bias 1 and value -15 give
        // FN1, address 3 and count 35.
        fnCmdBuilder.append(Protocol.decimalToAscii(Math.abs(microValues) + 20, 4));
        String fnCmd = fnCmdBuilder.toString();
        new Thread() {
            @Override
            public void run() {
                super.run();
                // Before the real write, a command to the same floor with the opposite direction
                // digit and count 20 is sent synchronously; its reply is not checked.
                String fnResetCmd = (isUp ? "FN" + 1 : "FN" + 0) + Protocol.decimalToAscii(index + bias, 2);
                String str = Protocol.packageFrame(fnResetCmd + Protocol.decimalToAscii(20, 4));
                getBtService().writeSync(str.getBytes(StandardCharsets.ISO_8859_1), 500L);
                // The real command goes through ttProtocol, whose callbacks drive the loading view
                // and the result toast.
                getBtService().ttProtocol.write(fnCmd, new TTProtocol.CallBack() {
                    @Override
                    public void onStart() {
                        runOnUiThread(() -> loadingView.setVisibility(View.VISIBLE));
                    }

                    @Override
                    public void onSuccess(byte[] result) {
                        try {
                            runOnUiThread(() -> {
                                // Byte 5 equal to 'F' marks success, and only then is the floor
                                // re-read so the row shows the controller's stored value.
                                if (result[5] == 'F') {
                                    ToastUtils.showToast(MicroAdjustActivity.this, getString(R.string.action_success));
                                    readSingleMicro(index);
                                } else {
                                    ToastUtils.showToast(MicroAdjustActivity.this, getString(R.string.action_failure));
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError() {
                        runOnUiThread(() -> ToastUtils.showToast(MicroAdjustActivity.this, getString(R.string.action_failure)));
                    }

                    @Override
                    public void onComplete() {
                        runOnUiThread(() -> loadingView.setVisibility(View.GONE));
                    }
                });
            }
        }.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only the bulk read checks this flag; single reads and writes already in flight go on.
        mThreadRun = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Locked together with the end of readAllMicro's thread, so at most one side restarts an
        // unfinished read.
        synchronized (this) {
            mThreadRun = true;
            if (!mReading && readCount < maxFloor) readAllMicro();
        }
    }
}
