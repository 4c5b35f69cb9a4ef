/*
 * Runs a braking test on a lift controller and shows the controller's state while it runs. A
 * worker HandlerThread does the device reads and writes in order, and a Timer polls a 16-unit
 * status block every 200 ms after a 2 s delay. A main-thread Handler turns numbered messages into
 * view updates, progress indicators and dialogs. The user calls the car to a floor, confirms a
 * notice, and worker step 11 checks the preconditions before it writes the start frame and sets
 * testing. While testing is set, each poll feeds handleStatusBits, which ends the run on a result
 * bit, clears the seal commands and saves a result record. The busy flag makes the poll skip
 * rounds while a worker step is using the device.
 */
package com.garrilin.yt.activity.y15;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garrilin.smart.utils.DialogUtils;
import com.garrilin.smart.utils.LogModel;
import com.garrilin.smart.utils.NumberUtils;
import com.garrilin.smart.utils.SoftKeyboardUtils;
import com.garrilin.smart.utils.StringUtils;
import com.garrilin.smart.utils.StyleUtils;
import com.garrilin.smart.utils.ToastUtils;
import com.garrilin.smart.widget.UserGridView;

import app.ui.adapter.InfoListAdapter;
import app.ui.adapter.TextInfoAdapter;
import app.ui.adapter.StatusAdapter;
import app.ui.adapter.ResultAdapter;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import app.device.TimeUtils;
import app.device.Y15Model;

import app.comm.DeviceCommand;
import app.comm.HexUtils;

import app.database.UniversalDataStore;

import dialog.AlertDialogs;

import app.model.DataItem;
import app.model.LampItem;
import app.model.ResultItem;

/**
 * Three threads share state here: the main looper (uiHandler and the posted Runnables), the Timer
 * thread (pollTask), and the worker HandlerThread (workerHandler). Most device fields are written
 * off the main thread and then read by Runnables posted to uiHandler.
 */
public class SealElectricActivity extends LocalY15Activity implements View.OnClickListener {

    private static final String TAG = "YT**SealElectricActivity";

    /**
     * Main-thread dispatcher keyed on message.what. 21/22 show or hide the preparation panel,
     * 31/32 restyle the call button, 11 redraws everything from statusHex, 13/14 set the info
     * line, 15 the floor text, 61/62 the progress dialog, 80/90 dialogs and toasts, and 81 asks
     * for confirmation before a test. Any exception in a case is logged and shown again as a
     * what-90 toast.
     */
    final Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            // Messages can still arrive from the Timer or the worker after the activity starts
            // finishing, so they are dropped here and no view is touched.
            if (isFinishing()) {
                return;
            }

