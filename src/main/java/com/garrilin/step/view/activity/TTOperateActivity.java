/*
 * Runs a Bluetooth session with a device from one screen: four pages in a ViewPager kept in step
 * with a RadioGroup, a connection-status subscriber, and a polling loop that sends commands. When
 * EventBus reports a connection, checkId runs on a background thread and compares the board number
 * read from the device with the application's device number. A match sends handler message 2,
 * which builds InitUtil and, once its callback fires, starts polling through sendInitial(2). The
 * polling runnable runs on the main handler every 50 ms and sends one queued command per tick, or
 * a heartbeat when the queue is empty. Fragments feed it through addQueue, and polling stops on
 * pause, on disconnect or on sendInitial(3).
 */
package com.garrilin.step.view.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.qmuiteam.qmui.widget.QMUITopBarLayout;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.garrilin.smart.app.MyApplication;
import com.garrilin.smart.utils.LogModel;
import com.garrilin.smart.utils.ToastUtils;
import com.garrilin.smart.widget.DialogInfo;
import com.garrilin.step.model.TMode;
import com.garrilin.step.presenter.TPresenter;
import com.garrilin.step.tool.DBHelper;
import com.garrilin.step.tool.SPTool;
import com.garrilin.step.ttoperator.FParameterFragment;
import com.garrilin.step.ttoperator.FaultRecordFragment;
import com.garrilin.step.ttoperator.OperateFragment;
import com.garrilin.step.ttoperator.ScanDeviceActivity;
import com.garrilin.step.ttoperator.TTParameterFragment;
import com.garrilin.step.ttoperator.bluetooth.BaseBtService;
import com.garrilin.step.ttoperator.event.ConnectStatue;
import com.garrilin.step.ttoperator.util.ByteUtil;
import com.garrilin.step.ttoperator.util.Cmd;
import com.garrilin.step.ttoperator.util.Event;
import com.garrilin.step.ttoperator.util.InitUtil;
import com.garrilin.step.ttoperator.util.ParamSort;
import com.garrilin.step.view.adapter.VipFragmentAdapter;
import com.garrilin.ytsmartopen.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@SuppressLint({"NonConstantResourceId"})
public class TTOperateActivity extends BaseActivity implements TPresenter<String> {
    private static final String TAG = "YT**TTOperateActivity";

    @BindView(R.id.btn_permission)
    TextView btnPermission;

    @BindView(R.id.top_bar)
    QMUITopBarLayout topBarLayout;

    @BindView(R.id.vip)
    ViewPager viewPager;

    // Lock-free queue, so addQueue can be called from threads other than the main one while the
    // runnable polls it on the main thread.
    private Queue<Cmd> queue = new ConcurrentLinkedQueue<>();

    private List<Fragment> fragments;
    private VipFragmentAdapter<Fragment>  adapter;
    private OperateFragment operateFragment;
    private TTParameterFragment tFragment;
    private FParameterFragment fFragment;
    @BindView(R.id.rg_indicator) RadioGroup rgIndicator;
    @BindView(R.id.rb_func) RadioButton rbFunction;
    @BindView(R.id.rb_menu) RadioButton rbMenu;
    @BindView(R.id.rb_fault) RadioButton rbFault;
    private TMode tMode;

