/*
 * Shows and edits one numbered parameter. setParameterNo turns a label such as "F12" or "M3" into
 * a numeric position, then reads that parameter and fills the text field, the unit label and,
 * where the parameter has bits, a 16-row bit grid. Reads and writes run on a new thread. Each
 * sends a frame through activity.getBtService().ttProtocol after activity.login(true), and results
 * come back to the UI thread through runOnUiThread. The listener shows and hides the progress
 * dialog around each request. The field and write button are enabled only when the stored access
 * level allows it, and a successful write triggers a fresh read.
 */
package com.garrilin.step.ttoperator;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.qmuiteam.qmui.util.QMUIKeyboardHelper;
import com.qmuiteam.qmui.widget.QMUIEmptyView;
import com.garrilin.smart.utils.LogModel;
import com.garrilin.smart.utils.StringUtils;
import com.garrilin.step.presenter.BasePresenter;
import com.garrilin.step.tool.SPTool;
import com.garrilin.step.tool.ToastUtil;
import com.garrilin.step.ttoperator.event.ParameterBitBean;
import com.garrilin.step.ttoperator.util.ParamSort;
import com.garrilin.step.ttoperator.util.Protocol;
import com.garrilin.step.ttoperator.util.TTProtocol;
import com.garrilin.step.view.activity.TTOperateActivity;
import com.garrilin.step.view.adapter.BitAdapter;
import com.garrilin.step.view.view.RecyclerSpace;
import com.garrilin.ytsmartopen.R;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class ParameterFragment extends Fragment {
    @BindView(R.id.parameter_desc)
    TextView tvParameterDesc;
    @BindView(R.id.list)
    RecyclerView bitRecycler;
    @BindView(R.id.parameter_value)
    EditText editParameterValue;
    @BindView(R.id.tv_unit)
    TextView tvUnit;
    @BindView(R.id.empty_view)
    QMUIEmptyView emptyView;
    @BindView(R.id.btn_write)
    TextView btnWrite;
    /**
     * Host activity, set by newInstance or, when missing, taken from getActivity() in
     * onCreateView; used for the service, for login and for posting to the UI thread.
     */
    private TTOperateActivity activity;
    /**
     * Shows and dismisses the progress dialog around each request; taken from a parent fragment
     * that implements BasePresenter, otherwise from the first setParameterNo call.
     */
    private BasePresenter listener;
    private BitAdapter adapter;
    /**
     * Numeric position shared by read, write and setBits; it is 0 until setParameterNo first runs
     * and -1 after a failed parse, which makes read and write return at once.
     */
    private int position;
    private Unbinder unbinder;

    private static final String TAG = "YT**ParameterFragment";

    public ParameterFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.parameter_view, container, false);
        // Binding must come before initRecycler, which uses bitRecycler and editParameterValue.
        unbinder = ButterKnife.bind(this, view);
        if (activity == null && getActivity() instanceof TTOperateActivity) activity = (TTOperateActivity) getActivity();
        if (listener == null && getParentFragment() instanceof BasePresenter) listener = (BasePresenter) getParentFragment();
        initRecycler();
        return view;
    }

    private void initPermission(int position) {
        // Writes are allowed when the stored level is at most the parameter's level from
        // ParamSort. Stored 2 with parameter level 3 enables them; stored 3 with level 2 hides the
        // write button and disables the field and bit grid. A missing key reads as 3.
        int level = (int) SPTool.get(activity, "Authlevel", 3);
        int i = new ParamSort().getParameterLevel(position);
        boolean b = (level <= i);
        editParameterValue.setEnabled(b);
        btnWrite.setVisibility(b ? View.VISIBLE : View.GONE);
        if (adapter != null) adapter.setEnable(b);
    }

    private void initRecycler() {
        GridLayoutManager gridLayoutManager = new GridLayoutManager(activity, 2);
        gridLayoutManager.setOrientation(RecyclerView.VERTICAL);
        bitRecycler.setLayoutManager(gridLayoutManager);
        bitRecycler.addItemDecoration(new RecyclerSpace(1, R.color.lineColor, 1));
        adapter = new BitAdapter(activity);
        bitRecycler.setAdapter(adapter);
        // Tapping a bit item puts the value the adapter passes into the input field, ready to be
        // written.
        adapter.setItemClick(data -> editParameterValue.setText(String.valueOf(data)));
    }

    /**
     * The activity lives only in a field, not in the arguments bundle, so a copy the system
     * rebuilds through the empty constructor takes it from its host in onCreateView.
     */
    public static ParameterFragment newInstance(TTOperateActivity activity) {
        ParameterFragment parameterFragment = new ParameterFragment();
        parameterFragment.activity = activity;
        return parameterFragment;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the view fields and click listeners set in onCreateView; the next onCreateView
        // binds them again.
        unbinder.unbind();
    }

    @OnClick({R.id.btn_read, R.id.btn_write})
    public void onViewClick(View view) {
        switch (view.getId()) {
            case R.id.btn_read:
                // Uses the position last set by setParameterNo.
                readParameter(position);
                break;
            case R.id.btn_write:
                writeParameter();
                break;
            default:
                break;
        }
    }

    public void setParameterNo(String parameterNo, BasePresenter listener) {
        // The work runs 100 ms later on the Looper of the calling thread, and it touches views.
        new Handler().postDelayed(() -> {
            position = -1;
            try {
                // The first character is dropped and the rest parsed: "F12" gives 12, and "M3"
                // gives 3 + 350 = 353. A prefix other than F or M is parsed the same way without
                // an offset.
                String no = parameterNo.substring(1);
                position = Integer.parseInt(no);
                if (parameterNo.startsWith("M")) {
                    position = position + 350;
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A non-numeric tail such as "Fx" leaves position at -1, so later reads and writes
                // do nothing.
                emptyView.show("", "无法获取参数编号");
                return;
            }
            // M0 to M6 map to 350 to 356 and pass. "M7" gives 357 and is rejected, as is any F
            // label of 350 or more.
            if (position > 356 || (parameterNo.startsWith("F") && position >= 350)) {
                emptyView.show("", "无此F参数");
                return;
            } else {
                emptyView.hide();
                // The listener from the parent fragment takes priority; the argument is used only
                // when none was found.
                if (this.listener == null) this.listener = listener;
                readParameter(position);
                ParamSort sort = new ParamSort();
                tvParameterDesc.setText(parameterNo);
                tvUnit.setText(sort.getUnits(position));
                setBits();
                // Runs after setBits, so the enabled state is applied to the adapter once its rows
                // are rebuilt.
                initPermission(position);
            }
        }, 100);
    }


    private void setBits() {
        // When ParamSort returns no bit list, the grid is hidden. Otherwise it gets sixteen
        // unchecked rows, Bit0 to Bit15, whose states readParameter later sets from the raw value.
        if (new ParamSort().getParameterBits(position) == null) {
            bitRecycler.setVisibility(View.GONE);
        } else {
            bitRecycler.setVisibility(View.VISIBLE);
            if (adapter==null) initRecycler();
            List<ParameterBitBean> beans = new ArrayList<>();
            for (int i = 0; i < 16; i++) {
                beans.add(new ParameterBitBean("Bit" + i, false));
            }
            // clear returns how many rows it removed, so the removal notice covers exactly those
            // rows before the new ones are inserted.
            int size0 = adapter.clear();
            adapter.notifyItemRangeRemoved(0, size0);
            adapter.addItems(beans);
            adapter.notifyItemRangeInserted(0, beans.size());
        }
    }

    private void readParameter(int position) {
        if (position == -1) return;
        new Thread() {
            @Override
            public void run() {
                super.run();
                int pos = position;
                //特殊情况处理: M3~M6 的编号需减去34
                if (position >= 353 && position <= 356) {
                    // M3 gives 353 - 34 = 319 and M6 gives 322 as the address sent.
                    pos = position - 34;
                }
                // Read request: "A5" followed by the four characters decimalToAscii makes from the
                // address.
                String data = "A5" + Protocol.decimalToAscii(pos, 4);
                activity.login(true);
                activity.getBtService().ttProtocol.write(data, new TTProtocol.CallBack() {
                    @Override
                    public void onStart() {
                        activity.runOnUiThread(() -> listener.showDialog(""));
                    }

                    @Override
                    public void onSuccess(byte[] bytes) {
                        // ISO-8859-1 maps each byte to one char, so string indexes match byte
                        // offsets. Characters 7 to 10 hold the value, which swapStr reorders
                        // before it is parsed as hex. A reply shorter than 11 characters throws
                        // here inside the callback.
                        String result = new String(bytes, StandardCharsets.ISO_8859_1);
                        String str = result.substring(7, 11);
                        int i = Integer.valueOf(Protocol.swapStr(str.trim()), 16);
                        activity.runOnUiThread(() -> {
                            ParamSort sort = new ParamSort();
                            // getShowValue formats the raw value for display, while the bit
                            // adapter receives the raw value itself.
                            String s = sort.getShowValue(position, i);
                            activity.runOnUiThread(() -> {
                                editParameterValue.setText(s);
                                if (adapter != null) {
                                    // setBitStatue returns the row count, which is used as the
                                    // range to redraw.
                                    int size0 = adapter.setBitStatue(i);
                                    adapter.notifyItemRangeChanged(0, size0);
                                }
                            });
                        });
                    }

                    @Override
                    public void onError() {
                    }

                    @Override
                    public void onComplete() {
                        activity.runOnUiThread(() -> listener.dismissDialog());
                    }
                });
            }
        }.start();
    }

    private void writeParameter() {
        QMUIKeyboardHelper.hideKeyboard(editParameterValue);
        // The keyboard is hidden first, even when nothing is sent.
        if (position == -1) return;
        String s = editParameterValue.getText().toString().trim();
        if (TextUtils.isEmpty(s)) {
            ToastUtil.showToast("输入不合法");
            return;
        }
        Integer readValue;
        try {
            // getRealValue turns the typed display text back into the raw value. Null means it
            // could not be converted, and an exception ends the write after only being logged.
            readValue = new ParamSort().getRealValue(position, s);
            if (readValue == null) {
                ToastUtil.showToast("输入不合法");
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        new Thread() {
            @Override
            public void run() {
                super.run();
                int len = 4;
                // The value is encoded to four characters, the same width as the address.
                String contentAscii = Protocol.decimalToAscii(readValue, len);
                LogModel.i(TAG, readValue + "," + contentAscii);
                int posTemp = position;
                //特殊情况处理: M3~M6 的编号需减去34
                if (position >= 353 && position <= 356) {
                    posTemp = position - 34;
                }
                String content = Protocol.decimalToAscii(posTemp, 4);
                // The value sits between the two halves of the address: with address characters
                // c0c1c2c3 and value characters v0v1v2v3, the body is F5 c0c1 v0v1v2v3 c2c3.
                String bodyAscii = "F5" + content.substring(0, 2) + contentAscii + content.substring(2, 4);
                LogModel.i(TAG, posTemp + ",bodyAscii:" + bodyAscii);
                activity.login(true);
                activity.getBtService().ttProtocol.write(bodyAscii, new TTProtocol.CallBack() {
                    @Override
                    public void onStart() {
                        activity.runOnUiThread(() -> listener.showDialog(""));
                    }

                    @Override
                    public void onSuccess(byte[] result) {
                        LogModel.i(TAG, StringUtils.bytesToHexString(result));
                        try {
                            // A byte of 0x30 at offset 5 of the reply counts as failure and
                            // triggers another login; any other byte counts as success. A reply of
                            // five bytes or fewer throws here and is only logged.
                            if (result[5] == 0x30) {
                                activity.runOnUiThread(() -> ToastUtil.showToast(getString(R.string.action_failure)));
                                activity.login(true);
                            } else {
                                activity.runOnUiThread(() -> {
                                    ToastUtil.showToast(getString(R.string.action_success));
                                    // Re-reads so the field and bit grid show the value read back
                                    // after the write.
                                    readParameter(position);
                                });
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError() {
                        activity.runOnUiThread(() -> ToastUtil.showToast(getString(R.string.action_failure)));
                    }

                    @Override
                    public void onComplete() {
                        activity.runOnUiThread(() -> listener.dismissDialog());
                    }
                });
            }
        }.start();
    }

}
