/*
 * Lists and reassigns the functions of the Y ports over the Bluetooth link, using the "AI" read
 * command and the "FI" write prefix. read splits the reply into four-character hex entries, labels
 * each with getDesc and passes the list to addItem on the UI thread. write runs writeAscii on a
 * new thread, and a reply status of 0x46 runs read again to refresh the list. A failed status only
 * shows a toast. loadingView is shown from onStart until onComplete.
 */
package com.garrilin.step.ttoperator;

import android.view.View;

import com.garrilin.step.tool.ToastUtils;
import com.garrilin.step.ttoperator.bean.PortBean;
import com.garrilin.step.ttoperator.util.TTProtocol;
import com.garrilin.ytsmartopen.R;

import java.util.ArrayList;
import java.util.List;

public class PortYActivity extends BasePortActivity {
    /**
     * There are 28 labels, for codes 0 to 27. getDesc gives codes 28 to 98 the spare label, and
     * codes of 99 and up the no-redefinition label.
     */
    private final String[] DESC = new String[]{"低速输出", "风扇输出", "上行",
            "下行", "门锁", "门区", "前门开门", "前门关门", "后门开门", "后门关门", "非门区停车", "故障",
            "运行", "应急平层", "应急平层完成", "消防运转完成", "电磁门刀", "备用",
            "封星接触器", "电动松闸", "第二抱闸", "备用", "备用", "备用", "报警过滤允许", "喷淋允许",
            "速度指示", "消防运转中"};

    /**
     * Synchronized on the activity, so overlapping writes call ttProtocol.write one at a time.
     * onError and a status other than 0x46 both just show the failure toast.
     */
    private synchronized void writeAscii(String format) {
        getBtService().ttProtocol.write("FI" + format, new TTProtocol.CallBack() {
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
                            ToastUtils.showToast(PortYActivity.this, getString(R.string.action_success));
                            read();
                        } else {
                            ToastUtils.showToast(PortYActivity.this, getString(R.string.action_failure));
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError() {
                runOnUiThread(() -> {
                    ToastUtils.showToast(PortYActivity.this, getString(R.string.action_failure));
                });
            }
        });
    }

    @Override
    protected String getDesc(int status, int idx) {
        String des = "Y" + idx;
        // For example, status 0x1C on port 4 is code 28, one past the table, so the label is
        // "Y4-备用".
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

                getBtService().ttProtocol.write("AI", new TTProtocol.CallBack() {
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

                            // The payload starts at byte 5 and leaves out the last 3 bytes.
                            // Replies shorter than 8 bytes throw, which gives an empty list.
                            byte[] a = new byte[result.length - 8];
                            System.arraycopy(result, 5, a, 0, a.length);

                            byte[] b = new byte[2];
                            byte[] c = new byte[2];
                            // each entry: two hex chars port number, two hex chars function code
                            for (int i = 2; i < a.length; i += 4) {
                                System.arraycopy(a, i, b, 0, 2);
                                System.arraycopy(a, i + 2, c, 0, 2);
                                // The group "0306" decodes to port 3 with code 6, giving
                                // "Y3-前门开门". A partial trailing group or a non-hex pair throws,
                                // but the entries already added are kept.
                                int idx = Integer.parseInt(new String(b), 16);
                                int status = Integer.parseInt(new String(c), 16);
                                PortBean bean = new PortBean(idx, getDesc(status, idx), status);
                                data.add(bean);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // This runs after the catch as well, so addItem gets whatever was decoded,
                        // even an empty list.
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
                writeAscii(format);
            }
        }.start();
    }
}
