/*
 * Shows the parameter menu as a two-column grid and opens an editor screen, a dialog or a batch
 * transfer depending on the tapped entry's tag. The list comes from ParamSort for the auth level
 * saved in SPTool. Export and import first read the board's elevator number on a worker thread,
 * then ask for confirmation on the UI thread, then hand off to a ParametersUtil that reports back
 * through the ParameterListener callbacks. Each callback posts its UI work with runOnUiThread, so
 * ParametersUtil may call them from a worker thread. The progress dialog fields are built in
 * showTipDialog, updated by onMessage and cleared in dismissTip.
 */
package com.garrilin.step.ttoperator;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.google.gson.Gson;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;
import com.garrilin.smart.utils.LogModel;
import com.garrilin.step.model.bean.MenuBean;
import com.garrilin.step.presenter.ParameterListener;
import com.garrilin.step.tool.SPTool;
import com.garrilin.step.tool.ToastUtils;
import com.garrilin.step.ttoperator.bean.BatchParameterBean;
import com.garrilin.step.ttoperator.component.ElevatorNoDialog;
import com.garrilin.step.ttoperator.util.FileUtils;
import com.garrilin.step.ttoperator.util.InitUtil;
import com.garrilin.step.ttoperator.util.ParamSort;
import com.garrilin.step.ttoperator.util.ParametersUtil;
import com.garrilin.step.view.activity.TTOperateActivity;
import com.garrilin.step.view.adapter.SortAdapter;
import com.garrilin.ytsmartopen.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Implements ParameterListener so that ParametersUtil, created with this fragment, can push
 * progress, results and errors back to it.
 */
public class FParameterFragment extends Fragment implements ParameterListener{
    private static final String TAG ="YT**FParameterFragment";
    private Unbinder unbinder;
    /**
     * Set directly by newInstance, or in onCreate when the host is a TTOperateActivity; it is the
     * context for every dialog, toast and intent here.
     */
    private TTOperateActivity activity;
    /**
     * Created the first time an import or export is confirmed and reused for later runs.
     */
    private ParametersUtil util;

