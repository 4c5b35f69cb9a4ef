/*
 * Runs a seal-contactor procedure on a connected device and shows a checklist of the conditions it
 * needs. A Timer task polls device registers on its own thread, a HandlerThread worker performs
 * writes and the start, cancel and door-command sequences, and a main-looper handler applies the
 * results to the views. The three share the busy, polling and sealing flags and the string fields
 * that hold register values. Starting is only allowed when buildErrorMessage finds no unmet
 * condition. After that, the poll task switches from reading conditions to reading status bits
 * until a result bit, the 2 s timeout or a cancel ends polling.
 */
package com.garrilin.yt.activity.y15;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garrilin.smart.utils.DialogUtils;
import com.garrilin.smart.utils.LogModel;
import com.garrilin.smart.utils.NumberUtils;
import com.garrilin.smart.utils.StyleUtils;
import com.garrilin.smart.utils.ToastUtils;
import com.garrilin.smart.widget.UserGridView;
import com.garrilin.ytsmartopen.R;

import app.ui.adapter.ResultAdapter;
import app.comm.DeviceCommand;
import app.device.UniversalRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import app.model.ResultItem;

public class SealContactorActivity extends LocalY15Activity implements View.OnClickListener {


    private Timer timer2;
    private HandlerThread workerThread;
    private Handler workerHandler;
    private TextView infoText;
    private TextView hintText;

    private Button drcButton;
    private UserGridView prepareGrid;
    private ResultAdapter adapter;

    private String doorArea;
    private String clsInput;
    private String acdState;
    private String sealState;
    private String runCommand;
    private String doorCmd;
    private String checkMode;

    private long startTime;
    private boolean sealing;

    private boolean busy;
    private boolean polling;

    private String statusHex;
    private int statusBits;

    /**
     * Opens this screen from any Context with a plain explicit Intent.
     */
    public static void jump(Context context) {
        context.startActivity(new Intent(context, SealContactorActivity.class));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_seal_contactor;
    }

