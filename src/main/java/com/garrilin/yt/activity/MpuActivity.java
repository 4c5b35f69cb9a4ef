/*
 * Runs a service screen that takes a typed 7-character unit number, looks up the unit's model and
 * reaches the unit over a serial port at the settings that model needs. It then runs a
 * model-specific entry flow that checks the number against the unit, stores device records and
 * shows a fault code. Clicks on the main thread post numbered messages to a single worker
 * HandlerThread, which does the blocking device I/O. The worker posts numbered messages back to
 * uiHandler on the main looper for views, dialogs and uploads. Fields type and deadline, set by
 * read, and mfg, set by the entry flows, are reused by later diagnosis, entry and page-opening
 * steps, so a read must succeed before those run.
 */
package com.garrilin.yt.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.garrilin.mnk.MainMnkActivity;
import com.garrilin.smart.app.LocalMainActivity;
import com.garrilin.smart.app.MyApplication;
import com.garrilin.smart.comm.DeviceListActivity;
import com.garrilin.smart.comm.ISerialPort;
import com.garrilin.smart.comm.SerialModel;
import com.garrilin.smart.rw.protocol.EntFrame;
import com.garrilin.smart.service.HeartService;
import com.garrilin.smart.service.UploadReceiver;
import com.garrilin.smart.utils.HintException;
import com.garrilin.smart.utils.LogModel;
import com.garrilin.smart.utils.PermitUtils;
import com.garrilin.smart.utils.SoftKeyboardUtils;
import com.garrilin.smart.utils.StyleUtils;
import com.garrilin.smart.utils.ToastUtils;
import com.garrilin.smart.widget.DialogWait1;
import com.garrilin.step.MainStepActivity;
import com.garrilin.yt.activity.ent.EntMainActivity;
import com.garrilin.yt.activity.y15.RemedyAdActivity;
import com.garrilin.yt.activity.y15.RemedyRuleActivity;
import com.garrilin.yt.activity.y15.Y15MainActivity;
import com.garrilin.ytsmartopen.R;

import board.RwCommands;
import app.comm.DeviceCommand;
import app.config.AppConfig;
import app.database.DbQueries;
import app.database.DeviceDataSaver;
import app.database.DeviceRecords;
import app.database.UniversalDataStore;
import device.DeviceErrorReader;
import app.device.EntCommands;
import app.device.EsCommands;
import app.device.KeyCodeUtil;
import app.device.ParamSyncer;
import app.device.UniversalRecord;
import app.device.Y15Model;
import app.device.YtUtils;
import dialog.AlertDialogs;
import app.sync.DbUploader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Setup runs in the base class hooks getLayoutId and findTitleViews rather than in onCreate.
 */
public class MpuActivity extends LocalMainActivity implements View.OnClickListener {
    private static final String TAG = "YT**MpuA";

