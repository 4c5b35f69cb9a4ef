/*
 * Hosts a parameter screen where a search box routes a typed code to one of eight child panels,
 * two switches send a combined light/save command over Bluetooth, and import/export buttons start
 * a batch parameter transfer. search picks the panel by the code's prefix, and replaceFrag swaps
 * that panel into the frag container. parametersBath reads the board number, asks for confirmation
 * and then starts ParametersUtil. ParametersUtil reports back through start, onMessage,
 * onComplete, onError and onSuccess. The host activity is set by newInstance or taken in
 * onCreateView, and it supplies the Bluetooth service and tip dialogs.
 */
package com.garrilin.step.ttoperator;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.google.gson.Gson;
import com.qmuiteam.qmui.util.QMUIKeyboardHelper;
import com.qmuiteam.qmui.widget.QMUILoadingView;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;
import com.garrilin.smart.utils.LogModel;
import com.garrilin.step.presenter.BasePresenter;
import com.garrilin.step.presenter.ParameterListener;
import com.garrilin.step.tool.SPTool;
import com.garrilin.step.tool.ToastUtil;
import com.garrilin.step.ttoperator.bean.BatchParameterBean;
import com.garrilin.step.ttoperator.util.FileUtils;
import com.garrilin.step.ttoperator.util.InitUtil;
import com.garrilin.step.ttoperator.util.ParametersUtil;
import com.garrilin.step.ttoperator.util.TTProtocol;
import com.garrilin.step.view.activity.TTOperateActivity;
import com.garrilin.step.view.view.SwitchView;
import com.garrilin.ytsmartopen.R;

import java.util.Map;
import java.util.Objects;

@SuppressLint("NonConstantResourceId")
public class TTParameterFragment extends Fragment implements BasePresenter, ParameterListener {

    private final static String TAG = "YT**" + TTParameterFragment.class.getSimpleName();
    @BindView(R.id.edit_search)
    EditText editSearch;
    @BindView(R.id.loading)
    QMUILoadingView loadingView;
    @BindView(R.id.light_statue)
    SwitchView lightSw;
    @BindView(R.id.save_statue)
    SwitchView saveEmSw;
    @BindView(R.id.tv_import)
    TextView tvImport;
    @BindView(R.id.tv_export)
    TextView tvExport;
    @BindView(R.id.port_x)
    TextView tvPortX;
    @BindView(R.id.port_y)
    TextView tvPortY;

    /**
     * These three fields make up the batch-transfer tip. showTipDialog creates them lazily,
     * setMessage updates textView, and dismissTip drops the dialog and builder so the next
     * transfer builds a new one.
     */
    private QMUITipDialog tipDialog;
    private QMUITipDialog.CustomBuilder builder;
    private TextView textView;

    private FragmentManager manager;
    private Fragment curFragment;
    /**
     * Created on the first confirmed import or export and reused afterward, with this fragment as
     * its listener.
     */
    private ParametersUtil util;

    /**
     * Child panels built in initFragment; search shows one of them at a time in the frag
     * container.
     */
    private ParameterFragment paramFrag;
    private DisplayFragment displayFrag;
    private ServicesFragment serviceFrag;
    private AdjustFragment adjustFragment;
    private LiftNoFragment liftFrag;
    private BTimeFragment bTimeFrag;
    private ETimeFragment eTimeFrag;
    private PortXFragment portFrag;

    private TTOperateActivity activity;
    private Unbinder unbinder;

    /**
     * Time of the last accepted search. It starts at construction time, so a search within 1000 ms
     * of the fragment's creation is ignored.
     */
    private long millions = System.currentTimeMillis();

