/*
 * Polls a device through the activity's getBtService() and shows status and lock bits for elevator
 * parts in a grouped list. The constructor builds five groups of PartStatueBean rows: four car
 * boxes, two top items and three lists of 48 floors. onCreateContent wires the view, raises Run
 * and starts readStatue_new. Each cycle sends P6 and P8 requests, then on the UI thread passes a
 * 25-byte Q6 body to setData and a 26-byte Q8 body to setLockStatue. Both slice the bytes into bit
 * strings with getBinaryString and write one bit per row; dismissing the dialog clears Run and
 * ends the loop.
 */
package com.garrilin.step.view.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qmuiteam.qmui.widget.QMUILoadingView;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogBuilder;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogView;
import com.garrilin.step.model.bean.PartStatueBean;
import com.garrilin.step.model.bean.WorkStatueContainsTitleBean;
import com.garrilin.step.tool.ToastUtils;
import com.garrilin.step.tool.bind.IoTServerGenerate;
import com.garrilin.step.tool.bind.ProtoUtil;
import com.garrilin.step.ttoperator.util.ByteUtil;
import com.garrilin.step.view.activity.BaseActivity;
import com.garrilin.step.view.adapter.WorkStatueAdapter;
import com.garrilin.ytsmartopen.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Extends QMUIDialogBuilder, so the content comes from onCreateContent and mDialog is inherited
 * from the builder.
 */
public class WorkStatueDialog extends QMUIDialogBuilder {
   
    private BaseActivity activity;
    /**
     * Row count of each floor group and bound of every floor loop; 48 rows use the first 48 of the
     * 64 bits an 8-byte slice yields.
     */
    private int floorNum;
    /**
     * Loop flag for the polling thread, set in onCreateContent and cleared by the dismiss
     * listener.
     */
    private boolean Run = false;
    private WorkStatueAdapter adapter;
    QMUILoadingView loadingView;
    ImageView imgClose;
    RecyclerView recyclerView;
    /**
     * Group order is fixed as 0 car boxes, 1 top items, 2 to 4 floor lists; setData and
     * setLockStatue address groups by these indexes, so reordering here shifts every bit to the
     * wrong row.
     */
    private  List<WorkStatueContainsTitleBean> mixData;
    /**
     * Ticked by setLockStatue when any byte of the Q8 body is nonzero.
     */
    private CheckBox ckMainBord;

    public WorkStatueDialog(BaseActivity activity) {
        super(activity);
        this.activity =  activity;
        this.floorNum = 48;
        mixData = new ArrayList<>();
        List disabledCodes = new ArrayList();

        List list0 = new ArrayList();
        // Statuses of these four rows come from bits 0 to 3 of the last Q6 byte.
        list0.add(new PartStatueBean(1, activity.getString(R.string.mian_carBox),0, !disabledCodes.contains(10)));
        list0.add(new PartStatueBean(1, activity.getString(R.string.rearBox),0, !disabledCodes.contains(11)));
        list0.add(new PartStatueBean(1, activity.getString(R.string.disable_Box),0, !disabledCodes.contains(12)));
        list0.add(new PartStatueBean(1, activity.getString(R.string.sub_Box),0, !disabledCodes.contains(13)));
        mixData.add(new WorkStatueContainsTitleBean(activity.getString(R.string.carBox), list0));

        List list01 = new ArrayList();
        // These two rows take bits 4 and 5 of the same last Q6 byte.
        list01.add(new PartStatueBean(1, activity.getString(R.string.carTop),0, !disabledCodes.contains(9)));
        list01.add(new PartStatueBean(1, activity.getString(R.string.fre_convert),0, !disabledCodes.contains(250)));
        mixData.add(new WorkStatueContainsTitleBean(activity.getString(R.string.top_invert), list01));

        List list1 = new ArrayList();
        int b1 = 0;
        // Row b1 is labelled floor b1 + 1, so bit i of a floor string lands on floor i + 1.
        while (b1 < floorNum) {
            list1.add(new PartStatueBean(1, (b1 + 1) + " F",0, !disabledCodes.contains(b1 + 31)));
            b1++;
        }
        mixData.add(new WorkStatueContainsTitleBean(activity.getString(R.string.out_call), list1));
        List list3 = new ArrayList();
        int b4 = 0;
        while (b4 < floorNum) {
            list3.add(new PartStatueBean(1, (b4 + 1) + " F",0, !disabledCodes.contains(b4 + 95)));
            b4++;
        }
        mixData.add(new WorkStatueContainsTitleBean(activity.getString(R.string.behind_call), list3));
        List list5 = new ArrayList();
        int b6 = 0;
        while (b6 < floorNum) {
            list5.add(new PartStatueBean(1, (b6 + 1) + " F",0, !disabledCodes.contains(b6 + 160)));
            b6++;
        }
        mixData.add(new WorkStatueContainsTitleBean(activity.getString(R.string.disable_call), list5));

        // The adapter shares mixData, so the setters change beans in place and then only call
        // notifyDataSetChanged.
        adapter = new WorkStatueAdapter(mixData,activity,0);


    }