    private EditText mfgInput;
    private Button readButton, annButton, clearButton;
    private TextView codeText;
    /**
     * Passed to SoftKeyboardUtils.hideSoftKeyboard on every accepted click; initView fills it with
     * the input field and the read button.
     */
    private List views;
    private HandlerThread workerThread;
    /**
     * Set in startWorker. Both result launchers and onClick post to it, so it must exist before
     * any click or screen result arrives.
     */
    private Handler workerHandler;
    /**
     * The two remedy codes are uiHandler message codes and must not equal any other code in its
     * switch, such as 11, 12 or 21.
     */
    private final int remedyAdWhat = 13;
    private final int remedyRuleWhat = 14;
    /**
     * Written on the worker thread and read at the start of read, so it is volatile. runDiagnosis
     * also clears it.
     */
    private volatile boolean busy = false;
    /**
     * type and deadline come from the database lookup in read. mfg is the number the unit itself
     * reported in the last entry flow.
     */
    private String mfg, type, deadline;
    private TextView warnTitle, warnContent;
    /**
     * The warning dialog built by message 611. Messages 3 and 612 dismiss it and null it so that
     * the next 611 builds a fresh one.
     */
    private DialogWait1 waitDialog;
    /**
     * Time of the last accepted click. Rejected clicks return before the finally, so they do not
     * move it.
     */
    private long lastClickTime = 0;
    /**
     * Opens the device list when no port is connected. Only RESULT_OK posts worker message 3,
     * which runs enterModule for the current type. Any other result leaves the flow stopped with
     * the read button already restored.
     */
    private final ActivityResultLauncher launcher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        LogModel.i(TAG, "launcher");
                        workerHandler.sendMessage(workerHandler.obtainMessage(3));
                    }
                }
            });
    /**
     * The parameter remedy hands back remedyFlag; once it has run, the unit's entry goes on.
     */
    private final ActivityResultLauncher<Intent> remedyLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                Intent data = result.getData();
                // All three checks must hold. A cancelled screen, missing data or a false flag
                // leaves the Y15 entry stopped; a true flag reruns runY15Flow from its handshake.
                if (result.getResultCode() == Activity.RESULT_OK && data != null
                        && data.getBooleanExtra("remedyFlag", false))
                    workerHandler.sendMessage(workerHandler.obtainMessage(3));
            });

    @Override
    protected int getLayoutId() {
        return R.layout.activity_mpu;
    }

    @Override
    protected void findTitleViews() {
        super.findTitleViews();
        try {
            MyApplication.getInstance().setMode(0);
            initView();
            registerClickListeners();
            startWorker();
        } catch (Exception e) {
            try {
                LogModel.printLog(TAG, e);
            } catch (Exception ex) {
                uiHandler.sendMessage(uiHandler.obtainMessage(80,
                        ex.toString()));
            }
        }
    }

    @Override
    @SuppressLint("NonConstantResourceId")
    public void onClick(View v) {
        long new_lastClickTime = System.currentTimeMillis();
        // Example: lastClickTime 3500 and a tap at 5000 gives 1500 < 2000, so it is rejected and
        // lastClickTime stays 3500. A tap at 5600 then passes.
        if ((new_lastClickTime - lastClickTime) < 2000) {
            ToastUtils.showShort(activity, getString(R.string.retry));
            return;
        }

        SoftKeyboardUtils.hideSoftKeyboard(activity, views);
        try {
            Button mitem = (Button) v;
            UniversalRecord.saveRecord(activity, new UniversalRecord("MpuA", mitem.getText().toString(), MyApplication.getInstance().getManufacturer()));
            switch (v.getId()) {
                case R.id.bt_read -> {
                    // 点击读取按钮
                    MyApplication.getInstance().setDeviceId("");
                    workerHandler.sendMessage(workerHandler.obtainMessage(1));
                }
                case R.id.bt_ann ->                     // 点击直接进入功能按钮
                    openMainPage();
                case R.id.bt_clear ->                     // 点击诊断按钮
                    workerHandler.sendMessage(workerHandler.obtainMessage(2));
            }
        } finally {
            // Accepted clicks always reset the throttle, even when dispatch throws.
            lastClickTime = new_lastClickTime;
        }
    }

    /**
     * A single looper thread, so messages 1, 2 and 3 run one at a time in posting order. A slow
     * read delays any diagnosis or entry queued behind it. Returning false lets Handler fall
     * through to its own handleMessage.
     */
    private void startWorker() {
        workerThread = new HandlerThread("thread");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case 1 -> read();
                    case 2 -> runDiagnosis();
                    case 3 -> enterModule();
                }
                return false;
            }
        });
    }

    /**
     * Runs on the worker thread. It validates the typed number, looks it up and either connects
     * for serial models or enters SYI/SYS screens directly. Every path ends in the finally, which
     * clears busy and restores the read button.
     */
    private void read() {
        if (busy == true) {
            ToastUtils.showShort(activity, getString(R.string.retry));
            return;
        }

        // Message 621 hides the warning banner left by an earlier Y15 read.
        busy = true;
        uiHandler.sendMessage(uiHandler.obtainMessage(621));
        try {
            // Normalised before checking, e.g. " ab12345 " becomes "AB12345" and passes. "AB1234"
            // has length 6, so message 34 marks the field and a hint dialog follows.
            String strMfg = mfgInput.getText().toString().trim().toUpperCase();
            if (TextUtils.isEmpty(strMfg) || strMfg.length() != 7) {
                uiHandler.sendMessage(uiHandler.obtainMessage(34));
                throw new HintException("请先输入正确作番");
            }
            uiHandler.sendMessage(uiHandler.obtainMessage(33));

            BaseBundle bundle = DbQueries.getMfgSpec(activity, strMfg);
            // A lookup whose "auth" flag is false stops here with the -001 hint.
            if (!bundle.getBoolean("auth"))
                throw new HintException("作番错误（-001）");
            deadline = bundle.getString("deadline");
            type = bundle.getString("spec1");
            LogModel.i(TAG, "sType:" + type);
            // The literal text "null" is rejected along with a real null or an empty string.
            if ("null".equals(type) || type == null || type.isEmpty())
                throw new HintException("机型信息异常  " + type);
            // Logs the looked-up model under key "3000" with this screen's tag.
            UniversalDataStore.saveUniversalData("3000", strMfg, type + " " + TAG);

            String name;
            if ("Y15".equals(type))
                name = "Y15/Y20";
            else
                name = type;

            // Stored before connecting, so onClick's usage record and later screens see the new
            // number.
            MyApplication.getInstance().setManufacturer(strMfg);
            uiHandler.sendMessage(uiHandler.obtainMessage(11, name));
            // ENT, ES and EP use 9600N81; Y15 uses 57600E81. SYI and SYS skip the port: the typed
            // number becomes the device id and entry runs at once on this worker thread.
            // connectDevice may hand over to the device list and return; entry then resumes from
            // the launcher callback.
            switch (type) {
                case "ENT" -> connectDevice(SerialModel.BPS_9600N81);
                case "Y15" -> connectDevice(SerialModel.BPS_57600E81);
                case "ES", "EP" -> connectDevice(SerialModel.BPS_9600N81);
                case "SYI", "SYS" -> {
                    LogModel.i(TAG, "el_id," + strMfg);
                    MyApplication.getInstance().setDeviceId(strMfg);
                    enterModule();
                }
                default -> throw new HintException("机型信息异常  " + type);
            }
        } catch (HintException he) {
            uiHandler.sendMessage(uiHandler.obtainMessage(81, he.getMessage()));
        } catch (Exception e) {
            LogModel.printLog(TAG, e);
            uiHandler.sendMessage(uiHandler.obtainMessage(81, e.toString()));
        } finally {
            // Runs even while the device list is still open, so the read button is usable again
            // before entry finishes.
            busy = false;
            uiHandler.sendMessage(uiHandler.obtainMessage(32));
        }
    }

    // ------------------------------ 故障代码读取 ------------------------------
    private void runDiagnosis() {
        uiHandler.sendMessage(uiHandler.obtainMessage(35));
        try {
            switch (type) {
                case "ENT" -> readFaultAfterReset();
                case "Y15" -> readFaultAfterInit();
                case "ES" -> readFaultAfterUpdate();
                case "EP" -> readFaultAfterUpdate();
                default -> throw new HintException("机型信息异常  " + type);
            }
        } catch (HintException e) {
            uiHandler.sendMessage(uiHandler.obtainMessage(81, e.getMessage()));
        } catch (Exception ex) {
            LogModel.printLog(TAG, ex);
            uiHandler.sendMessage(uiHandler.obtainMessage(81, ex.toString()));
        } finally {
            busy = false;
            uiHandler.sendMessage(uiHandler.obtainMessage(36));
        }
    }

    /**
     * ENT diagnosis. It clears the unit's two tables, resets data when isExpired reports true and
     * tries TCD mode. A mode failure is only logged. After a 1 s pause it reads the fault the same
     * way as runEntFlow and queues an upload.
     */
    private void readFaultAfterReset() throws Exception {
        EntCommands.clearTable2();
        EntCommands.clearTable();
        if (EntCommands.isExpired() == true)
            EntCommands.resetData();

        try {
            EntCommands.enterTcdMode();
        } catch (Exception e) {
            LogModel.d(TAG, "mode02()：" + e.toString());
        }

        // 故障
        Thread.sleep(1000L);
        int iTemp;
        // A one-unit read at C90D. Only the answer "03" leads to scanning the 83-byte block at
        // C100; any other answer means no fault.
        String code = EntFrame.buildReadFrame("C90D", 1, 120);
        LogModel.i(TAG, "acd:" + code);
        if ("03".equals(code)) {
            String codes = EntFrame.buildReadFrame("C100", 83, 120);
            LogModel.i(TAG, "C100:" + codes);

            // 未找到非零故障位时视为无故障
            code = "00";
            // Each byte is two hex characters. The first non-"00" byte at index k gives code k+10;
            // e.g. "0000" then "05" makes byte 2 the first hit, so the code is "12". The block
            // must hold at least 166 characters, or substring throws
            // StringIndexOutOfBoundsException.
            for (int k = 0; k < 83; k++) {

                if (!"00".equals(codes.substring(2 * k, 2 * k + 2))) {
                    iTemp = k;
                    iTemp += 10;
                    code = String.valueOf(iTemp);
                    break;
                }
            }
        } else {
            code = "00";
        }
        if ("00".equals(code))
            code = "无";
        // Message 21 makes the code text visible and sets it.
        uiHandler.sendMessage(uiHandler.obtainMessage(21, "故障：" + code));

        uiHandler.sendMessage(uiHandler.obtainMessage(1000, ""));
    }

    /**
     * ES/EP diagnosis. Each step has its own try, so a failure only toasts a tagged message (ver,
     * count, fault, c1, c2, c3, code) and the next step still runs. The version is read first
     * because it goes into the saver's bundle.
     */
    private void readFaultAfterUpdate() throws InterruptedException {
        // 记录数据库
        String ver = null;
        try {
            ver = (String) EsCommands.readSensorData().get("name");
            LogModel.i(TAG, "ver:" + ver);
        } catch (Exception e) {
            uiHandler.sendMessage(uiHandler.obtainMessage(90, "ver," + e.toString()));
        }
        Bundle bundle = new Bundle();
        // Uses mfg from the last entry flow, not the typed field.
        bundle.putString("mfg", mfg);
        // Concatenation turns a failed version read into the text "null" rather than a null extra.
        bundle.putString("version_code", "" + ver);
        bundle.putString("page", "90");
        DeviceDataSaver dataSaver = new DeviceDataSaver(activity, bundle);

        try {
            dataSaver.saveFaultCounts();
        } catch (Exception e) {
            uiHandler.sendMessage(uiHandler.obtainMessage(90, "count," + e.toString()));
        }

        try {
            dataSaver.saveFaults();
        } catch (Exception e) {
            uiHandler.sendMessage(uiHandler.obtainMessage(90, "fault," + e.toString()));
        }

        try {
            EsCommands.sendCommand1();
        } catch (Exception e) {
            uiHandler.sendMessage(uiHandler.obtainMessage(90, "c1," + e.toString()));
        }

        try {
            EsCommands.sendCommand2();
        } catch (Exception e) {
            uiHandler.sendMessage(uiHandler.obtainMessage(90, "c2," + e.toString()));
        }

        try {
            EsCommands.sendCommand3();
        } catch (Exception e) {
            uiHandler.sendMessage(uiHandler.obtainMessage(90, "c3," + e.toString()));
        }

        // 故障
        Thread.sleep(1000L);
        String error_code;
        try {
            // Page 2104 is read with length 1. The fault is characters 2 to 3 of the reply, e.g. a
            // reply "XX07" gives "07", and "00" is shown as none.
            String result = RwCommands.readPage("2104", 1);
            error_code = result.substring(2, 4);
            if ("00".equals(error_code))
                error_code = "无";
            uiHandler.sendMessage(uiHandler.obtainMessage(21, "故障：" + error_code));
        } catch (Exception e) {
            uiHandler.sendMessage(uiHandler.obtainMessage(90, "code," + e.toString()));
        }
    }

    /**
     * Y15 diagnosis. Fault counts and info are saved first, and a failure there only toasts. The
     * powerOn/powerOff pair and the fault read are unguarded, so their failures reach runDiagnosis
     * and show dialog 81. The fault is characters 8 to 9 of a 3-unit read at 0x4072F0, turned into
     * text by getFaultDescription.
     */
    private void readFaultAfterInit() throws Exception {
        try {
            DeviceRecords.saveFaultCounts(activity, mfg);
            DeviceRecords.saveFaultInfo(activity, mfg);
        } catch (Exception e) {
            LogModel.printLog(TAG, e);
            uiHandler.sendMessage(uiHandler.obtainMessage(90, e.toString()));
        }
        Y15Model.powerOn();
        Y15Model.powerOff();
        Thread.sleep(1000L);

        // 故障
        String code = DeviceCommand.readData(0x4072F0L, 3).substring(8, 10);
        code = DeviceRecords.getFaultDescription(activity, code);
        uiHandler.sendMessage(uiHandler.obtainMessage(21, "故障：" + code));
        uiHandler.sendMessage(uiHandler.obtainMessage(1000, ""));
    }

    // ---------------------------- 模块进入功能 ----------------------------
    private void enterModule() {
        uiHandler.sendMessage(uiHandler.obtainMessage(2));
        try {
            switch (type) {
                case "ENT" -> runEntFlow();
                case "Y15" -> runY15Flow();
                case "ES", "EP" -> runEsFlow();
                case "SYI" -> MainMnkActivity.jump(activity);
                case "SYS" -> startActivity(new Intent(this, MainStepActivity.class));
            }
        } catch (HintException he) {
            LogModel.printLog(TAG, he);
            uiHandler.sendMessage(uiHandler.obtainMessage(80, he.getMessage()));
        } catch (Exception e) {
            LogModel.printLog(TAG, e);
            uiHandler.sendMessage(uiHandler.obtainMessage(80, e.toString()));
        } finally {
            uiHandler.sendMessage(uiHandler.obtainMessage(32));
            uiHandler.sendMessage(uiHandler.obtainMessage(3));
        }
    }

    /**
     * ENT entry. It reads the unit's number, checks it against the typed one, records key codes
     * and shows the fault. Message 0 then reveals the enter and diagnosis buttons, and 1000 starts
     * the upload.
     */
    private void runEntFlow() throws Exception {
        mfg = EntCommands.readOrderNo();
        LogModel.i(TAG, mfg);
        if (mfg == null) {
            throw new HintException("作番丢失");
        }
        // 核对作番
        if (mfgInput.getText().toString().trim().compareToIgnoreCase(mfg) != 0) {
            throw new HintException(getString(R.string.mfg_error_out));
        }

        // Device id is set only after the unit's number matches the typed one.
        MyApplication.getInstance().setDeviceId(mfg);

        EntFrame.readStatus();
        Thread.sleep(80L);

        // 读取键板
        KeyCodeUtil.saveCodeData(activity, mfg);
        Thread.sleep(1000L);

        // 故障
        int iTemp;
        String code = EntFrame.buildReadFrame("C90D", 1, 120);
        LogModel.i(TAG, "acd:" + code);
        if ("03".equals(code)) {
            String codes = EntFrame.buildReadFrame("C100", 83, 120);
            LogModel.i(TAG, "C100:" + codes);

            // 未找到非零故障位时视为无故障
            code = "00";
            for (int k = 0; k < 83; k++) {

                if (!"00".equals(codes.substring(2 * k, 2 * k + 2))) {
                    iTemp = k;
                    iTemp += 10;
                    code = String.valueOf(iTemp);
                    break;
                }
            }
        } else {
            code = "00";
        }
        if ("00".equals(code))
            code = "无";
        uiHandler.sendMessage(uiHandler.obtainMessage(21, "故障：" + code));

        Thread.sleep(100L);
        uiHandler.sendMessage(uiHandler.obtainMessage(0, ""));
        uiHandler.sendMessage(uiHandler.obtainMessage(1000, ""));
    }

    /**
     * ES/EP entry. It reads the unit's number and, when that contains '*', writes the typed number
     * to the unit and reads again after 1 s. Failures in that block only toast, so the null and
     * match checks that follow decide whether entry goes on.
     */
    private void runEsFlow() throws HintException, InterruptedException {
        uiHandler.sendMessage(uiHandler.obtainMessage(90, "es"));
        try {
            mfg = EsCommands.readEsString();
            LogModel.i(TAG, mfg);
            // Both reads are logged under key "3000" with the tags "es作番1" and "es作番2".
            UniversalDataStore.saveUniversalData("3000", mfg, "es作番1 " + TAG);

            String mnoStr = mfgInput.getText().toString().trim().toUpperCase();
            if (mfg.contains("*")) {
                EsCommands.sendData(mnoStr);
                Thread.sleep(1000L);
                mfg = EsCommands.readEsString();
                UniversalDataStore.saveUniversalData("3000", mfg, "es作番2 " + TAG);
            }
        } catch (Exception e) {
            uiHandler.sendMessage(uiHandler.obtainMessage(90, "mfg," + e.toString()));
        }

        // 核对作番
        LogModel.i(TAG, mfg);
        // A null number or a mismatch with the typed one stops entry with a hint dialog.
        if (mfg == null) {
            throw new HintException("作番丢失");
        }
        if (mfgInput.getText().toString().trim().compareToIgnoreCase(mfg) != 0) {
            throw new HintException(getString(R.string.mfg_error_out));
        }

        MyApplication.getInstance().setDeviceId(mfg);

        // sensor
        String ver = null;
        try {
            ver = (String) EsCommands.readSensorData().get("name");
            LogModel.i(TAG, "ver:" + ver);
        } catch (Exception e) {
            uiHandler.sendMessage(uiHandler.obtainMessage(90, "ver," + e.toString()));
        }

        // 记录数据库
        Bundle bundle = new Bundle();
        bundle.putString("mfg", mfg);
        bundle.putString("version_code", "" + ver);
        bundle.putString("page", "90");
        // Unlike ES diagnosis, this saves run and version data rather than fault counts. Each save
        // has its own try, so one failure does not block the others.
        DeviceDataSaver dataSaver = new DeviceDataSaver(activity, bundle);
        try {
            dataSaver.saveRunData();
        } catch (Exception e) {
            uiHandler.sendMessage(uiHandler.obtainMessage(90, "run," + e.toString()));
        }

        try {
            dataSaver.saveVersionData();
        } catch (Exception e) {
            uiHandler.sendMessage(uiHandler.obtainMessage(90, "system," + e.toString()));
        }

        try {
            dataSaver.saveFaults();
        } catch (Exception e) {
            uiHandler.sendMessage(uiHandler.obtainMessage(90, "fault," + e.toString()));
        }

        // 故障
        Thread.sleep(1000L);
        String error_code;
        try {
            String result = RwCommands.readPage("2104", 1);
            error_code = result.substring(2, 4);
            if ("00".equals(error_code))
                error_code = "无";
            uiHandler.sendMessage(uiHandler.obtainMessage(21, "故障：" + error_code));
        } catch (Exception e) {
            uiHandler.sendMessage(uiHandler.obtainMessage(90, "code," + e.toString()));
        }

        Thread.sleep(100L);
        uiHandler.sendMessage(uiHandler.obtainMessage(0, ""));
        uiHandler.sendMessage(uiHandler.obtainMessage(1000, ""));
    }

    /**
     * Y15 entry. Reset sync and handshake come first, then the unit's number is read and checked.
     * A warning banner and dialog appear when an error is reported. A board version gate, two
     * remedy checks, records, the fault read, success and upload follow. The version gate and the
     * remedy checks can each end the flow early.
     */
    private void runY15Flow() throws Exception {
        LogModel.i(TAG, "Y15");
        DeviceCommand.syncAfterReset();
        // 请求开通握手请求
        DeviceCommand.sendHandshake();
        Thread.sleep(10L);

        // 读取Y15主板数据
        mfg = Y15Model.readMfgCode();
        // A '*' in the reported number ends entry with a hint.
        if (mfg.contains("*")) {
            // 作番丢失
            throw new HintException("作番丢失");
        }

        // 核对作番
        if (mfgInput.getText().toString().trim().compareToIgnoreCase(mfg) != 0) {
            throw new HintException(getString(R.string.mfg_error_out));
        }

        MyApplication.getInstance().setDeviceId(mfg);
        // the Y15 link's keep-alive (it reads while the Y15 screens hold mode 15)
        startService(new Intent(activity, HeartService.class));

        // 故障
        String code = DeviceErrorReader.readError();
        // An empty result means no error to show. Otherwise 611 opens a warning dialog and 622
        // shows the same text in the banner.
        if (!code.isEmpty()) {
            uiHandler.sendMessage(uiHandler.obtainMessage(611, code));
            uiHandler.sendMessage(uiHandler.obtainMessage(622, code));
        }

        // 读取U8/U40版本及数据
        Bundle bundle = new Bundle();
        Bundle data1 = Y15Model.readH8Info(false);
        Y15Model.showAddress(data1);
        // Replaces the stored manufacturer with the number the unit reported.
        MyApplication.getInstance().setManufacturer(mfg);

        // Numbers listed in AppConfig.deviceCodes skip the whole version gate, so bundle stays
        // empty for them.
        if (!Arrays.asList(AppConfig.deviceCodes).contains(mfg)) {
            try {
                String u8 = data1.getString("name");
                LogModel.i(TAG, "u8:" + u8);
                if (u8 != null) {
                    bundle.putString("u8", u8);
                    // compareToIgnoreCase compares text, not numbers: a result > 0 means the
                    // reported version sorts below the threshold. For "MPASF3R12.99.0" against
                    // "MPASF3R13.03.1", the first difference is '2' vs '3', giving a positive
                    // result, so message 12 "u8" shows the upgrade prompt and entry stops.
                    if (u8.startsWith("MPA") && "MPASF3R13.03.1".compareToIgnoreCase(u8) > 0) {
                        uiHandler.sendMessage(uiHandler.obtainMessage(12, "u8"));
                        return;
                    } else if (u8.startsWith("MPB") && "MPBSF3R22.00.0".compareToIgnoreCase(u8) > 0) {
                        uiHandler.sendMessage(uiHandler.obtainMessage(12, "u8"));
                        return;
                    } else if (u8.startsWith("MPC") && "MPCSF1R03.00.0".compareToIgnoreCase(u8) > 0) {
                        uiHandler.sendMessage(uiHandler.obtainMessage(12, "u8"));
                        return;
                    }
                }
                // Reached only when u8 passes. Only values starting with "INV" are checked:
                // "INVSG" versions use the INVSG1R00.00.0 threshold, and the rest use
                // INVSF2R11.00.0.
                String u40 = Y15Model.readInvInfo(false).getString("name");
                LogModel.i(TAG, "u40:" + u40);
                if (u40 != null && u40.startsWith("INV")) {
                    bundle.putString("u40", u40);
                    if (u40.startsWith("INVSG")) {
                        if ("INVSG1R00.00.0".compareToIgnoreCase(u40) > 0) {
                            uiHandler.sendMessage(uiHandler.obtainMessage(12, "u40"));
                            return;
                        }
                    } else if ("INVSF2R11.00.0".compareToIgnoreCase(u40) > 0) {
                        uiHandler.sendMessage(uiHandler.obtainMessage(12, "u40"));
                        return;
                    }
                }

                // 安全板
                if (DeviceCommand.publicPcbType == 32) {
                    String yess1 = Y15Model.readYessInfo(false).getString("name");
                    LogModel.i(TAG, "YESS1:" + yess1);
                    String[] yesses = yess1.split("#");
                    String u9 = yesses[0], u10 = yesses[1];
                    if ("YESSF1R010909".compareToIgnoreCase(u9) > 0) {
                        uiHandler.sendMessage(uiHandler.obtainMessage(12, "u9"));
                        return;
                    } else if ("YESSF1R010909".compareToIgnoreCase(u10) > 0) {
                        uiHandler.sendMessage(uiHandler.obtainMessage(12, "u10"));
                        return;
                    }

                    // 轿顶安全板
                    yess1 = Y15Model.readYessFInfo(false).getString("name");
                    LogModel.i(TAG, "YESS2:" + yess1);
                    // The car-top board is checked only when its reply has at least 20 characters
                    // and the number is not RD29079. Failures there are reported as u1 and u2.
                    if (yess1.length() >= 20 && !mfg.equals("RD29079")) {
                        yesses = yess1.split("#");
                        u9 = yesses[0];
                        u10 = yesses[1];
                        if ("YESSF1R010909".compareToIgnoreCase(u9) > 0) {
                            uiHandler.sendMessage(uiHandler.obtainMessage(12, "u1"));
                            return;
                        } else if ("YESSF1R010909".compareToIgnoreCase(u10) > 0) {
                            uiHandler.sendMessage(uiHandler.obtainMessage(12, "u2"));
                            return;
                        }
                    }
                }
            } catch (Exception e) {
                LogModel.printLog(TAG, e);
                uiHandler.sendMessage(uiHandler.obtainMessage(90, e.toString()));
            }
        }

        // Gets the u8/u40 entries collected above. Message 14 opens the rule screen with a plain
        // jump rather than remedyLauncher, so entry does not resume on its own afterwards.
        if (ParamSyncer.needsRuleRemedy(bundle)) {
            uiHandler.sendMessage(uiHandler.obtainMessage(remedyRuleWhat));
            return;
        }
        BaseBundle bd2 = ParamSyncer.getRemedyInfo(activity, mfg);
        // Message 13 launches the remedy screen through remedyLauncher. A returned remedyFlag
        // reruns enterModule, which runs this whole flow again.
        if (bd2.getBoolean("isRemedy")) {
            LogModel.i(TAG, "count," + bd2.getInt("count"));
            uiHandler.sendMessage(uiHandler.obtainMessage(remedyAdWhat));
            return;
        }

        // 读取键板
        KeyCodeUtil.loadCodeData(activity, mfg);

        // 记录数据库
        try {
            // One try covers all four saves and configure. The first failure skips the rest and
            // only toasts.
            DeviceRecords.saveRunData(activity, mfg);
            DeviceRecords.saveVersionData(activity, mfg);
            DeviceRecords.saveFaultInfo(activity, mfg);
            DeviceRecords.saveParamRead(activity, mfg);

            if (DeviceCommand.publicPcbType == 32)
                Y15Model.configure(mfg);
        } catch (Exception e) {
            LogModel.printLog(TAG, e);
            uiHandler.sendMessage(uiHandler.obtainMessage(90, e.toString()));
        }
        Thread.sleep(1000L);

        // 故障
        code = DeviceCommand.readData(0x4072F0L, 3).substring(8, 10);
        code = DeviceRecords.getFaultDescription(activity, code);
        uiHandler.sendMessage(uiHandler.obtainMessage(21, "故障：" + code));

        Thread.sleep(100L);
        uiHandler.sendMessage(uiHandler.obtainMessage(0, ""));
        uiHandler.sendMessage(uiHandler.obtainMessage(1000, ""));
    }

    /**
     * elType selects the port type (SerialModel.BPS_9600N81 or BPS_57600E81). Message 31 clears
     * the code text, hides the enter button and greys the read button.
     */
    private void connectDevice(int elType) {
        // Message 31 clears the code text, hides the enter button and greys the read button.
        // Without the permission it toasts and returns, and read's finally restores the button.
        // With no connected port, the device list is launched from the main thread and entry
        // continues in launcher's callback. Otherwise the port is switched to elType and entry
        // runs here on the worker.
        uiHandler.sendMessage(uiHandler.obtainMessage(31));

        // 蓝牙权限判断
        boolean isPermit = PermitUtils.checkBTPermission(activity, uiHandler);
        LogModel.i(TAG, "isPermit:" + isPermit);
        if (isPermit == false) {
            uiHandler.post(new Runnable() {
                public void run() {
                    Toast.makeText(activity,
                            "请打开权限后重试",
                            Toast.LENGTH_SHORT).show();
                }
            });
            return;
        }

        LogModel.i(TAG, "iType:" + type);
        // 连接设备
        try {
            // Built before the branch but used only when a port is already connected.
            SerialModel serialModel = new SerialModel(activity);
            ISerialPort serialPort = MyApplication.getInstance().getSerialPort();
            if (serialPort == null || serialPort.getConnectionStatus() == false) {
                uiHandler.post(new Runnable() {
                    public void run() {
                        Intent intent = new Intent(activity, DeviceListActivity.class);
                        intent.putExtra("eltype", elType);
                        launcher.launch(intent);
                    }
                });
            } else {
                serialModel.change(elType);
                enterModule();
            }
        } catch (Exception e) {
            LogModel.printLog(TAG, e);
            // Dropping the stored port makes the next read go through the device list again.
            MyApplication.getInstance().setSerialPort(null);
            uiHandler.sendMessage(uiHandler.obtainMessage(81, e.toString()));
        }
    }

    /**
     * The enter and diagnosis buttons start hidden; message 0 shows them after a successful entry.
     */
    private void initView() {
        mfgInput = findViewById(R.id.et_mfg);
        readButton = findViewById(R.id.bt_read);
        clearButton = findViewById(R.id.bt_clear);
        annButton = findViewById(R.id.bt_ann);
        codeText = findViewById(R.id.tv_code);
        annButton.setVisibility(View.GONE);
        clearButton.setVisibility(View.GONE);
        warnTitle = findViewById(R.id.tv_warn_title);
        warnContent = findViewById(R.id.tv_warn_content);
        views = new ArrayList<>();
        views.add(mfgInput);
        views.add(readButton);

        initTitleBar(getString(R.string.mpu_service));
    }

    private void registerClickListeners() {
        readButton.setOnClickListener(this);
        annButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
    }

    /**
     * Runs on the main thread. The enter button is greyed while the screen starts, and the finally
     * restores it even if starting throws. ENT passes the unit's number and the lookup deadline
     * under "mfg" and "deal_line". Types outside the switch do nothing.
     */
    private void openMainPage() {
        try {
            StyleUtils.changeButton(annButton, 0);
            switch (type) {
                case "Y15" -> startActivity(new Intent(activity, Y15MainActivity.class));
                case "ENT" -> {
                    Intent intent = new Intent(activity, EntMainActivity.class);
                    intent.putExtra("mfg", mfg);
                    intent.putExtra("deal_line", deadline);
                    startActivity(intent);
                }
                case "SYI" -> MainMnkActivity.jump(activity);
                case "SYS" -> startActivity(new Intent(this, MainStepActivity.class));
            }
        } finally {
            StyleUtils.changeButton(annButton, 1);
        }
    }

    // ------------------------------ 更新UI ------------------------------
    final Handler uiHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (isFinishing())
                return;
            try {
                switch (msg.what) {
                    // The upload runs on a new thread so network work stays off the main looper.
                    // With no network, a one-shot exact alarm is set to broadcast to
                    // UploadReceiver 300000 ms (5 min) of elapsed time later. Because the
                    // PendingIntent matches each time, AlarmManager replaces any earlier pending
                    // alarm instead of adding another.
                    case 1000 -> { // 上传记录
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (YtUtils.isNetworkAvailable(activity)) {
                                        Thread.sleep(100L);
                                        DbUploader.uploadAll(activity);
                                        Thread.sleep(100L);
                                    } else {
                                        if (AppConfig.alarmManager == null)
                                            AppConfig.alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
                                        Intent intent = new Intent(activity, UploadReceiver.class);
                                        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, 0, intent, PendingIntent.FLAG_IMMUTABLE);

                                        // 计算何时触发：当前时间 + 5 分钟
                                        long triggerAtMillis = SystemClock.elapsedRealtime() + 300000L;
                                        // 设置一次性精确闹钟
                                        AppConfig.alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtMillis, pendingIntent);
                                    }
                                } catch (Exception e) {
                                    LogModel.printLog(TAG, e);
                                }
                            }
                        }).start();
                    }
                    case remedyAdWhat -> {
                        Intent intent = new Intent(activity, RemedyAdActivity.class);
                        intent.putExtra("tab", "remedy_content");
                        remedyLauncher.launch(intent);
                    }
                    case remedyRuleWhat -> RemedyRuleActivity.jump(activity);
                    // obj names the part that failed the version gate. For u8 and u40 the prompt
                    // text and the "type" extra sent to FDTActivity depend on whether
                    // publicPcbType is 32. u1/u2 and u9/u10 prompts appear only for type 32.
                    // Cancel does nothing.
                    case 12 -> { // 版本异常
                        String part = msg.obj.toString();
                        if (!TextUtils.isEmpty(part)) {
                            switch (part) {
                                case "u8" -> {
                                    if (DeviceCommand.publicPcbType != 32)
                                        AlertDialogs.show(activity, "U8 版本升级提醒\n本次升级涉及制动力侦测、封星功能及其他优化。", activity.getString(R.string.confirm), MpuActivity.this.getString(R.string.cancel), new AlertDialogs.DialogCallback() {
                                            @Override
                                            public void clickPositive() {
                                                Intent intent = new Intent(activity, FDTActivity.class);
                                                intent.putExtra("type", "20v");
                                                startActivity(intent);
                                            }

                                            @Override
                                            public void clickNegative() {
                                            }
                                        });
                                    else
                                        AlertDialogs.show(activity, "U8 版本升级提醒", activity.getString(R.string.confirm), MpuActivity.this.getString(R.string.cancel), new AlertDialogs.DialogCallback() {
                                            @Override
                                            public void clickPositive() {
                                                Intent intent = new Intent(activity, FDTActivity.class);
                                                intent.putExtra("type", "20v1");
                                                startActivity(intent);
                                            }

                                            @Override
                                            public void clickNegative() {
                                            }
                                        });
                                }
                                case "u40" -> {
                                    if (DeviceCommand.publicPcbType != 32)
                                        AlertDialogs.show(activity, "U40 版本升级提醒\n本次升级涉及制动力侦测、封星功能及其他优化。", activity.getString(R.string.confirm), MpuActivity.this.getString(R.string.cancel), new AlertDialogs.DialogCallback() {
                                            @Override
                                            public void clickPositive() {
                                                Intent intent = new Intent(activity, FDTActivity.class);
                                                intent.putExtra("type", "20v");
                                                startActivity(intent);
                                            }

                                            @Override
                                            public void clickNegative() {
                                            }
                                        });
                                    else
                                        AlertDialogs.show(activity, "U40 版本升级提醒", activity.getString(R.string.confirm), MpuActivity.this.getString(R.string.cancel), new AlertDialogs.DialogCallback() {
                                            @Override
                                            public void clickPositive() {
                                                Intent intent = new Intent(activity, FDTActivity.class);
                                                intent.putExtra("type", "20v1");
                                                startActivity(intent);
                                            }

                                            @Override
                                            public void clickNegative() {
                                            }
                                        });
                                }
                                case "u1", "u2" -> {
                                    if (DeviceCommand.publicPcbType == 32)
                                        AlertDialogs.show(activity, "轿顶安全板U1/U2 版本升级提醒\n", activity.getString(R.string.confirm), MpuActivity.this.getString(R.string.cancel), new AlertDialogs.DialogCallback() {
                                            @Override
                                            public void clickPositive() {
                                                Intent intent = new Intent(activity, FDTActivity.class);
                                                intent.putExtra("type", "20v1");
                                                startActivity(intent);
                                            }

                                            @Override
                                            public void clickNegative() {
                                            }
                                        });
                                }
                                case "u9", "u10" -> {
                                    if (DeviceCommand.publicPcbType == 32)
                                        AlertDialogs.show(activity, "控柜安全板U9/U10 版本升级提醒\n", activity.getString(R.string.confirm), MpuActivity.this.getString(R.string.cancel), new AlertDialogs.DialogCallback() {
                                            @Override
                                            public void clickPositive() {
                                                Intent intent = new Intent(activity, FDTActivity.class);
                                                intent.putExtra("type", "20v1");
                                                startActivity(intent);
                                            }

                                            @Override
                                            public void clickNegative() {
                                            }
                                        });
                                }
                            }
                        }
                    }
                    // Both codes show the message text in a dialog with one confirm button and no
                    // action.
                    case 80, 81 -> { // 错误提示
                        AlertDialogs.show(activity, YtUtils.getMessageText(msg), "确认", null, new AlertDialogs.DialogCallback() {
                            @Override
                            public void clickPositive() {
                            }

                            @Override
                            public void clickNegative() {
                            }
                        });
                    }
                    case 2 -> showProgressDialog(getString(R.string.waiting)); // 开始
                    // Closes the base progress dialog and any warning dialog from 611, and nulls
                    // waitDialog so the next 611 builds anew.
                    case 3 -> { // 关闭等待框
                        hideProgressDialog();
                        if (waitDialog != null) {
                            if (waitDialog.isShowing())
                                waitDialog.dismiss();
                            waitDialog = null;
                        }
                    }
                    case 1 -> {
                        StyleUtils.changeButton(readButton, 1);
                        AlertDialogs.show(activity,
                                "请切入E.STOP后，重试",
                                "确认",
                                null,
                                new AlertDialogs.DialogCallback() {
                                    @Override
                                    public void clickPositive() {
                                    }

                                    @Override
                                    public void clickNegative() {
                                    }
                                });

                    }
                    // Reveals the diagnosis button and sets the enter button by type: visible for
                    // Y15 and ENT, invisible for ES. EP keeps the invisible state set by message
                    // 31.
                    case 0 -> { // 读取成功
                        StyleUtils.changeButton(readButton, 1);
                        clearButton.setVisibility(View.VISIBLE);
                        switch (type) {
                            case "Y15", "ENT" -> annButton.setVisibility(View.VISIBLE);
                            case "ES" -> annButton.setVisibility(View.INVISIBLE);
                        }
                        ToastUtils.showLong(activity, "成功");
                    }
                    case 31 -> {
                        codeText.setText("");
                        annButton.setVisibility(View.INVISIBLE);
                        StyleUtils.changeButton(readButton, 0);
                    }
                    case 32 -> StyleUtils.changeButton(readButton, 1);
                    case 33 -> mfgInput.clearFocus();
                    case 34 -> mfgInput.setError("作番输入有误");
                    // Also posts 2, so the progress dialog shows while diagnosis runs.
                    case 35 -> { // 诊断初始化
                        codeText.setText("");
                        StyleUtils.changeButton(clearButton, 0);
                        uiHandler.sendMessage(uiHandler.obtainMessage(2));
                    }
                    case 11 -> showType(msg.obj.toString()); // 提示型号
                    case 21 -> { // 显示故障码
                        codeText.setVisibility(View.VISIBLE);
                        codeText.setText("" + msg.obj.toString());
                    }
                    case 90 -> ToastUtils.showLong(activity, YtUtils.getMessageText(msg));
                    case 36 -> { // 诊断结束
                        StyleUtils.changeButton(clearButton, 1);
                        uiHandler.sendMessage(uiHandler.obtainMessage(3));
                    }
                    case 621 -> {
                        warnTitle.setVisibility(View.GONE);
                        warnContent.setVisibility(View.GONE);
                    }
                    case 622 -> {
                        warnTitle.setText("注意！！ ");
                        warnContent.setText(LogModel.getMsg(msg));
                        warnTitle.setVisibility(View.VISIBLE);
                        warnContent.setVisibility(View.VISIBLE);
                    }
                    // Any showing warning dialog is replaced by a new one carrying this message's
                    // text. applyWindowLayout is called after show.
                    case 611 -> {
                        hideProgressDialog();
                        if (waitDialog != null && waitDialog.isShowing()) {
                            waitDialog.dismiss();
                            waitDialog = null;
                        }
                        if (waitDialog == null) {
                            waitDialog = new DialogWait1.DialogWait1Builder(activity).setMessage(LogModel.getMsg(msg)).setTitle("注意！！").create();
                        }
                        waitDialog.show();
                        waitDialog.applyWindowLayout(activity);
                    }
                    case 612 -> {
                        if (waitDialog != null && waitDialog.isShowing()) {
                            waitDialog.dismiss();
                            waitDialog = null;
                        }
                    }
                }
            } catch (Exception e) {
                LogModel.printLog(TAG, e);
                uiHandler.sendMessage(uiHandler.obtainMessage(90, e.toString()));
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        uiHandler.removeCallbacksAndMessages(null);
        // 清理Handler线程
        if (workerThread != null) {
            workerThread.quit();
        }
    }

    /**
     * Shows the unit's model from the order-number table beside the title.
     */
    public void showType(String name) {
        ((TextView) findViewById(R.id.tv_base_mfg)).setText(name);
    }

    /**
     * Starts this screen with no extras, since its setup reads none.
     */
    public static void jump(Context context) {
        Intent intent = new Intent(context, MpuActivity.class);
        context.startActivity(intent);
    }
}
