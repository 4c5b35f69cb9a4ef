/*
 * Builds a QMUI dialog that shows one device parameter, chosen by position, and reads and writes
 * it over the Bluetooth service's TTProtocol link. onCreateContent fills the static text from
 * ParamSort and builds switch rows when the parameter has named bits, then starts a background
 * thread that polls the current value until dismissing the dialog clears mRun. The confirm button
 * passes the edit text to writeValue, which converts it to a raw value, may log the change to the
 * database and sends the write frame. Toggling a bit rebuilds the integer in the edit box, so bit
 * parameters are written through the same path. Both read and write call login first.
 */
package com.garrilin.step.ttoperator;

import android.annotation.SuppressLint;
import android.content.Context;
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

/**
 * The dialog is created through the builder, which calls onCreateContent; all views are looked up
 * there, so the helper methods below only work after it has run.
 */
public class ParameterDetailDialog extends QMUIDialogBuilder {

    private BaseActivity activity;
    /**
     * Loop flag for the polling thread in read; set to true before polling starts and to false by
     * the dismiss listener, which ends the loop after its current pass.
     */
    private boolean mRun=true;
    private QMUILoadingView loadingView;
    private TextView tvTitle,currentTV;
    private EditText editModify;
    private TextView defaultValue;
    private TextView rangeTV;
    private TextView descriptionTV;
    private RecyclerView recycler;
    private BitAdapter adapter;
    private List<ParameterBitBean> bitBeans;
    /**
     * Set on the first successful read so device bits fill the switches only once; later polls do
     * not overwrite the user's toggles.
     */
    private boolean isInitBit=false;
    private int position;
    /**
     * Last value read from the device, in display form; writeValue compares it with the new text
     * to decide whether to log a change.
     */
    private String paramValue="";
    /**
     * Starts at construction time, so no change record can be saved within the first 2000 ms after
     * the dialog is built.
     */
    private long writeTime= System.currentTimeMillis();
    /**
     * Keys are X port numbers and values are codes passed to ParamSort.getInputDesc; used only to
     * relabel bits of parameters 25 and 26.
     */
    private Map<Integer,Integer> portXMap;

    public ParameterDetailDialog(BaseActivity activity,Map<Integer,Integer> portXMap, int position) {
        super(activity);
        this.activity =activity;
        this.position=position;
        this.portXMap=portXMap;
    }

