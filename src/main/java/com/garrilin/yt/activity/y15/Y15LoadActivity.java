/*
 * Drives the load-setting screen of a Y15 device. A timer task polls a status block from the
 * device, and the main-thread handler parses it into the current load percentage and the overload
 * value. Three buttons each send a two-frame write sequence on a worker thread. Worker threads
 * never touch views; they post numbered messages to the handler: 0 refresh, 1 success, 21/22 open
 * and close the waiting dialog, 80 notice, 81 failure, 90 toast. The polling flag pauses status
 * reads while a sequence runs: the confirm dialog clears it, and each sequence's finally block
 * sets it again.
 */
package com.garrilin.yt.activity.y15;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garrilin.smart.app.MyApplication;
import com.garrilin.smart.utils.LogModel;
import com.garrilin.smart.utils.StringUtils;
import com.garrilin.smart.utils.StyleUtils;
import com.garrilin.smart.utils.ToastUtils;
import com.garrilin.smart.widget.DialogList;
import com.garrilin.ytsmartopen.R;

import java.util.Timer;
import java.util.TimerTask;

import app.comm.DeviceCommand;
import app.database.UniversalDataStore;
import app.device.YtUtils;
import app.device2.Y15MenuHelper;
import dialog.AlertDialogs;
import dialog.MessageDialog;

