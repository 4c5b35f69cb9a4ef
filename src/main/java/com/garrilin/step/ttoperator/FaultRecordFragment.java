/*
 * Lists the fault records stored in the local database file dataUpload.db and shows an empty-state
 * view when there are none. A refresh runs only when the fragment is both resumed and visible to
 * the user. The query runs on a worker thread, and the shared list is then replaced and the
 * adapter notified on the UI thread. A separate routine requests the current fault from the board
 * over Bluetooth and parses fixed character offsets in the reply.
 */
package com.garrilin.step.ttoperator;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qmuiteam.qmui.widget.QMUIEmptyView;
import com.garrilin.step.model.bean.FaultInfo;
import com.garrilin.step.tool.DBHelper;
import com.garrilin.step.ttoperator.util.Protocol;
import com.garrilin.step.view.activity.TTOperateActivity;
import com.garrilin.step.view.adapter.FaultAdapter;
import com.garrilin.step.view.log.LogActivity;
import com.garrilin.ytsmartopen.R;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FaultRecordFragment extends Fragment {
    private TTOperateActivity activity;
    private RecyclerView recyclerView;
    private QMUIEmptyView emptyView;
    private FaultAdapter adapter;
    private List<FaultInfo> datas;
    /**
     * Tracks whether the fragment is between onResume and onPause; it is checked together with the
     * user-visible hint to decide when to refresh.
     */
    private boolean isResume=false;

    public static FaultRecordFragment newInstance(TTOperateActivity activity){
        FaultRecordFragment faultFragment=new FaultRecordFragment();
        faultFragment.activity=activity;
        return faultFragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Uses the same layout as the parameter screen, which provides both the recycler and the
        // empty view.
        View view = inflater.inflate(R.layout.f_parameter_view, container, false);
        initView(view);

        return view;
    }

    private void initView(View view){
        recyclerView=view.findViewById(R.id.recycler);
        LinearLayoutManager linearLayoutManager=new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        DividerItemDecoration divider=new DividerItemDecoration(getContext(),linearLayoutManager.getOrientation());
        recyclerView.addItemDecoration(divider);
        datas=new ArrayList<>();
        // Falls back to the host activity when the fragment was not built through newInstance.
        if (activity==null){
            activity=(TTOperateActivity) getActivity();
        }
        adapter=new FaultAdapter(datas,activity);
        recyclerView.setAdapter(adapter);
        emptyView=view.findViewById(R.id.empty_view);
        // Hidden until the first read decides between showing the list and showing the empty
        // state.
        emptyView.hide();

    }

    @Override
    public void onResume() {
        super.onResume();
        isResume=true;
        // Both hooks are needed: this one covers resuming while already visible, and
        // setUserVisibleHint covers becoming visible while already resumed.
        if (getUserVisibleHint()&&isResume){
            readFaultInfo();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        isResume=false;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && isResume) {
            readFaultInfo();
        }
    }


    private void readFaultInfo(){
        new Thread(){
            @Override
            public void run() {
                super.run();
                List<FaultInfo> list=new ArrayList<>();
                // The column order here must match the FaultInfo constructor arguments in the loop
                // below.
                Cursor database =new DBHelper(activity,"dataUpload.db")
                        .getDataRow("select faultCode, NowFlr, Speed, Load, faultDate, faultsubCode from " +
                                "tbl_faultinfo");
                try {
                    if (database.moveToFirst()){
                        LogActivity.addLog("数据库中有故障","读取故障表");
                        do {
                            // Inserting at index 0 reverses the cursor order, so rows A, B, C are
                            // listed as C, B, A.
                            list.add(0,new FaultInfo(
                                    database.getString(0),
                                    database.getString(1),
                                    database.getString(2),
                                    database.getString(3),
                                    database.getString(4),
                                    database.getString(5)));
                        } while (database.moveToNext());
                    }else {
                        LogActivity.addLog("数据库中没有有故障","读取故障表");
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    LogActivity.addLog("读取故障异常："+e.getMessage()+"|"+e.getCause(),"读取故障表");
                }finally {
                    try {
                        database.close();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
                // The list is built off-thread and swapped in on the UI thread, so the adapter's
                // backing list changes only there.
                activity.runOnUiThread(()->{
                    datas.clear();
                    datas.addAll(list);
                    adapter.notifyDataSetChanged();
                    if (datas.isEmpty()){
                        recyclerView.setVisibility(View.GONE);
                        emptyView.show("",activity.getString(R.string.no_fault));
                    }else {
                        recyclerView.setVisibility(View.VISIBLE);
                        emptyView.hide();
                    }
                });
            }
        }.start();
    }

    private void readFault(){
        new Thread(){
            @Override
            public void run() {
                super.run();
                try{
                    // The command text is "A1" followed by 3 as two hex digits, i.e. "A103",
                    // passed to Protocol.packageFrame.
                    String packet = Protocol.packageFrame(String.format("A1%02X", 3));
                    // Waits up to 300 ms for a reply; null means no reply came and nothing is
                    // parsed.
                    byte[] bytes = activity.getBtService().writeSync(packet.getBytes(StandardCharsets.ISO_8859_1),300L);
                    if (bytes!=null){
                        // ISO-8859-1 maps each byte to exactly one char, so the substring offsets
                        // below are byte offsets into the reply.
                        String fault =new String(bytes,StandardCharsets.ISO_8859_1);
                        int status=Integer.valueOf(fault.substring(7,9),16); //0：无故障
                        if (status!=0){

                            // Characters 9–10 hold the floor in hex; characters 11–22 hold a
                            // yyMMddHHmmss timestamp.
                            int floor = Integer.valueOf(fault.substring(9,11).trim(),16); // 当前楼层；
                            String time = parseTime(fault.substring(11,23));
                            // The load comes from characters 23–25 and the speed from characters
                            // 26–29, each passed through Protocol.swapStr.
                            String load = Protocol.swapStr(fault.substring(23,26).trim());
                            String speed;
                            String speedHex = Protocol.swapStr(fault.substring(26,30).trim());
                            try{
                                // Converts the hex value to m/s: "03E8" is 1000, which formats as
                                // "1.000 m/s".
                                speed = String.format("%.3f m/s",Integer.parseInt(speedHex,16)/1000f);
                            }catch (Exception e){
                                e.printStackTrace();
                            }

                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Converts yyMMddHHmmss to yyyy-MM-dd HH:mm:ss; if parsing fails, the input string is returned
     * unchanged.
     */
    private String parseTime(String timeStr) {
        String s=timeStr;
        try {
            Date date = new SimpleDateFormat("yyMMddHHmmss").parse(timeStr);
            s=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return s;
    }
}
