/*
 * Shows one drive parameter, chosen by its index, in a dialog. The title, default, range and
 * description come from ParamSort, the current value is polled over Bluetooth, and an optional
 * grid of bit switches is shown. onCreateContent finds the views, fills the fixed text, builds the
 * bit list and then starts read(), whose background loop sends an "A5" read frame each cycle until
 * dismissing the dialog clears mRun. The confirm button checks the edit box and passes the text to
 * writeValue, which converts it, saves a modify record at most every 2 s and sends an "F5" write
 * frame. login refreshes the authority frame at most every 50 minutes unless forced, and toggling
 * bits rewrites the edit box as a bitmask.
 */
package com.garrilin.step.view.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qmuiteam.qmui.util.QMUIKeyboardHelper;
import com.qmuiteam.qmui.widget.QMUILoadingView;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogBuilder;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogView;
import com.garrilin.smart.app.MyApplication;
import com.garrilin.step.tool.SPTool;
import com.garrilin.step.tool.ToastUtils;
import com.garrilin.step.ttoperator.bean.ParameterBean;
import com.garrilin.step.ttoperator.event.ParameterBitBean;
import com.garrilin.step.ttoperator.util.DBUtil;
import com.garrilin.step.ttoperator.util.Lang;
import com.garrilin.step.ttoperator.util.ParamSort;
import com.garrilin.step.ttoperator.util.Protocol;
import com.garrilin.step.ttoperator.util.TTProtocol;
import com.garrilin.step.view.activity.BaseActivity;
import com.garrilin.step.view.view.RecyclerSpace;
import com.garrilin.ytsmartopen.R;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ParameterDetailDialog extends QMUIDialogBuilder {

    /**
     * Supplies the UI thread, string resources, the Bluetooth service and the SPTool storage used
     * throughout.
     */
    private BaseActivity activity;
    private TextView tvTitle;
    // 是否运行获取参数值得线程
    private boolean mRun = true;
    /**
     * Made visible on the UI thread at the start of each read cycle and hidden again in that
     * request's onComplete.
     */
    private QMUILoadingView loadingView;
    /* 当前的参数值*/
    private TextView currentTV;
    /* 默认值*/
    private TextView defaultValue;
    private TextView rangeTV;
    private TextView descriptionTV;
    private RecyclerView recycler;

    /**
     * One entry per bit label, where index i stands for bit i of the raw value; stays null when
     * the parameter has no bit list, which makes read() skip the bit seeding.
     */
    private List<ParameterBitBean> bitBeans;
    private BitAdapter adapter;
    /**
     * Keeps later polls from overwriting switches the user has already changed.
     */
    private boolean isInitBit = false;// 是否赋过初始值
    private EditText editModify;
    /**
     * Display string of the last value read; writeValue compares the entered text with it to skip
     * saving records of unchanged values, and it stays empty until the first reply.
     */
    private String paramValue = "";
    /**
     * Starts at construction time, so a write made within 2 s of building the dialog saves no
     * record.
     */
    private long writeTime = System.currentTimeMillis();
    /**
     * Parameter index used for every ParamSort lookup and for the frames; indices 353 to 356 are
     * sent as 319 to 322.
     */
    private int position;
    private Map<Integer, Integer> portXMap;

    /**
     * @param portXMap key为X口编号，value为对应的输入口
     */
    public ParameterDetailDialog(BaseActivity activity, Map<Integer, Integer> portXMap, int i) {
        super(activity);
        this.activity = activity;
        this.position = i;
        this.portXMap = portXMap;
    }

    /**
     * Builds the bitmask from the checked switches, for example bits 0 and 2 checked give 1 + 4 =
     * 5; if bitBeans is null the exception is caught and 0 is returned.
     */
    private int calculateValue() {
        int v = 0;
        try {
            for (int i = 0; i < bitBeans.size(); i++) {
                if (bitBeans.get(i).isChecked()) {
                    v += 1 << i;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return v;
    }

    /** 获取位参数值的文字，然后对特殊的位参数处理*/
    private List<Lang> getBitList() {
        // Starts from ParamSort's labels for this parameter; for parameters 25 and 26, each bit
        // whose X port has an entry in portXMap is relabelled as "Xn:" plus the description of its
        // assigned input.
        ParamSort paramSort = new ParamSort();
        List<Lang> text = paramSort.getParameterBits(position);
        // An index past the end of the list, or a null list, is caught here and the labels
        // gathered so far are returned unchanged.
        try {
            // For parameter 25 the bit index equals the X number, so X11 relabels text.get(11).
            if (position == 25) {
                if (portXMap.containsKey(5)) {
                    int outX = portXMap.get(5);
                    Lang ori = text.get(5);
                    Lang outLang = paramSort.getInputDesc(outX);
                    ori.setEn("X5:" + outLang.getEn());
                    ori.setZh("X5:" + outLang.getZh());
                }
                if (portXMap.containsKey(6)) {
                    int outX = portXMap.get(6);
                    Lang ori = text.get(6);
                    Lang outLang = paramSort.getInputDesc(outX);
                    ori.setEn("X6:" + outLang.getEn());
                    ori.setZh("X6:" + outLang.getZh());
                }
                if (portXMap.containsKey(11)) {
                    int outX = portXMap.get(11);
                    Lang ori = text.get(11);
                    Lang outLang = paramSort.getInputDesc(outX);
                    ori.setEn("X11:" + outLang.getEn());
                    ori.setZh("X11:" + outLang.getZh());
                }
                if (portXMap.containsKey(12)) {
                    int outX = portXMap.get(12);
                    Lang ori = text.get(12);
                    Lang outLang = paramSort.getInputDesc(outX);
                    ori.setEn("X12:" + outLang.getEn());
                    ori.setZh("X12:" + outLang.getZh());
                }
                if (portXMap.containsKey(15)) {
                    int outX = portXMap.get(15);
                    Lang ori = text.get(15);
                    Lang outLang = paramSort.getInputDesc(outX);
                    ori.setEn("X15:" + outLang.getEn());
                    ori.setZh("X15:" + outLang.getZh());
                }
            } else if (position == 26) {
                // For parameter 26 the bit index is the X number minus 16, for example X20 goes to
                // index 4; X17 has no entry and keeps its default label.
                if (portXMap.containsKey(16)) {
                    int outX = portXMap.get(16);
                    Lang ori = text.get(0);
                    Lang outLang = paramSort.getInputDesc(outX);
                    ori.setEn("X16:" + outLang.getEn());
                    ori.setZh("X16:" + outLang.getZh());
                }
                if (portXMap.containsKey(18)) {
                    int outX = portXMap.get(18);
                    Lang ori = text.get(2);
                    Lang outLang = paramSort.getInputDesc(outX);
                    ori.setEn("X18:" + outLang.getEn());
                    ori.setZh("X18:" + outLang.getZh());
                }
                if (portXMap.containsKey(19)) {
                    int outX = portXMap.get(19);
                    Lang ori = text.get(3);
                    Lang outLang = paramSort.getInputDesc(outX);
                    ori.setEn("X19:" + outLang.getEn());
                    ori.setZh("X19:" + outLang.getZh());
                }
                if (portXMap.containsKey(20)) {
                    int outX = portXMap.get(20);
                    Lang ori = text.get(4);
                    Lang outLang = paramSort.getInputDesc(outX);
                    ori.setEn("X20:" + outLang.getEn());
                    ori.setZh("X20:" + outLang.getZh());
                }
                if (portXMap.containsKey(21)) {
                    int outX = portXMap.get(21);
                    Lang ori = text.get(5);
                    Lang outLang = paramSort.getInputDesc(outX);
                    ori.setEn("X21:" + outLang.getEn());
                    ori.setZh("X21:" + outLang.getZh());
                }
                if (portXMap.containsKey(22)) {
                    int outX = portXMap.get(22);
                    Lang ori = text.get(6);
                    Lang outLang = paramSort.getInputDesc(outX);
                    ori.setEn("X22:" + outLang.getEn());
                    ori.setZh("X22:" + outLang.getZh());
                }
                if (portXMap.containsKey(23)) {
                    int outX = portXMap.get(23);
                    Lang ori = text.get(7);
                    Lang outLang = paramSort.getInputDesc(outX);
                    ori.setEn("X23:" + outLang.getEn());
                    ori.setZh("X23:" + outLang.getZh());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return text;
    }

    private void read() {
        // Polling thread; each cycle sleeps 300 ms before the request and 500 ms after it, so a
        // cycle lasts at least 800 ms.
        new Thread() {
            @Override
            public void run() {
                super.run();
                // mRun is checked only here, so after dismissal at most the current cycle
                // finishes.
                while (mRun) {
                    activity.runOnUiThread(() -> {
                        // This return ends only the UI runnable; the loop still goes on to log in
                        // and send the read frame.
                        if (!activity.getBtService().isConnected()) {
                            ToastUtils.showToast(activity, activity.getString(R.string.unConnect));
                            return;
                        }
                        loadingView.setVisibility(View.VISIBLE);
                    });
                    // 避免多次获取权限，间隔50分钟
                    login(false);
                    try {
                        sleep(300);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Indices 353 to 356 are shifted down by 34 (355 becomes 321) and then encoded
                    // as 4 characters.
                    String readParam = Protocol.decimalToAscii(position >= 353 && position <= 356 ? position - 34 : position, 4);
                    String str = "A5" + readParam;
                    activity.getBtService().ttProtocol.write(str, new TTProtocol.CallBack() {
                        @Override
                        public void onStart() {
                        }

                        @Override
                        public void onSuccess(byte[] data) {
                            String dataStr = new String(data, StandardCharsets.ISO_8859_1);
                            // Takes characters 7 to 10 of the reply, trims them, passes them
                            // through Protocol.swapStr and parses the result as hexadecimal to get
                            // the raw value.
                            int rec = Integer.valueOf(Protocol.swapStr(dataStr.substring(7, 11).trim()), 16);
                            activity.runOnUiThread(() -> {
                                ParamSort paramSort = new ParamSort();
                                // ParamSort turns the raw value into display text, and writeValue
                                // later compares entered text with this.
                                paramValue = paramSort.getShowValue(position, rec);
                                String curValue = activity.getString(R.string.cur_value, paramValue + paramSort.getUnits(position));
                                currentTV.setText(curValue);
                                // 位参数处理，只赋初始值
                                if (!isInitBit && bitBeans != null) {
                                    isInitBit = true;
                                    for (int i = 0; i < bitBeans.size(); i++) {
                                        bitBeans.get(i).calculateCheck(rec, i);
                                    }
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        }

                        @Override
                        public void onError() {
                        }

                        @Override
                        public void onComplete() {
                            // Hides the spinner once the request completes, whatever its outcome.
                            activity.runOnUiThread(() -> loadingView.setVisibility(View.GONE));
                        }
                    });
                    try {
                        sleep(500);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    /**
     * A null label list hides the grid; otherwise a two-column grid of bit switches is built, all
     * unchecked until the first read.
     */
    private void setBits() {
        List<Lang> text = getBitList();
        if (text == null) {
            recycler.setVisibility(View.GONE);
        } else {
            recycler.setVisibility(View.VISIBLE);
            LinearLayoutManager manager = new GridLayoutManager(activity, 2);
            manager.setOrientation(RecyclerView.VERTICAL);
            recycler.setLayoutManager(manager);
            recycler.addItemDecoration(new RecyclerSpace(1, R.color.lineColor, 1));
            bitBeans = new ArrayList<>();
            for (Lang lang : text) {
                bitBeans.add(new ParameterBitBean(lang.get(), false));
            }
            adapter = new BitAdapter(bitBeans);
            recycler.setAdapter(adapter);
            // A tap only updates the bean and the edit box with the new mask; nothing is sent
            // until the confirm button is pressed.
            adapter.setItemClick((position, check) -> {
                bitBeans.get(position).setChecked(check);
                adapter.notifyDataSetChanged();
                int value = calculateValue();
                editModify.setText(String.valueOf(value));
            });
        }
    }

    /**
     * Returns false when ParamSort has no entry for the index, which makes onCreateContent dismiss
     * the dialog; each optional text is hidden when its value is empty.
     */
    @SuppressLint("StringFormatInvalid")
    /** 设置参数的文本*/
    private boolean setInitText() {
        ParamSort paramSort = new ParamSort();
        ParameterBean value = paramSort.getParamsItem(position);
        if (value == null) {
            return false;
        }
        tvTitle.setText(value.getParameterNo() + "-" + value.getName());
        String defaultVal = value.getDefaultValue();
        if (!TextUtils.isEmpty(defaultVal)) {
            defaultValue.setVisibility(View.VISIBLE);
            defaultValue.setText(activity.getString(R.string.default_value, defaultVal));
        } else {
            defaultValue.setVisibility(View.GONE);
        }
        String range = value.getRange();
        if (!TextUtils.isEmpty(range)) {
            rangeTV.setVisibility(View.VISIBLE);
            rangeTV.setText(activity.getString(R.string.range_param, range));
        } else {
            rangeTV.setVisibility(View.GONE);
        }
        String desc = value.getDesc();
        if (!TextUtils.isEmpty(desc)) {
            descriptionTV.setVisibility(View.VISIBLE);
            descriptionTV.setText(activity.getString(R.string.explain, desc));
        } else {
            descriptionTV.setVisibility(View.GONE);
        }
        return true;
    }

    /**
     * Runs off the UI thread; it checks the connection through MyApplication's service, while
     * read() uses the activity's.
     */
    private void writeValue(String newValue) {
        new Thread() {
            @Override
            public void run() {
                super.run();
                if (mRun) {
                    if (!MyApplication.getInstance().getBtService().isConnected()) {
                        activity.runOnUiThread(() -> {
                            ToastUtils.showToast(activity, activity.getString(R.string.unConnect));
                        });
                        return;
                    }
                    ParamSort paramSort = new ParamSort();
                    // A null result from getRealValue means the entry is out of range for this
                    // parameter, so only a toast is shown and nothing is sent.
                    Integer realValue = paramSort.getRealValue(position, newValue);
                    if (realValue == null) {
                        activity.runOnUiThread(() -> ToastUtils.showToast(activity, activity.getString(R.string.parameter_range)));

                        return;
                    }
                    activity.runOnUiThread(() -> {
                        // String equality, so "10" and "10.0" count as different and a record may
                        // be saved.
                        if (!paramValue.equals(newValue)) {
                            // A modify record is saved only if at least 2 s have passed since
                            // the last saved record, or since the dialog was built.
                            if (System.currentTimeMillis() - writeTime > 2000) {
                                // 间隔2s保存修改记录
                                DBUtil.saveParameterModifyRecord(activity, position, paramValue, newValue);
                                writeTime = System.currentTimeMillis();
                            }
                        }
                    });
                    // 写值的线程
                    String writeVal = Protocol.decimalToAscii(realValue, 4);
                    // Uses the same 353 to 356 shift as read().
                    String writePar = Protocol.decimalToAscii(position >= 353 && position <= 356 ? position - 34 : position, 4);
                    // The frame is "F5", then the first two index characters, the four value
                    // characters, and finally the last two index characters.
                    String writeStr = "F5" + writePar.substring(0, 2) + writeVal + writePar.substring(2, 4);
                    login(false); // 避免多次获取权限，间隔50分钟;
                    activity.getBtService().ttProtocol.write(writeStr, new TTProtocol.CallBack() {
                        @Override
                        public void onStart() {
                        }

                        @Override
                        public void onSuccess(byte[] data) {
                            String dataStr = new String(data, StandardCharsets.ISO_8859_1);
                            try {
                                // A reply whose sixth byte is ASCII '0' triggers a forced login;
                                // the reply is not checked any further.
                                if (data[5] == 0x30) {
                                    login(true);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onError() {
                        }

                        @Override
                        public void onComplete() {
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Unless forced, skips when less than 50 minutes (3,000,000 ms) have passed since login_time;
     * the default of 1 makes the first call go through.
     */
    public void login(boolean isForce) {
        if (!isForce) {
            long last = (long) SPTool.get(activity, "login_time", 1L);
            if (System.currentTimeMillis() - last < 50 * 60 * 1000) {
                return;
            }
        }
        int level = (int) SPTool.get(activity, "Authlevel", 3);
        // The stored level is XORed with 3 and then incremented: the default 3 gives 0 and a
        // showLevel of 1, so the data is "C10100", while Authlevel 1 gives "C10300".
        level = 3 ^ level;
        int showLevel = level + 1;
        String data = "C10" + showLevel + "00";
        String cmd = Protocol.packageFrame(data);
        byte[] str = cmd.getBytes(StandardCharsets.ISO_8859_1);
        // login_time is updated only when a reply arrives within 500 ms, so a failed attempt is
        // retried on the next call.
        if (activity.getBtService().writeSync(str, 500L) != null) {
            SPTool.put(activity, "login_time", System.currentTimeMillis());
        }
    }

    /**
     * Order matters: views are found before setInitText and setBits write to them, and bitBeans
     * exists before read() starts, so the first reply can seed the switches.
     */
    @Nullable
    @Override
    protected View onCreateContent(@NonNull QMUIDialog dialog, @NonNull QMUIDialogView parent, @NonNull Context context) {
        View view = LayoutInflater.from(activity).inflate(R.layout.param_detail_view, parent, false);
        tvTitle = view.findViewById(R.id.tv_title);
        view.findViewById(R.id.img_close).setOnClickListener(v -> mDialog.dismiss());
        loadingView = view.findViewById(R.id.loading);
        currentTV = view.findViewById(R.id.cur_value);
        editModify = view.findViewById(R.id.edit_modify);
        // 设置确认按钮
        view.findViewById(R.id.btn_sure).setOnClickListener(v -> {
            // Rejects non-numeric text and values outside 0 to 65535; for example "70000" shows
            // the range toast, while "12.5" passes here and is left to getRealValue.
            String newValue = editModify.getText().toString().trim();
            double value;
            try {
                value = Double.parseDouble(newValue);
            } catch (Exception e) {
                e.printStackTrace();
                ToastUtils.showToast(activity, activity.getString(R.string.invalid_input));
                return;
            }
            if (value > 65535 || value < 0) {
                ToastUtils.showToast(activity, activity.getString(R.string.parameter_range));
                return;
            }
            writeValue(newValue);
            QMUIKeyboardHelper.hideKeyboard(editModify);
        });

        defaultValue = view.findViewById(R.id.default_value);
        rangeTV = view.findViewById(R.id.range);
        descriptionTV = view.findViewById(R.id.description);
        recycler = view.findViewById(R.id.list);
        // 设置参数的文本
        if (!setInitText()) {
            // An unknown index closes this dialog, shows a message naming the index, and returns
            // no content view.
            mDialog.dismiss();
            new QMUIDialog.MessageDialogBuilder(activity)
                    .setMessage(activity.getString(R.string.no_parameter, position))
                    .addAction(R.string.queding, (dlg, index) -> dlg.dismiss()).create().show();
            return null;
        }
        // 设置位参数
        setBits();
        // Reset so the polling loop runs; the dismiss listener below clears it to stop the loop
        // and to block later writes.
        mRun = true;
        mDialog.setOnDismissListener(dialog1 -> mRun = false);
        read();
        return view;
    }

    /**
     * Binds each bean's label and switch state; it does not change the beans itself, the listener
     * set in setBits does.
     */
    private class BitAdapter extends RecyclerView.Adapter<BitAdapter.BitHolder> {
        private List<ParameterBitBean> bits;
        private OnItemClick itemClick;

        public BitAdapter(List<ParameterBitBean> bits) {
            this.bits = bits;
        }

        @NonNull
        @Override
        public BitHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(activity).inflate(R.layout.io_item, parent, false);
            BitHolder holder = new BitHolder(view);
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull BitHolder holder, int position) {
            ParameterBitBean bean = bits.get(position);
            holder.tvName.setText(bean.getBitText());
            holder.toggle.setChecked(bean.isChecked());
            holder.view.setOnClickListener(v -> {
                if (itemClick != null) {
                    // Reports the opposite of the switch's current state, so tapping a switch that
                    // is off reports true.
                    itemClick.onItemClick(position, !holder.toggle.isChecked());
                }
            });
        }

        @Override
        public int getItemCount() {
            return bits.size();
        }

        public void setItemClick(OnItemClick itemClick) {
            this.itemClick = itemClick;
        }

        /**
         * Holds the row's root view, which takes the click, along with the label and the switch.
         */
        public class BitHolder extends RecyclerView.ViewHolder {
            View view;
            TextView tvName;
            Switch toggle;

            public BitHolder(@NonNull View itemView) {
                super(itemView);
                view = itemView;
                tvName = itemView.findViewById(R.id.tv_name);
                toggle = itemView.findViewById(R.id.toggle);
            }
        }
    }

    /**
     * Callback with the bit index and the state the user asked for.
     */
    public interface OnItemClick {
        void onItemClick(int position, boolean check);
    }
}