public class Y15LoadActivity extends LocalY15Activity implements View.OnClickListener {
    /**
     * Log tag, also appended to the text of each UniversalDataStore entry saved from this screen.
     */
    private final String logTag = "YT**Y15LoadA";
    private Button overButton,noButton,fullButton;
    private TextView currentText,overloadText,infoText;
    private EditText overloadInput;
    private DialogList annDialog;//公告dialog
    private AlertDialog waitingDialog;
    private Timer pollTimer;
    /**
     * Read by the poll task on the timer thread and written from the UI and worker threads. When
     * false the task skips the read but stays scheduled, so setting it back to true resumes
     * refreshes on the next 800 ms tick.
     */
    private boolean polling = true;
    /**
     * Scheduled in onInit. A TimerTask can be scheduled only once, so onInit must not run twice on
     * the same instance.
     */
    final TimerTask pollTask = new TimerTask() {
        @Override
        public void run() {
            try {
                if (polling) {
                    // Stores the raw hex text read from this address with count 10. Parsing is
                    // left to case 0 on the main thread.
                    statusData = DeviceCommand.readData(0x4072B0L, 10);
                    handler.sendMessage(handler.obtainMessage(0,"flush"));
                }
            } catch (Exception e) {
                // A failed read stops further reads until polling is set again, so a lost device
                // yields one toast rather than one every 800 ms. Polling resumes only when a write
                // sequence ends or a confirm dialog is cancelled.
                polling = false;
                handler.sendMessage(handler.obtainMessage(90, e.toString()));
            }
        }
    };
    /**
     * Hex text of the last status read. It is empty until the first successful read, which skips
     * both the refresh parse and the safety check in onClick.
     */
    private String statusData="";
    final Handler handler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            // Drops messages that arrive after finish(), so no view, dialog or toast is touched on
            // a closing screen.
            if (isFinishing()) {
                return;
            }
            try{
                switch (msg.what) {
                    case 0://刷新界面
                        if(!TextUtils.isEmpty(statusData)) {
                            // Characters 6-9 are read as four hex digits, so "0032" shows 50%.
                            // Characters 14-17 give the overload value the same way. A status
                            // string that is too short or not hex throws here, and the catch below
                            // turns that into a toast.
                            currentText.setText(Integer.parseInt(statusData.substring(6, 10),16)+"%");
                            overloadText.setText(Integer.parseInt(statusData.substring(14, 18),16)+"");
                        }
                        break;

                    case 1://成功
                        // Success restores all three buttons to style 1 and shows the result both
                        // as a toast and in the info line. onClick hides the info line again on
                        // the next press.
                        resetButtons();
                        String infoMessage = YtUtils.getMessageText(msg);
                        Toast.makeText(activityContext, infoMessage, Toast.LENGTH_SHORT).show();
                        infoText.setVisibility(View.VISIBLE);
                        infoText.setText(infoMessage);
                        break;

                    case 21://设定中
                        // The cancel callback is empty; the dialog is closed only by message 22,
                        // sent from each sequence's finally block.
                        waitingDialog = MessageDialog.show(activityContext, getString(R.string.waiting), new MessageDialog.CancelListener() {
                            @Override
                            public void clickNegative() {
                            }
                        });
                        break;
                    case 22://结束waiting
                        if(waitingDialog!=null)
                            waitingDialog.cancel();
                        break;

                    // Notice only: the buttons are left unchanged. onClick uses this for its
                    // status warning, sent before any sequence has started.
                    case 80: {//提示错误信息，不fail
                          AlertDialogs.show(activityContext, YtUtils.getMessageText(msg),
                                    getString(R.string.confirm),
                                null,
                                new AlertDialogs.DialogCallback() {
                                    public void clickNegative() {
                                    }

                                    @Override
                                    public void clickPositive() {

                                    }
                                });
                    }break;
                    case 81: {//设定失败
                        // Failure restores the buttons that the running sequence switched to style
                        // 0.
                        resetButtons();
                        AlertDialogs.show(activityContext,  YtUtils.getMessageText(msg),
                                getString(R.string.confirm),
                                null,
                                new AlertDialogs.DialogCallback() {
                                    public void clickNegative() {
                                    }
                                    @Override
                                    public void clickPositive() {
                                    }
                                });
                    }break;

                    case 90://toast
                        ToastUtils.showLong(activityContext, YtUtils.getMessageText(msg));
                        break;


                    default:
                        break;
                }
            }catch (Exception e){handler.sendMessage(handler.obtainMessage(90,e.toString()));}
        }
    };
    /**
     * 显示公告对话框
     */
    private void showAnnouncementDialog() {
        try {
            // This is called from a background thread in setupTitleBar, so the dialog work is
            // posted to the main looper. Any earlier dialog is cancelled first, so repeated taps
            // leave only one open.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (annDialog != null) {
                        annDialog.cancel();
                    }
                    final Y15MenuHelper menuHelper = new Y15MenuHelper(activityContext);
                    annDialog = new DialogList.DialogListBuilder(activityContext)
                            .setTitle(getString(R.string.ann))
                            .setItems(menuHelper.getMenuItems())
                            .setListener(new DialogList.OnItemSelectListener() {
                                @Override
                                public void onItemSelected(String item) {
                                    // Records the chosen item under key "1000" with deviceInfo,
                                    // opens that menu entry, then closes the dialog and this
                                    // screen.
                                    UniversalDataStore.saveUniversalData("1000", deviceInfo, item + logTag);
                                    menuHelper.jumpToMenuItem(item);
                                    if (annDialog != null)
                                        annDialog.cancel();
                                    finish();
                                }
                            })
                            .create();
                    annDialog.show();
                    annDialog.applyWindowLayout(activityContext);
                }
            });
        } catch (Exception e) {
            LogModel.printLog(logTag, e);
        }
    }
    private void setupTitleBar() {
        setBackClickListener(new IconClickListener() {
            @Override
            public void onIconClick(View v) {
                // Back opens the Y15 main screen and finishes this one.
                Y15MainActivity.jump(activityContext);finish();
            }
        });
        setMoreClickListener(new IconClickListener() {
            @Override
            public void onIconClick(View v) {
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        showAnnouncementDialog();
                    }
                }.start();
            }
        });
        showMfgText(null,handler);
        setTitleText(getString(R.string.load));
    }
    protected void initView() {
        overButton = findViewById(R.id.bt_over);
        noButton = findViewById(R.id.bt_no);//无载荷
        fullButton = findViewById(R.id.bt_full);
        //设置点击事件
        overButton.setOnClickListener(this);
        noButton.setOnClickListener(this);
        fullButton.setOnClickListener(this);
        currentText = findViewById(R.id.tv_load_current);
        overloadInput = findViewById(R.id.et_overload);
        overloadText = findViewById(R.id.tv_overload);
        infoText=findViewById(R.id.tv_info);//InfoTextView
        infoText.setVisibility(View.GONE);
        // All three buttons start in style 1; each sequence switches its own button to style 0
        // while it runs.
        resetButtons();
    }
    private void resetButtons(){
        StyleUtils.changeButton(overButton, 1);
        StyleUtils.changeButton(noButton, 1);
        StyleUtils.changeButton(fullButton, 1);
    }
    private void initRefresh() {//设置下拉刷新
        final SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) findViewById(R.id.srl);
        refreshLayout.setColorSchemeResources(R.color.colorAccent);
        refreshLayout.setSize(SwipeRefreshLayout.LARGE);
        refreshLayout.setProgressViewEndTarget(true, 400);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new Thread() {
                    @Override
                    public void run() {
                        // loadDeviceInfo runs off the main thread and reports through the handler.
                        // After it returns, the spinner is stopped 100 ms later on the main
                        // thread.
                        loadDeviceInfo(handler);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                refreshLayout.setRefreshing(false);
                            }
                        }, 100);
                    }
                }.start();
            }
        });
    }


    /**
     * Greys its button, then on a worker thread writes "8005" and, 100 ms later, "8001" to
     * 0x4072C0 with length 2. It waits 2 s before posting success. runNoLoad and runOverLoadSet
     * follow the same pattern with a different second frame.
     */
    private void runFullLoad(){
        StyleUtils.changeButton(fullButton, 0);
        new Thread(){
            @Override
            public void run() {
                try{
                    handler.sendMessage(handler.obtainMessage(21));
                    DeviceCommand.writeFrame(0x4072C0L,2,"8005");
                    // The 100 ms pause separates the two frames, and the 2 s wait delays the
                    // success message. Polling stays off for this whole span.
                    Thread.sleep(100);
                    DeviceCommand.writeFrame(0x4072C0L,2,"8001");
                    Thread.sleep(2000);
                    handler.sendMessage(handler.obtainMessage(1,getString(R.string._100)+getString(R.string.successful)));
                }catch (Exception e){
                    LogModel.printLog(logTag, e);
                    handler.sendMessage(handler.obtainMessage(81, e.toString()));
                }finally {
                    // Runs on success and failure alike, so polling resumes and the waiting dialog
                    // closes (22) after the result message (1 or 81).
                    polling = true;//异步读取Y15状态
                    handler.sendMessage(handler.obtainMessage(22));
                }
            }
        }.start();
    }
    /**
     * Same sequence as runFullLoad, with "8000" as the second frame and the no-load button and
     * text.
     */
    private void runNoLoad(){
        StyleUtils.changeButton(noButton, 0);
        new Thread(){
            @Override
            public void run() {
                try{
                    handler.sendMessage(handler.obtainMessage(21));
                    DeviceCommand.writeFrame(0x4072C0L,2,"8005");
                    Thread.sleep(100);
                    DeviceCommand.writeFrame(0x4072C0L,2,"8000");
                    Thread.sleep(2000);
                    handler.sendMessage(handler.obtainMessage(1,getString(R.string._0)+getString(R.string.successful)));
                }catch (Exception e){
                    LogModel.printLog(logTag, e);
                    handler.sendMessage(handler.obtainMessage(81, e.toString()));
                }finally {
                    polling = true;//异步读取Y15状态
                    handler.sendMessage(handler.obtainMessage(22));
                }
            }
        }.start();
    }
    private void runOverLoadSet(){
        StyleUtils.changeButton(overButton, 0);
        new Thread(){
            @Override
            public void run() {
                try{
                    handler.sendMessage(handler.obtainMessage(21));
                    String r2;
                    try {
                        // The EditText is read from this worker thread. Empty or non-numeric text
                        // throws NumberFormatException, which is rethrown with its own message and
                        // reported through 81.
                        int v= Integer.parseInt(overloadInput.getText().toString().trim());
                        // Formatted before the range check but used only after it passes. 150
                        // becomes "0096", so the second frame is "80020096" with length 4. Values
                        // above 200 or below 0 throw before any frame is written.
                        r2=String.format("%04x",v);
                        if(v>200||v<0)throw new Exception("参数设置超出限制");
                    }catch (NumberFormatException e){throw new Exception("设定值有误！");}
                    DeviceCommand.writeFrame(0x4072C0L,2,"8005");
                    Thread.sleep(100);
                    DeviceCommand.writeFrame(0x4072C0L,4,"8002"+r2);
                    Thread.sleep(2000);
                    handler.sendMessage(handler.obtainMessage(1,getString(R.string.over_load_set)+getString(R.string.successful)));
                }catch (Exception e){
                    LogModel.printLog(logTag, e);
                    handler.sendMessage(handler.obtainMessage(81, e.toString()));
                }finally {
                    polling = true;//异步读取Y15状态
                    handler.sendMessage(handler.obtainMessage(22));
                }
            }
        }.start();
    }

    /**
     * 跳转到指定的Activity
     */
    public static void jump(Context context) {
        context.startActivity(new Intent(context, Y15LoadActivity.class));
    }

    @Override
    protected void bindViews() {
        super.bindViews();
        initView();
        initRefresh();

    }
    @Override
    protected void onInit() {
        super.onInit();
        setupTitleBar();
        pollTimer = MyApplication.getInstance().getTimer();
        pollTimer.schedule(pollTask, 250, 800);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_load_y15;
    }
    @Override
    public void onClick(View view) {//button单击事件
        // The info line from the last result is hidden on every press.
        infoText.setVisibility(View.GONE);
        if(!TextUtils.isEmpty(statusData)){
            String warn="";
            // Characters 20-21 are the status byte. If isBitV1 reports bit 6 or bit 7 as not set,
            // a warning naming each missing condition goes out through 80 and no confirm dialog
            // opens. Before the first status read this check is skipped.
            int statusIn=Integer.parseInt(statusData.substring(20,22),16);
            if(!StringUtils.isBitV1(statusIn,6))warn="请拍下E.STOP!";
            if(!StringUtils.isBitV1(statusIn,7))warn+="\n请将SW1 DIP1 拨ON！";
            LogModel.i(logTag, statusIn+"6:" +StringUtils.isBitV1(statusIn,6)+"7:" +StringUtils.isBitV1(statusIn,7));
            if(!"".equals(warn)){warn+="\n才可进行设定！";
                handler.sendMessage(handler.obtainMessage(80, warn));
                return;
            }
        }
        AlertDialogs.show(activityContext, "您确认要继续吗?",
                getString(R.string.confirm),
                getString(R.string.cancel),
                new AlertDialogs.DialogCallback() {
                    public void clickNegative() {
                        polling = true;
                    }

                    @Override
                    public void clickPositive() {
                        // Polling stops before the worker starts so no status read overlaps the
                        // write frames; the sequence's finally block sets it again.
                        polling = false;//异步读取Y15状态
                        try {
                            String btnName=((Button)view).getText().toString();
                            // The press is recorded before the sequence starts. A failure here is
                            // only logged and does not stop the write.
                            UniversalDataStore.saveUniversalData("1000",MyApplication.getInstance().getDeviceNo(),btnName+ logTag);
                        } catch (Exception e) {
                            LogModel.printLog(logTag, e);
                        }
                        switch (view.getId()) {
                            case R.id.bt_over:
                                // Focus leaves the input before the worker reads its text.
                                overloadInput.clearFocus();
                                runOverLoadSet();break;
                            case R.id.bt_no:
                                runNoLoad(); break;
                            case R.id.bt_full:
                                runFullLoad();break;
                        }
                    }
                });
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        LogModel.d(logTag, "onDestroy()");
        //回收定时器资源
        if(pollTimer!=null){
            // Only the task is cancelled; the timer comes from the application object and is left
            // as is.
            pollTask.cancel();pollTimer=null;
        }
    }
    @Override
    public void onPause() {
        super.onPause();
        LogModel.d(logTag, "onPause()");
    }
    @Override
    public void onResume() {
        super.onResume();
        LogModel.d(logTag, "onResume()");
    }
    @Override
    public void onStop() {
        super.onStop();
        LogModel.d(logTag, "onStop()");
    }
}