    //开关状态控制指令
    private void control() {
        // The switch states are read and the command is written off the UI thread. Callbacks that
        // touch views return to the main thread with runOnUiThread.
        new Thread() {
            @Override
            public void run() {
                super.run();
                synchronized (this) {
                    int light = lightSw.isChecked() ? 1 : 0;
                    int save = saveEmSw.isChecked() ? 1 : 0;
                    // The command is "FX" followed by the light and save states, as ControlActivity
                    // sends it. For example, light on and save off gives "FX10".
                    activity.getBtService().ttProtocol.write("FX" + light + save, new TTProtocol.CallBack() {
                        @Override
                        public void onStart() {
                            // onStart shows the inline loading spinner and onComplete hides it,
                            // both through the BasePresenter methods on the UI thread.
                            activity.runOnUiThread(() -> showDialog(""));
                        }

                        @Override
                        public void onSuccess(byte[] data) {
                            // A reply whose byte at index 5 is not 0x46 makes the activity call
                            // login(true). This reads index 5, so the reply is expected to hold at
                            // least six bytes.
                            if (data[5] != 0x46)
                                activity.login(true);
                        }

                        @Override
                        public void onComplete() {
                            activity.runOnUiThread(() -> dismissDialog());
                        }

                        @Override
                        public void onError() {

                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Called through onComplete after start has shown the tip. Clearing both fields makes the next
     * showTipDialog build a new dialog from scratch.
     */
    private void dismissTip() {
        tipDialog.dismiss();
        tipDialog = null;
        builder = null;
    }

    /**
     * Builds every child panel on each view creation, each given the activity. A panel is attached
     * to the manager only when replaceFrag first shows it.
     */
    private void initFragment() {
        manager = getChildFragmentManager();
        paramFrag = ParameterFragment.newInstance(activity);
        displayFrag = DisplayFragment.newInstance(activity);
        serviceFrag = ServicesFragment.newInstance(activity);
        adjustFragment = AdjustFragment.newInstance(activity);
        liftFrag = LiftNoFragment.newInstance(activity);
        bTimeFrag = BTimeFragment.newInstance(activity);
        eTimeFrag = ETimeFragment.newInstance(activity);
        portFrag = PortXFragment.newInstance(activity);
    }

    private void initView() {

        // Pressing the keyboard action runs search and consumes the event, whatever the action id
        // is.
        editSearch.setOnEditorActionListener((v, actionId, event) -> {
            search();
            return true;
        });

        // Both switches send one command carrying both current states, so toggling either one also
        // reports the other's state.
        lightSw.setOnClickCheckedListener(() -> control());

        //休眠开关
        saveEmSw.setOnClickCheckedListener(() -> control());

        //权限控制
        initPermission();
    }

    /**
     * The activity is passed in directly, not through arguments; a fragment the system recreates
     * takes it from its host in onCreateView.
     */
    public static TTParameterFragment newInstance(TTOperateActivity activity) {
        TTParameterFragment parameterFragment = new TTParameterFragment();
        parameterFragment.activity = activity;
        return parameterFragment;
    }

    //批量导出/导入参数
    private void parametersBath(boolean flag) {

        // The tip stays up while the board number is read on a background thread, and it is
        // dismissed once the confirmation dialog has been shown.
        activity.showTip("正在读取电梯编号");
        new Thread() {
            @Override
            public void run() {
                super.run();
                InitUtil initUtil = new InitUtil(activity);
                // readBordNo blocks on the worker thread. Its result only appears in the prompt,
                // and flag picks the export or factory-import wording.
                String no = initUtil.readBordNo();
                activity.runOnUiThread(() -> {
                    StringBuilder str = new StringBuilder("当前主板电梯编号：" + no + "。");
                    if (flag) {
                        str.append("是否导出参数表？");
                    } else {
                        str.append("是否导入出厂参数表？");
                    }
                    new QMUIDialog.MessageDialogBuilder(activity)
                            .setMessage(str.toString())
                            .addAction("取消", (dialog, which) -> dialog.dismiss())
                            .addAction("确定", (dialog, which) -> {
                                // The connection is checked when the user confirms rather than
                                // when the button was tapped, since the dialog can stay open in
                                // between.
                                if (!activity.getBtService().isConnected()) {
                                    ToastUtil.showToast("蓝牙未连接");
                                    return;
                                }

                                // Reuses util so that one ParametersUtil serves every later
                                // transfer. Progress comes back to this fragment's
                                // ParameterListener methods.
                                ParametersUtil parameters = util;
                                if (parameters == null) {
                                    parameters = new ParametersUtil(activity, TTParameterFragment.this);
                                    util = parameters;
                                }
                                if (flag) {
                                    parameters.startExport();
                                } else {
                                    parameters.startImport();
                                }
                                dialog.dismiss();
                            }).create().show();
                    activity.dismissTip();
                });

            }
        }.start();

    }

    /**
     * Shows fragment in the frag container. The current panel is hidden rather than removed, so
     * each panel keeps its state, and a panel not yet added is added with its class name as tag.
     */
    private void replaceFrag(Fragment fragment) {
        // Re-selecting the visible panel does nothing, so callers may pass the current panel
        // safely.
        if (curFragment != null && curFragment == fragment)
            return;

        if (manager == null) {
            manager = getChildFragmentManager();
        }
        FragmentTransaction transaction = manager.beginTransaction();
        if (curFragment != null) {
            transaction.hide(curFragment);
        }

        if (fragment.isAdded()) {
            transaction.show(fragment);
        } else {
            transaction.add(R.id.frag, fragment, fragment.getClass().getName());
        }
        // commit is asynchronous, so the panel may not be attached when this returns; search
        // handles that case for portFrag.
        transaction.commit();
        curFragment = fragment;
    }

    private void search() {

        // For example, typing " f12 " gives the key F12, which opens the parameter panel.
        String key = editSearch.getText().toString().trim().toUpperCase();
        if (TextUtils.isEmpty(key)) {
            return;
        }

        // Rejects a search within 1000 ms of the last accepted one. The timestamp is updated once
        // the empty and timing checks pass, before the Bluetooth check.
        if (System.currentTimeMillis() - millions < 1000) {
            return;
        }

        millions = System.currentTimeMillis();
        QMUIKeyboardHelper.hideKeyboard(editSearch);
        //蓝牙连接检查
        if (!activity.getBtService().isConnected()) {
            new QMUIDialog.MessageDialogBuilder(activity)
                    .setMessage("请连接蓝牙")
                    .addAction("确定", (dialog, which) -> dialog.dismiss())
                    .create().show();
            return;
        }

        // Keys are routed by the first match in this order: F or M, D, S, A, then the exact words
        // NO, BT and ET, then X or Y. Any other key does nothing; for example, "no" becomes NO and
        // opens the lift number panel.
        if (key.startsWith("F") || key.startsWith("M")) {
            //参数查询
            replaceFrag(paramFrag);
            paramFrag.setParameterNo(key, this);
        } else if (key.startsWith("D")) {
            //显示板
            replaceFrag(displayFrag);
            displayFrag.setDisplayNo(key, TTParameterFragment.this);
        } else if (key.startsWith("S")) {
            //服务信息
            replaceFrag(serviceFrag);
            serviceFrag.setServiceFloor(key, TTParameterFragment.this);
        } else if (key.startsWith("A")) {
            replaceFrag(adjustFragment);
            adjustFragment.setAdjustFloor(key, TTParameterFragment.this);
        } else if (key.equalsIgnoreCase("No")) {
            // NO, BT and ET switch panels only when another panel is showing. NO and ET request
            // their data on every search, while BT requests the board time only when it switches.
            if (curFragment != liftFrag) {
                replaceFrag(liftFrag);
            }
            liftFrag.setLiftNo(TTParameterFragment.this);
        } else if (key.equalsIgnoreCase("BT")) {
            if (curFragment != bTimeFrag) {
                replaceFrag(bTimeFrag);
                bTimeFrag.setBoardTime(TTParameterFragment.this);
            }
        } else if (key.equalsIgnoreCase("ET")) {
            if (curFragment != eTimeFrag) {
                replaceFrag(eTimeFrag);
            }
            eTimeFrag.setEnableBoard(TTParameterFragment.this);
        } else if (key.startsWith("X") || key.startsWith("Y")) {
            replaceFrag(portFrag);
            // Runs the pending transaction now, so portFrag is attached before it receives the
            // key.
            manager.executePendingTransactions();
            portFrag.setPortXValue(key, TTParameterFragment.this);
        }
    }

    private void setMessage(String message) {
        if (textView != null) {
            textView.setText(message);
        }
    }

    /**
     * Builds the dialog once from tip_view and sets the message only at that point; while the
     * dialog exists, later text arrives through setMessage. Back and outside touches cannot cancel
     * it, so only onComplete closes it.
     */
    private void showTipDialog(String message) {
        if (builder == null) {
            builder = new QMUITipDialog.CustomBuilder(activity);
        }

        if (tipDialog == null) {
            tipDialog = builder.setContent(R.layout.tip_view).create();
            textView = tipDialog.findViewById(R.id.tv_message);
            // Wrap-content parameters replace the layout's own sizing of the message view.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            textView.setLayoutParams(params);

            textView.setText(message);
        }
        tipDialog.setCancelable(false);
        tipDialog.setCanceledOnTouchOutside(false);
        tipDialog.show();
    }

    @Override
    public void dismissDialog() {
        loadingView.setVisibility(View.GONE);
    }

    /**********************************************************
     ******设置参数界面权限控制：
     ******仅权限等级为1时显示导入、导出
     ********************************************************/

    public void initPermission() {
        // Authlevel is read with a default of 3, so a user with no stored level sees neither
        // import nor export.
        int level = (int) SPTool.get(activity, "Authlevel", 3);
        LogModel.i(TAG, "level:" + level);

        tvImport.setVisibility(level == 1 ? View.VISIBLE : View.GONE);
        tvExport.setVisibility(level == 1 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onComplete() {
        // Batch callbacks may arrive on a worker thread, so each UI change is posted to the main
        // thread.
        activity.runOnUiThread(() -> dismissTip());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tt_parameter_view, container, false);
        unbinder = ButterKnife.bind(this, view);
        // Binding comes first because initView uses the bound views. activity is resolved before
        // initView, which reads Authlevel and registers switch listeners that use it.
        if (activity == null && getActivity() instanceof TTOperateActivity) activity = (TTOperateActivity) getActivity();
        initView();
        initFragment();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the bound view fields and the click listeners set by ButterKnife.
        unbinder.unbind();
    }

    @Override
    public void onError(String error) {
        activity.runOnUiThread(() -> {
            new QMUIDialog.MessageDialogBuilder(activity)
                    .setMessage(error)
                    .addAction("确定", (dialog, which) -> dialog.dismiss())
                    .create().show();
        });
    }

    @Override
    public void onMessage(String message) {
        activity.runOnUiThread(() -> setMessage(message));
    }

    @Override
    public void onSuccess(boolean isExport, BatchParameterBean bean) {
        // On export, the bean's map is serialized to JSON and saved as a file named after the
        // elevator number, on the calling thread, before the result dialog is posted. On import,
        // it only reports success.
        String str;
        if (isExport) {
            Map<String, Object> params = bean.convert();
            String json = new Gson().toJson(params);
            for (String key : params.keySet()) {
                Objects.toString(params.get(key));
            }
            LogModel.i(TAG, "step:" + json);
            FileUtils.saveFile("参数表" + bean.getElevatorNo() + ".json", json);
            str = "导出成功,请永大将参数表上传到服务器";
        } else {
            str = "导入成功";
        }

        activity.runOnUiThread(() ->
                new QMUIDialog.MessageDialogBuilder(activity)
                        .setMessage(str)
                        .addAction("确定", (dialog, which) -> dialog.dismiss())
                        .create().show());
    }

    @OnClick({
            R.id.tv_import, R.id.tv_export, R.id.port_x, R.id.port_y
            , R.id.tv_light, R.id.tv_save
    })
    public void onViewClick(View view) {
        // Only port_x and port_y give the intent a component. Import and export run the batch
        // flow, tv_light and tv_save do nothing, and none of these four start an activity.
        Intent intent = new Intent();
        switch (view.getId()) {
            case R.id.tv_import:
                parametersBath(false);
                break;
            case R.id.tv_export:
                parametersBath(true);
                break;
            case R.id.port_x:
                intent.setClass(activity, PortXActivity.class);
                intent.putExtra("title", "主板输入端口重定义");
                break;
            case R.id.port_y:
                intent.setClass(activity, PortYActivity.class);
                intent.putExtra("title", "主板输出端口重定义");
                break;
            case R.id.tv_light:
            case R.id.tv_save:
                break;
        }

        if (intent.getComponent() != null) {
            activity.startActivity(intent);
        }
    }

    @Override
    public void showDialog(String message) {
        loadingView.setVisibility(View.VISIBLE);
    }

    @Override
    public void start(boolean isExport) {
        // Opens the non-cancelable tip with a start message for export or for import.
        activity.runOnUiThread(() -> showTipDialog(isExport ? "开始导出" : "开始导入"));
    }
}