    /**
     * Packs the switch states into an integer, with bit i worth 1 << i: checked rows 0 and 2 give
     * 1 + 4 = 5. Any exception is printed and the partial sum is returned.
     */
    private int calculateValue(){
        int result=0;
        try{
            for (int i = 0; i < bitBeans.size(); i++) {
                if (bitBeans.get(i).isChecked()) {
                    int p = 1 << i;
                    result+=p;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Fetches the bit labels for this parameter and, for parameters 25 and 26, prefixes some
     * labels with the X port they map to, followed by that port's input description from portXMap.
     * Returns null when ParamSort has no bit list; any exception is printed, and the list is
     * returned with whatever labels were already changed.
     */
    private List<Lang> getBitList(){
        ParamSort paramSort=new ParamSort();
        List<Lang> bitList = paramSort.getParameterBits(position);
        try{
            // For parameter 25 the bit index equals the port number: X5 relabels bit 5, and so on
            // for 6, 11, 12 and 15.
            if(position==25){ //参数25的部分bit位显示对应X端口的输入描述
                if(portXMap.containsKey(5)){
                    int p=portXMap.get(5);
                    Lang lang=bitList.get(5);
                    Lang pLang=paramSort.getInputDesc(p);
                    lang.setEn("X5:"+pLang.getEn());
                    lang.setZh("X5:"+pLang.getZh());
                }
                if(portXMap.containsKey(6)){
                    int p=portXMap.get(6);
                    Lang lang=bitList.get(6);
                    Lang pLang=paramSort.getInputDesc(p);
                    lang.setEn("X6:"+pLang.getEn());
                    lang.setZh("X6:"+pLang.getZh());
                }
                if(portXMap.containsKey(11)){
                    int p=portXMap.get(11);
                    Lang lang=bitList.get(11);
                    Lang pLang=paramSort.getInputDesc(p);
                    lang.setEn("X11:"+pLang.getEn());
                    lang.setZh("X11:"+pLang.getZh());
                }
                if(portXMap.containsKey(12)){
                    int p=portXMap.get(12);
                    Lang lang=bitList.get(12);
                    Lang pLang=paramSort.getInputDesc(p);
                    lang.setEn("X12:"+pLang.getEn());
                    lang.setZh("X12:"+pLang.getZh());
                }
                if(portXMap.containsKey(15)){
                    int p=portXMap.get(15);
                    Lang lang=bitList.get(15);
                    Lang pLang=paramSort.getInputDesc(p);
                    lang.setEn("X15:"+pLang.getEn());
                    lang.setZh("X15:"+pLang.getZh());
                }
            }else if(position==26){ //参数26的部分bit位显示对应X端口的输入描述
                if(portXMap.containsKey(16)){
                    int p=portXMap.get(16);
                    Lang lang=bitList.get(0);
                    Lang inputDesc = paramSort.getInputDesc(p);
                    lang.setEn("X16:"+inputDesc.getEn());
                    lang.setZh("X16:"+inputDesc.getZh());
                }
                if(portXMap.containsKey(18)){
                    int p=portXMap.get(18);
                    Lang lang=bitList.get(2);
                    Lang inputDesc = paramSort.getInputDesc(p);
                    lang.setEn("X18:"+inputDesc.getEn());
                    lang.setZh("X18:"+inputDesc.getZh());
                }
                if(portXMap.containsKey(19)){
                    int p=portXMap.get(19);
                    Lang lang=bitList.get(3);
                    Lang inputDesc = paramSort.getInputDesc(p);
                    lang.setEn("X19:"+inputDesc.getEn());
                    lang.setZh("X19:"+inputDesc.getZh());
                }
                if(portXMap.containsKey(20)){
                    int p=portXMap.get(20);
                    Lang lang=bitList.get(4);
                    Lang inputDesc = paramSort.getInputDesc(p);
                    lang.setEn("X20:"+inputDesc.getEn());
                    lang.setZh("X20:"+inputDesc.getZh());
                }
                if(portXMap.containsKey(21)){
                    int p=portXMap.get(21);
                    Lang lang=bitList.get(5);
                    Lang inputDesc = paramSort.getInputDesc(p);
                    lang.setEn("X21:"+inputDesc.getEn());
                    lang.setZh("X21:"+inputDesc.getZh());
                }
                if(portXMap.containsKey(22)){
                    int p=portXMap.get(22);
                    Lang lang=bitList.get(6);
                    Lang inputDesc = paramSort.getInputDesc(p);
                    lang.setEn("X22:"+inputDesc.getEn());
                    lang.setZh("X22:"+inputDesc.getZh());
                }
                if(portXMap.containsKey(23)){
                    int p=portXMap.get(23);
                    Lang lang=bitList.get(7);
                    Lang inputDesc = paramSort.getInputDesc(p);
                    lang.setEn("X23:"+inputDesc.getEn());
                    lang.setZh("X23:"+inputDesc.getZh());
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return bitList;
    }

    /**
     * Polls the parameter on a new thread: per pass it shows the loader, calls login, waits 300
     * ms, sends the read frame and waits 500 ms, so a pass takes at least 800 ms plus login time.
     * Results are applied on the UI thread.
     */
    private void read(){
        new Thread(){
            @Override
            public void run() {
                super.run();
                while (mRun){
                    activity.runOnUiThread(()->{
                        // This return only leaves the UI lambda: when the service is not
                        // connected, a toast is shown and the loader is not made visible, but the
                        // thread still goes on with the pass.
                        if(!activity.getBtService().isConnected()){
                            ToastUtils.showToast(activity,activity.getString(R.string.unConnect));
                            return;
                        }
                        loadingView.setVisibility(View.VISIBLE);
                    });
                    login(false);
                    try {
                        Thread.sleep(300);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    // Positions 353 to 356 are sent as addresses 319 to 322 (position minus 34);
                    // every other position is its own address. writeValue uses the same mapping.
                    int address=(position>=353&&position<=356)?position-34:position;
                    String content=Protocol.decimalToAscii(address,4);
                    StringBuilder sb=new StringBuilder();
                    // The read frame is "A5" followed by the address as four ASCII characters from
                    // Protocol.decimalToAscii.
                    sb.append("A5").append(content);
                    TTProtocol ttProtocol = activity.getBtService().ttProtocol;
                    ttProtocol.write(sb.toString(), new TTProtocol.CallBack() {
                        @Override
                        public void onStart() { }

                        @Override
                        public void onSuccess(byte[] data) {
                            String read = new String(data, StandardCharsets.ISO_8859_1);
                            // The value is taken from reply characters 7 to 10, run through
                            // Protocol.swapStr and parsed as hexadecimal; a short reply throws
                            // here inside the callback.
                            String substring = read.substring(7, 11);
                            String back = substring.trim();
                            int value = Integer.valueOf(Protocol.swapStr(back), 16);
                            activity.runOnUiThread(()->{
                                ParamSort paramSort=new ParamSort();
                                // ParamSort turns the raw value into its display form and units;
                                // that display string, not the raw number, is kept in paramValue
                                // for the comparison in writeValue.
                                String showValue = paramSort.getShowValue(position, value);
                                paramValue = showValue;
                                String text = activity.getString(R.string.cur_value, showValue+paramSort.getUnits(position));
                                currentTV.setText(text);
                                if(!isInitBit&&bitBeans!=null){ //设置系列bit
                                    isInitBit=true;
                                    for(int i=0;i< bitBeans.size();i++){
                                        ParameterBitBean bit=bitBeans.get(i);
                                        // Each bit bean sets its own checked state from the raw
                                        // value and its index; this needs bitBeans to exist, so
                                        // setBits must run before read.
                                        bit.calculateCheck(value,i);
                                    }
                                    adapter.notifyDataSetChanged();

                                }
                            });
                        }

                        @Override
                        public void onError() { }

                        @Override
                        public void onComplete() {
                            // onComplete is the only callback that hides the loader.
                            activity.runOnUiThread(()-> loadingView.setVisibility(View.GONE));
                        }
                    });
                    try {
                        Thread.sleep(500);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        }.start();

    }

    /**
     * Shows bit switches in a two-column grid when the parameter has bit labels, otherwise hides
     * the list. Every switch starts unchecked until the first read fills them.
     */
    private void setBits(){
        List<Lang> bitList = getBitList();
        if(bitList==null){
            recycler.setVisibility(View.GONE);
        }else{
            recycler.setVisibility(View.VISIBLE);
            GridLayoutManager manager=new GridLayoutManager(activity,2);
            manager.setOrientation(LinearLayoutManager.VERTICAL);
            recycler.setLayoutManager(manager);
            recycler.addItemDecoration(new RecyclerSpace(1,R.color.lineColor,1));
            bitBeans=new ArrayList<>();
            for (Lang lang:bitList){
                bitBeans.add(new ParameterBitBean(lang.get(),false));
            }
            adapter=new BitAdapter(bitBeans);
            recycler.setAdapter(adapter);
            // A click stores the new state, redraws the list and writes the packed integer into
            // the edit box; nothing is sent until the confirm button is pressed.
            adapter.setItemClick((index, isOn) -> {
                bitBeans.get(index).setChecked(isOn);
                adapter.notifyDataSetChanged();
                int value=calculateValue();
                editModify.setText(String.valueOf(value));
            });
        }
    }

    /**
     * Fills the title as "number-name" and shows default, range and description only when each is
     * non-empty. Returns false when ParamSort has no entry for this position, which makes
     * onCreateContent show the missing-parameter message.
     */
    @SuppressLint("StringFormatInvalid")
    private boolean setInitText(){
        ParamSort paramSort=new ParamSort();
        ParameterBean paramsItem = paramSort.getParamsItem(position);
        if(paramsItem==null){
            return false;
        }
        String title = paramsItem.getParameterNo() + "-"+paramsItem.getName();
        tvTitle.setText(title);
        String defaultStr=paramsItem.getDefaultValue();
        if(TextUtils.isEmpty(defaultStr)){
            defaultValue.setVisibility(View.GONE);
        }else{
            defaultValue.setVisibility(View.VISIBLE);
            defaultValue.setText(activity.getString(R.string.default_value, defaultStr));
        }
        String rangeStr=paramsItem.getRange();
        if(TextUtils.isEmpty(rangeStr)){
            rangeTV.setVisibility(View.GONE);
        }else{
            rangeTV.setVisibility(View.VISIBLE);
            rangeTV.setText(activity.getString(R.string.range_param, rangeStr));
        }
        String descStr=paramsItem.getDesc();
        if(TextUtils.isEmpty(descStr)){
            descriptionTV.setVisibility(View.GONE);
        }else{
            descriptionTV.setVisibility(View.VISIBLE);
            descriptionTV.setText(activity.getString(R.string.explain,descStr));
        }
        return true;
    }

    /**
     * Sends a new value on a background thread. Nothing is sent if the dialog is dismissed, the
     * service is disconnected, or ParamSort.getRealValue rejects the text, which returns null and
     * shows the range toast.
     */
    private void writeValue(String text){
        new Thread(){
            @Override
            public void run() {
                super.run();
                if(mRun){
                    if (!MyApplication.getInstance().getBtService().isConnected()) {
                        activity.runOnUiThread(()-> ToastUtils.showToast(activity,activity.getString(R.string.unConnect)));
                        return;
                    }
                    ParamSort paramSort=new ParamSort();
                    Integer value = paramSort.getRealValue(position, text);
                    if(value==null){
                        activity.runOnUiThread(()-> ToastUtils.showToast(activity,activity.getString(R.string.parameter_range)));
                        return;
                    }
                    activity.runOnUiThread(()->{
                        // A change is logged only if the text differs from the last read display
                        // value and more than 2000 ms have passed since the last log, so repeated
                        // taps do not create duplicate records.
                        if(!paramValue.equals(text)&&System.currentTimeMillis()-writeTime>2000){
                            //记录修改参数记录
                            DBUtil.saveParameterModifyRecord(activity,position,paramValue,text);
                            writeTime=System.currentTimeMillis();
                        }
                    });
                    String x=Protocol.decimalToAscii(value, 4);
                    int y=(position>=353&&position<=356)?position-34:position;
                    String z= Protocol.decimalToAscii(y,4);
                    StringBuilder sb=new StringBuilder();
                    // Frame layout: "F5", the first two address characters, the four value
                    // characters, then the last two address characters. For address 25,
                    // decimalToAscii(25,4) is split into two halves around the value.
                    sb.append("F5")
                            .append(z.substring(0,2))
                            .append(x)
                            .append(z.substring(2,4));

                    login(false);
                    TTProtocol ttProtocol = activity.getBtService().ttProtocol;
                    ttProtocol.write(sb.toString(), new TTProtocol.CallBack() {
                        @Override
                        public void onStart() { }

                        @Override
                        public void onSuccess(byte[] data) {
                            String read = new String(data, StandardCharsets.ISO_8859_1);
                            try {
                                String a = "read5=" + (data[5]&0xff);
                                // When reply byte 5 equals 0x30, login is repeated with force set,
                                // which skips the stored time check; an index error on a short
                                // reply is caught and printed.
                                if (data[5] == 0x30) {
                                    login(true);
                                }
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onError() { }

                        @Override
                        public void onComplete() { }
                    });
                }
            }
        }.start();
    }

    /**
     * 发送授权帧；非强制时若距上次登录不足3000秒则跳过
     */
    public void login(boolean force) {
        // Without force, the call is skipped if the stored login_time is less than 3000000 ms old;
        // the default of 1 makes the first call always go through.
        if(!force){
            long lastTime=(Long)SPTool.get(activity,"login_time",1L);
            if(System.currentTimeMillis()-lastTime<3000000){
                return;
            }
        }
        int level=(Integer)SPTool.get(activity,"Authlevel",3);
        // The stored Authlevel (default 3) is XORed with 3 and incremented: level 3 gives 1 and
        // frame "C10100", level 1 gives 3 and "C10300".
        int p=level^3;
        p++;
        String ps=String.valueOf(p);
        String getPsd="C10"+ps+"00";
        String s = Protocol.packageFrame(getPsd);
        byte[] bytes = s.getBytes(StandardCharsets.ISO_8859_1);
        // Blocks the calling thread until a reply or the 500 ms limit, so login must not run on
        // the UI thread; read and writeValue call it from their worker threads. login_time is
        // updated only when a reply is returned.
        byte[] write = activity.getBtService().writeSync(bytes, 500L);
        if(write!=null){
            SPTool.put(activity,"login_time",System.currentTimeMillis());
        }
    }

    @Nullable
    @Override
    protected View onCreateContent(@NonNull QMUIDialog qmuiDialog, @NonNull QMUIDialogView qmuiDialogView, @NonNull Context context) {
        View view = LayoutInflater.from(activity).inflate(R.layout.param_detail_view, qmuiDialogView, false);
        tvTitle=view.findViewById(R.id.tv_title);
        view.findViewById(R.id.img_close).setOnClickListener(v-> mDialog.dismiss());
        loadingView=view.findViewById(R.id.loading);
        currentTV=view.findViewById(R.id.cur_value);
        editModify=view.findViewById(R.id.edit_modify);
        View sure=view.findViewById(R.id.btn_sure);
        // The parse only checks that the text is a number from 0 to 65535, so "1.5" passes this
        // step; the exact conversion and range check are left to ParamSort.getRealValue inside
        // writeValue.
        sure.setOnClickListener(v->{
            String text=editModify.getText().toString().trim();
            try{
                double value=Double.parseDouble(text);
                if(value>65535||value<0){
                    ToastUtils.showToast(activity,activity.getString(R.string.parameter_range));
                    return;
                }
            }catch (Exception e){
                e.printStackTrace();
                ToastUtils.showToast(activity,activity.getString(R.string.invalid_input));
                return;
            }
            writeValue(text);
            QMUIKeyboardHelper.hideKeyboard(editModify);
        });
        defaultValue=view.findViewById(R.id.default_value);
        rangeTV=view.findViewById(R.id.range);
        descriptionTV=view.findViewById(R.id.description);
        recycler=view.findViewById(R.id.list);
        // When the parameter is unknown, the builder's dialog is dismissed, a message dialog with
        // the position is shown instead, and null is returned, so polling never starts.
        if(!setInitText()){ //读参数不存在提示框
            mDialog.dismiss();
            QMUIDialog.MessageDialogBuilder builder=new QMUIDialog.MessageDialogBuilder(activity);
            builder.setMessage(activity.getString(R.string.no_parameter,position))
                    .addAction(R.string.queding, (dialog, index) -> dialog.dismiss());
            QMUIDialog dialog = builder.create();
            dialog.show();

            return null;
        }else{
            setBits();
        }
        // mRun is reset here so that rebuilding the content starts a new polling loop; the dismiss
        // listener is the only place that stops it.
        mRun=true;
        mDialog.setOnDismissListener(v-> mRun =false);
        read();
        return view;
    }

    /**
     * Renders one ParameterBitBean per row as a name and a switch; the switch itself is not
     * changed on click, it follows the bean after the owner's callback updates it and redraws.
     */
    private class BitAdapter extends RecyclerView.Adapter<BitAdapter.BitHolder>{

        private List<ParameterBitBean> bits;
        private OnItemClick itemClick;

        public BitAdapter(List<ParameterBitBean> bits) {
            this.bits = bits;
        }

        @NonNull
        @Override
        public BitHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(activity).inflate(R.layout.io_item, parent, false);
            return new BitHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull BitHolder holder, int position) {
            ParameterBitBean bit = bits.get(position);
            holder.tvName.setText(bit.getBitText());
            holder.toggle.setChecked(bit.isChecked());
            //点击切换bit位状态
            holder.view.setOnClickListener(v->{
                if(itemClick!=null){
                    // Sends the opposite of the switch's current state, so each tap flips that bit
                    // in the callback.
                    itemClick.onItemClick(position,!holder.toggle.isChecked());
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

        public class BitHolder extends RecyclerView.ViewHolder{

            View view;
            TextView tvName;
            Switch toggle;

            public BitHolder(@NonNull View itemView) {
                super(itemView);
                view=itemView;
                tvName=itemView.findViewById(R.id.tv_name);
                toggle=itemView.findViewById(R.id.toggle);
            }
        }

    }

    /**
     * Row click callback: position is the bit index and isOn the requested new state.
     */
    public interface OnItemClick{
        void onItemClick(int position,boolean isOn);
    }

}