    @Override
    protected void onInit() {
        super.onInit();
        this.setTitleText(getString(R.string.seal_contactor));
        this.showMfgText(null, uiHandler);

        // The back icon and the back key both return to Y15SealStarActivity and finish this
        // screen, so neither leaves to the normal back stack.
        setBackClickListener(new IconClickListener() {
            @Override
            public void onIconClick(View v) {
                Y15SealStarActivity.jump(activityContext);
                finish();
            }
        });

        // initWorker must run before the message is sent because it is what creates workerHandler;
        // message 0 makes the worker call readSealStatus once.
        initWorker();
        workerHandler.sendMessage(workerHandler.obtainMessage(0));
        timer2 = new Timer();
        // The first run is after 1000 ms and later runs follow at 10 ms intervals on the single
        // Timer thread, so runs never overlap.
        timer2.schedule(pollTask, 1000, 10);

        String info = getString(R.string.safety_clamp_note);
        hintText.setText(info);
    }


    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        // The cast assumes every view given this listener is a Button, which holds for bt_seal and
        // bt_drc in bindViews.
        Button button = (Button) v;
        // The button text is stored as a usage record before the action is queued, so a press is
        // logged even if the action later fails.
        UniversalRecord record = new UniversalRecord("YT**SealContactorA", button.getText().toString(), deviceInfo);
        UniversalRecord.saveRecord(activityContext, record);
        switch (v.getId()) {
            case R.id.bt_seal:
                // Message 2 is the start sequence and message 1 is the door-command toggle; both
                // run on the worker thread, not the UI thread.
                workerHandler.sendMessage(workerHandler.obtainMessage(2));
                break;
            case R.id.bt_drc:
                workerHandler.sendMessage(workerHandler.obtainMessage(1));
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Setting busy makes any poll-task run still in progress skip its device reads while the
        // worker thread and the timer are being stopped.
        busy = true;
        if (workerThread != null) {
            workerThread.quit();
        }
        if (timer2 != null) {
            timer2.cancel();
            timer2 = null;
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Y15SealStarActivity.jump(activityContext);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void bindViews() {
        super.bindViews();
        ((Button) this.findViewById(R.id.bt_seal)).setOnClickListener(this);
        infoText = this.findViewById(R.id.tv_info);
        hintText = this.findViewById(R.id.tv_hint);

        drcButton = this.findViewById(R.id.bt_drc);
        drcButton.setOnClickListener(this);
        prepareGrid = this.findViewById(R.id.gv_prepare);
    }


    // While sealing, polls the status bits; otherwise reads the preconditions for the checklist
    private final TimerTask pollTask = new TimerTask() {
        @Override
        public void run() {

            LogModel.i( "YT**SealContactorActivity", busy+","+polling);
            if (!busy) {
                try {
                    if (polling) {
                        // readData is asked for 16 bytes, and substring(6, 38) keeps the 32 hex
                        // characters after a 6-character prefix, one pair per byte.
                        statusHex = DeviceCommand.readData(0x407290, 16).substring(6, 38);
                        // Only the first byte becomes statusBits; for example "05…" parses to 5,
                        // which sets bit indices 0 and 2.
                        statusBits = Integer.parseInt(statusHex.substring(0, 2), 16);
                        LogModel.i( "YT**SealContactorActivity",(System.currentTimeMillis() - startTime)+","+statusBits);
                        // This is a timeout: once more than 2000 ms have passed since the start
                        // frame, and handleStatusBits has not set sealing, and bit 0 fails the
                        // isBitV1 check, polling stops and message 12 triggers a cancel.
                        if ((System.currentTimeMillis() - startTime) > 2000 && !sealing && !NumberUtils.isBitV1(statusBits, 0)) {
                            LogModel.i( "YT**SealContactorActivity","1212");
                            polling = false;
                            uiHandler.sendMessage(uiHandler.obtainMessage(12));
                        }
                        LogModel.i( "YT**SealContactorActivity",sealing+","+statusHex);
                        // Message 11 is sent on every polling run, including the timeout run, so
                        // handleStatusBits still sees the last byte read.
                        uiHandler.sendMessage(uiHandler.obtainMessage(11));
                    } else {
                        // doorCmd keeps two bytes as four hex characters, which refreshChecklist
                        // compares with "FFFF"; the other reads keep only their first byte.
                        doorCmd = DeviceCommand.readData(0x407270, 2).substring(6, 10);
                        acdState = DeviceCommand.readData(0x40712F, 3).substring(6, 8);
                        runCommand = DeviceCommand.readData(0x402E8F, 1).substring(6, 8);
                        doorArea = DeviceCommand.readData(0x402D6A, 2).substring(6, 8);
                        clsInput = DeviceCommand.readData(0x402D3C, 3).substring(6, 8);
                        // Message 21 redraws the checklist about every 10 ms while not polling, so
                        // the icons follow live register values.
                        uiHandler.sendMessage(uiHandler.obtainMessage(21));
                    }
                } catch (Exception e) {
                    LogModel.printLog( "YT**SealContactorActivity", e);
                }
            }
        }
    };

    final Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages that arrive after finish() are dropped, so no view or dialog is touched on
            // a closing screen.
            if (isFinishing()) {
                return;
            }
            switch (msg.what) {
                case 11:
                    handleStatusBits();
                    break;
                case 12:
                    // A timeout queues cancel message 3 on the worker and posts the failure text
                    // to the info view through case 13.
                    workerHandler.sendMessage(workerHandler.obtainMessage(3));
                    uiHandler.sendMessage(uiHandler.obtainMessage(13, getString(R.string.seal_contactor) + "进入失败" + getString(R.string.check_retry)));
                    break;
                case 14:
                    // Case 14 has no break, so after the toast it falls into case 13 and the same
                    // message also becomes the info text.
                    ToastUtils.showLong(activityContext, msg);
                case 13:
                    infoText.setText(LogModel.getMsg(msg));
                    break;
                case 21:
                    refreshChecklist();
                    break;
                case 61:
                    showProgressDialog(LogModel.getMsg(msg));
                    break;
                case 62:
                    hideProgressDialog();
                    break;
                case 80:
                    DialogUtils.showDialog(activityContext, msg);
                    break;
                case 90:
                    ToastUtils.showLong(activityContext, msg);
                    break;
            }

        }
    };