    // 1: 校验失败提示并退出, 2: 初始化完成, 90: 显示错误
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            // Drops messages that arrive after finish() so no dialog or toast is shown on a
            // closing window.
            if(isFinishing()) return;
            try {
                switch (msg.what) {
                    case 1:
                        // The message carries the exception text from checkId. Both the confirm
                        // button and any other dismissal call finish(), so every way out of this
                        // dialog closes the screen.
                        DialogInfo dialog = new DialogInfo.DialogInfoBuilder(TTOperateActivity.this)
                                .setMessage(LogModel.getMsg(msg))
                                .setPositiveButton(TTOperateActivity.this.getString(R.string.confirm))
                                .setNegativeButton(null)
                                .setListener(new DialogInfo.OnButtonClickListener() {
                                    @Override
                                    public void clickNegative(View view) {
                                    }

                                    @Override
                                    public void clickPositive(View view) {
                                        finish();
                                    }
                                })
                                .create();
                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                finish();
                            }
                        });
                        dialog.show();
                        dialog.applyWindowLayout(TTOperateActivity.this);
                        break;
                    case 2:
                        try {
                            // The callback starts polling only if the operate page is what the
                            // user is currently seeing.
                            new InitUtil(TTOperateActivity.this, () -> {
                                if (operateFragment.getUserVisibleHint()) sendInitial(2);
                            });
                        } catch (Exception e) {
                            // Errors raised while constructing InitUtil are turned into a what=90
                            // message and shown as a toast.
                            TTOperateActivity.this.handler.sendMessage(TTOperateActivity.this.handler.obtainMessage(90, e.toString()));
                        }
                        break;
                    case 90:
                        ToastUtils.showLong(TTOperateActivity.this, msg);
                        break;
                }
            } catch (Exception e) {
                TTOperateActivity.this.handler.sendMessage(TTOperateActivity.this.handler.obtainMessage(90, e.toString()));
            }
        }
    };

    // Runnable state lives only across ticks. startTime is the last heartbeat time, paramNo is the
    // last parameter number written, and receiverDownTime is when that number last changed.
    final Runnable runnable = new Runnable() {
        private long startTime = 0;
        private int paramNo = -1;
        private long receiverDownTime = 0;

        @Override
        public void run() {
            Cmd cmd = queue.poll();
            // When 1 to 3 s have passed since the written parameter number last changed, the
            // parameter map is saved and progress is reset. Because ticks are 50 ms apart, this
            // runs on every tick inside that window.
            long diff = System.currentTimeMillis() - receiverDownTime;
            if (diff > 1000 && diff < 3000) {
                getBtService().ttProtocol.saveParamMap();
                operateFragment.setProgress(0, true);
            }
            if (cmd != null) {
                // The progress bar is visible only while parameters are being read or written; any
                // other command hides it.
                if (!"cmd.read.para".equals(cmd.name) && !"cmd.write.para".equals(cmd.name)) {
                    operateFragment.setProgressStatue(View.GONE);
                } else {
                    operateFragment.setProgressStatue(View.VISIBLE);
                }
                switch (cmd.name) {
                    case "cmd.file.read":
                        getBtService().ttProtocol.sendFileRead(cmd.strPara1, 0xf6);
                        break;
                    case "cmd.flash.r":
                        getBtService().ttProtocol.sendToolr(cmd.strPara1, 0xf6);
                        break;
                    case "cmd.write.ttm":
                        getBtService().ttProtocol.sendTTWrite(cmd.strPara1, 0xf6);
                        break;
                    case "cmd.read.mtt":
                        getBtService().ttProtocol.sendTTRead(cmd.strPara1, 0xf6);
                        break;
                    case "cmd.write.para":
                        getBtService().ttProtocol.sendWriteReply(cmd.strPara1, 0xf6);
                        try {
                            // The first four hex characters are read byte-swapped. For example,
                            // "3412…" gives "12"+"34" = "1234" = 0x1234 = 4660.
                            int paramNo = Integer.parseInt(cmd.strPara1.substring(2, 4) + cmd.strPara1.substring(0, 2), 16);
                            operateFragment.setProgress(paramNo, false);
                            // receiverDownTime is only refreshed when the number changes, so it
                            // marks when the current parameter started, not the latest tick.
                            if (this.paramNo != paramNo) {
                                this.paramNo = paramNo;
                                this.receiverDownTime = System.currentTimeMillis();
                            }
                        } catch (Exception e) {
                            // A short or non-hex strPara1 only skips the progress update; the
                            // write has already been sent.
                            e.printStackTrace();
                        }
                        break;
                    case "cmd.read.para":
                        getBtService().ttProtocol.sendReadReply(cmd.strPara1, 0xf6);
                        try {
                            operateFragment.setProgress(Integer.parseInt(cmd.strPara1.substring(2, 4) + cmd.strPara1.substring(0, 2), 16), false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case "cmd.param.prepare":
                        getBtService().ttProtocol.sendParamPrepare(cmd.strPara1, 0xf6);
                        break;
                }
            } else {
                // Ticks are 50 ms apart but a heartbeat goes out only when more than 500 ms have
                // passed since the last one, so an idle queue sends at most one heartbeat per 10
                // ticks.
                final long now = System.currentTimeMillis();
                if (now - startTime > 500) {
                    getBtService().ttProtocol.sendHeartbeat(0xf6);
                    startTime = now;
                }
            }
            // The runnable reschedules itself, so polling continues until something calls
            // handler.removeCallbacks(runnable).
            handler.postDelayed(this, getSleep());
        }
    };

    // Delay in milliseconds between polling ticks.
    public int getSleep() {
        return 50;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void acceptInfo(ConnectStatue connectStatue) {
        int isConnect = connectStatue.getIsConnect();
        if (isConnect == 3) {
            LogModel.i(TAG, "STATE_CONNECTED");
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            topBarLayout.setSubTitle(getString(R.string.connected, getBtService().getBtName()));
            startInit();
        } else if (isConnect == 4) {
            LogModel.i(TAG, "STATE_CONNECT_FAILED");
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            topBarLayout.setSubTitle(R.string.disconnect);
            handler.removeCallbacks(runnable);
        } else if (isConnect == 2) {
            LogModel.i(TAG, "STATE_CONNECTING");
            topBarLayout.setSubTitle(R.string.connecting);
        } else if (isConnect == 0) {
            LogModel.i(TAG, "STATE_NONE");
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            topBarLayout.setSubTitle(R.string.disconnect);
            handler.removeCallbacks(runnable);
        }
    }

    // Commands are sent in FIFO order, one per 50 ms tick.
    public void addQueue(Cmd cmd) {
        queue.offer(cmd);
    }

    @Override
    public void showDialog(String title) {

    }

    @Override
    public void dismissDialog() {

    }

    @Override
    public void getSuccess(String formName) {
        this.operateFragment.setActionCode(formName, false);
    }

    @Override
    public void getFailed(String message) {
        com.garrilin.step.tool.ToastUtils.showToast(this, "获取失败：" + message);
        this.operateFragment.setActionCode("获取失败：" + message, true);
    }

    // Runs on its own thread because of the sleeps and device calls. sendInitial starts its own
    // thread, so each 300 ms sleep only spaces out the start of the next step; it does not wait
    // for the previous send to finish.
    private void checkId() {
        new Thread() {
            @Override
            public void run() {
                try {
                    InitUtil initUtil = new InitUtil(TTOperateActivity.this);
                    initUtil.setCommon();
                    sendInitial(1);
                    Thread.sleep(300);
                    sendInitial(0);
                    Thread.sleep(300);
                    initUtil.login();
                    String no = initUtil.readBordNo();
                    String WorkNo = MyApplication.getInstance().getDeviceNo();
                    LogModel.i(TAG, "no," + no);
                    // A null board number throws here too, and like a mismatch it ends in the
                    // catch, which sends message 1 and leads to the closing dialog.
                    if (no.equals(WorkNo)) {
                        handler.sendMessage(handler.obtainMessage(2));
                    } else {
                        throw new Exception("作番不一致");
                    }
                } catch (Exception e) {
                    LogModel.printLog(TAG, e);
                    handler.sendMessage(handler.obtainMessage(1, e.toString()));
                }
            }
        }.start();
    }

    // Loads each address and its parameter level from the download database into
    // ParamSort.parameterLevelMap, keyed by the upper-cased address. A row with a bad level is
    // skipped on its own. The cursor is closed in finally even when reading fails.
    private void readParameterFromDb() {
        DBHelper dbHelper = new DBHelper(this, "dataDownload.db");
        String sql = "select address, param_level from tb_param_step";
        Cursor cursor = dbHelper.getDataRow(sql);
        try {
            if(cursor.moveToFirst()){
                do{
                    try {
                        String address = cursor.getString(0);
                        Integer param_Level = Integer.parseInt(cursor.getString(1));

                        ParamSort.parameterLevelMap.put(address.toUpperCase(), param_Level);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } while(cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void startInit() {
        // Clears the stored login_time and serialNo before the board check runs.
        SPTool.remove(this, "login_time");
        SPTool.remove(this, "serialNo");
        LogModel.i(TAG, "startInit");
        checkId();
    }

    /**
     * 退出时在后台复制上传数据库
     */
    private void writeDB() {
        new Thread() {
            @Override
            public void run() {
                super.run();
                long start = System.currentTimeMillis();
                DBHelper.copyDatabase("dataUpload.db", true);
            }
        }.start();
    }

    // 2->启动轮询, 3->停止轮询; 非2时发送初始化命令
    public void sendInitial(int threadType) {
        // Works on a new thread and does nothing when not connected. Type 2 restarts polling after
        // 200 ms. Type 3 stops polling. Every type except 2 also sends the "I" initial command,
        // passing true for types 0 and 3 and false for type 1.
        new Thread() {
            @Override
            public void run() {
                super.run();
                BaseBtService btService = getBtService();
                if(!btService.isConnected()) return;
                if(threadType == 2) {
                    // Posted to the handler so the remove-then-postDelayed pair runs on the main
                    // thread and leaves only one polling chain.
                    handler.post(() -> {
                        handler.removeCallbacks(runnable);
                        handler.postDelayed(runnable, 200);
                    });
                } else if(threadType == 3) {
                    handler.removeCallbacks(runnable);
                }
                if(threadType != 2) {
                    String bytes = btService.ttProtocol.sendInitial("I",
                            threadType == 0 || threadType == 3, 0xf6, 300);
                    if (bytes != null) {
                        byte[] b = bytes.getBytes();
                        String hex = "bytes=" + ByteUtil.bytesToHexString(b);
                    }
                }
            }
        }.start();
    }

    public void initToolBar() {
        topBarLayout.addLeftBackImageButton().setOnClickListener(v -> onBackPressed());
        topBarLayout.setTitle(R.string.tt_operate);
        topBarLayout.setSubTitle(R.string.unConnect);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onActivation(Event.OnActivation onActivation) {
        String code = onActivation.ActivationCode;
        if(TextUtils.isEmpty(code)) return;
        if(tMode == null) {
            tMode = new TMode();
        }
        tMode.getVCode(code, 0xf6, this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.ttoperate_view);
        EventBus.getDefault().register(this);
        ButterKnife.bind(this);
        initToolBar();
        readParameterFromDb();
        operateFragment = OperateFragment.newInstance(this);
        tFragment = TTParameterFragment.newInstance(this);
        fragments = new ArrayList<>();
        // The order of the fragments fixes the page indices: 0 operate, 1 parameters, 2 fault
        // records, 3 F parameters. The radio mapping below relies on these indices.
        fragments.add(operateFragment);
        fragments.add(tFragment);
        fragments.add(FaultRecordFragment.newInstance(this));
        fFragment = FParameterFragment.newInstance(this);
        fragments.add(fFragment);
        adapter = new VipFragmentAdapter<>(getSupportFragmentManager(), fragments, null);

        viewPager.setAdapter(adapter);
        // Keeping every page off-screen but alive means swiping never destroys a fragment.
        // operateFragment and the others stay usable from this activity.
        viewPager.setOffscreenPageLimit(fragments.size());
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                rbFunction.setChecked(i == 0);
                rbMenu.setChecked(i == 1);
                rbFault.setChecked(i == 2);
                // Page 3 has no bound field, so it is selected through the group. The listener
                // then sets item 3, which is already current.
                if (i == 3) rgIndicator.check(R.id.rb_param);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        rgIndicator.setOnCheckedChangeListener((radioGroup, checkedId) -> {
            switch (checkedId) {
                case R.id.rb_func:
                    viewPager.setCurrentItem(0);
                    break;
                case R.id.rb_menu:
                    viewPager.setCurrentItem(1);
                    break;
                case R.id.rb_fault:
                    viewPager.setCurrentItem(2);
                    break;
                case R.id.rb_param:
                    viewPager.setCurrentItem(3);
                    break;
            }
        });
        // Only informs the user when GPS is off; dismissing the dialog changes nothing else.
        LocationManager gpsLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (!gpsLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            final QMUIDialog.MessageDialogBuilder builder = new QMUIDialog.MessageDialogBuilder(this);
            builder.setMessage(R.string.open_gps)
                    .addAction(R.string.queding, (dialog, index) -> dialog.dismiss())
                    .create().show();
        }
        // The level defaults to 3. The chosen index (0 to 2) is stored as 1 to 3, and then the
        // parameter fragments refresh their permissions and data.
        int level = (int) SPTool.get(this, "Authlevel", 3);
        LogModel.i(TAG, "level:" + level);
        btnPermission.setText("权限：" + level);
        btnPermission.setOnClickListener(v -> new QMUIDialog.MultiCheckableDialogBuilder(TTOperateActivity.this)
                .setTitle("选择权限值")
                .addItems(new String[]{"1", "2", "3"}, (dialog, which) -> {
                    btnPermission.setText("权限：" + (which + 1));
                    SPTool.put(TTOperateActivity.this, "Authlevel", which + 1);
                    tFragment.initPermission();
                    fFragment.initData();
                    dialog.dismiss();
                })
                .create()
                .show());
    }

    @Override
    protected void onDestroy() {
        // Starts the background copy of the upload database first, then drops pending commands,
        // disconnects and unregisters from EventBus before the activity is torn down.
        writeDB();
        queue.clear();
        LogModel.i(TAG, "001");
        getBtService().disconnect();
        EventBus.getDefault().unregister(this);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops polling while the screen is not in front.
        handler.removeCallbacks(runnable);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Polling restarts only when the device is connected and the operate page is visible.
        // removeCallbacks runs first so two chains never run at once.
        if (getBtService().isConnected() && operateFragment.getUserVisibleHint()) {
            handler.removeCallbacks(runnable);
            handler.post(runnable);
        }
    }

    @OnClick({
            R.id.search,
            R.id.tv_close
    })
    @SuppressLint("NonConstantResourceId")
    public void onViewClicked(View view) {
        // search opens the device scan screen; tv_close disconnects the current device.
        switch (view.getId()) {
            case R.id.search:
                startActivity(new Intent(this, ScanDeviceActivity.class));
                break;
            case R.id.tv_close:
                LogModel.i(TAG, "002");
                getBtService().disconnect();
                break;
        }
    }
}