    /**
     * Last Q6 body that was applied, compared in setData to skip identical updates.
     */
    private byte[] bodyByte;



    @Override
    @Nullable
    protected View onCreateContent(@NonNull QMUIDialog dialog, @NonNull QMUIDialogView rootLayout, @NonNull Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.work_statue_view, rootLayout,false);
        loadingView =  view.findViewById(R.id.loading);
        // Spinner stays visible until a reply cycle has been handled.
        loadingView.setVisibility(View.VISIBLE);
        imgClose = (ImageView) view.findViewById(R.id.img_close);
        recyclerView = view.findViewById(R.id.device);
        ckMainBord = view.findViewById(R.id.ck_main);
        imgClose.setOnClickListener(view1 -> dialog.dismiss());
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // Must be true before readStatue_new starts, or the loop exits at once.
        Run = true;
        // stops the polling thread once the dialog goes away
        dialog.setOnDismissListener(dialogInterface -> Run = false);
        readStatue_new();
        return view;
    }

    // parses a hex string and left-pads its binary form with zeros to the given length
    public static StringBuilder getBinary(String source, int radix){
        // For "0a", parseInt gives 10 and toBinaryString gives "1010", which the loop pads to
        // "00001010"; a value already radix long or longer gets no padding.
        String value = Integer.toBinaryString(Integer.parseInt(source, 16));
        StringBuilder builder = new StringBuilder();
        for (int i =  value.length();i < radix;i++){
            builder.append("0");
        }
        builder.append(value);
        return builder;

    }

    /**
     * Runs the poll loop on a new thread, because both writeSync calls return the replies directly
     * and would otherwise hold the caller; every view change is posted back with runOnUiThread.
     */
    public void readStatue_new(){

        new Thread(){
            @Override
            public void run() {
                super.run();
                while (Run){
                    // Posted to the UI thread because it touches loadingView.
                    activity.runOnUiThread(WorkStatueDialog.this::showLoading);
                    byte[] orderP6 = new IoTServerGenerate("P6", 0x0010,
                            0x0000).build();

                    byte[] orderP8 = new IoTServerGenerate("P8", 0x0010,
                            0x0000).build();
                    byte[] o1 = activity.getBtService().writeSync(orderP6, 5000,
                            "Q6");
                    try {
                        // Leaves 300 ms between the P6 and P8 requests.
                        Thread.sleep(300);
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                    byte[] o2 = activity.getBtService().writeSync(orderP8, 5000,
                            "Q8");
                    // Both replies are handled together in one UI-thread task, so setData and
                    // setLockStatue never run alongside each other.
                    byte[][] bytes = new byte[][]{o1,o2};

                    activity.runOnUiThread(() -> {

                        for (byte[] b : bytes) {
                            String orderParams = ProtoUtil.getOrder(b);
                            new StringBuilder().append("orderParams=").append(orderParams);
                            // A QR reply hides the spinner and shows the busy toast; parsing of
                            // that reply still continues below.
                            if ("QR".equals(orderParams)) {

                                activity.runOnUiThread(() -> {
                                    dismissDialog();
                                    ToastUtils.showToast(activity,activity.getString(R.string.elevator_busy));
                                });

                            }
                            byte[] body = ProtoUtil.getBodyBind(b, 4);
                            if (orderParams.contains("Q6")) {
                                new StringBuilder().append("Q6=").append(body.length);
                                // 25 bytes hold three 8-byte floor slices plus one byte of car and
                                // top bits; any other length is ignored.
                                if (body.length == 25) {
                                    setData(body, true);
                                }
                            } else if (orderParams.contains("Q8")) {
                                new StringBuilder().append("Q8=").append(body.length);
                                // Only a 26-byte Q8 body is applied; other lengths leave the lock
                                // fields unchanged.
                                if (body.length == 26) {
                                    setLockStatue(body, true);
                                }
                            }

                        }


                        // Hides the spinner after every cycle, whether or not any body was
                        // applied.
                        dismissDialog();
                    });
                    try {
                        // Two-second pause between cycles; after a dismiss, the loop stops when
                        // Run is next checked.
                        Thread.sleep(2000);
                    }catch (InterruptedException e){
                        e.printStackTrace();
                    }
                }

            }
        }.start();
    }

    /**
     * Maps a 25-byte Q6 body to row statuses. Byte 24 feeds the car-box and top rows, and bytes 0
     * to 7, 8 to 15 and 16 to 23 feed floor groups 2, 3 and 4.
     */
    public void setData(byte[] body,boolean isReverse){
        // skip the update when the payload has not changed
        if(this.bodyByte != null){
            boolean equals = true;
            // Indexes bodyByte by body.length; the lengths match because readStatue_new passes
            // only 25-byte bodies.
            for(int i = 0;i < body.length; i++){
                if(this.bodyByte[i] != body[i]){
                    equals = false;
                    break;
                }

            }
            if(equals){
                return;
            }
        }
        this.bodyByte = body;
        // With isReverse true, a last byte of 0x06 becomes "00000110" reversed to "01100000", so
        // car-box row 1 and row 2 get status 1.
        String mixString = getBinaryString(new byte[]{body[body.length - 1]},isReverse);
        WorkStatueContainsTitleBean partMixView = mixData.get(0);
        // Each row has its own try, so a failed parse or missing row skips only that row.
        for(int i = 0;i < 4;i++){
            try {
                PartStatueBean partStatueBean = partMixView.getDatas().get(i);
                partStatueBean.setStatue(Integer.parseInt(mixString.substring(i,i+1)));
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        WorkStatueContainsTitleBean partVertical =mixData.get(1);
        for(int i = 4;i < 6;i++){
            try {
                PartStatueBean partStatueBean = partVertical.getDatas().get(i-4);
                partStatueBean.setStatue(Integer.parseInt(mixString.substring(i,i+1)));
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        // Eight bytes give 64 bits, of which the loop reads the first floorNum.
        String floorString = getBinaryString(Arrays.copyOfRange(body,0,8),isReverse);
        WorkStatueContainsTitleBean partVertical2 = mixData.get(2);
        for(int i = 0;i < floorNum;i++){
            try {
                PartStatueBean partStatueBean = partVertical2.getDatas().get(i);
                partStatueBean.setStatue(Integer.parseInt(floorString.substring(i,i+1)));
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        WorkStatueContainsTitleBean partVertical3 =
                mixData.get(3);
        String carString2 = getBinaryString(Arrays.copyOfRange(body,8,16),isReverse);
        for(int i = 0;i < floorNum;i++){
            try {
                PartStatueBean partStatueBean = partVertical3.getDatas().get(i);
                partStatueBean.setStatue(Integer.parseInt(carString2.substring(i,i+1)));
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        WorkStatueContainsTitleBean partVertical4 = mixData.get(4);
        String carString3 = getBinaryString(Arrays.copyOfRange(body,16,24),isReverse);
        for(int i = 0;i < floorNum;i++){
            try {
                PartStatueBean partStatueBean = partVertical4.getDatas().get(i);
                partStatueBean.setStatue(Integer.parseInt(carString3.substring(i,i+1)));
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        adapter.notifyDataSetChanged();

    }

    /**
     * Maps a 26-byte Q8 body to main and self lock fields and ticks the main-board box if any byte
     * is set. Byte 0 gives the main locks, byte 1 the car and top self locks, and three later
     * slices the floor self locks.
     */
    public void setLockStatue(byte[] body,boolean isReverse){
        boolean isHaveLock = false;
        // The loop stops at the first nonzero byte, so isHaveLock is true exactly when some byte
        // is nonzero.
        for (byte b : body) {
           if((b & 0xff) > 0){
               isHaveLock = true;
           }else {
               isHaveLock = false;
           }
           if(isHaveLock){
               break;
           }
        }
        ckMainBord.setChecked(isHaveLock);
        loadingView.setVisibility(View.GONE);
        byte[] carByte = Arrays.copyOfRange(body, 0, 1);
        byte[] carByte1 = Arrays.copyOfRange(body, 1, 2);
        byte[] floorByte = Arrays.copyOfRange(body, 2, 10);
        byte[] floorByte1 = Arrays.copyOfRange(body, 10, 18);
        // Seven bytes give 56 bits, still enough for 48 floors; byte 25 counts only toward the
        // checkbox.
        byte[] floorByte2 = Arrays.copyOfRange(body, 18, 25);
        String carStr1 = getBinaryString(carByte,isReverse);
        String carS2 = getBinaryString(carByte1,isReverse);
        String floorStr1 = getBinaryString(floorByte,isReverse);
        String floorS2 = getBinaryString(floorByte1,isReverse);
        String floorS3 = getBinaryString(floorByte2,isReverse);

        WorkStatueContainsTitleBean partVertical = mixData.get(0);
        List<PartStatueBean> carBoxs = partVertical.getDatas();
        for(int i = 0;i < 4;i++){
            if(carBoxs.size() > i){
                PartStatueBean part = carBoxs.get(i);
                // All four car-box rows share bit 1 of byte 0 as their main lock, and row i takes
                // bit i of byte 1 as its self lock.
                if(carStr1.length() >= 2){
                    part.setMainLock(Integer.parseInt(carStr1.substring(1,2)));
                }
                if(carS2.length() > i){
                    part.setSelfLock(Integer.parseInt(carS2.substring(i,i+1)));
                }

            }

        }

        WorkStatueContainsTitleBean partHorizontal = mixData.get(1);
        List<PartStatueBean> carBoxs1 = partHorizontal.getDatas();
        for(int i = 0;i < 2;i++){
            if(carBoxs1.size() > i){
                PartStatueBean part = carBoxs1.get(i);
                // Top row i takes bit i + 2 of byte 0 as its main lock and bit i + 4 of byte 1 as
                // its self lock; the length checks skip bits a short string lacks.
                if(carStr1.length() > i+2){
                    part.setMainLock(Integer.parseInt(carStr1.substring(i+2,i+3)));
                }
                if(carS2.length() > i+4){
                    part.setSelfLock(Integer.parseInt(carS2.substring(i+4,i+5)));
                }

            }

        }
        WorkStatueContainsTitleBean partVertical2 =  mixData.get(2);
        List<PartStatueBean> floor1 = partVertical2.getDatas();
        for(int i = 0;i < floorNum;i++){
            if(floor1.size() > i){
                PartStatueBean part = partVertical2.getDatas().get(i);
                // Every floor row in all three floor groups shares bit 0 of byte 0 as its main
                // lock.
                if(carStr1.length() > 0){
                    part.setMainLock(Integer.parseInt(carStr1.substring(0,1)));
                }
                if(floorStr1.length() > i){
                    part.setSelfLock(Integer.parseInt(floorStr1.substring(i,i+1)));
                }

            }

        }
        List<PartStatueBean> floor2 = mixData.get(3).getDatas();
        for(int i = 0;i < floorNum;i++){
            if(floor2.size() > i){
                PartStatueBean part = floor2.get(i);
                if(carStr1.length() > 0){
                    part.setMainLock(Integer.parseInt(carStr1.substring(0,1)));
                }
                if(floorS2.length() > i){
                    part.setSelfLock(Integer.parseInt(floorS2.substring(i,i+1)));
                }

            }

        }
        List<PartStatueBean> floor3 = mixData.get(4).getDatas();
        for(int i = 0;i < floorNum;i++){
            if(floor3.size() > i){
                PartStatueBean part = floor3.get(i);
                if(carStr1.length() > 0){
                    part.setMainLock(Integer.parseInt(carStr1.substring(0,1)));
                }
                if(floorS3.length() > i){
                    part.setSelfLock(Integer.parseInt(floorS3.substring(i,i+1)));
                }

            }

        }

        adapter.notifyDataSetChanged();
    }


    public boolean isShowing(){
        return mDialog.isShowing();
    }
    public void showLoading(){
        loadingView.setVisibility(View.VISIBLE);
    }
    public void dismissDialog(){
        // Only hides the spinner; the dialog stays open.
        loadingView.setVisibility(View.GONE);
    }
    /**
     * Closing the dialog fires the dismiss listener set in onCreateContent, which clears Run.
     */
    public void dismiss(){mDialog.dismiss();}


    // turns each byte into 8 bits, optionally with the bit order of each byte reversed
    public String getBinaryString(byte[] source,boolean isReverse){
        // Each byte is handled as two hex characters, which getBinary widens to eight bits.
        String str = ByteUtil.bytesToHexString(source);
        StringBuilder buffer = new StringBuilder();
        for(int i = 0;i < str.length();i+=2){
            String key = str.substring(i,i+2);
            // Reversing puts the lowest bit of each byte first, so 0x01 becomes "10000000".
            if(isReverse){
                buffer.append(getBinary(key, 8).reverse());
            }else {
                buffer.append(getBinary(key, 8));
            }
        }
        return buffer.toString();

    }
}