    /**
     * Builds seven items, all with state -1 before any reading; their order sets the indices 0 to
     * 6 that refreshChecklist passes to setResultIcon.
     */
    private void initAdapter() {
        List<ResultItem> resultList = new ArrayList<>();
        ResultItem item = new ResultItem();
        item.setName("ACD为自动运转");
        item.setState(-1);
        resultList.add(item);

        item = new ResultItem();
        item.setName("封星接触器功能正常");
        item.setState(-1);
        resultList.add(item);

        item = new ResultItem();
        item.setName("无走行指令");
        item.setState(-1);
        resultList.add(item);

        item = new ResultItem();
        item.setName("在门区");
        item.setState(-1);
        resultList.add(item);

        item = new ResultItem();
        item.setName("CLS入力");
        item.setState(-1);
        resultList.add(item);

        item = new ResultItem();
        item.setName("侦测方式");
        item.setState(-1);
        resultList.add(item);
        item = new ResultItem();
        item.setName("开门禁止");
        item.setState(-1);
        resultList.add(item);
        this.adapter = new ResultAdapter(activityContext, resultList);
        // Posting to the main looper lets this run from any thread; the grid gets the adapter
        // before the icon updates that refreshChecklist posts after it.
        this.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                prepareGrid.setAdapter(adapter);
            }
        });
    }

    private void initWorker() {
        // Messages to workerHandler run one at a time in arrival order, so start, cancel and
        // door-command sequences never interleave with each other.
        workerThread = new HandlerThread("record");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                try {
                    switch (msg.what) {
                        case 0:
                            readSealStatus();
                            break;
                        case 1:
                            sendDoorCommand();
                            break;
                        case 2:
                            // Message 61 shows the progress dialog; the finally block always sends
                            // 62 to hide it, even when the precondition check fails or an
                            // exception is thrown.
                            uiHandler.sendMessage(uiHandler.obtainMessage(61, "中"));
                            try {
                                Thread.sleep(1000);
                                String errorMsg = buildErrorMessage();
                                // A non-empty message means at least one condition failed; it goes
                                // to a dialog and nothing is written to the device.
                                if (errorMsg.length() > 0) {
                                    uiHandler.sendMessage(uiHandler.obtainMessage(80, errorMsg));
                                } else {
                                    busy = true;
                                    DeviceCommand.sendHandshake();
                                    // Only after this write are startTime, sealing and polling
                                    // reset, so the 2 s timeout in pollTask is measured from this
                                    // write.
                                    DeviceCommand.writeFrame(0x4072A0, 6, "8010FFFF6040");
                                    startTime = System.currentTimeMillis();
                                    sealing = false;
                                    // polling is set while busy is still true, so the first status
                                    // read happens only after the finally block clears busy.
                                    polling = true;
                                    LogModel.i( "YT**SealContactorActivity",  "2s,"+DeviceCommand.readData(0x4072A0, 6).substring(6));
                                }
                            } finally {
                                busy = false;
                                uiHandler.sendMessage(uiHandler.obtainMessage(62));
                            }
                            break;
                        case 3:
                            uiHandler.sendMessage(uiHandler.obtainMessage(61, getString(R.string.seal_contactor) + "取消"));
                            try {
                                busy = true;
                                // polling is cleared before the write, so once busy is released
                                // the poll task goes back to reading the checklist registers
                                // instead of status bits.
                                polling = false;
                                DeviceCommand.writeFrame(0x4072A0, 6, "801000006040");
                                Thread.sleep(100);
                                LogModel.i( "YT**SealContactorActivity", "3s,"+DeviceCommand.readData(0x4072A0, 6).substring(6));
                            } finally {
                                busy = false;
                                uiHandler.sendMessage(uiHandler.obtainMessage(62));
                            }
                            break;
                    }
                } catch (Exception e) {
                    LogModel.printLog( "YT**SealContactorActivity",  e);
                    uiHandler.sendMessage(uiHandler.obtainMessage(90, e.toString()));
                }
                return false;
            }
        });
    }

    /**
     * Runs once at startup on the worker; sealState and checkMode are set only here, so checklist
     * items 1 and 5 keep the values read when the screen opened.
     */
    private void readSealStatus() {
        busy = true;
        try {
            loadDeviceInfo(uiHandler);
            DeviceCommand.sendHandshake();
            DeviceCommand.writeFrame(0x4072A0, 4, "CCCC8010");
            sealState = DeviceCommand.readData(0x80040C, 2).substring(6, 8);
            checkMode = DeviceCommand.readData(0x800561, 1).substring(6, 8);
        } catch (Exception e) {
            // A failed read leaves sealState or checkMode null, and later checks then treat that
            // condition as unmet.
            uiHandler.sendMessage(uiHandler.obtainMessage(90, e.toString()));
        } finally {
            busy = false;
        }


    }

    /**
     * Runs on the main thread for each poll; the bits are tested independently, so one byte can
     * post several messages, and bits 1 to 3 each end polling.
     */
    private void handleStatusBits() {
        LogModel.i( "YT**SealContactorActivity",  "b0,"+statusBits);

        if (NumberUtils.isBitV1(statusBits, 0)) {
            // Setting sealing turns off the 2 s timeout in pollTask for the rest of this run.
            sealing = true;
            uiHandler.sendMessage(uiHandler.obtainMessage(13, getString(R.string.seal_contactor) + "中"));
        }
        if (NumberUtils.isBitV1(statusBits, 1)) {
            polling = false;
            uiHandler.sendMessage(uiHandler.obtainMessage(90, getString(R.string.seal_contactor) + "完成"));
        }
        if (NumberUtils.isBitV1(statusBits, 2)) {
            polling = false;
            uiHandler.sendMessage(uiHandler.obtainMessage(14, getString(R.string.seal_contactor) + "结果正常"));
        }
        if (NumberUtils.isBitV1(statusBits, 3)) {
            polling = false;
            uiHandler.sendMessage(uiHandler.obtainMessage(14, getString(R.string.seal_contactor) + "结果异常" + getString(R.string.check_retry)));
        }
    }

    // Toggles the door-open prohibition command
    private void sendDoorCommand() {
        try {
            busy = true;
            // Eight bytes are read, but only the first two, as four hex characters, decide the
            // toggle.
            String dcHex = DeviceCommand.readData(0x407270, 8).substring(6, 10);
            String result  = "8000FFFF";
            // If the current value is "FFFF" the register is written with "80000000", otherwise
            // with "8000FFFF"; the next poll re-reads it and refreshChecklist updates the button
            // style.
            if("FFFF".equals(dcHex)){
                result = "80000000";
            }
            DeviceCommand.writeFrame(0x407280, 4, result);
        } catch (Exception e) {
            uiHandler.sendMessage(uiHandler.obtainMessage(80, e.toString()));
        } finally {
            busy = false;
        }

    }

    /**
     * On the first call the adapter is created, and the icon updates are posted after
     * initAdapter's setAdapter post, so they always find the adapter attached.
     */
    private void refreshChecklist() {
        if (adapter == null) {
            initAdapter();
        }

        this.uiHandler.post(new Runnable() {
            @Override
            public void run() {

                // Each check sets its item to 1 when the register value equals the expected code
                // and to 0 otherwise; a null value before the first read gives 0.
                if ("37".equals(acdState)) {
                    adapter.setResultIcon(prepareGrid, 0, 1);
                } else {
                    adapter.setResultIcon(prepareGrid, 0, 0);
                }
                if ("81".equals(sealState)) {
                    adapter.setResultIcon(prepareGrid, 1, 1);
                } else {
                    adapter.setResultIcon(prepareGrid, 1, 0);
                }
                if ("00".equals(runCommand)) {
                    adapter.setResultIcon(prepareGrid, 2, 1);
                } else {
                    adapter.setResultIcon(prepareGrid, 2, 0);
                }
                if ("01".equals(doorArea)) {
                    adapter.setResultIcon(prepareGrid, 3, 1);
                } else {
                    adapter.setResultIcon(prepareGrid, 3, 0);
                }
                if ("01".equals(clsInput)) {
                    adapter.setResultIcon(prepareGrid, 4, 1);
                } else {
                    adapter.setResultIcon(prepareGrid, 4, 0);
                }
                if ("0A".equals(checkMode)) {
                    adapter.setResultIcon(prepareGrid, 5, 1);
                } else {
                    adapter.setResultIcon(prepareGrid, 5, 0);
                }
                // The door command also switches the drc button style, 12 when the value is "FFFF"
                // and 1 otherwise, so the button shows which write a press will make.
                if ("FFFF".equals(doorCmd)) {
                    StyleUtils.changeButton(drcButton, 12);
                    adapter.setResultIcon(prepareGrid, 6, 1);
                } else {
                    StyleUtils.changeButton(drcButton, 1);
                    adapter.setResultIcon(prepareGrid, 6, 0);
                }
            }
        });
    }


    /**
     * Returns an empty string only when every condition passes. Each failure adds one numbered
     * line with the value read, and a null value adds a line containing null. For example, if only
     * doorArea is "00", the result is "1、未在门区- 00" followed by a newline.
     */
    private String buildErrorMessage() {
        StringBuilder msg = new StringBuilder();
        int index = 0;
        if (!"37".equals(acdState)) {
            index++;
            msg.append(index).append("、").append("ACD非自动运转- ").append(acdState).append("\n");
        }

        if (!"81".equals(sealState)) {
            index++;
            msg.append(index).append("、").append("封星接触器功能未打开- ").append(sealState).append("\n");
        }
        // Here only the exact code "01" adds a line, while the checklist marks item 2 good only
        // for "00".
        if ("01".equals(runCommand)) {
            index++;
            msg.append(index).append("、").append("有走行指令- ").append(runCommand).append("\n");
        }
        if (!"01".equals(doorArea)) {
            index++;
            msg.append(index).append("、").append("未在门区- ").append(doorArea).append("\n");
        }
        if (!"01".equals(clsInput)) {
            index++;
            msg.append(index).append("、").append("CLS未入力- ").append(clsInput).append("\n");
        }
        if (!"0A".equals(checkMode)) {
            index++;
            msg.append(index).append("、").append("侦测方式不满足- ").append(checkMode).append("\n");
        }

        if (!"FFFF".equals(doorCmd)) {
            index++;
            msg.append(index).append("、").append("开门禁止指令未切入- ").append(doorCmd).append("\n");
        }

        return msg.toString();

    }
}