            try {
                switch (message.what) {
                    case 21: {
                        prepareLayout.setVisibility(View.VISIBLE);
                        break;
                    }
                    case 22: {
                        prepareLayout.setVisibility(View.GONE);
                        break;
                    }
                    case 31: {
                        StyleUtils.changeButton(callButton, 10);
                        break;
                    }

                    case 32: {
                        StyleUtils.changeButton(callButton, 11);
                        break;

                    }

                    // Sent by pollTask after each successful read. Every helper below reads the
                    // statusHex field directly, so this case shows the latest block the timer
                    // stored before the message was handled.
                    case 11: {
                        updateLamps();
                        updateLoad();
                        onFloorCode(statusHex.substring(22, 26));
                        showCarInfo();
                        // Only one of the two paths runs for each poll. During a test the status
                        // bits decide the outcome. Otherwise the six-row preparation checklist is
                        // re-evaluated from the same block.
                        if (testing) {
                            handleStatusBits();
                        } else {
                            updatePrepare(statusHex);
                        }
                        break;
                    }

                    // Asks the worker to run its stop sequence and puts a failure text in the info
                    // line. Both messages are queued, so the text shows before the stop sequence
                    // finishes.
                    case 12: {
                        workerHandler.sendMessage(workerHandler.obtainMessage(12));
                        uiHandler.sendMessage(uiHandler.obtainMessage(13, "失败"));
                        break;
                    }

                    case 13: {
                        infoText.setText(LogModel.getMsg(message));
                        break;
                    }

                    case 14: {
                        infoText.setText(LogModel.getMsg(message));
                        DialogUtils.showDialog(activityContext, message);
                        break;
                    }

                    case 90: {
                        ToastUtils.showLong(activityContext, message);
                        break;
                    }

                    case 61: {
                        showProgressDialog(LogModel.getMsg(message));
                        break;
                    }

                    case 62: {
                        hideProgressDialog();
                        break;
                    }

                    case 80: {
                        DialogUtils.showDialog(activityContext, message);
                        break;
                    }

                    // currentFloor and totalFloors are written on the Timer thread. This case only
                    // formats them, for example 3 and 10 give "楼层：3/10".
                    case 15: {
                        floorText.setText("楼层：" + currentFloor + "/" + totalFloors);
                        break;
                    }

                    // Shows the test notice with confirm and back buttons. Only confirm goes on:
                    // it queues worker step 11, which checks the preconditions and may start the
                    // test. Back does nothing.
                    case 81: {
                        AlertDialogs.show(activityContext, LogModel.getMsg(message),
                                getString(com.garrilin.ytsmartopen.R.string.confirm),
                                getString(com.garrilin.ytsmartopen.R.string.back), new AlertDialogs.DialogCallback() {
                            @Override
                            public void clickPositive() {
                                workerHandler.sendMessage(workerHandler.obtainMessage(11));
                            }

                            @Override
                            public void clickNegative() {

                            }
                        });
                        break;
                    }
                }
            } catch (Exception e) {
                // The error goes back into this same handler as a what-90 toast, so a failing case
                // never ends the handler.
                LogModel.printLog(TAG, e);
                uiHandler.sendMessage(uiHandler.obtainMessage(90, e.toString()));
            }
        }
    };
    /**
     * Poll body, run on the Timer thread every 200 ms. It reads the 16-unit status block into
     * statusHex and, when no test is running, also reads the floor block. Then it posts what 11 so
     * the main thread redraws from the new data.
     */
    private final TimerTask pollTask = new TimerTask() {
        @Override
        public void run() {
            // A round is skipped while a worker step holds busy or while the activity is paused.
            // The device is then used by one thread at a time, and nothing is read while the
            // screen is hidden.
            if (busy || paused) return;

            try {
                // Read status word once and reuse it
                statusHex = DeviceCommand.readData(4223632L, 16);
                // In every response in this class the data begins at character 6. Characters 6 to
                // 38 are the 32-character data section that the other methods slice at fixed
                // offsets.
                uiHandler.sendMessage(uiHandler.obtainMessage(10, statusHex.substring(6, 38))); //32个符号
                // 状态字不是十六进制时抛出异常
                Integer.parseInt(statusHex.substring(6, 10), 16);

                // The floor block is read only outside a test, so currentFloor and totalFloors
                // stay fixed while a test runs and saveTestResult reports the floors from before
                // the start.
                if (!testing) {
                    // 楼层
                    String floorHex = DeviceCommand.readData(4223264L, 195);
                    // Each floor is one byte, taken as two hex characters at offsets 12 and 68 of
                    // the 195-unit response. For example "0A" gives 10.
                    currentFloor = Integer.parseInt(floorHex.substring(12, 14), 16);
                    totalFloors = Integer.parseInt(floorHex.substring(68, 70), 16);
                    uiHandler.sendMessage(uiHandler.obtainMessage(15));
                }

                // 更新基础状态与灯位
                uiHandler.sendMessage(uiHandler.obtainMessage(11));
            } catch (Exception e) {
                LogModel.printLog(TAG, e);
                uiHandler.sendMessage(uiHandler.obtainMessage(90, e.toString()));
            }
        }
    };
    /**
     * Grids and adapters are filled lazily. Each update method creates its adapter on first use
     * and posts setAdapter to the main thread.
     */
    private UserGridView baseGrid, stateGrid, lampGrid, carGrid, invGrid, prepareGrid;
    private InfoListAdapter stateAdapter, carAdapter;
    private StatusAdapter lampAdapter;
    private ResultAdapter prepareAdapter;
    private Spinner floorSpinner;
    private TextView infoText, invText, dataText, floorText;
    private Button callButton;
    private EditText floorInput;
    private LinearLayout prepareLayout;
    private HandlerThread workerThread;
    private Handler workerHandler;
    /**
     * Holds the value shown in base row 2, as set by loadParams. showCarInfo divides the measured
     * current by it to get a percentage. Until loadParams has run, the default "1" is used, so the
     * percentage is the current in amperes times 100.
     */
    private String ratio = "1";
    /**
     * Written by pollTask on the Timer thread. Read by the checklist, the floor-call checks and
     * the saved result.
     */
    private int currentFloor, totalFloors;
    /**
     * startTime is set when worker step 11 starts a test. maxSpeed and distance are in mm/s and
     * mm. showCarInfo overwrites distance on every poll, and during a test it raises maxSpeed only
     * when the speed goes up.
     */
    private long startTime, maxSpeed, distance;
    /**
     * Layout of statusHex as it is used here: characters 6-10 are the status word, 10-14 the
     * speed, 14-18 the position, 18-22 the signed current, 22-26 the floor code, 26-28 the floor,
     * 28-30 the load percentage, 30-32 the running code and 32-34 the error code.
     */
    private String load, torqueCurrent, statusHex, lockState;
    /**
     * loaded turns true only after loadParams has read every value, and a pull-to-refresh reloads
     * the parameters until it does. busy is set by worker steps and read by pollTask.
     */
    private boolean loaded = false, busy = false;
    private Timer timer3;
    /**
     * volatile because it is set on the main thread and read on the Timer thread.
     */
    private volatile boolean paused;
    /**
     * testing switches the poll path from the checklist to result detection. doorOk, callAllowed
     * and floorSent feed checklist rows 4 and 5. running is set when status bit 14 is seen.
     */
    private boolean testing, doorOk, callAllowed, floorSent, running;

    /**
     * 读取设备信息和参数，并发送初始指令
     */
    private void runSealTest() {

        // Worker step 1, queued once from onInit. It loads the device description and the
        // parameter table, then sends the handshake and an initial frame. busy keeps the poll out
        // until all of these have finished or failed.
        busy = true;// 忙
        try {
            loadDeviceInfo(uiHandler);// 读取设备
            loadParams();
            DeviceCommand.sendHandshake();
            // Any exception here, including one from loadDeviceInfo, becomes a toast, and the
            // finally block still releases busy.
            DeviceCommand.writeFrame(4223648L, 4, "CCCC8015");

        } catch (Exception e) {
            uiHandler.sendMessage(uiHandler.obtainMessage(90, e.toString()));
        } finally {
            busy = false;// 离开忙
        }
    }

    /**
     * Fills the eight-row base table and reads the values that other code depends on later: ratio,
     * lockState, doorOk and callAllowed. The progress dialog opens at the start, and the finally
     * block closes it on success or failure.
     */
    private void loadParams() {
        try {
            uiHandler.sendMessage(uiHandler.obtainMessage(61, getString(com.garrilin.ytsmartopen.R.string.please_wait)));
            busy = true;

            // base info
            List<DataItem> lstItem = new ArrayList<>();
            // Rows are added in a fixed order, and the later setContent calls address them by
            // index 0 to 7. Adding or reordering a row means changing those indices too.
            DataItem item = new DataItem();
            item.setTitle("U8");
            item.setValue("-");
            lstItem.add(item);

            item = new DataItem();
            item.setTitle("U40");
            item.setValue("-");
            lstItem.add(item);

            item = new DataItem();
            item.setTitle("I<font><small>N_Motor</small></font>");
            item.setValue("-");
            lstItem.add(item);

            item = new DataItem();
            item.setTitle("I<font><small>N_INV</small></font>");
            item.setValue("-");
            lstItem.add(item);

            item = new DataItem();
            item.setTitle("额定载重");
            item.setValue("-");
            lstItem.add(item);

            item = new DataItem();
            item.setTitle("额定速度");
            item.setValue("-");
            lstItem.add(item);

            item = new DataItem();
            item.setTitle("标识");
            item.setValue("-");
            lstItem.add(item);

            item = new DataItem();
            item.setTitle("Npulse");
            item.setValue("-");
            lstItem.add(item);

            // The adapter is built here but attached on the main thread. Each later setContent is
            // also posted, so it queues after setAdapter and finds the grid already bound.
            final TextInfoAdapter adapter = new TextInfoAdapter(this, lstItem);
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    baseGrid.setAdapter(adapter);
                }
            });

            // Short pause before the first device read of the sequence.
            Thread.sleep(100);

            // Rows 0 and 1 show the "name" entry of the two info objects that Y15Model returns.
            final String card = Y15Model.readH8Info(true).getString("name");
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    adapter.setContent(baseGrid, 0, card);
                }
            });

            final String inv = Y15Model.readInvInfo(true).getString("name");
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    adapter.setContent(baseGrid, 1, inv);
                }
            });

            String hex = HexUtils.hexValue("0501");
            // ratio is a field, so the Runnable below reads it when it runs. showCarInfo also uses
            // it after this point.
            ratio = formatValue(hex, "0.01");
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    adapter.setContent(baseGrid, 2, ratio + " A");
                }
            });
            final String fhex = HexUtils.hexValue("0001");
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    adapter.setContent(baseGrid, 3, formatValue(fhex, "0.01") + " A");
                }
            });
            // Row 4 formats the four data characters at a factor of 1 and adds " Kg".
            final String fresp = DeviceCommand.readData(8394196L, 3);
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    adapter.setContent(baseGrid, 4, formatValue(fresp.substring(6, 10), "1") + " Kg");
                }
            });
            // The speed is parsed as an int and stored as a double, so the text carries a decimal.
            // For example "003C" gives 60.0 and shows "60.0 m/min".
            final double ds = Integer.parseInt(DeviceCommand.readData(8389650L, 2).substring(6, 10), 16);
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    adapter.setContent(baseGrid, 5, ds + " m/min");
                }
            });

            final String rd = DeviceCommand.readData(8389678L, 3);
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Row 6 shows the four data characters converted by StringUtils.hexToAscii.
                    adapter.setContent(baseGrid, 6, StringUtils.hexToAscii(rd.substring(6, 10)));
                }
            });

            hex = HexUtils.hexValue("0A00");
            final String npulse = hex;
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    adapter.setContent(baseGrid, 7, formatValue(npulse, "1"));
                }
            });

            // 电子封星状态
            String resp = DeviceCommand.readData(8389986L, 1);
            // Saved for the checklist. updatePrepare counts seal row 1 as failing whenever this
            // byte is "00".
            lockState = resp.substring(6,8); // 电子封星

            // 开门禁止
            resp = DeviceCommand.readData(4223600L, 2);
            String doorBits = resp.substring(6,10);
            // Only the exact text "FFFF" counts as door opening prohibited. Any other value, for
            // example "FFFE", leaves doorOk false.
            doorOk = "FFFF".equals(doorBits);

            // 外呼信号
            resp = DeviceCommand.readData(4223462L, 1);
            int front = Integer.parseInt(resp.substring(6,8), 16);
            // callAllowed comes from bit 0 of the first data byte, as tested by
            // NumberUtils.isBitV1.
            callAllowed = NumberUtils.isBitV1(front, 0);

            // Set only when every read above succeeded. After an exception it stays false, so the
            // next pull-to-refresh calls loadParams again.
            loaded = true;

            // busy is cleared inside try, so it stays set after an exception. Both callers clear
            // it in their own finally blocks.
            busy = false;// 离开忙
        } catch (Exception e) {
            LogModel.printLog(TAG, e);
            uiHandler.sendMessage(uiHandler.obtainMessage(90, e.toString()));
        } finally {
            uiHandler.sendMessage(uiHandler.obtainMessage(62));
        }
    }

    /**
     * Runs on the main thread from uiHandler case 11 while testing is set. It tests bits 15 to 11
     * of the status word one at a time, so several messages can be queued from one poll. Bits 13,
     * 12 and 11 each clear testing, so the next poll goes back to the checklist path.
     */
    private void handleStatusBits() throws Exception {

        // The same four characters that pollTask checked as hex. A bad block would already have
        // thrown there.
        int status = Integer.parseInt(statusHex.substring(6, 10), 16);

        if (NumberUtils.isBitV1(status, 15)) {
            uiHandler.sendMessage(uiHandler.obtainMessage(13,
                    getString(com.garrilin.ytsmartopen.R.string.seal_electric) + "启动"));
        }

        // Bit 14 reports that the test is in progress.
        if (NumberUtils.isBitV1(status, 14)) {
            running = true;
            uiHandler.sendMessage(uiHandler.obtainMessage(13,
                    getString(com.garrilin.ytsmartopen.R.string.seal_electric) + "中"));
        }

        // ---- Finish ----
        if (NumberUtils.isBitV1(status, 13)) {
            testing = false;
            uiHandler.sendMessage(uiHandler.obtainMessage(90,
                    getString(com.garrilin.ytsmartopen.R.string.seal_electric) + "结束"));
        }

        // ---- Normal ----
        if (NumberUtils.isBitV1(status, 12)) {
            // Bit 12 is the normal result. The clear-seal writes are posted to the worker because
            // this method runs on the main thread and the writes sleep between frames.
            testing = false;
            postClearSeal();

            uiHandler.sendMessage(uiHandler.obtainMessage(13,
                    getString(com.garrilin.ytsmartopen.R.string.seal_electric) + "正常"));

            // The elapsed time in milliseconds since worker step 11 set startTime. It is passed to
            // the record as the cost field.
            long interval = System.currentTimeMillis() - startTime;
            saveTestResult("正常", interval);
        }

        // ---- Abnormal ----
        if (NumberUtils.isBitV1(status, 11)) {
            // Bit 11 is the abnormal result. It ends the test in the same way as bit 12, and the
            // message also asks the user to check and retry.
            testing = false;
            postClearSeal();

            uiHandler.sendMessage(uiHandler.obtainMessage(13,
                    getString(com.garrilin.ytsmartopen.R.string.seal_electric) + "异常"
                            + getString(com.garrilin.ytsmartopen.R.string.check_retry)));

            long interval = System.currentTimeMillis() - startTime;
            saveTestResult("异常", interval);
        }
    }

    /**
     * Shows a result summary and stores a comma-separated record. Both use the last polled floor,
     * load, distance, peak speed and torque current. cost is the test time in ms, and the
     * timestamp comes from TimeUtils.formatTime(20).
     */
    private void saveTestResult(String result, long cost) {
        String now = TimeUtils.formatTime(20);

        // 弹窗
        String msg =
                "电气制动性能测试\n" +
                        "作番：" + deviceInfo + "\n" +
                        "结果：" + result + "\n" +
                        "楼层：" + currentFloor + "/" + totalFloors + "\n" +
                        "负载：" + load + "\n" +
                        "溜车距离：" + distance + "mm\n" +
                        "最大速度：" + maxSpeed + "mm/s\n" +
                        "转矩电流：" + torqueCurrent + "\n" +
                        "当前时间：" + now;

        // Posted even though the caller already runs on the main thread, so the dialog opens after
        // the current message is handled.
        uiHandler.post(() -> AlertDialogs.show(
                activityContext,
                msg,
                getString(com.garrilin.ytsmartopen.R.string.confirm),
                null,
                new AlertDialogs.DialogCallback() {
                    @Override public void clickPositive() {}
                    @Override public void clickNegative() {}
                }
        ));

        // 保存记录
        String info = "," + cost + ",";
        // For example, with cost 3200, floors 3/10, load 40%, distance 850 and speed 280 the
        // record starts "电气制动性能测试正常,3200,3/10,40%,850mm,280mm/s,". The torque current, "inv" with
        // the floor code, and the raw 32-character data section follow.
        info += currentFloor + "/" + totalFloors + ",";
        info += load + ",";
        info += distance + "mm,";
        info += maxSpeed + "mm/s,";
        info += torqueCurrent + ",";
        info += "inv" + statusHex.substring(22, 26) + ",";
        info += statusHex.substring(6, 38);

        info = "电气制动性能测试" + result + info;
        // The record is stored under the key "3000" together with deviceInfo.
        UniversalDataStore.saveUniversalData("3000", deviceInfo, info);
    }

    private void onFloorCode(String floor) {
    }

    /**
     * Decodes speed, position and torque current from statusHex and fills the four car rows. While
     * testing, it also updates maxSpeed and the torqueCurrent recorded with it. It always updates
     * distance with the current position.
     */
    private void showCarInfo() {
        if (carAdapter == null) {
            initCarAdapter();
        }

        // Speed and position are unsigned 16-bit hex values in mm/s and mm. For example "0118" is
        // 280.
        String speed = statusHex.substring(10, 14);

        String position = statusHex.substring(14, 18);

        String ct = statusHex.substring(18, 22);
        StringBuilder sb = new StringBuilder();
        // The current is a signed 16-bit value. It is divided by 1.414 and then by 100 to get
        // amperes. For example "0FA0" is 4000, and 4000 / 1.414 / 100 is about 28.288, shown as
        // "28.29 A/ ".
        double c = Double.parseDouble(parseSigned(ct)) / 1.414 / 100;
        sb.append(new BigDecimal(c).setScale(2, RoundingMode.HALF_UP)).append(" A/ ");
        // The percentage is the current divided by ratio, times 100, rounded to one decimal place.
        // For example 28.288 with ratio 50.00 gives 56.6 %.
        sb.append(new BigDecimal(c / Double.parseDouble(ratio) * 100).setScale(1, RoundingMode.HALF_UP)).append(" %");

        long fspeed = Long.parseLong(speed, 16);

        // The first sample of a test seeds maxSpeed and torqueCurrent. After that, only a strictly
        // higher speed replaces both, so the stored current is the one from the fastest sample.
        if (testing) {
            if (maxSpeed == 0) maxSpeed = fspeed;
            if (torqueCurrent == null) torqueCurrent = sb.toString();

            if (fspeed > maxSpeed) {
                maxSpeed = fspeed;
                torqueCurrent = sb.toString();
            }
        }

        // Overwritten on every call, so saveTestResult reports the position from the last poll
        // before a result bit, not the largest one.
        distance = Long.parseLong(position, 16);

        // sb and the substrings are captured locals. This Runnable shows this poll's values even
        // if statusHex changes before it runs.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                carAdapter.setContent(carGrid, 0, Long.parseLong(speed, 16) + " mm/s");
                carAdapter.setContent(carGrid, 1, Long.parseLong(position, 16) + " mm");
                carAdapter.setContent(carGrid, 2, sb.toString());
                carAdapter.setContent(carGrid, 3, TimeUtils.formatTime(30));
            }
        });
    }

    /**
     * Turns bits of the status word into the eight lamp icons, where 1 means the bit is set and 0
     * means it is clear. Grid positions 0 to 7 follow the order of the titles in initLampAdapter.
     */
    private void updateLamps() {
        try {

            if (lampAdapter == null) {
                initLampAdapter();
            }

            // Parsed before posting, so the Runnable uses this poll's word even if statusHex is
            // replaced in the meantime.
            int lamp = Integer.parseInt(statusHex.substring(6, 10), 16);
            LogModel.i(TAG, "lamp," + lamp);

            // Exceptions inside the Runnable are caught there, because the outer try has already
            // returned by the time it runs.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Position to bit mapping: 0→6, 1→1, 2→2, 3→1, 4→5, 5→4, 6→3, 7→10.
                        if (NumberUtils.isBitV1(lamp, 6)) {
                            lampAdapter.setStatusIcon(lampGrid, 0, 1);
                        } else {
                            lampAdapter.setStatusIcon(lampGrid, 0, 0);
                        }

                        if (NumberUtils.isBitV1(lamp, 1)) {
                            lampAdapter.setStatusIcon(lampGrid, 1, 1);
                        } else {
                            lampAdapter.setStatusIcon(lampGrid, 1, 0);
                        }

                        if (NumberUtils.isBitV1(lamp, 2)) {
                            lampAdapter.setStatusIcon(lampGrid, 2, 1);
                        } else {
                            lampAdapter.setStatusIcon(lampGrid, 2, 0);
                        }

                        if (NumberUtils.isBitV1(lamp, 1)) {
                            lampAdapter.setStatusIcon(lampGrid, 3, 1);
                        } else {
                            lampAdapter.setStatusIcon(lampGrid, 3, 0);
                        }

                        if (NumberUtils.isBitV1(lamp, 5)) {
                            lampAdapter.setStatusIcon(lampGrid, 4, 1);
                        } else {
                            lampAdapter.setStatusIcon(lampGrid, 4, 0);
                        }

                        if (NumberUtils.isBitV1(lamp, 4)) {
                            lampAdapter.setStatusIcon(lampGrid, 5, 1);
                        } else {
                            lampAdapter.setStatusIcon(lampGrid, 5, 0);
                        }

                        if (NumberUtils.isBitV1(lamp, 3)) {
                            lampAdapter.setStatusIcon(lampGrid, 6, 1);
                        } else {
                            lampAdapter.setStatusIcon(lampGrid, 6, 0);
                        }

                        if (NumberUtils.isBitV1(lamp, 10)) {
                            lampAdapter.setStatusIcon(lampGrid, 7, 1);
                        } else {
                            lampAdapter.setStatusIcon(lampGrid, 7, 0);
                        }
                    } catch (Exception e) {
                        LogModel.printLog(TAG, e);
                        uiHandler.sendMessage(uiHandler.obtainMessage(90, e.toString()));
                    }
                }
            });
        } catch (Exception e) {
            LogModel.printLog(TAG, e);
            uiHandler.sendMessage(uiHandler.obtainMessage(90, e.toString()));
        }
    }

    /**
     * Re-evaluates the six preparation rows (1 passes, 0 fails) from one status block and the
     * flags read in loadParams or checkSealReady. The rules match those in checkSealReady, so the
     * panel shows the same state as the confirmation step.
     */
    private void updatePrepare(String status) {
        if (prepareAdapter == null) {
            initPrepareAdapter();
        }

        // The substrings are taken on the calling thread. The posted Runnable therefore judges one
        // consistent block.
        String prepare = status.substring(30, 32);
        String prestatus = status.substring(6, 10);
        String preFloor = status.substring(26, 28);
        String preLoad = status.substring(28, 30);
        String preAcDc = status.substring(8, 10);
        // The low byte of the status word goes through its binary string with the first character
        // dropped, and the remaining seven are parsed as binary. For example "C8" as 11001000
        // gives 1001000 = 72, and "CC" gives 76.
        String preForbid = NumberUtils.hexByte2Binary(preAcDc).substring(1, 8);
        int fforbid = Integer.parseInt("0" + preForbid, 2);
        String speed = status.substring(10, 14);

        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // Row 0 passes only when the running code is exactly "37".
                if ("37".equals(prepare)) {
                    prepareAdapter.setResultIcon(prepareGrid, 0, 1);
                } else {
                    prepareAdapter.setResultIcon(prepareGrid, 0, 0);
                }

                int dwStatus = Integer.parseInt(prestatus, 16);
                // Row 1 needs lockState other than "00" and status bit 8 clear.
                if (!"00".equals(lockState) && !NumberUtils.isBitV1(dwStatus, 8)) {
                    prepareAdapter.setResultIcon(prepareGrid, 1, 1);
                } else {
                    prepareAdapter.setResultIcon(prepareGrid, 1, 0);
                }

                // In the row 2 condition below, && binds before ||. The row fails if the load is
                // under 25 at the top floor, over 75 at floor 1, or over 110 anywhere. For example
                // load 20 with floor equal to totalFloors fails, and load 20 on floor 5 of 10
                // passes.
                int ffload = Integer.parseInt(preLoad, 16);
                int ffFloor = Integer.parseInt(preFloor, 16);

                // 上载小于25%且在最高阶 or 下载大于75%且在最低阶 or 载重大于110%
                if (ffload < 25 && totalFloors == ffFloor || ffload > 75 && 1 == ffFloor || ffload > 110) {
                    prepareAdapter.setResultIcon(prepareGrid, 2, 0);
                } else {
                    prepareAdapter.setResultIcon(prepareGrid, 2, 1);
                }

                LogModel.i(TAG, speed + "," + fforbid+","+preAcDc);
                // Row 3 needs zero speed and a seven-bit value of 72 or 76.
                if ("0000".equals(speed) && (fforbid == 72 || fforbid == 76)) {
                    prepareAdapter.setResultIcon(prepareGrid, 3, 1);
                } else {
                    prepareAdapter.setResultIcon(prepareGrid, 3, 0);
                }

                // Both flags only become true here in loadParams or checkSealReady, and
                // checkSealReady never resets them to false.
                if (doorOk && callAllowed) {
                    prepareAdapter.setResultIcon(prepareGrid, 4, 1);
                } else {
                    prepareAdapter.setResultIcon(prepareGrid, 4, 0);
                }

                // Row 5 passes only after a call was sent and the car's floor equals the number
                // now in the input box. An empty box counts as 0.
                if (floorSent) {
                    int f = 0;
                    String floor = floorInput.getText().toString();
                    if (floor.length() != 0) f = Integer.parseInt(floor);

                    if (f == currentFloor) {
                        prepareAdapter.setResultIcon(prepareGrid, 5, 1);
                    } else {
                        prepareAdapter.setResultIcon(prepareGrid, 5, 0);
                    }
                } else {
                    prepareAdapter.setResultIcon(prepareGrid, 5, 0);
                }

            }
        });
    }

    /**
     * Shows the load percentage, running code and error code. It also stores the load text, for
     * example "2D" gives "45%", which saveTestResult writes into the record.
     */
    private void updateLoad() {
        if (stateAdapter == null) {
            initStateAdapter();
        }
        String curl = statusHex.substring(28, 30);
        load = Integer.parseInt(curl, 16) + "%";
        String ru = statusHex.substring(30, 32);
        String er = statusHex.substring(32, 34);
        // The running code and error code are shown as raw two-character hex.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                stateAdapter.setContent(stateGrid, 0, Integer.parseInt(curl, 16) + " %");
                stateAdapter.setContent(stateGrid, 1, ru);
                stateAdapter.setContent(stateGrid, 2, er);
            }
        });
    }

    /**
     * Binds the views that the later code uses. This activity handles the seal, stop and call
     * button clicks.
     */
    private void initView() {
        baseGrid = findViewById(com.garrilin.ytsmartopen.R.id.gv_base);
        stateGrid = findViewById(com.garrilin.ytsmartopen.R.id.gv_state);
        lampGrid = findViewById(com.garrilin.ytsmartopen.R.id.gv_lamp);
        carGrid = findViewById(com.garrilin.ytsmartopen.R.id.gv_car);
        floorSpinner = findViewById(com.garrilin.ytsmartopen.R.id.sp);
        invText = findViewById(com.garrilin.ytsmartopen.R.id.tv_inv);
        prepareGrid = findViewById(com.garrilin.ytsmartopen.R.id.gv_prepare);
        invGrid = findViewById(com.garrilin.ytsmartopen.R.id.gv_inv);
        ((Button) findViewById(com.garrilin.ytsmartopen.R.id.bt_seal)).setOnClickListener(this);
        ((Button) findViewById(com.garrilin.ytsmartopen.R.id.bt_stop)).setOnClickListener(this);
        infoText = findViewById(com.garrilin.ytsmartopen.R.id.tv_info);
        floorText = findViewById(com.garrilin.ytsmartopen.R.id.tv_floor);
        floorInput = findViewById(com.garrilin.ytsmartopen.R.id.et_floor);
        callButton = findViewById(com.garrilin.ytsmartopen.R.id.bt_call);
        callButton.setOnClickListener(this);
        dataText = findViewById(com.garrilin.ytsmartopen.R.id.tv_data);
        prepareLayout = findViewById(com.garrilin.ytsmartopen.R.id.ll_prepare);
    }

    /**
     * Writes the same two addresses as enableSeal, with low word 0000 instead of FFFF, spaced 100
     * ms apart. It runs on the worker thread, from handleStatusBits via postClearSeal and from
     * worker case 12.
     */
    private void postClearSeal() {
        // Queued behind any worker step already running, so the clear frames are not interleaved
        // with other device traffic. busy keeps the poll out while they are written.
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                busy = true;
                try {
                    clearSealCommands();
                } catch (Exception e) {
                    LogModel.printLog(TAG, e);
                    uiHandler.sendMessage(uiHandler.obtainMessage(90, e.toString()));
                } finally {
                    busy = false;
                }
            }
        });
    }

    /**
     * Three 100 ms pauses around two frame writes. The worker's stop step calls this directly, and
     * postClearSeal calls it through the worker queue.
     */
    private void clearSealCommands() throws Exception {
        Thread.sleep(100);
        DeviceCommand.writeFrame(4223616L, 4, "80000000");
        Thread.sleep(100);
        DeviceCommand.writeFrame(4223536L, 4, "80100000");
        Thread.sleep(100);
    }

    /**
     * Runs on the worker from step 13. It checks the entered floor against the last polled floors
     * and writes a call frame. Any failure, including non-numeric input, is shown as a what-80
     * dialog. The call button is styled as busy (31) until the finally block sends 32.
     */
    private void sendFloorCall() {
        try {
            busy = true;
            uiHandler.sendMessage(uiHandler.obtainMessage(31));
            String floor = floorInput.getText().toString();
            if (floor.length() == 0) {
                throw new Exception("请输入楼层后，重试");
            }
            int f = Integer.parseInt(floor);
            // Only two checks are made: the floor must not be above totalFloors and must not equal
            // currentFloor. Both values come from the last poll.
            if (f>totalFloors){
                throw new Exception("输入楼层数异常（>总楼层数），请确认后重试");
            }
            if (f==currentFloor){
                throw new Exception("输入楼层数异常（=当前层数），请确认后重试");
            }
            // The floor is written as four uppercase hex digits. For example floor 12 gives
            // "000C", and the frame data becomes "8000000C".
            String hexStr = String.format("%04X", f);
            DeviceCommand.writeFrame(4223536L, 4, "8000" + hexStr);//发呼梯

            // Set only after the write returned, so checklist row 5 and the last checkSealReady
            // item depend on a call that was actually sent.
            floorSent = true;
        } catch (Exception e) {
            LogModel.printLog(TAG, e);
            uiHandler.sendMessage(uiHandler.obtainMessage(80, e.toString()));
        } finally {
            busy = false;
            uiHandler.sendMessage(uiHandler.obtainMessage(32));
        }
    }

    /**
     * Checks the test preconditions on the worker. A clear bit 9 throws at once. Otherwise
     * enableSeal runs, the status is read again, and each failed condition is added as a numbered
     * line. An empty result means every check passed and worker step 11 may start the test.
     */
    private String checkSealReady() throws Exception {

        StringBuilder sb = new StringBuilder();

        int count = 0;

        // 读取状态字
        String resp = DeviceCommand.readData(4223632L, 16);
        uiHandler.sendMessage(uiHandler.obtainMessage(10, resp.substring(6, 38)));

        // 1. 需关妥
        int dwStatus = Integer.parseInt(resp.substring(6, 10), 16);
        // Checked before enableSeal, so the seal frames are written only when bit 9 of the first
        // status word is set.
        if (!NumberUtils.isBitV1(dwStatus, 9)) {
            throw new Exception("请关妥后重试 - " + resp.substring(6, 10));
        }

        // 开启电子封星功能
        enableSeal();
        // The status is read again after the seal frames, because the later checks must see the
        // state after they were written.
        Thread.sleep(100);

        // 再次读取状态信息
        resp = DeviceCommand.readData(4223632L, 16);
        uiHandler.sendMessage(uiHandler.obtainMessage(10, resp.substring(6, 38))); //32个符号

        String prepare = resp.substring(30, 32); // 运转码
        String prestatus = resp.substring(6, 10);
        String preFloor = resp.substring(26, 28); // 楼层
        String preLoad = resp.substring(28, 30); // 当前载荷
        String preAcDc = resp.substring(8, 10);
        String preForbid = NumberUtils.hexByte2Binary(preAcDc).substring(1, 8);
        // Same seven-bit value as in updatePrepare. For example "C8" gives 72.
        int fforbid = Integer.parseInt("0" + preForbid, 2);
        String speed = resp.substring(10, 14); // 速度
        dwStatus = Integer.parseInt(prestatus, 16);

        // 2. ACD自动运转
        if (!"37".equals(prepare)) {
            count++;
            sb.append(count).append("、ACD非自动运转- ").append(prepare).append("\n");
        }

        // 3. 电子封星功能正常
        resp = DeviceCommand.readData(8389986L, 1);
        lockState = resp.substring(6,8); // 电子封星
        // Also updates the lockState field, so the checklist panel uses this fresher byte
        // afterwards.
        if ("00".equals(lockState)) {
            count++;
            sb.append(count).append("、电子封星未开启 - ").append(lockState).append("\n");
        }
        // Status bit 8 set is reported as a separate failure from the lock byte.
        if (NumberUtils.isBitV1(dwStatus, 8)) {  //封星 临时取消
            count++;
            sb.append(count).append("、电子封星临时取消中 - ").append(dwStatus).append("\n");
        }

        // 4. 负载合适
        int ffload = Integer.parseInt(preLoad, 16); //负载百分比
        int ffFloor = Integer.parseInt(preFloor, 16);// 楼层
        // Same three load and floor rules as checklist row 2. Each one adds its own numbered line.
        if (ffload < 25 && totalFloors == ffFloor){ //上载小于25%且在最高阶
            count++;
            sb.append(count).append("、载重小于25%且在最高阶 - ").append(ffload).append(",").append(ffFloor).append("\n");// 负载
        }
        if (ffload > 75 && 1 == ffFloor){ //下载大于75%且在最低阶
            count++;
            sb.append(count).append("、载重大于75%且在最低阶 - ").append(ffload).append(",").append(currentFloor).append("\n");// 负载
        }
        if(ffload > 110){ //载重大于110%
            count++;
            sb.append(count).append("、载重大于110% - ").append(ffload).append("\n");// 负载
        }

        // 5. 平层停止状态
        if (!"0000".equals(speed)) {
            count++;
            sb.append(count).append("、速度非0 - ").append(speed).append("\n"); //零速度
        }
        // A value other than 72 or 76 adds a failure line, together with the computed number.
        if (fforbid != 72 && fforbid != 76) {
            count++;
            sb.append(count).append("、非禁止 - ").append(fforbid).append("\n");
        }
        // 6. 开门以及外呼禁止
        resp = DeviceCommand.readData(4223600L, 2);
        String doorStatus = resp.substring(6, 10);
        if (!"FFFF".equals(doorStatus)) {//开门非禁止
            count++;
            sb.append(count).append("、开门非禁止 - ").append(doorStatus).append("\n");
        } else {
            // doorOk and callAllowed are only set to true here. A failed check leaves the value
            // from loadParams in place.
            doorOk = true;
        }

        // Bit 7 of the re-read status word decides the call prohibition here.
        if (!NumberUtils.isBitV1(dwStatus, 7)) { // 外呼非禁止
            count++;
            sb.append(count).append("、外呼非禁止 - ").append(dwStatus).append("\n");
        } else {
            callAllowed = true;
        }

        // 7. 本画面叫车
        if (!floorSent) {
            // Unlike the other items this one does not raise count. It still makes the result
            // non-empty, so the test cannot start until a floor call has been sent.
            sb.append(count + 1).append("、本画面叫车一次未完成 - ").append("\n");
        }
        return sb.toString();
    }

    /**
     * Sets the title, starts the header text and routes the title back icon to
     * Y15SealStarActivity, the same as the hardware back key.
     */
    private void initTitle() {
        setTitleText(getString(com.garrilin.ytsmartopen.R.string.seal_electric));

        showMfgText(null, uiHandler);

        setBackClickListener(new LocalY15Activity.IconClickListener() {
            @Override
            public void onIconClick(View view) {
                Y15SealStarActivity.jump(activityContext);
                finish();
            }
        });
    }

    /**
     * Writes the seal-enable frames with 100 ms spacing before, between and after them.
     * checkSealReady sleeps another 100 ms before it reads the status again.
     */
    private void enableSeal() throws Exception {
        Thread.sleep(100);
        DeviceCommand.writeFrame(4223616L, 4, "8000FFFF");
        Thread.sleep(100);
        DeviceCommand.writeFrame(4223536L, 4, "8010FFFF");
        Thread.sleep(100);
    }

    /**
     * Parses hex as an unsigned value, multiplies it by the factor given in format, and formats
     * the product with a DecimalFormat built from the same string with HALF_UP rounding. For
     * example "01F4" is 500, and 500 × 0.01 gives 5.0 before formatting.
     */
    public static String formatValue(String hex, String format) {
        // A null or empty hex is returned unchanged. A null or empty format falls back to "1", a
        // factor of 1.
        if (hex == null || hex.length() == 0) {
            return hex;
        }

        if (format == null || format.length() == 0) {
            format = "1";
        }

        double factor = Double.parseDouble(format);
        // A non-hex string throws NumberFormatException. Callers either catch it or let it reach
        // the enclosing handler.
        long value = Long.parseLong(hex, 16);
        double result = value * factor;
        DecimalFormat df = new DecimalFormat(format);
        df.setRoundingMode(RoundingMode.HALF_UP);

        return df.format(result);
    }

    /**
     * Reads four hex digits as a two's-complement 16-bit number. Values above 32767 wrap to
     * negative: "FFFE" gives 65534 - 65536 = -2, and "0FA0" stays 4000.
     */
    private String parseSigned(String hexValue) {
        int value = Integer.valueOf(hexValue, 16);

        if (value > 32767) {
            value -= 65536;
        }

        return String.valueOf(value);
    }

    /**
     * Builds the four car rows (speed, displacement, torque current, time) that showCarInfo fills
     * by index 0 to 3.
     */
    private void initCarAdapter() {
        List<DataItem> lstItem = new ArrayList<>();
        DataItem item = new DataItem();
        item.setTitle("电梯速度");
        item.setValue("-");
        lstItem.add(item);

        item = new DataItem();
        item.setTitle("溜车位移");
        item.setValue("-");
        lstItem.add(item);

        item = new DataItem();
        item.setTitle("转矩电流");
        item.setValue("-");
        lstItem.add(item);

        item = new DataItem();
        // The fourth title is a formatted time from TimeUtils.formatTime(11) rather than fixed
        // text.
        item.setTitle(TimeUtils.formatTime(11));
        item.setValue("-");
        lstItem.add(item);

        carAdapter = new InfoListAdapter(activityContext, lstItem);
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                carGrid.setAdapter(carAdapter);
            }
        });
    }

    private void initExtras() {
    }

    /**
     * Builds the eight lamp titles with status -1 before any poll, in the order updateLamps uses
     * for grid positions 0 to 7.
     */
    private void initLampAdapter() {
        try {
            List<LampItem> lstItem = new ArrayList<LampItem>();
            LampItem item = new LampItem();
            item.setTitle("FML");
            item.setStatus(-1);
            lstItem.add(item);

            item = new LampItem();
            item.setTitle("15B");
            item.setStatus(-1);
            lstItem.add(item);

            item = new LampItem();
            item.setTitle("10TA");
            item.setStatus(-1);
            lstItem.add(item);

            item = new LampItem();
            item.setTitle("10T");
            item.setStatus(-1);
            lstItem.add(item);

            item = new LampItem();
            item.setTitle("BKSW2");
            item.setStatus(-1);
            lstItem.add(item);

            item = new LampItem();
            item.setTitle("BKSW1");
            item.setStatus(-1);
            lstItem.add(item);

            item = new LampItem();
            item.setTitle("RCTT");
            item.setStatus(-1);
            lstItem.add(item);

            item = new LampItem();
            item.setTitle("WS");
            item.setStatus(-1);
            lstItem.add(item);

            lampAdapter = new StatusAdapter(this, lstItem);
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    lampGrid.setAdapter(lampAdapter);
                }
            });
        } catch (Exception e) {
            LogModel.printLog(TAG, e);
            uiHandler.sendMessage(uiHandler.obtainMessage(90, e.toString()));
        }
    }

    private void initListeners() {

    }

    /**
     * Builds the six checklist rows in the order updatePrepare indexes them. State -1 means not
     * evaluated yet.
     */
    private void initPrepareAdapter() {
        List<ResultItem> lstItem = new ArrayList<>();
        ResultItem item = new ResultItem();
        item.setName("ACD为自动运转");
        item.setState(-1);
        lstItem.add(item);

        item = new ResultItem();
        item.setName("电子封星功能正常");
        item.setState(-1);
        lstItem.add(item);

        item = new ResultItem();
        item.setName("载重和楼层合适");
        item.setState(-1);
        lstItem.add(item);

        item = new ResultItem();
        item.setName("平层停止状态");
        item.setState(-1);
        lstItem.add(item);

        item = new ResultItem();
        item.setName("开门以及外呼禁止");
        item.setState(-1);
        lstItem.add(item);

        item = new ResultItem();
        item.setName("本画面已叫车一次");
        item.setState(-1);
        lstItem.add(item);

        prepareAdapter = new ResultAdapter(activityContext, lstItem);

        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                prepareGrid.setAdapter(prepareAdapter);
            }
        });
    }

    /**
     * Builds the load, running code and error code rows that updateLoad fills by index 0 to 2.
     */
    private void initStateAdapter() {
        List<DataItem> lstItem = new ArrayList<>();
        DataItem item = new DataItem();
        item.setTitle("负载");
        item.setValue("-");
        lstItem.add(item);

        item = new DataItem();
        item.setTitle("运转码");
        item.setValue("-");
        lstItem.add(item);

        item = new DataItem();
        item.setTitle("故障码");
        item.setValue("-");
        lstItem.add(item);

        stateAdapter = new InfoListAdapter(activityContext, lstItem);

        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                stateGrid.setAdapter(stateAdapter);
            }
        });
    }

    /**
     * Refresh runs on the worker queue with busy set, so polling pauses while device info reloads
     * and no worker step runs at the same time.
     */
    private void initRefresh() {
        // A pull-to-refresh reloads the device description and, if the earlier load failed, the
        // parameter table.
        SwipeRefreshLayout refreshLayout = findViewById(com.garrilin.ytsmartopen.R.id.srl);
        refreshLayout.setColorSchemeResources(com.garrilin.ytsmartopen.R.color.colorAccent);
        refreshLayout.setSize(SwipeRefreshLayout.LARGE);
        refreshLayout.setProgressViewEndTarget(true, 400);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                workerHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        busy = true;
                        try {
                            loadDeviceInfo(uiHandler);

                            if (!loaded) {
                                loadParams();
                            }
                        } finally {
                            busy = false;
                        }
                        // The spinner is stopped on the main thread 100 ms after the reload ends.
                        uiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                refreshLayout.setRefreshing(false);
                            }
                        }, 100);
                    }
                });
            }
        });

        ScrollView scrollView = findViewById(com.qmuiteam.qmui.R.id.scrollView);
        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // Pull-to-refresh is enabled only while the scroll view is at the top. Otherwise a
                // downward scroll inside the content would start a refresh.
                refreshLayout.setEnabled(scrollView.getScrollY() == 0);
            }
        });
    }

    /**
     * Creates the single worker thread that handles every device sequence. Steps run one after
     * another: 1 is initial load, 11 is check and start, 12 is stop, 13 is floor call. Each step
     * holds busy while it uses the device.
     */
    private void initWorker() {
        workerThread = new HandlerThread("thread");
        workerThread.start();
        // Returning false from this callback lets Handler.handleMessage run as well. That method
        // does nothing here.
        workerHandler = new Handler(workerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                try {
                    switch (message.what) {
                        case 1: {
                            runSealTest();
                            break;
                        }

                        // Stop step, queued from the stop button and from uiHandler case 12. It
                        // clears testing first, so a poll cannot treat later status bits as a
                        // result. Then it writes the clear frames and a stop frame, and logs the
                        // read-back.
                        case 12: {
                            busy = true;

                            testing = false;
                            uiHandler.sendMessage(uiHandler.obtainMessage(61, "主动结束"));

                            try {
                                Thread.sleep(100);

                                clearSealCommands();
                                Thread.sleep(100);
                                DeviceCommand.writeFrame(4223648L, 6, "801500006040");
                                Thread.sleep(100);

                                // Reads the 6-unit block back from the frame's address and logs
                                // its data for diagnosis.
                                LogModel.i(TAG, "3s," + DeviceCommand.readData(4223648L, 6).substring(6));
                            } catch (Exception e) {
                                LogModel.printLog(TAG, e);
                                uiHandler.sendMessage(uiHandler.obtainMessage(80, e.toString()));
                            } finally {
                                busy = false;
                                uiHandler.sendMessage(uiHandler.obtainMessage(62));
                            }
                            break;
                        }

                        // Refreshes the device description before calling the floor. sendFloorCall
                        // catches its own errors, so this catch only sees failures from
                        // loadDeviceInfo or the sleep.
                        case 13: {
                            busy = true;

                            Thread.sleep(100);

                            try {

                                loadDeviceInfo(uiHandler);// 读最新的信息

                                sendFloorCall();// 呼梯

                            } catch (Exception e) {
                                LogModel.printLog(TAG, e);
                                uiHandler.sendMessage(uiHandler.obtainMessage(80, e.toString()));
                            } finally {
                                busy = false;
                            }

                            break;
                        }

                        // Start step, queued when the user confirms the notice. It shows the
                        // preparation panel and waits one second. If any precondition fails, it
                        // shows the numbered list of failures. Otherwise it hides the panel,
                        // resets maxSpeed and waits 2 s. Then it writes the start frame and turns
                        // on result detection.
                        case 11: {
                            busy = true;

                            testing = false;
                            // testing is cleared before the checks, so the poll goes back to the
                            // checklist path while they run.
                            uiHandler.sendMessage(uiHandler.obtainMessage(21));

                            try {
                                uiHandler.sendMessage(uiHandler.obtainMessage(61,
                                        getString(com.garrilin.ytsmartopen.R.string.please_wait)));

                                Thread.sleep(1000);

                                // 检查测试前提条件
                                String resp = checkSealReady();
                                // A non-empty text means at least one failure line. The test does
                                // not start, and the list is shown as a dialog.
                                if (resp.length() > 0) {
                                    uiHandler.sendMessage(uiHandler.obtainMessage(80, resp));
                                } else {
                                    uiHandler.sendMessage(uiHandler.obtainMessage(22));

                                    // maxSpeed is reset so the first sample of this run seeds it,
                                    // as showCarInfo does.
                                    maxSpeed = 0;

                                    Thread.sleep(2000 );

                                    uiHandler.sendMessage(uiHandler.obtainMessage(61, "侦测中"));

                                    DeviceCommand.sendHandshake();
                                    DeviceCommand.writeFrame(4223648L, 6, "8015FFFF6040");
                                    // busy is released before testing is set, so the next poll
                                    // after this point reads status and runs handleStatusBits.
                                    busy = false;
                                    // Marks the start of the run. handleStatusBits subtracts this
                                    // time when it saves the duration.
                                    startTime = System.currentTimeMillis(); //开始计时
                                    testing = true; //运行状态

                                    LogModel.i(TAG, "2s," + DeviceCommand.readData(4223648L, 6).substring(6));
                                }
                            } catch (Exception e) {
                                LogModel.printLog(TAG, e);
                                uiHandler.sendMessage(uiHandler.obtainMessage(80, e.toString()));
                            } finally {
                                // Runs on every path, so the progress dialog is closed and busy
                                // released even when a check throws.
                                busy = false;
                                uiHandler.sendMessage(uiHandler.obtainMessage(62));
                            }

                            break;
                        }
                    }
                } catch (Exception e) {
                    LogModel.printLog(TAG, e);
                    uiHandler.sendMessage(uiHandler.obtainMessage(90, e.toString()));
                }
                // Exceptions that escape a step, such as a failed sleep, become a toast here. The
                // worker thread keeps running.
                return false;
            }
        });

    }

    @Override
    protected int getLayoutId() {
        return com.garrilin.ytsmartopen.R.layout.activity_seal_electric;
    }

    /**
     * The worker is created before step 1 is queued, and the poll is scheduled last. Its first run
     * comes 2 s later and then every 200 ms. Title errors are only logged, so the device work
     * starts anyway.
     */
    @Override
    protected void onInit() {
        super.onInit();

        try {
            initTitle();
            initExtras();
        } catch (Exception e) {
            LogModel.printLog(TAG, e);
        }
        initWorker();
        workerHandler.sendMessage(workerHandler.obtainMessage(1));
        timer3 = new Timer();
        timer3.schedule(pollTask, 2000, 200); //2s后启动 间隔200ms
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case com.garrilin.ytsmartopen.R.id.bt_seal: {
                infoText.setText("");
                // The confirm dialog's positive button queues worker step 11. The info line is
                // cleared first so old test messages are removed.
                uiHandler.sendMessage(uiHandler.obtainMessage(81, "1、本测试参考TSG/T 7001—2023 中A1.3.12.3中要求的“在驱动主机制动器失效的情况下进行其制动性能试验，观察、测量其是否能够使停靠在任何层站的发生意外移动的轿厢在 1.2m 的移动距离范围内运行速度不大于 0.3m/s。”\n"
                        + "2、测试开始后，电梯将自动松闸溜车1.2m或15s后自动抱闸停止，以确认溜车速度是否大于0.3m/s。\n"
                        + "3、测试中如有异常请拍急停或点结束退出测试。\n"
                        + "4、测试结束，电梯将自动救出至平层位置。"
                ));
                break;
            }
            case com.garrilin.ytsmartopen.R.id.bt_stop: {
                infoText.setText("");
                // Stop goes straight to the worker and waits behind any step already queued.
                workerHandler.sendMessage(workerHandler.obtainMessage(12));
                break;
            }

            case com.garrilin.ytsmartopen.R.id.bt_call: {
                // The keyboard is hidden before the call is queued, because the floor comes from
                // the text input.
                SoftKeyboardUtils.hideSoftKeyboard((Activity) activityContext);
                workerHandler.sendMessage(workerHandler.obtainMessage(13));
                break;
            }
        }
    }

    /**
     * Stops the device work when the activity goes away. Setting busy makes any poll already
     * scheduled return at once.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        busy = true;
        if (workerThread != null) {
            // HandlerThread.quit drops messages that have not started yet. A step that is already
            // running still finishes.
            workerThread.quit();
        }

        if (timer3 != null) {
            // Cancelling the Timer stops pollTask from running again. The field is set to null so
            // the cancel is done only once.
            timer3.cancel();
            timer3 = null;
        }

    }

    // 返回键跳转到封星画面
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes to Y15SealStarActivity and closes this screen, the same as the title back
        // icon. Other keys keep their default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Y15SealStarActivity.jump(activityContext);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses polling until onResume.
        paused = true;
    }

    /**
     * Lets pollTask read the device again once the activity is visible.
     */
    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
    }

    /**
     * Errors while binding views are logged but not rethrown.
     */
    @Override
    protected void bindViews() {
        super.bindViews();
        try {
            initView();
            initRefresh();
            initListeners();
        } catch (Exception e) {
            LogModel.printLog(TAG, e);
        }
    }
}
