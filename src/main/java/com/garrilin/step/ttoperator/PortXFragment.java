/*
 * Shows the function assigned to a single X or Y port. setPortXValue splits a string such as "X12"
 * into portType and portNo, then on a background thread sends "AH" when the type is exactly "X"
 * and "AI" for any other type. The trimmed reply goes to decodePort, which searches its hex
 * entries for portNo. It then either fills the description and value fields or shows the empty
 * view. The Bluetooth service and the UI thread are reached through activity, and the progress
 * dialog through presenter. Both must be set before a read starts, by newInstance, onCreateView or
 * setPortXValue.
 */
package com.garrilin.step.ttoperator;

import android.os.Bundle;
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
import butterknife.Unbinder;

import com.qmuiteam.qmui.widget.QMUIEmptyView;
import com.garrilin.step.presenter.BasePresenter;
import com.garrilin.step.ttoperator.util.TTProtocol;
import com.garrilin.step.view.activity.TTOperateActivity;
import com.garrilin.ytsmartopen.R;

public class PortXFragment extends Fragment{
    /**
     * Holds the labels for X function codes 0 to 29; DESCY below holds the 28 Y labels, for codes
     * 0 to 27.
     */
    public static final String[] DESCX = new String[]{"应急平层", "地震", "后备电源",
            "超载", "满载", "轻载", "消防员", "锁梯", "自学习", "封星检测", "门锁继电器", "消防返回1", "上行减速3",
            "下行减速3", "上行减速4", "下行减速4", "上限位", "下限位", "上行减速2",
            "下行减速2", "备用", "备用", "备用", "备用", "AFE故障", "消防返回2", "抱闸检测2",
            "电机过热", "抱闸故障检测", "底坑进水"};
    private final String[] DESCY = new String[]{"低速输出", "风扇输出", "上行",
            "下行", "门锁", "门区", "前门开门", "前门关门", "后门开门", "后门关门", "非门区停车", "故障",
            "运行", "应急平层", "应急平层完成", "消防运转完成", "电磁门刀", "备用",
            "封星接触器", "电动松闸", "第二抱闸", "备用", "备用", "备用", "报警过滤允许", "喷淋允许",
            "速度指示", "消防运转中"};

    @BindView(R.id.port_desc)
    TextView tvPortDesc;
    @BindView(R.id.port_value)
    EditText editPortValue;
    @BindView(R.id.empty_view)
    QMUIEmptyView emptyView;

    private TTOperateActivity activity;
    private int portNo;
    private String portType;
    private BasePresenter presenter;
    private Unbinder unbinder;

    /**
     * Only the first entry whose port number equals portNo is shown. For example, with portNo 12
     * the group "0C05" matches, and code 5 is shown with its X or Y label. The bound i + 4 <=
     * length skips a trailing partial group. A non-hex pair throws out to the caller's catch and
     * leaves the views unchanged.
     */
    private void decodePort(byte[] result) {
        int start = 2;
        // each entry: two hex chars port number, two hex chars function code
        for (int i = start; i + 4 <= result.length; i += 4) {
            byte[] a = new byte[2];
            byte[] b = new byte[2];
            System.arraycopy(result, i, a, 0, 2);
            System.arraycopy(result, i + 2, b, 0, 2);
            int idx = Integer.parseInt(new String(a), 16);
            if (idx == portNo) {
                int status = Integer.parseInt(new String(b), 16);
                String desc = getDesc(status, idx);
                activity.runOnUiThread(() -> {
                    tvPortDesc.setText(desc);
                    editPortValue.setText(String.valueOf(status));
                    emptyView.hide();
                });
                return;
            }
        }
        // Reached when no entry matches. For example, port "X40" missing from the reply shows
        // "X40不可重定义".
        activity.runOnUiThread(() -> emptyView.show(portType + portNo + "不可重定义", ""));
    }

