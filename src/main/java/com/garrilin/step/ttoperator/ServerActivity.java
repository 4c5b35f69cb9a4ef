/*
 * Reads each floor's start and end times from the connected device into a list, and writes an
 * edited value back for one floor. readAllFloor walks floor numbers from bias up to
 * bias+maxFloor-1 on a background thread, sending one synchronous request per floor and appending
 * a FloorBean row on the main thread. onPause stops the loop between floors and onResume restarts
 * it at the first unread floor, counted by readCount. An edit in the adapter calls writeServer,
 * which sends the value, reports the result and calls readSingle to refresh that row.
 */
package com.garrilin.step.ttoperator;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.qmuiteam.qmui.widget.QMUILoadingView;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;
import com.garrilin.step.tool.ToastUtils;
import com.garrilin.step.ttoperator.bean.FloorBean;
import com.garrilin.step.ttoperator.util.ByteUtil;
import com.garrilin.step.ttoperator.util.Protocol;
import com.garrilin.step.ttoperator.util.TTProtocol;
import com.garrilin.step.view.activity.BaseActivity;
import com.garrilin.step.view.adapter.ServerAdapter;
import com.garrilin.ytsmartopen.R;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class ServerActivity extends BaseActivity {

    @BindView(R.id.top_bar)
    QMUITopBarLayout topBarLayout;

    @BindView(R.id.recycler)
    RecyclerView recyclerView;

    List<FloorBean> dates;


    private ServerAdapter adapter;

    @BindView(R.id.loading)
    QMUILoadingView loadingView;

    /**
     * Read from the device at the start of each pass; list position p holds floor p + bias, since
     * rows are appended in floor order from bias.
     */
    private int maxFloor;
    private int bias;
    /**
     * Cleared in onPause and set again in onResume. The read loop checks it before each floor.
     */
    private volatile boolean mThreadRun = true;

    /**
     * True while a read thread runs; checked under the activity's lock so onResume and a finishing
     * thread do not both start a loop.
     */
    private boolean mReading;

    /**
     * Floors already handled across passes; each pass starts at bias + readCount, so a paused read
     * resumes instead of repeating rows.
     */
    private int readCount;


    /** A time as the device sends it, the hex of the decimal HHmm ("033E"), as HHmm text ("0830"). */
    private String getTimeHex(byte[] data) {
            // Example: "04B0" is read as hex 1200 and printed as "1200". A non-hex string throws
            // NumberFormatException, which the callers catch.
            return String.format("%04d", Integer.parseInt(new String(data), 16));
    }

    private void initView() {
        dates = new ArrayList<>();
        adapter = new ServerAdapter(this, (ArrayList<FloorBean>) dates);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(this, linearLayoutManager.getOrientation()));
        recyclerView.setAdapter(adapter);
        // The adapter reports a row position and the new value; writeServer adds bias to get the
        // floor number.
        adapter.setServer((position, value)-> writeServer(position, value));
    }

    private void readAllFloor() {
        mReading = true;
        new Thread() {
            @Override
            public void run() {
                super.run();
                runOnUiThread(()-> loadingView.setVisibility(View.VISIBLE));
                maxFloor = readMaxFloor();
                bias = readBias();
                // With bias 1 and maxFloor 3 a first pass reads floors 1, 2 and 3; paused after
                // two floors, readCount is 2 and the next pass starts at floor 3.
                for (int i = bias + readCount; i< maxFloor +bias; i++) {
                    // Checked before each request, so a pause lets the current floor finish and
                    // stops before the next.
                    if (!mThreadRun) {
                        break;
                    }
                    String s = Protocol.decimalToAscii(i, 2);
                    String str = "AC" + s;
                    String p = Protocol.packageFrame(str);
                    // b is the reply or null. A null or malformed reply still adds a row so
                    // positions keep matching floors; times that could not be parsed stay unset.
                    byte[] b = getBtService().writeSync(p.getBytes(StandardCharsets.ISO_8859_1), 500);
                    StringBuilder sb = new StringBuilder();
                    sb.append("read=").append(ByteUtil.bytesToHexString(b));
                    FloorBean bean = new FloorBean(i);
                    // Counted before the reply is checked, so a failed floor is not retried on
                    // resume.
                    readCount++;
                    if (b != null) {
                        try {
                            byte[] bitMode = new byte[2];
                            // Reply layout used here: bytes 5–6 are the mode, bytes 7–10 the start
                            // time and bytes 11–14 the end time, each the hex of the decimal HHmm.
                            System.arraycopy(b, 5, bitMode, 0, 2);
                            // Rejects replies whose mode field is not hex
                            Integer.parseInt(new String(bitMode), 16);


                            byte[] from = new byte[4];
                            System.arraycopy(b, 7, from, 0, 4);
                            bean.setStartTime(ToastUtils.parseTimeStr(getTimeHex(from), "HH:mm", "HHmm"));
                            byte[] to = new byte[4];
                            System.arraycopy(b, 11, to, 0, 4);
                            bean.setEndTime(ToastUtils.parseTimeStr(getTimeHex(to), "HH:mm", "HHmm"));

                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }

                    }
                    runOnUiThread(()-> {
                        dates.add(bean);
                        adapter.notifyItemInserted(dates.size() - 1);
                    });
                }
                runOnUiThread(()-> loadingView.setVisibility(View.GONE));
                // Shares the lock with onResume: if the screen resumed while this pass was still
                // ending, onResume saw mReading true and skipped, so the next pass starts here
                // when floors remain.
                synchronized (ServerActivity.this) {
                    mReading = false;
                    if (mThreadRun && readCount < maxFloor) readAllFloor();
                }
            }
        }.start();
    }

    private void readSingle(int position) {
        new Thread() {
            @Override
            public void run() {
                super.run();
                // Sends the loop's read request for one floor and updates that row's bean in
                // place.
                String s = Protocol.decimalToAscii(position + bias, 2);
                getBtService().ttProtocol.write("AC" + s, new TTProtocol.CallBack() {
                    @Override
                    public void onComplete() {
                        runOnUiThread(()-> loadingView.setVisibility(View.GONE));
                    }

                    @Override
                    public void onError() {

                    }

                    @Override
                    public void onStart() {
                        runOnUiThread(()-> loadingView.setVisibility(View.VISIBLE));
                    }

                    @Override
                    public void onSuccess(byte[] b) {
                        // Parsed as in readAllFloor; on failure the row keeps its earlier times,
                        // and it is redrawn either way.
                        FloorBean bean = dates.get(position);
                        try {
                            byte[] bitMode = new byte[2];
                            System.arraycopy(b, 5, bitMode, 0, 2);
                            // Rejects replies whose mode field is not hex
                            Integer.parseInt(new String(bitMode), 16);


                            byte[] from = new byte[4];
                            System.arraycopy(b, 7, from, 0, 4);
                            bean.setStartTime(ToastUtils.parseTimeStr(getTimeHex(from), "HH:mm", "HHmm"));
                            byte[] to = new byte[4];
                            System.arraycopy(b, 11, to, 0, 4);
                            bean.setEndTime(ToastUtils.parseTimeStr(getTimeHex(to), "HH:mm", "HHmm"));

                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                        runOnUiThread(()-> adapter.notifyItemChanged(position));
                    }
                });
            }
        }.start();
    }

    private void writeServer(int position, String value) {
        new Thread() {
            @Override
            public void run() {
                super.run();
                String s = Protocol.decimalToAscii(position + bias, 2);
                String str = "FC" + s + value;
                getBtService().ttProtocol.write(str,new TTProtocol.CallBack() {
                    @Override
                    public void onComplete() {
                        runOnUiThread(()-> loadingView.setVisibility(View.GONE));
                    }

                    @Override
                    public void onError() {
                        runOnUiThread(()-> ToastUtils.showToast(ServerActivity.this,getString(R.string.action_failure)));
                    }

                    @Override
                    public void onStart() {
                        runOnUiThread(()-> loadingView.setVisibility(View.VISIBLE));
                    }

                    @Override
                    public void onSuccess(byte[] b) {
                        StringBuilder sb = new StringBuilder();
                        sb.append("read====").append(ByteUtil.bytesToHexString(b));
                        try {
                            runOnUiThread(() -> {
                                // Byte 5 equal to 'F' counts as success, anything else as failure;
                                // either way the floor is read again so the row shows what the
                                // device now holds.
                                if (b[5] == 'F') {
                                    ToastUtils.showToast(ServerActivity.this, getString(R.string.action_success));
                                } else {
                                    ToastUtils.showToast(ServerActivity.this, getString(R.string.action_failure));
                                }
                                readSingle(position);
                            });
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                });

            }
        }.start();


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.display_floor_view);
        ButterKnife.bind(this);
        topBarLayout.setTitle(getIntent().getStringExtra("title"));
        topBarLayout.addLeftBackImageButton().setOnClickListener(v -> onBackPressed());
        initView();
        readAllFloor();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only stops the read loop; writes and single reads already started keep running.
        mThreadRun = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, when mReading is already true, so no second
        // loop starts; later it restarts reading only if none is running and floors remain.
        synchronized (this) {
            mThreadRun = true;
            if (!mReading && readCount < maxFloor) readAllFloor();
        }
    }
}
