/*
 * Shows and edits the display text of every floor of a device reached through the Bluetooth
 * service, with one list row per floor. readAllFloor first reads the floor count and a floor
 * offset. On a worker thread it then sends one synchronous 'AW' query per floor and adds each
 * answer to the list as a FloorBean row on the UI thread. Editing a row calls writeFloor, which
 * sends an 'FW' frame and then rereads that floor through readSingleFloor; a numeric result starts
 * autoWrite, which renumbers every later floor. onPause and onResume stop and resume the bulk read
 * through mThreadRun, mReading and readCount.
 */
package com.garrilin.step.ttoperator;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.qmuiteam.qmui.widget.QMUILoadingView;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.garrilin.step.tool.ToastUtils;
import com.garrilin.step.ttoperator.bean.FloorBean;
import com.garrilin.step.ttoperator.util.Protocol;
import com.garrilin.step.ttoperator.util.TTProtocol;
import com.garrilin.step.view.activity.BaseActivity;
import com.garrilin.step.view.adapter.FloorAdapter;
import com.garrilin.ytsmartopen.R;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class DisplayFloorActivity extends BaseActivity {

    @BindView(R.id.top_bar)
    QMUITopBarLayout topBarLayout;

    @BindView(R.id.recycler)
    RecyclerView recyclerView;

    @BindView(R.id.loading)
    QMUILoadingView loadingView;

    @BindView(R.id.tv_end)
    TextView tvEnd;

    @BindView(R.id.tv_start)
    TextView tvStart;

    /**
     * Rows shown by the adapter, changed only on the UI thread; a row's index is its device floor
     * number minus bias.
     */
    private List<FloorBean> dates;

    private FloorAdapter adapter;

    /**
     * Floor count from readMaxFloor; the bulk read is complete once readCount reaches it.
     */
    private int maxFloor;

    /**
     * Cleared in onPause so the read loop exits after its current request; volatile because the
     * worker thread polls it.
     */
    private volatile boolean mThreadRun = true;

    /**
     * True while a bulk-read thread runs; onResume checks it under the activity lock so it does
     * not start a second reader next to a live one.
     */
    private boolean mReading;

    /**
     * Floors already read, kept across pauses so a restarted pass skips them; with bias 1 and
     * readCount 4 the next loop starts at device floor 5.
     */
    private int readCount;

    /**
     * Added to a row index to get the device floor number sent in frames, as returned by readBias.
     */
    private int bias = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.display_floor_view);
        ButterKnife.bind(this);
        topBarLayout.setTitle(getIntent().getStringExtra("title"));
        topBarLayout.addLeftBackImageButton().setOnClickListener(view -> onBackPressed());

        tvEnd.setVisibility(View.GONE);
        tvStart.setGravity(Gravity.CENTER_VERTICAL);
        tvStart.setText("显示楼层");
        int padding = ((int) getResources().getDimension(R.dimen.size10));
        tvStart.setPadding(padding, 0, 0, 0);
        // The list and adapter must exist before readAllFloor starts, because its thread posts
        // rows into them.
        initView();
        readAllFloor();
    }

    private void initView() {
        dates = new ArrayList<>();
        adapter = new FloorAdapter(dates, this);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(manager);

        recyclerView.addItemDecoration(new DividerItemDecoration(this, manager.getOrientation()));
        recyclerView.setAdapter(adapter);
        // The handler receives the zero-based row index, which the dialog title shows as floor
        // i+1.
        adapter.setItemClick(i -> {

            QMUIDialog.EditTextDialogBuilder builder = new QMUIDialog.EditTextDialogBuilder(this);
            builder.setTitle("修改" + (i + 1) + "F楼层显示").setPlaceholder("请输入显示楼层")
                    .addAction("取消", (dialog, index) -> dialog.dismiss())
                    .addAction("确定", (dialog, index) -> {
                        String str = builder.getEditText().getText().toString();
                        // Accepts 1 to 3 characters, since the display field written by writeFloor
                        // is three characters wide.
                        if (TextUtils.isEmpty(str)) {
                            ToastUtils.showToast(this, "内容不能为空");

                        } else if (str.length() > 3) {
                            ToastUtils.showToast(this, "最大3位字符");
                        } else {
                            writeFloor(i, str);
                            dialog.dismiss();
                        }
                    })
                    .create()
                    .show();
        });

    }

    /**
     * Reads device floors bias+readCount up to maxFloor+bias-1, one blocking request per floor
     * with a 500 ms timeout, then restarts itself if a pause cut the pass short and the activity
     * is running again.
     */
    private void readAllFloor() {
        mReading = true;
        new Thread() {
            @Override
            public void run() {
                super.run();
                runOnUiThread(() -> loadingView.setVisibility(View.VISIBLE));
                // Count and offset are read again on every restarted pass, before the loop uses
                // them.
                maxFloor = readMaxFloor();
                bias = readBias();
                for (int i = bias + readCount; i <maxFloor+bias && mThreadRun ; i++) {
                    // The floor number becomes two ASCII characters in an 'AW' query, and
                    // packageFrame wraps the query into a frame.
                    String floorHex = Protocol.decimalToAscii(i, 2);
                    String str = "AW" + floorHex;
                    str = Protocol.packageFrame(str);
                    // ISO-8859-1 maps each char to exactly one byte, so the frame bytes match its
                    // characters one to one.
                    byte[] bytes = str.getBytes(StandardCharsets.ISO_8859_1);
                    bytes = getBtService().writeSync(bytes, 500);
                    // A bean is added even when there is no reply, so row positions stay in step
                    // with floor numbers.
                    FloorBean bean = new FloorBean(i);
                    if (bytes != null) {
                        try {

                            byte[] temp = new byte[2];

                            // In the reply, bytes 5-6 hold the floor in hex ASCII and bytes 7-9
                            // the display text. The text is kept only when the echoed floor equals
                            // the requested one; a short or non-hex reply lands in the catch and
                            // leaves the row without a display.
                            System.arraycopy(bytes, 5, temp, 0, temp.length);
                            String floorStr = new String(temp);
                            int floor = Integer.parseInt(floorStr, 16);
                            if (floor == i) {
                                temp = new byte[3];
                                System.arraycopy(bytes, 7, temp, 0, temp.length);
                                String display = new String(temp);
                                bean.setDisplay(display);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();

                        }

                    }
                    // Counted on the worker thread before the row is posted, so the restart checks
                    // see the new value at once.
                    readCount++;
                    runOnUiThread(() -> {
                        dates.add(bean);
                        adapter.notifyItemInserted(dates.size() - 1);
                    });
                }

                runOnUiThread(() -> loadingView.setVisibility(View.GONE));
                // This shares the lock with onResume. If onResume ran while this thread was still
                // reading, it left the restart to this check. If the pause is still in effect,
                // onResume starts the next pass instead.
                synchronized (DisplayFloorActivity.this) {
                    mReading = false;
                    if (mThreadRun && readCount < maxFloor) readAllFloor();
                }
            }
        }.start();

    }

    /**
     * Rereads one row through the asynchronous ttProtocol.write; row index floor maps to device
     * floor floor+bias.
     */
    private void readSingleFloor(int floor) {

        new Thread() {
            @Override
            public void run() {
                super.run();
                String str = Protocol.decimalToAscii(floor + bias, 2);
                getBtService().ttProtocol.write("AW" + str, new TTProtocol.CallBack() {
                    @Override
                    public void onComplete() {
                        runOnUiThread(() -> loadingView.setVisibility(View.GONE));
                    }

                    @Override
                    public void onError() {

                    }

                    @Override
                    public void onStart() {
                        runOnUiThread(() -> loadingView.setVisibility(View.VISIBLE));
                    }

                    @Override
                    public void onSuccess(byte[] bytes) {
                        // The reply has the same layout as in readAllFloor, but the echoed floor
                        // is not compared. num is not used further; a short or non-hex reply
                        // reaches the catch before setDisplay.
                        FloorBean bean = dates.get(floor);
                        try {

                            byte[] temp = new byte[2];

                            System.arraycopy(bytes, 5, temp, 0, temp.length);
                            String floorStr = new String(temp);
                            int num = Integer.parseInt(floorStr, 16);
                            temp = new byte[3];
                            System.arraycopy(bytes, 7, temp, 0, temp.length);
                            String display = new String(temp);
                            bean.setDisplay(display);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // A purely numeric display such as ' 5' parses to 5 and starts
                        // autoWrite(floor, 5). Text such as 'B1' throws here, and then only the
                        // row is refreshed.
                        runOnUiThread(() -> {
                            try {
                                int num = Integer.parseInt(bean.getDisplay().trim());
                                autoWrite(floor, num);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            adapter.notifyItemChanged(floor);
                        });

                    }
                });
            }

        }.start();
    }

    /**
     * Sends 'FW', then the two-character device floor, then the text as formatted by addSymbol;
     * the reply handlers only report the outcome.
     */
    private void writeFloor(final int floor, String s) {

        new Thread() {
            @Override
            public void run() {
                super.run();

                String floorStr = Protocol.decimalToAscii(floor + bias, 2);
                String finalS = Protocol.addSymbol(s, " ", 3);
                getBtService().ttProtocol.write("FW" + floorStr + finalS, new TTProtocol.CallBack() {
                    @Override
                    public void onComplete() {
                        runOnUiThread(() -> loadingView.setVisibility(View.GONE));
                    }

                    @Override
                    public void onError() {
                        runOnUiThread(() -> {
                            ToastUtils.showToast(DisplayFloorActivity.this, getString(R.string.action_failure));
                        });

                    }

                    @Override
                    public void onStart() {
                        runOnUiThread(() -> loadingView.setVisibility(View.VISIBLE));
                    }

                    @Override
                    public void onSuccess(byte[] bytes) {
                        try {

                            runOnUiThread(() -> {
                                // Byte 5 equal to 0x46, the ASCII code of 'F', marks the write as
                                // accepted; the length check stops a short reply from throwing.
                                if (bytes.length > 5 && bytes[5] == 0x46) {
                                    ToastUtils.showToast(DisplayFloorActivity.this, getString(R.string.action_success));
                                } else {
                                    ToastUtils.showToast(DisplayFloorActivity.this, getString(R.string.action_failure));
                                }
                            });

                        } catch (Exception e) {
                            e.printStackTrace();

                        }
                    }
                });
                // Rereading the floor refreshes its row and, for a numeric display, starts the
                // renumbering in autoWrite.
                runOnUiThread(() -> readSingleFloor(floor));

            }
        }.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops only the bulk-read loop; threads from writeFloor, readSingleFloor and autoWrite
        // keep running.
        mThreadRun=false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Holds the same lock as the end of the read thread, so a pass left unfinished by a pause
        // is restarted by this method or by that thread, not by both.
        synchronized (this) {
            mThreadRun = true;
            if (!mReading && readCount < maxFloor) readAllFloor();
        }
    }

    /**
     * Writes increasing numbers to every floor above the given row, skipping 0. With floor 2, num
     * -2 and bias 1, device floors 4, 5, 6 get -1, 1, 2, and rows 3, 4, 5 are updated. A tip is
     * shown until all writes are done.
     */
    private void autoWrite(int floor,int num){
        showTip("正在写入");
        new Thread(){
            @Override
            public void run() {
                super.run();
                int n = num + 1;
                for (int i = floor+bias+1; i<maxFloor+bias; i++) {
                    if (n == 0)
                        n++;

                    try {
                        String str = "FW" + Protocol.decimalToAscii(i, 2) + Protocol.addSymbol(n + "", " ", 3);

                        str = Protocol.packageFrame(str);
                        byte[] bytes = str.getBytes(StandardCharsets.ISO_8859_1);

                        bytes = getBtService().writeSync(bytes, 500);
                        // A null reply or one shorter than 6 bytes throws and is skipped by the
                        // catch; n still advances, so later floors keep their place in the
                        // sequence.
                        if(bytes[5] == 0x46){
                            // Index and value are copied into locals for the lambda; the row
                            // changes only after the device accepted the write.
                            int index = i-bias;
                            String k = n + "";
                            runOnUiThread(() -> {
                                dates.get(index).setDisplay(Protocol.addSymbol(k, " ", 3));
                                adapter.notifyItemChanged(index);
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    n++;


                }
                runOnUiThread(() -> dismissTip() );

            }
        }.start();
    }
}