    /**
     * The activity is stored here, or taken from the host in onCreateView when the fragment is
     * recreated. The read methods reach the Bluetooth service and the UI thread through it.
     */
    public static PortXFragment newInstance(TTOperateActivity act) {
        PortXFragment fragment = new PortXFragment();
        fragment.activity = act;
        return fragment;
    }


    private void readPortX() {
        new Thread() {
            @Override
            public void run() {
                super.run();

                activity.getBtService().ttProtocol.write("AH", new TTProtocol.CallBack() {
                    @Override
                    public void onStart() {
                        activity.runOnUiThread(() -> {
                            presenter.showDialog("");
                        });
                    }

                    @Override
                    public void onComplete() {
                        activity.runOnUiThread(() -> presenter.dismissDialog());
                    }

                    @Override
                    public void onSuccess(byte[] result) {
                        try {

                            // Uses the same trimming as the port activities: the payload starts at
                            // byte 5 and leaves out the last 3 bytes. A reply under 8 bytes
                            // throws, and nothing is shown.
                            byte[] a = new byte[result.length - 8];
                            System.arraycopy(result, 5, a, 0, a.length);
                            decodePort(a);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onError() {

                    }
                });
            }
        }.start();
    }

    private void readPortY() {
        new Thread() {
            @Override
            public void run() {
                super.run();

                activity.getBtService().ttProtocol.write("AI", new TTProtocol.CallBack() {
                    @Override
                    public void onStart() {
                        activity.runOnUiThread(() -> {
                            presenter.showDialog("");
                        });
                    }

                    @Override
                    public void onComplete() {
                        activity.runOnUiThread(() -> presenter.dismissDialog());
                    }

                    @Override
                    public void onSuccess(byte[] result) {
                        try {

                            byte[] a = new byte[result.length - 8];
                            System.arraycopy(result, 5, a, 0, a.length);
                            decodePort(a);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onError() {

                    }
                });
            }
        }.start();
    }


    /**
     * The type test here ignores case, but setPortXValue picks the read command by an exact match
     * on "X". So a lowercase "x" reads with "AI" but gets X labels. Codes of 99 and above get the
     * no-redefinition label, and codes past the end of the table get the spare label.
     */
    protected String getDesc(int status, int idx) {
        String des = portType + idx;
        if ("X".equalsIgnoreCase(portType)) {
            if (status >= 99) {
                des += "-无重定义";
            } else {
                if (status >= DESCX.length) {
                    des += "-备用";
                } else {
                    des += "-" + DESCX[status];
                }
            }
        } else {
            if (status >= 99) {
                des += "-无重定义";
            } else {
                if (status >= DESCY.length) {
                    des += "-备用";
                } else {
                    des += "-" + DESCY[status];
                }
            }
        }
        return des;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.io_port_view, container, false);
        unbinder = ButterKnife.bind(this, view);
        // Fills in activity and presenter only where they are still null. This covers a fragment
        // that the system recreated without newInstance.
        if (activity == null && getActivity() instanceof TTOperateActivity) activity = (TTOperateActivity) getActivity();
        if (presenter == null && getParentFragment() instanceof BasePresenter) presenter = (BasePresenter) getParentFragment();

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Sets the three bound view fields back to null; calling this twice throws.
        unbinder.unbind();
    }

    /**
     * The presenter argument is kept only if none is set yet. "Y7" gives portType "Y" and portNo
     * 7. An empty string, a bare letter or a non-numeric rest throws, shows a message in the empty
     * view and skips the read. portType is assigned before the number is parsed, so a bad number
     * still changes it.
     */
    public void setPortXValue(String s, BasePresenter presenter) {
        if (this.presenter == null) this.presenter = presenter;
        try {
            String type = s.substring(0, 1);
            String no = s.substring(1);
            portType = type;
            portNo = Integer.parseInt(no);
        } catch (Exception e) {
            e.printStackTrace();
            emptyView.show("", "无法获取端口号");
            return;
        }
        emptyView.hide();

        // This is an exact, case-sensitive match: any other type reads the Y ports.
        if ("X".equals(portType)) {
            readPortX();
        } else {
            readPortY();
        }
    }
}
