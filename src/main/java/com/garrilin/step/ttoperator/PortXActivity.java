/*
 * Lists and reassigns the functions of the X ports over the Bluetooth link. read sends "AH" on a
 * background thread, splits the reply into four-character hex entries of port number and function
 * code, labels each entry with getDesc and passes the list to addItem on the UI thread. write
 * sends "FH" plus the caller's text through writePort. A reply whose status byte is 0x46 runs read
 * again, so the list shows the new assignment. Both paths show loadingView from onStart until
 * onComplete.
 */
package com.garrilin.step.ttoperator;

import android.view.View;

import com.garrilin.step.tool.ToastUtils;
import com.garrilin.step.ttoperator.bean.PortBean;
import com.garrilin.step.ttoperator.util.TTProtocol;
import com.garrilin.ytsmartopen.R;

import java.util.ArrayList;
import java.util.List;

public class PortXActivity extends BasePortActivity {
    /**
     * There are 30 labels, for function codes 0 to 29; getDesc handles larger codes without
     * indexing the array.
     */
    private final String[] DESC = new String[]{"应急平层", "地震", "后备电源",
            "超载", "满载", "轻载", "消防员", "锁梯", "自学习", "封星检测", "门锁继电器", "消防返回1", "上行减速3",
            "下行减速3", "上行减速4", "下行减速4", "上限位", "下限位", "上行减速2",
            "下行减速2", "备用", "备用", "备用", "备用", "AFE故障", "消防返回2", "抱闸检测2",
            "电机过热", "抱闸故障检测", "底坑进水"};

    /**
     * Synchronized on the activity, so writes started on separate threads by write enter this
     * method one at a time. Any status other than 0x46 shows a toast and calls login(true), while
     * onError only shows a toast.
     */
    private synchronized void writePort(String format) {
        getBtService().ttProtocol.write("FH" + format, new TTProtocol.CallBack() {
            @Override
            public void onStart() {
                runOnUiThread(() -> loadingView.setVisibility(View.VISIBLE));
            }

            @Override
            public void onComplete() {
                runOnUiThread(() -> loadingView.setVisibility(View.GONE));
            }


            @Override
            public void onSuccess(final byte[] result) {
                try {
                    runOnUiThread(() -> {
                        // Byte 5 of the reply is the status. Only 0x46 counts as success; a
                        // shorter reply is a failure.
                        int satus = result.length > 5 ? result[5] : 0;
                        if (satus == 0x46) {
                            ToastUtils.showToast(PortXActivity.this, getString(R.string.action_success));
                            read();
                        } else {
                            ToastUtils.showToast(PortXActivity.this, getString(R.string.action_failure));
                            login(true);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError() {
                runOnUiThread(() -> {
                    ToastUtils.showToast(PortXActivity.this, getString(R.string.action_failure));
                });
            }
        });
    }

    @Override
    protected String getDesc(int status, int idx) {
        String des = "X" + idx;
        // For example, status 0x63 on port 3 is 99, which gives "X3-无重定义". Codes 30 to 98 fall
        // through to the spare label below.
        if (status >= 99) {
            return des + "-无重定义";
        }
        if (status >= DESC.length) {
            return des + "-备用";
        }

        return des + "-" + DESC[status];
    }

    @Override
    protected void read() {
        new Thread() {
            @Override
            public void run() {
                super.run();

                getBtService().ttProtocol.write("AH", new TTProtocol.CallBack() {
                    @Override
                    public void onStart() {
                        runOnUiThread(() -> loadingView.setVisibility(View.VISIBLE));
                    }

                    @Override
                    public void onComplete() {
                        runOnUiThread(() -> loadingView.setVisibility(View.GONE));
                    }

                    @Override
                    public void onSuccess(byte[] result) {
                        List<PortBean> data = new ArrayList<>();
                        try {

                            // The payload starts at byte 5 and leaves out the last 3 bytes. A
                            // reply shorter than 8 bytes gives a negative size, which lands in the
                            // catch and leaves the list empty.
                            byte[] a = new byte[result.length - 8];
                            System.arraycopy(result, 5, a, 0, a.length);
                            byte[] b = new byte[2];
                            byte[] c = new byte[2];
                            // each entry: two hex chars port number, two hex chars function code
                            for (int i = 2; i < a.length; i += 4) {
                                System.arraycopy(a, i, b, 0, 2);
                                System.arraycopy(a, i + 2, c, 0, 2);
                                // For the group "0A1F", this gives port 10 and code 31, which is
                                // past the table, so the label is "X10-备用". A trailing group under
                                // four characters, or a non-hex pair, throws and ends the loop,
                                // but the entries already added are kept.
                                int idx = Integer.parseInt(new String(b), 16);
                                int status = Integer.parseInt(new String(c), 16);
                                PortBean bean = new PortBean(idx, getDesc(status, idx), status);
                                data.add(bean);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // This runs after the catch as well, so addItem always gets a list, which
                        // may be partial or empty.
                        runOnUiThread(() -> addItem(data));
                    }

                    // A failed read leaves the shown list as it was.
                    @Override
                    public void onError() {

                    }
                });
            }
        }.start();


    }

    @Override
    protected void write(String format) {
        // Keeps the Bluetooth call off the UI thread; the callbacks post their view changes back
        // with runOnUiThread.
        new Thread() {
            @Override
            public void run() {
                super.run();
                writePort(format);
            }
        }.start();
    }
}