    /**
     * textView, tipDialog and builder exist only while a batch runs; dismissTip sets them back to
     * null.
     */
    private TextView textView;
    private QMUITipDialog tipDialog;
    private QMUITipDialog.CustomBuilder builder;
    @BindView(R.id.recycler)
    RecyclerView recyclerView;
    SortAdapter adapter;
    List<MenuBean> datas;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.f_parameter_view, container, false);
        // Binding has to come before initView, because initView uses the injected recyclerView.
        unbinder= ButterKnife.bind(this, view);
        initView();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Covers the case where the framework recreates the fragment through its no-arg
        // constructor, which leaves the field from newInstance unset.
        if (getActivity() instanceof TTOperateActivity) {
            activity = (TTOperateActivity) getActivity();
        }
    }

    private void initView() {
        datas=new ArrayList<>();
        adapter=new SortAdapter(datas,activity);
        final GridLayoutManager linearLayoutManager = new GridLayoutManager(activity ,2);
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        // Entries with a null tag span both columns and all others take one. For example, a header
        // followed by four entries lays out as rows of 1, 2 and 2 items.
        linearLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (datas.get(position).getTag()==null){
                    return 2;
                }else {
                    return 1;
                }

            }
        });
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);
        // Runs after the adapter is attached, so the notifyDataSetChanged in initData refreshes
        // the grid.
        initData();
        adapter.setItemClick((position)->{
            // Every tap needs a live Bluetooth link; otherwise only a toast is shown.
            if (!activity.getBtService().isConnected()){
                ToastUtils.showToast(activity,getString(R.string.unConnect));
                return;
            }
            MenuBean mb = datas.get(position);
            String tag = mb.getTag();
            Intent intent=new Intent();
            switch (tag){
                case "board_expiration_date":
                    intent.setClass(activity, BoardTimeActivity.class);
                    break;
                case "board_time":
                    intent.setClass(activity, BoardTimeActivity.class);
                    intent.putExtra("isBoardTime",true);
                    break;
                case "level_fine":
                    intent.setClass(activity, MicroAdjustActivity.class);
                    break;
                case "mb_in_redefined":
                    intent.setClass(activity, PortXActivity.class);
                    break;
                case "mb_out_redefined":
                    intent.setClass(activity, PortYActivity.class);
                    break;
                case "fan_light":
                    intent.setClass(activity, ControlActivity.class);
                    break;
                case "floor_display":
                    intent.setClass(activity, DisplayFloorActivity.class);
                    break;
                // The export, import and ele_no cases set no component, so the check below skips
                // startActivity for them.
                case "export":
                    parametersBath(true);
                    break;
                case "import":
                    parametersBath(false);
                    break;
                case "ele_no":
                    new ElevatorNoDialog(activity).setTitle(mb.getDesc().get()).create().show();
                    break;
                case "service_layer":
                    intent.setClass(activity, ServerActivity.class);
                    break;
                // Any other tag opens the generic ParametersActivity, which gets the tag so it can
                // decide what to show.
                default:
                    intent.setClass(activity, ParametersActivity.class);
                    intent.putExtra("tag",tag);
                    break;
            }
            // A component is present only when a case chose an activity class; the title passed
            // along is the entry's description.
            if (intent.getComponent()!=null){
                intent.putExtra("title",mb.getDesc().get());
                startActivity(intent);
            }
        });
    }


    /**
     * Rebuilds the menu from ParamSort for the saved auth level, using 3 when none is stored.
     */
    public void initData(){
        //权限
        datas.clear();
        int authlevel = (int) SPTool.get(activity, "Authlevel", 3);
        ParamSort ps=new ParamSort();
        List<MenuBean> parameterSort = ps.getParameterSort(authlevel);
        datas.addAll(parameterSort);
        adapter.notifyDataSetChanged();
    }


    /**
     * Hands the activity over as a plain field, not through fragment arguments, which is why
     * onCreate assigns it again.
     */
    public static FParameterFragment newInstance(TTOperateActivity activity){
        FParameterFragment f = new FParameterFragment();
        f.activity=activity;
        return f;
    }

    /**
     * 读取电梯编号
     */
    private void parametersBath(boolean isExport){
        // The tip covers the blocking board-number read and is closed once the confirmation dialog
        // is shown.
        activity.showTip("正在读取电梯编号");
        new Thread(){
            @Override
            public void run() {
                super.run();
                //先读取电梯编号
                InitUtil initUtil=new InitUtil(activity);
                // A blocking read over Bluetooth, which is why it runs on this worker thread.
                String s = initUtil.readBordNo();
                activity.runOnUiThread(()->{
                    StringBuilder sb =new StringBuilder("当前主板电梯编号："+s+"。");
                    sb.append(isExport?"是否导出参数表？":"是否导入出厂参数表？");
                    new QMUIDialog.MessageDialogBuilder(activity)
                            .setMessage(sb.toString())
                            .addAction("取消",(dialog,index)->dialog.dismiss())
                            .addAction("确定",(dialog,index)->{
                                //            判断是否连接
                                if (!activity.getBtService().isConnected()){
                                    ToastUtils.showToast(activity, "蓝牙未连接");
                                    return;
                                }
                                if (util==null){
                                    util=new ParametersUtil(activity,FParameterFragment.this);
                                }
                                if (isExport){
                                    util.startExport();
                                }else {
                                    util.startImport();
                                }
                                dialog.dismiss();
                            })
                            .create().show();
                    activity.dismissTip();
                });

            }
        }.start();
    }

    @Override
    public void start(boolean isExport) {
        // Hops to the UI thread because the dialog must be created there.
        activity.runOnUiThread(()-> showTipDialog(isExport ? "开始导出" : "开始导入"));
    }

    private void showTipDialog(String str) {
        // The builder and dialog are created once per batch, and the text is set only at creation;
        // later status text comes from onMessage.
        if (builder == null) {
            builder = new QMUITipDialog.CustomBuilder(activity);
        }
        if (tipDialog == null) {
            tipDialog = builder.setContent(R.layout.tip_view)
                    .create();
            textView =(TextView) tipDialog.findViewById(R.id.tv_message);
            // -2 is WRAP_CONTENT for both width and height.
            LinearLayout.LayoutParams layoutParams=new LinearLayout.LayoutParams(-2,-2);
            textView.setLayoutParams(layoutParams);
            textView.setText(str);
        }
        // Cannot be cancelled by back or an outside touch, so it stays up until onComplete closes
        // it.
        tipDialog.setCancelable(false);
        tipDialog.setCanceledOnTouchOutside(false);
        tipDialog.show();
    }

    @Override
    public void onMessage(String message) {
        activity.runOnUiThread(()-> setMessage(message));
    }

    private void setMessage(String s){
        // Messages that arrive before the dialog exists are dropped.
        if (textView!=null) {
            textView.setText(s);
        }
    }


    @Override
    public void onSuccess(boolean isExport, BatchParameterBean bean) {
        String message="";
        // On export, the bean is converted to a map, serialized with Gson, logged and saved on the
        // calling thread; only the result dialog is posted to the UI.
        if (isExport){
            Map<String, Object> listMap = bean.convert();
            Gson gson = new Gson();
            String s = gson.toJson(listMap);
            LogModel.i(TAG,"step:"+s);
            // The file name carries the board number, e.g. elevator number 12345678 gives
            // 参数表12345678.json.
            FileUtils.saveFile("参数表" + bean.getElevatorNo() + ".json", s);
            message="导出成功,请示例公司将参数表上传到服务器";
        }else {
            message="导入成功";
        }
        String finalMessage = message;
        activity.runOnUiThread(()->{
            new QMUIDialog.MessageDialogBuilder(activity)
                    .setMessage(finalMessage)
                    .addAction("确定",(dialog,index)->dialog.dismiss())
                    .create()
                    .show();
        });
    }

    @Override
    public void onError(String message) {
        // Shows the error only; the progress dialog stays up until onComplete.
        activity.runOnUiThread(()->{
            new QMUIDialog.MessageDialogBuilder(activity)
                    .setMessage(message)
                    .addAction("确定",(dialog, index)->dialog.dismiss())
                    .create()
                    .show();
        });
    }

    @Override
    public void onComplete() {
        activity.runOnUiThread(()->dismissTip());
    }
    private void dismissTip(){
        // Nulling both objects makes the next showTipDialog build a new dialog with new text.
        tipDialog.dismiss();
        tipDialog=null;
        builder=null;
    }
}
