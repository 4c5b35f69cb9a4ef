/*
 * Copies an elevator controller board's settings to and from a BatchParameterBean over the
 * activity's Bluetooth service, sending one request frame at a time. Export reads, in this order,
 * the F and M parameters, board number, board time, validity, 64 floor displays, input and output
 * port remaps, 64 service time slots and 64 levelling adjustments, then hands the bean to the
 * listener. Import writes the same groups in the same order, from a given bean or from one fetched
 * from the server by board number, and stops at the first failed step. Each run goes on its own
 * thread and reports to the listener as start, progress messages, onComplete, then onError or
 * onSuccess. Replies are read at fixed byte offsets, and a write counts as accepted when byte 5 of
 * the reply is 'F'.
 */
package com.garrilin.step.ttoperator.util;

import android.text.TextUtils;

import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.garrilin.smart.utils.LogModel;
import com.garrilin.step.api.Api;
import com.garrilin.step.model.BaseModel;
import com.garrilin.step.model.bean.Request;
import com.garrilin.step.model.bean.ResultYd;
import com.garrilin.step.presenter.ParameterListener;
import com.garrilin.step.tool.SPTool;
import com.garrilin.step.tool.ToastUtils;
import com.garrilin.step.ttoperator.bean.BatchParameterBean;
import com.garrilin.step.ttoperator.bean.ServerBean;
import com.garrilin.step.ttoperator.bean.ValidityBean;
import com.garrilin.step.view.activity.BaseActivity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Every device method is synchronized on this instance, but the lock covers a single call, not a
 * whole export or import, so two runs started together can interleave their frames on the link.
 */
public class ParametersUtil {
    private final static String TAG = "YT**ParametersUtil";
    /**
     * Supplies the Bluetooth service for every request, the context for the stored login time, and
     * the UI thread for the board-number dialog.
     */
    private final BaseActivity activity;
    /**
     * Called from the worker threads, except when the dialog's cancel action calls onComplete on
     * the UI thread.
     */
    private final ParameterListener listener;

    public ParametersUtil(BaseActivity activity, ParameterListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * Exports on a new thread, forcing a login first so the parameter reads start with a fresh
     * session. Any step that throws ends the run with onComplete and then onError carrying the
     * exception message, and onSuccess is not called. On success the listener gets true and the
     * filled bean.
     */
    public void startExport() {
        // Created on the caller's thread but filled only by the worker thread before it is passed
        // to onSuccess.
        BatchParameterBean batchParameterBean = new BatchParameterBean();
        new Thread() {
            @Override
            public void run() {
                super.run();
                LogModel.i(TAG, "start");
                listener.start(true);
                try {
                    login(true);
                    Map<String, Integer> parameter = exportParam();
                    batchParameterBean.setParameter(parameter);

                    listener.onMessage("正在导出电梯编号");
                    String boardNO = readBordNo();
                    // The number is checked here because readBordNo returns null, rather than
                    // throwing, when the board gives no reply.
                    if (boardNO != null) {
                        batchParameterBean.setElevatorNo(boardNO);
                    } else {
                        throw new Exception("导出失败,无法获取电梯编号");
                    }

                    String time = readBoardTime();
                    batchParameterBean.setBoardTime(time);

                    ValidityBean validityBean = readBoardDate();
                    batchParameterBean.setValidity(validityBean);

                    Map<String, String> displayFloor = readDisplayFloor();
                    batchParameterBean.setDisplayFloors(displayFloor);

                    Map<String, Integer> portX = readPortX();
                    batchParameterBean.setPortX(portX);

                    Map<String, Integer> portY = readPortY();
                    batchParameterBean.setPortY(portY);

                    List<ServerBean> lists = readServers();
                    batchParameterBean.setServers(lists);

                    Map<String, String> microAdjust = readMicroAdjust();
                    batchParameterBean.setMicroValues(microAdjust);
                    listener.onComplete();
                } catch (Exception e) {
                    e.printStackTrace();
                    listener.onComplete();
                    listener.onError(e.getMessage());
                    return;
                }
                LogModel.i(TAG, "end");
                listener.onSuccess(true, batchParameterBean);
            }
        }.start();
    }

    /**
     * Writes a caller-supplied bean. A null parameter table, validity, or a null or empty number
     * is skipped, while a null display, port, server or adjustment group throws and ends the
     * import.
     */
    public void startImport(BatchParameterBean batchParameterBean) {
        new Thread() {
            @Override
            public void run() {
                super.run();
                listener.start(false);
                try {
                    listener.onMessage("正在获取参数表");

                    Map<String, Integer> parameter = batchParameterBean.getParameter();
                    writeFParameter(parameter);

                    String boardNO = batchParameterBean.getElevatorNo();
                    writeBoardNo(boardNO);

                    // The board clock is set to the phone's current time, not to the board time
                    // stored in the bean.
                    String time = ToastUtils.parseTime(System.currentTimeMillis());
                    writeBoardTime(time);

                    ValidityBean validityBean = batchParameterBean.getValidity();
                    writeBoardValidity(validityBean);

                    Map<String, String> displayFloor = batchParameterBean.getDisplayFloors();
                    writeDisplay(displayFloor);

                    Map<String, Integer> portX = batchParameterBean.getPortX();
                    writePortX(portX);

                    Map<String, Integer> portY = batchParameterBean.getPortY();
                    writePortY(portY);

                    List<ServerBean> servers = batchParameterBean.getServers();
                    writeServer(servers);

                    Map<String, String> microAdjust = batchParameterBean.getMicroValues();
                    writeMiCro(microAdjust);
                    listener.onComplete();
                } catch (Exception e) {
                    e.printStackTrace();
                    listener.onComplete();
                    listener.onError(e.getMessage());
                    return;
                }
                // onSuccess gets false and no bean, which marks an import.
                listener.onSuccess(false, null);
            }
        }.start();
    }


    /**
     * Runs the same write sequence as the bean overload, but first fetches the bean from the
     * server for the given board number. A failed fetch ends the run through onError.
     */
    public void startImport(final String boardNO) {
        new Thread() {
            @Override
            public void run() {
                super.run();
                listener.start(false);
                try {
                    listener.onMessage("正在获取参数表");
                    BatchParameterBean batchParameterBean = readParameter(boardNO);

                    Map<String, Integer> parameter = batchParameterBean.getParameter();
                    writeFParameter(parameter);

                    // This local shadows the parameter, so the number written to the board is the
                    // one in the fetched bean, not the one used for the lookup.
                    String boardNO = batchParameterBean.getElevatorNo();
                    writeBoardNo(boardNO);

                    String time = ToastUtils.parseTime(System.currentTimeMillis());
                    writeBoardTime(time);

                    ValidityBean validityBean = batchParameterBean.getValidity();
                    writeBoardValidity(validityBean);

                    Map<String, String> displayFloor = batchParameterBean.getDisplayFloors();
                    writeDisplay(displayFloor);

                    Map<String, Integer> portX = batchParameterBean.getPortX();
                    writePortX(portX);

                    Map<String, Integer> portY = batchParameterBean.getPortY();
                    writePortY(portY);

                    List<ServerBean> servers = batchParameterBean.getServers();
                    writeServer(servers);

                    Map<String, String> microAdjust = batchParameterBean.getMicroValues();
                    writeMiCro(microAdjust);
                    listener.onComplete();
                } catch (Exception e) {
                    e.printStackTrace();
                    listener.onComplete();
                    listener.onError(e.getMessage());
                    return;
                }
                listener.onSuccess(false, null);
            }
        }.start();
    }

    /**
     * Reads the board's own number first, then imports with it, or asks the user for one in a
     * dialog if none is found. Either way the import itself runs on a second thread started by
     * startImport(String), which calls listener.start(false) a second time.
     */
    public void startImport() {
        new Thread() {
            @Override
            public void run() {
                super.run();
                listener.start(false);
                try {
                    String boardNO = readBordNo();
                    // isEmpty covers both a missing reply (null) and a number that was only spaces
                    // before trimming.
                    if (TextUtils.isEmpty(boardNO)) {
                        // The dialog must be built on the UI thread. This worker thread ends right
                        // after posting it, and the import goes on only from the confirm action.
                        activity.runOnUiThread(() -> {
                            QMUIDialog.EditTextDialogBuilder builder = new QMUIDialog.EditTextDialogBuilder(activity);
                            builder.setTitle("请输入电梯编号")
                                    .setPlaceholder("请输入8位电梯编号")
                                    .addAction("取消", (dialog, index) -> {
                                        dialog.dismiss();
                                        // Cancel ends the run with onComplete alone, with neither
                                        // onError nor onSuccess.
                                        listener.onComplete();
                                    })
                                    .addAction("确定", (dialog, index) -> {
                                        // The text is passed on trimmed but otherwise as typed,
                                        // with no check against the eight digits the placeholder
                                        // asks for.
                                        String number = builder.getEditText().getText().toString().trim();
                                        startImport(number);
                                        dialog.dismiss();
                                    }).create().show();
                        });
                    } else {
                        startImport(boardNO);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    listener.onComplete();
                    listener.onError(e.getMessage());
                }
            }
        }.start();
    }

    /**
     * 登入
     */
    public void login(boolean je) {
        // With je false, the login is skipped while the last successful one is less than 3,000,000
        // ms (50 minutes) old. The default of 1 makes the first check always log in, and je true
        // always sends the frame.
        if (!je) {
            long time = (Long) SPTool.get(activity, "login_time", 1L);

            long l = System.currentTimeMillis() - time;
            if (l < 3000000L) {
                return;
            }
        }
        // The time is stored whenever the board replies at all. The reply's content is not
        // checked, so any answer restarts the 50-minute window.
        String s = Protocol.packageFrame("C1" + Protocol.swapStr("1234"));
        byte[] bytes = write(s);
        if (bytes != null) {
            SPTool.put(activity, "login_time", System.currentTimeMillis());
        }
    }


    /**
     * 导出电梯编号
     */
    public synchronized String readBordNo() {
        // Returns null when three attempts get no reply. A reply shorter than 13 bytes makes
        // substring throw instead.
        String s = Protocol.packageFrame("AU");
        byte[] bytes = write(s);
        if (bytes != null) {
            // ISO-8859-1 maps each byte to exactly one char, so string offsets match byte offsets.
            String s1 = new String(bytes, StandardCharsets.ISO_8859_1);
            // Offsets 5–12 hold the number, kept whole: an import writes it back with F1.
            s1 = s1.substring(5, 13).trim();
            return s1;
        }
        return null;
    }


    /**
     * 写入电梯编号
     */
    private synchronized void writeBoardNo(String boardNO) throws Exception {
        // A null or empty number is skipped, so importing a bean without one leaves the board's
        // number unchanged.
        if (TextUtils.isEmpty(boardNO)) {
            return;
        }
        listener.onMessage("正在导入电梯编号");
        String s = Protocol.packageFrame("F1" + boardNO);
        byte[] bytes = write(s);
        // Byte 5 is 'F' when the board accepts a write frame. Any other value, or no reply after
        // three tries, fails the import.
        if (bytes == null || bytes[5] != 'F') {
            throw new Exception("导入电梯编号失败！");
        }
    }


    /**
     * 写入主板时间
     */
    private synchronized void writeBoardTime(String time) throws Exception {
        listener.onMessage("正在导入主板时间");
        // The string from ToastUtils.parseTime is passed to parseTimeStr with the pattern
        // yyMMddHHmmss, the same twelve-character layout readBoardTime gets back from A9.
        String s = Protocol.packageFrame("F9" + ToastUtils.parseTimeStr(time, "yyMMddHHmmss"));
        byte[] bytes = write(s);
        if (bytes == null || bytes[5] != 'F') {
            throw new Exception("导入主板时间失败！");
        }
    }

    /**
     * 导出主板时间
     */
    private synchronized String readBoardTime() throws Exception {
        listener.onMessage("正在导出主板时间");
        String s = Protocol.packageFrame("A9");
        byte[] bytes = write(s);
        if (bytes == null) {
            throw new Exception("无法读取主板时间");
        }
        // The 12 characters at offsets 5 to 16 are yyMMddHHmmss, which constructStr turns into
        // 20yy-MM-dd HH:mm:ss. A reply shorter than 17 bytes makes arraycopy throw.
        byte[] dd = new byte[12];
        System.arraycopy(bytes, 5, dd, 0, 12);
        String boardTime = constructStr(new String(dd));
        return boardTime;
    }


    /**
     * 导出主板有效期
     */
    private synchronized ValidityBean readBoardDate() throws Exception {
        listener.onMessage("正在导出主板有效期");
        ValidityBean bean = new ValidityBean();
        String s1 = Protocol.packageFrame("AE1");
        byte[] bytes1 = write(s1);
        if (bytes1 == null) {
            throw new Exception("导出失败,无法获取主板有效期是否开通。");
        }
        // Byte 6 is '1' when the validity feature is switched on. Any other value reads as off.
        bean.setOpen(bytes1[6] == '1');

        String s = Protocol.packageFrame("AE0");

        // This request bypasses write, so it is sent once rather than up to three times, with the
        // same 500 ms timeout.
        byte[] bytes = activity.getBtService().writeSync(s.getBytes(StandardCharsets.ISO_8859_1), 500);
        if (bytes == null) {
            throw new Exception("导出失败,无法获取主板有效期。");
        }
        // Decoded with the platform default charset. Offsets 6 to 11 and 12 to 17 hold the start
        // and end as yyMMdd, which constructStr turns into 20yy-MM-dd.
        String s2 = new String(bytes);
        String d1 = s2.substring(6, 12);
        String d2 = s2.substring(12, 18);
        bean.setStartTime(constructStr(d1));
        bean.setEndTime(constructStr(d2));
        return bean;
    }


    /**
     * 导入主板有效期
     */
    private synchronized void writeBoardValidity(ValidityBean validityBean) throws Exception {
        // A bean without validity leaves both the switch and the dates unchanged on the board.
        if (validityBean == null) {
            return;
        }
        listener.onMessage("正在导入主板有效期");
        // Two frames are sent: FE1 with '1' or '0' for the switch, then FE0 with the start and end
        // as yyMMdd each. If the first fails, the dates are never sent.
        String s = Protocol.packageFrame("FE1" + (validityBean.isOpen() ? "1" : "0"));
        byte[] bytes = write(s);
        if (bytes == null || bytes[5] != 'F') {
            throw new Exception("导入主板有效期开通功能失败");
        }
        s = Protocol.packageFrame("FE0" + ToastUtils.parseTimeStr(validityBean.getStartTime(), "yyMMdd") + ToastUtils.parseTimeStr(validityBean.getEndTime(), "yyMMdd"));
        bytes = write(s);
        if (bytes == null || bytes[5] != 'F') {
            throw new Exception("导入主板有效期功能失败");
        }
    }


    /**
     * 导出电梯表F参数
     */
    private synchronized Map<String, Integer> exportParam() throws Exception {
        // Insertion order is kept, so an import of this map writes F0 to F349 and then M0 to M6,
        // in the order they were read.
        Map<String, Integer> params = new LinkedHashMap<>();
        // There are 357 reads in all: i below 350 is named F0 to F349, and 350 to 356 are named M0
        // to M6. For example, i = 353 becomes key M3, which readParameter fetches as F319.
        for (int i = 0; i <= 356; i++) {
            Integer integer = readParameter(i);
            String s = null;
            if (i < 350) {
                s = "F" + i;
            } else {
                s = "M" + (i - 350);
            }
            listener.onMessage("正在导出F参数:" + s);
            params.put(s, integer);
            // Called after every read so that a session older than 50 minutes is renewed during
            // this long loop. Most calls return at once.
            login(false);
        }
        return params;
    }

    /**
     * 从服务器获取参数表
     */
    private synchronized BatchParameterBean readParameter(String liftId) throws Exception {
        // Makes a blocking Retrofit call, which is why it runs only on the worker thread.
        Request request = new Request();
        request.put("liftId", liftId);
        // A null response body raises a NullPointerException here, which reaches onError like any
        // other failure.
        Map data = (Map) ((ResultYd) new BaseModel().getRetrofit(com.garrilin.smart.app.MyApplication.baseUrl)
                .create(Api.class).getParameter(request).execute().body()).getData();
        if (data == null) {
            throw new Exception("获取参数表失败");
        }
        BatchParameterBean bean = new BatchParameterBean();
        bean.parseMap(data);
        return bean;
    }

    /**
     * 导入电梯表F参数
     */
    private synchronized void writeFParameter(Map<String, Integer> batch) throws Exception {
        // A null table is skipped, leaving every board parameter unchanged.
        if (batch == null) {
            return;
        }
        Set<Map.Entry<String, Integer>> entries = batch.entrySet();
        // Entries are written in the map's iteration order. For a map made by export this starts
        // with F0, which forces a login in write.
        for (Map.Entry<String, Integer> entry : entries) {
            String key = entry.getKey();
            Integer value = entry.getValue();
            write(key, value);
        }
    }

    /**
     * 写电梯表F参数
     *
     * @param param  F参数
     * @param target 目标参数值
     */
    private synchronized boolean write(String param, Integer target) throws Exception {
        listener.onMessage("正在导入F参数：" + param);
        // The number is the key's text after its first letter. M keys are shifted by 350, so M3
        // becomes 353, matching the numbering in exportParam.
        int F = Integer.parseInt(param.substring(1));
        if (param.startsWith("M")) {
            F += 350;
        }
        // Only F0 forces a login. Later keys log in again only once 50 minutes have passed.
        login(F == 0);
        String target_hex = Protocol.decimalToAscii(target, 4);
        // Numbers 353 to 356 map to 319 to 322, the same remap readParameter applies, so M3 to M6
        // are written to the place they were read from.
        if (F >= 353 && F <= 356) {
            F = F - 34;
        }
        String F_hex = Protocol.decimalToAscii(F, 4);
        // The frame puts the first two characters of the parameter number before the
        // four-character value and the last two after it.
        String s = Protocol.packageFrame("F5" + F_hex.substring(0, 2) + target_hex + F_hex.substring(2, 4));
        byte[] bytes = null;
        // Up to three tries, each with a 300 ms timeout. A reply whose byte 5 is '0' triggers a
        // forced login and another try, and any other reply ends the loop.
        for (int i = 0; i < 3; i++) {
            bytes = activity.getBtService().writeSync(s.getBytes(StandardCharsets.ISO_8859_1), 300);
            if (bytes != null) {
                if (bytes[5] == '0') {
                    login(true);
                    continue;
                }
                break;
            }
        }

        // If every try got '0', bytes still holds that last reply, so this check fails as well.
        if (bytes == null || bytes[5] != 'F') {
            throw new Exception("参数：" + param + "导入失败");
        }
        return true;
    }

    /**
     * 读电梯表F参数
     *
     * @param F F参数
     */
    private synchronized Integer readParameter(int F) throws Exception {
        // Numbers 353 to 356 are read from 319 to 322. Every other number is sent unchanged.
        if (F >= 353 && F <= 356) {
            F = F - 34;
        }
        String F_hex = Protocol.decimalToAscii(F, 4);
        String s = Protocol.packageFrame("A5" + F_hex);
        byte[] bytes = write(s);
        if (bytes == null) {
            // The message shows the number after the 353 to 356 remap.
            throw new Exception("导出失败，无法读取F" + F);
        }
        // Offsets 7 to 10 hold four value characters, which swapStr reorders before the hex parse.
        // A non-hex value throws NumberFormatException and ends the export.
        String value_ascii = new String(bytes, StandardCharsets.ISO_8859_1).substring(7, 11);
        String swap_hex = Protocol.swapStr(value_ascii.trim());
        Integer value_int = Integer.parseInt(swap_hex, 16);
        return value_int;
    }

    /**
     * 导出主板端口输入重定义
     */
    private synchronized Map<String, Integer> readPortX() throws Exception {

        Map<String, Integer> map = new LinkedHashMap<>();
        listener.onMessage("正在导出输入端口重定义");

        byte[] bytes = write(Protocol.packageFrame("AH"));
        if (bytes == null) {
            throw new Exception("导出失败，无法获取输入端口重定义");
        }
        // The 5 bytes before offset 5 and the last 3 bytes are dropped. The loop skips the first
        // two kept characters, and each following group of four holds a two-character hex port and
        // a two-character hex value. For example, a 22-byte reply gives tempLen 14 and pairs at 2,
        // 6 and 10. If tempLen is not 2 plus a multiple of 4, the last arraycopy throws.
        int tempLen = bytes.length - 8;
        byte[] copyData = new byte[tempLen];
        System.arraycopy(bytes, 5, copyData, 0, tempLen);
        for (int i = 2; i < copyData.length; i += 4) {
            byte[] XX = new byte[2];
            byte[] YY = new byte[2];

            System.arraycopy(copyData, i, XX, 0, XX.length);
            System.arraycopy(copyData, i + 2, YY, 0, XX.length);

            int x = Integer.parseInt(new String(XX), 16);
            int y = Integer.parseInt(new String(YY), 16);

            // A repeated port number overwrites the earlier entry.
            map.put("X" + x, y);
        }

        return map;
    }

    /**
     * 写入主板端口输入重定义
     */
    private synchronized void writePortX(Map<String, Integer> port) throws Exception {
        // Builds FH, then a two-character entry count, then each entry's port number and value,
        // two characters each, in map order.
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("FH");
        String size = Protocol.decimalToAscii(port.size(), 2);
        stringBuilder.append(size);
        Set<Map.Entry<String, Integer>> entries = port.entrySet();
        for (Map.Entry<String, Integer> entry : entries) {
            // The key X12 becomes 12. A null map or a non-numeric key throws and ends the import.
            String key = entry.getKey().replaceAll("X", "").trim();
            int i = Integer.parseInt(key);
            Integer value = entry.getValue();

            String hex_x = Protocol.decimalToAscii(i, 2);
            String hex_y = Protocol.decimalToAscii(value, 2);
            stringBuilder.append(hex_x);
            stringBuilder.append(hex_y);
        }

        byte[] bytes = write(Protocol.packageFrame(stringBuilder.toString()));
        if (bytes == null || bytes[5] != 'F') {
            throw new Exception("导入主板输入重定义失败");
        }
    }

    /**
     * 导出主板端口输出重定义
     */
    private synchronized Map<String, Integer> readPortY() throws Exception {

        Map<String, Integer> map = new LinkedHashMap<>();
        listener.onMessage("正在导出输出端口重定义值");

        // Uses the same layout and offsets as readPortX, with AI as the request and Y as the key
        // prefix.
        byte[] bytes = write(Protocol.packageFrame("AI"));
        if (bytes == null) {
            throw new Exception("导出失败，无法获取输出端口重定义");
        }
        int tempLen = bytes.length - 8;
        byte[] copyData = new byte[tempLen];
        System.arraycopy(bytes, 5, copyData, 0, tempLen);

        for (int i = 2; i < copyData.length; i += 4) {
            byte[] XX = new byte[2];
            byte[] YY = new byte[2];

            System.arraycopy(copyData, i, XX, 0, XX.length);
            System.arraycopy(copyData, i + 2, YY, 0, XX.length);

            int x = Integer.parseInt(new String(XX), 16);
            int y = Integer.parseInt(new String(YY), 16);

            map.put("Y" + x, y);
        }

        return map;
    }

    /**
     * 写入主板端口输出重定义
     */
    private synchronized void writePortY(Map<String, Integer> port) throws Exception {
        StringBuilder stringBuilder = new StringBuilder();
        // Uses the same layout as writePortX, with FI as the command and Y keys.
        stringBuilder.append("FI");
        String size = Protocol.decimalToAscii(port.size(), 2);
        stringBuilder.append(size);
        Set<Map.Entry<String, Integer>> entries = port.entrySet();
        for (Map.Entry<String, Integer> entry : entries) {
            String key = entry.getKey().replaceAll("Y", "").trim();
            int i = Integer.parseInt(key);
            Integer value = entry.getValue();

            String hex_x = Protocol.decimalToAscii(i, 2);
            String hex_y = Protocol.decimalToAscii(value, 2);
            stringBuilder.append(hex_x);
            stringBuilder.append(hex_y);
        }

        byte[] bytes = write(Protocol.packageFrame(stringBuilder.toString()));
        if (bytes == null || bytes[5] != 'F') {
            throw new Exception("导入主板输出重定义失败");
        }
    }

    /**
     * 导入时间段服务层
     */
    private synchronized void writeServer(List<ServerBean> servers) throws Exception {
        // Writes each slot in list order. A null list throws and ends the import.
        for (ServerBean serverBean : servers) {
            writeServer(serverBean);
        }
    }

    /**
     * 导出时间段服务层
     */
    private synchronized List<ServerBean> readServers() throws Exception {
        List<ServerBean> list = new ArrayList<>();
        // Reads the fixed 64 slots, indices 0 to 63, named Service1 to Service64.
        for (int i = 0; i < 64; i++) {
            ServerBean serverBean = readServer(i);
            list.add(serverBean);
        }
        return list;
    }

    /**
     * 导出从 start 开始的 count 个时间段服务层
     */
    private synchronized List<ServerBean> readServers(int count, int start) throws Exception {
        List<ServerBean> list = new ArrayList<>();
        // Reads indices start to start+count-1. For example, count 4 with start 8 gives Service9
        // to Service12.
        for (int i = start; i < count + start; i++) {
            ServerBean serverBean = readServer(i);
            list.add(serverBean);
        }
        return list;
    }

    /**
     * 写入时间段服务层
     */
    private synchronized void writeServer(ServerBean serverBean) throws Exception {
        listener.onMessage("正在导入时间段服务层：" + serverBean.getFloor());
        // Service5 becomes index 4, because the board counts from 0 while the names count from 1.
        int service = Integer.parseInt(serverBean.getFloor().replace("Service", "").trim()) - 1;
        // The HH:mm times become four-digit HHmm strings for getTimeHex.
        String startTime = ToastUtils.parseTimeStr(serverBean.getStartTime(), "HHmm", "HH:mm");
        String endTime = ToastUtils.parseTimeStr(serverBean.getEndTime(), "HHmm", "HH:mm");

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("FC");
        stringBuilder.append(Protocol.decimalToAscii(service, 2));
        stringBuilder.append(getTimeHex(startTime));
        stringBuilder.append(getTimeHex(endTime));
        byte[] bytes2 = write(Protocol.packageFrame(stringBuilder.toString()));
        if (bytes2 == null || bytes2[5] != 'F') {
            throw new Exception("导入" + serverBean.getFloor() + "时间段服务层失败！");
        }
    }

    /**
     * 导出时间段服务层
     */
    private synchronized ServerBean readServer(int fi) throws Exception {
        listener.onMessage("正在导出时间段服务层:" + (fi + 1) + "F");
        String s = Protocol.decimalToAscii(fi, 2);
        String s1 = Protocol.packageFrame("AC" + s);

        byte[] bytes = write(s1);
        if (bytes == null) {
            throw new Exception("导出失败，无法获取时间段服务器：" + (fi + 1) + "F");
        }
        byte[] dd = new byte[2];
        System.arraycopy(bytes, 5, dd, 0, dd.length);
        String num = new String(dd);
        // The result is discarded. The call's only effect is to throw when the echoed index is not
        // hex.
        Integer.parseInt(num, 16);

        byte[] dd1 = new byte[4];
        // The start time is at offsets 7–10 and the end time at 11–14, each the hex of the decimal
        // HHmm that writeServer sends.
        System.arraycopy(bytes, 7, dd1, 0, dd1.length);
        // %04d restores the leading zero that the number loses, so 33E parses to 830 and becomes
        // 0830. A reply shorter than 15 bytes makes arraycopy throw.
        String time01 = String.format("%04d", Integer.parseInt(new String(dd1), 16));

        String startTime = ToastUtils.parseTimeStr(time01, "HH:mm", "HHmm");

        byte[] dd2 = new byte[4];
        System.arraycopy(bytes, 11, dd2, 0, dd2.length);
        String time02 = String.format("%04d", Integer.parseInt(new String(dd2), 16));

        String endTime = ToastUtils.parseTimeStr(time02, "HH:mm", "HHmm");

        // The name uses the 1-based number, which writeServer strips and decrements.
        return new ServerBean("Service" + (fi + 1), startTime, endTime);
    }

    /**
     * Reads HHmm as a decimal number and writes it as uppercase hex. For example, 0830 gives 830,
     * then 33E, which Protocol.addSymbol pads with '0' to four characters. A non-numeric time
     * throws NumberFormatException.
     */
    private String getTimeHex(String time) {
        String s1 = Integer.toHexString(Integer.parseInt(time)).toUpperCase();

        s1 = Protocol.addSymbol(s1, "0", 4);
        return s1;
    }

    /**
     * 导出楼层显示
     */
    private synchronized Map<String, String> readDisplayFloor() throws Exception {
        listener.onMessage("正在导出楼层显示");
        Map<String, String> dd = new LinkedHashMap<>();
        // Reads floors 0 to 63 as DisPlay1 to DisPlay64. Any floor that cannot be read throws and
        // ends the export.
        for (int i = 0; i < 64; i++) {
            String display = readDisplay(i);
            dd.put("DisPlay" + (i + 1), display);
        }
        return dd;
    }

    /**
     * 导出从 start 开始的 count 个楼层显示
     */
    private synchronized Map<String, String> readDisplayFloor(int count, Integer start) throws Exception {
        listener.onMessage("正在导出楼层显示");
        Map<String, String> dd = new LinkedHashMap<>();
        // Reads indices start to start+count-1 with the same 1-based keys. A null start throws
        // when unboxed.
        for (int i = start; i < start + count; i++) {
            String display = readDisplay(i);
            dd.put("DisPlay" + (i + 1), display);
        }
        return dd;
    }

    private synchronized void writeDisplay(Map<String, String> dd) throws Exception {
        // Writes entries in map order. A null map throws.
        Set<Map.Entry<String, String>> entries = dd.entrySet();
        for (Map.Entry<String, String> entry : entries) {
            writeDisplay(entry.getKey(), entry.getValue());
        }
    }

    private synchronized String readDisplay(int fi) throws Exception {
        listener.onMessage("正在导出楼层显示:" + (fi + 1) + "F");
        String s = Protocol.decimalToAscii(fi, 2);
        String s1 = Protocol.packageFrame("AW" + s);
        byte[] bytes = write(s1);
        if (bytes != null) {
            byte[] dd = new byte[2];
            System.arraycopy(bytes, 5, dd, 0, 2);
            String num = new String(dd);
            int fii = Integer.parseInt(num, 16);
            // The reply echoes the requested index in hex at offsets 5 and 6. A mismatch, like no
            // reply, falls through to the exception.
            if (fii == fi) {
                byte[] dd1 = new byte[3];
                // The three display characters at offsets 7 to 9 are decoded with the platform
                // default charset and are not trimmed.
                System.arraycopy(bytes, 5 + 2, dd1, 0, 3);

                return new String(dd1);
            }
        }
        throw new Exception("导出失败，无法获取" + (fi + 1) + "F楼层显示");
    }

    private synchronized void writeDisplay(String key, String value) throws Exception {
        listener.onMessage("正在导入楼层显示：" + key);
        // DisPlay3 becomes 3, which is sent as index 2.
        int floor = Integer.parseInt(key.replaceAll("DisPlay", "").trim());

        value = value.trim();

        String hex = Protocol.decimalToAscii(floor - 1, 2);
        // The trimmed text is padded with spaces to three characters by Protocol.addSymbol, the
        // width that readDisplay reads back.
        String ss = Protocol.addSymbol(value, " ", 3);

        String s = Protocol.packageFrame("FW" + hex + ss);
        byte[] bytes = write(s);
        if (bytes == null || bytes[5] != 'F') {
            throw new Exception("导入" + floor + "F楼层显示失败！");
        }
    }

    /**
     * 导入平层微调
     */
    private synchronized void writeMiCro(Map<String, String> dd) throws Exception {
        // Writes entries in map order. Each floor takes two frames, so a failure on the second
        // leaves the first direction already written.
        Set<Map.Entry<String, String>> entries = dd.entrySet();
        for (Map.Entry<String, String> entry : entries) {
            writeMiCro(entry.getKey(), entry.getValue());
        }
    }

    /**
     * 导出平层微调
     */
    private synchronized Map<String, String> readMicroAdjust() throws Exception {
        Map<String, String> list = new LinkedHashMap<>();
        // Reads floors 0 to 63 as Adjust1 to Adjust64.
        for (int i = 0; i < 64; i++) {
            String s = readMicro(i);
            list.put("Adjust" + (i + 1), s);
        }
        return list;
    }

    /**
     * 导出从 start 开始的 count 个平层微调
     */
    private synchronized Map<String, String> readMicroAdjust(int count, int start) throws Exception {
        Map<String, String> list = new LinkedHashMap<>();
        for (int i = start; i < count + start; i++) {
            String s = readMicro(i);
            list.put("Adjust" + (i + 1), s);
        }
        return list;
    }

    /**
     * 导入平层微调
     */
    private synchronized void writeMiCro(String key, String value) throws Exception {
        // A missing value fails the import rather than being skipped.
        if (value == null) {
            throw new Exception("导入平层微调失败：" + key);
        }
        listener.onMessage("正在导入平层微调：" + key);
        int floor = Integer.parseInt(key.replaceAll("Adjust", "").trim());
        floor = floor - 1;
        // split drops trailing empty strings, so "5|" gives one part and fails the length check.
        // "|5" gives two parts, and the empty first part counts as 0.
        String[] split = value.split("\\|");
        if (split.length != 2) {
            throw new Exception("导入平层微调失败：" + key);
        }
        // 设备中的值带 20 的偏移，与 readMicro 中减去的 20 对应
        int up = (split[1].isEmpty() ? 0 : Integer.parseInt(split[1])) + 20;
        String hex = Protocol.decimalToAscii(floor, 2);
        // The second field goes with FN1 and the first with FN0. For example, "3|-2" sends 18 with
        // FN1 and 23 with FN0, each as four characters.
        String s = Protocol.packageFrame("FN1" + hex + Protocol.decimalToAscii(up, 4));
        byte[] bytes = write(s);
        if (bytes == null || bytes[5] != 'F') {
            throw new Exception("导入平层微调失败：" + key);
        }

        int down = (split[0].isEmpty() ? 0 : Integer.parseInt(split[0])) + 20;
        hex = Protocol.decimalToAscii(floor, 2);
        s = Protocol.packageFrame("FN0" + hex + Protocol.decimalToAscii(down, 4));
        bytes = write(s);
        if (bytes == null || bytes[5] != 'F') {
            throw new Exception("导入平层微调失败：" + key);
        }
    }

    /**
     * 导出平层微调
     */
    private synchronized String readMicro(int fi) throws Exception {
        listener.onMessage("正在导出平层微调:" + (fi + 1) + "F");
        String s = Protocol.decimalToAscii(fi, 2);
        String s1 = Protocol.packageFrame("AN" + s);
        byte[] bytes = write(s1);
        // Checks the echoed index at offsets 5 and 6, as readDisplay does.
        if (bytes != null) {
            byte[] dd = new byte[2];
            System.arraycopy(bytes, 5, dd, 0, 2);
            String num = new String(dd);
            int fii = Integer.parseInt(num, 16);
            if (fii == fi) {
                byte[] dd1 = new byte[4];
                byte[] dd2 = new byte[4];
                // Offsets 7 to 10 and 11 to 14 hold two four-character values. asciiToDecimal
                // converts each one and 20 is subtracted, giving "first|second", the form
                // writeMiCro splits.
                System.arraycopy(bytes, 5 + 2, dd1, 0, 4);

                System.arraycopy(bytes, 7 + 4, dd2, 0, 4);
                return (Protocol.asciiToDecimal(new String(dd1)) - 20) + "|" + (Protocol.asciiToDecimal(new String(dd2)) - 20);
            }
        }
        throw new Exception("导出失败，无法获取平层微调：" + (fi + 1) + "F");
    }


    /**
     * Prefixes "20" and inserts separators: six characters yyMMdd become 20yy-MM-dd, and twelve
     * yyMMddHHmmss become 20yy-MM-dd HH:mm:ss. A shorter input throws inside the try, and the
     * exception is caught, so the text built so far is returned. For example, four characters give
     * "20", two characters, a dash, two characters and a dash.
     */
    private String constructStr(String time) {
        StringBuilder sb = new StringBuilder();
        sb.append("20");
        try {
            sb.append(time.substring(0, 2));
            sb.append("-");
            sb.append(time.substring(2, 4));
            sb.append("-");
            sb.append(time.substring(4, 6));

            if (time.length() > 6) {
                sb.append(" ");
                sb.append(time.substring(6, 8));
                sb.append(":");
                sb.append(time.substring(8, 10));
                sb.append(":");
                sb.append(time.substring(10, 12));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        String s = sb.toString();
        return s;
    }

    /**
     * Sends a frame with a 500 ms timeout up to three times and returns the first non-null reply,
     * or null after three misses. The reply's content is not checked here, so callers test byte 5
     * or read fixed offsets.
     */
    private byte[] write(String s) {
        byte[] bytes = null;
        for (int i = 0; i < 3; i++) {
            bytes = activity.getBtService().writeSync(s.getBytes(StandardCharsets.ISO_8859_1), 500);
            if (bytes != null) {
                break;
            }
        }
        return bytes;
    }


}
