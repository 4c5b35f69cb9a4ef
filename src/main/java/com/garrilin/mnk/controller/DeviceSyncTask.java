/*
 * Runs one connected control board through a fixed chain of requests: version check, handshake,
 * elevator-number read, queued write and read tasks, fault records, per-floor fault counts, fault
 * clearing, statistics, a 40-byte serial read, and finally the user-level authority release. Each
 * step starts from a callback of the step before, so the chain sends one request at a time, and
 * stages that loop recurse with the next index. Results collect in the instance lists and the
 * shared DeviceInfo and are saved through DataAccess when their stage ends, while the TaskListener
 * hears each stage and each failure. begin() resets the lists and starts the chain; on success a
 * timer repeats the user handshake until cancelAuthRefresh().
 */
package com.garrilin.mnk.controller;

import app.bluetooth.BluetoothConnection;
import com.blankj.utilcode.util.ConvertUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.ObjectUtils;
import com.blankj.utilcode.util.StringUtils;
import com.garrilin.mnk.constants.AuthType;
import com.garrilin.mnk.constants.DebugErrors;
import com.garrilin.mnk.constants.TaskStep;
import com.garrilin.mnk.model.database.FaultCount;
import com.garrilin.mnk.model.database.FaultInfo;
import com.garrilin.mnk.model.database.ReadTask;
import com.garrilin.mnk.model.database.ReadTaskLog;
import com.garrilin.mnk.model.database.StatisticalData;
import com.garrilin.mnk.model.database.User;
import com.garrilin.mnk.model.database.WriteTask;
import com.garrilin.mnk.tools.AppContext;
import com.garrilin.mnk.tools.ByteUtils;
import com.garrilin.mnk.tools.DateUtils;
import com.garrilin.mnk.tools.FaultInfoParser;

import data.local.DataAccess;

import frame.FrameWriter;
import frame.RestoreCallback;
import frame.WriteCallback;
import protocol.Frame;
import protocol.FrameReader;
import protocol.RequestCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * performHandshake, readVersionInfo, readManufacturerCode and requestAuthChallenge are not defined
 * here and come from ConnectionController.
 */
public class DeviceSyncTask extends ConnectionController {

    /**事件执行器*/
    public interface TaskListener{
        /**
         * Called as each stage starts; the read and write task stages announce themselves only at
         * index 0.
         */
        void onStep(TaskStep step);
        /**
         * Every path that calls this stops there: the reporting callback never starts a further
         * step.
         */
        void onDebugError(DebugErrors errors,String info);
        /**
         * Receives the same DeviceInfo instance that begin() returned, after user authority is
         * released and the refresh timer is scheduled.
         */
        void onDone(DeviceInfo deviceInfo);
    }

    /**设备基本信息*/
    public static class DeviceInfo{
        /**
         * Set from the manufacturer-code read and stamped on every saved row and on the task
         * lookups.
         */
        public String elevatorNo = "";
        /**
         * Only 373 lets the chain continue past the version check.
         */
        public int boardType = 0;
        public String softVersion = "";
        /**
         * Filled in by readSerial with the bytes of each word swapped.
         */
        public byte[] eid;
    }

    /**权限解除成功的回调*/
    private interface ReleaseCallback{
        /**
         * Invoked only when the handshake succeeds; errors and timeouts go to the listener
         * instead.
         */
        void onReleased();
    }

    /**************************私有成员****************************/
    private final BluetoothConnection connection;
    private final DataAccess repository;
    private final DeviceInfo deviceInfo;
    private final TaskListener listener;
    private final User user;
    /**
     * Reloaded for the current elevator in startTasks and may be null or empty, which is why every
     * use checks ObjectUtils.isEmpty.
     */
    private List<WriteTask> writeTasks;
    private List<ReadTask> readTasks;
    /**
     * Non-null exactly while a refresh is scheduled, which stops a second timer from being
     * created.
     */
    private Timer refreshTimer;

    /**
     * These three lists accumulate across recursive calls, are saved when their stage ends and are
     * cleared by begin().
     */
    private final List<ReadTaskLog> readTaskLogs = new ArrayList<>();
    private final List<FaultInfo> faultRecords = new ArrayList<>();
    private final List<FaultCount> faultCounts = new ArrayList<>();

    DeviceSyncTask(AppContext context,TaskListener listener){
        // The same context.database object serves as the superclass connection and as the
        // connection used for the direct sends here.
        super(context.database);
        this.connection = context.database;
        this.repository = context.dataStore;
        this.deviceInfo = new DeviceInfo();
        this.listener = listener;
        this.user = context.currentUser;
    }

    /**清除故障*/
    private void cleanFaults(){
        listener.onStep(TaskStep.CleanFault);

        // 0x9A10 is just below the fault-count block that starts at 0x9A11, and the command value
        // is 1.
        int address = 0x9A10;
        Frame request = Frame.ofCommand(address,0x0001);
        connection.send(request.toBytes(), new RequestCallback() {
            @Override
            public void onResponse(Frame response) {

            }
            @Override
            public void onTimeout() {
                LogUtils.e("清除故障次数响应超时");
            }

            @Override
            public void onError(int errorCode) {
                String msg = StringUtils.format("清除故障次数错误码：%d", errorCode);
                LogUtils.e(msg);
            }

            // Statistics start from onComplete rather than onResponse, and timeout or error only
            // log, so a failed clear is never reported to the listener.
            @Override
            public void onComplete() {
                startStatistics();
            }
        });
    }

    /**解除用户级权限*/
    private void releaseAuth(AuthType level,ReleaseCallback callback){
        performHandshake(level, new AuthCallback() {
            @Override
            public void onSuccess() {
                callback.onReleased();
            }

            @Override
            public void onError(int errorCode) {
                // The level shown in the message is getType()-1.
                String msg = StringUtils.format("解除[%d]级权限错误码：%d",level.getType()-1,errorCode);
                listener.onDebugError(DebugErrors.ReleaseAuth,msg);
            }

            @Override
            public void onTimeout() {
                String msg = StringUtils.format("解除[%d]级权限响应超时",level.getType()-1);
                listener.onDebugError(DebugErrors.ReleaseAuth,msg);
            }
        });
    }

    /**获取统计数据*/
    private void startStatistics(){
        // One StatisticalData object passes down readEid, readRunningTime and readTotalDistance,
        // each filling its field, and is then saved.
        listener.onStep(TaskStep.StatisticalData);
        StatisticalData statistical = new StatisticalData();
        statistical.setUser(user.getUser());
        statistical.setMfgNo(deviceInfo.elevatorNo);
        statistical.setReadDate(DateUtils.getNowDateString());
        readEid(statistical);
    }

    /**
     * 读取各楼层故障次数
     * 从地址39441开始，每次最多读取20个
     * @param who 起始下标
     */
    private void readFaultCounts(int who){
        // 0x9A74-0x9A11 is 99 words, one per floor, so index 99 means every floor has been read.
        if (who>=99){
            if (!faultCounts.isEmpty()) {
                repository.saveAllOperations(faultCounts);
            }
            cleanFaults();
            return;
        }

        int address = 0x9A11 + who;
        // Example: who=0 reads 20 words at 0x9A11, and so on in steps of 20 up to who=80, which
        // reads at 0x9A61; 0x9A74-0x9A61 caps that read at 19 words, so next becomes 99.
        int count = Math.min(20,0x9A74 - address );//每次最多读取20个
        int next = who + count;

        Frame request = Frame.ofRead(address, count);
        connection.send(request.toBytes(), new RequestCallback() {
            @Override
            public void onResponse(Frame response) {
                byte[] bytes = FrameReader.readData(response);
                int size = bytes.length / 2;
                for (int i = 0; i < size; i++) {
                    // Word i holds the count for floor who+i+1, and floors with a zero count get
                    // no row.
                    int floor = who + i + 1;
                    int times =  ByteUtils.readUnsignedShort(bytes,i);
                    if (times>0){
                        FaultCount fault = new FaultCount(user.getUser(),deviceInfo.elevatorNo,floor,times, DateUtils.getNowDateString());
                        faultCounts.add(fault);
                    }
                }
                // Recursion happens only from onResponse, so a timeout or error ends the chain
                // after it is reported.
                readFaultCounts(next);
            }
            @Override
            public void onTimeout() {
                String msg = StringUtils.format("获取故障次数[%s]响应超时",ConvertUtils.int2HexString(address));
                listener.onDebugError(DebugErrors.ReadFaultCount,msg);
            }
            @Override
            public void onError(int errorCode) {
                String msg = StringUtils.format("获取故障次数[%s]错误码：%d",ConvertUtils.int2HexString(address),errorCode);
                listener.onDebugError(DebugErrors.ReadFaultCount,msg);
            }
        });
    }

    /**
     * 读取各楼层的故障
     * 读取10次：起始地址E000/E100/E200/E300/E400/E500/E600/E700/E800/E900
     * @param who 起始下标
     */
    private void readFaultRecords(int who){
        // Ten blocks are read, and then the parsed records are saved and the per-floor counts
        // begin.
        if (who>=10){
            if (!faultRecords.isEmpty()) {
                repository.saveAll(faultRecords);
            }
            readFaultCounts(0);
            return;
        }

        // The index is spliced into a string that is parsed as hex: who=3 gives "E300", which is
        // 0xE300.
        String addressStr = StringUtils.format("E%d00",who);
        int address = ConvertUtils.hexString2Int(addressStr);

        // Each block is 19 words, and each response becomes one FaultInfo.
        Frame request = Frame.ofRead(address,19);
        connection.send(request.toBytes(), new RequestCallback() {
            @Override
            public void onResponse(Frame response) {
                FaultInfo fault = FaultInfoParser
                        .parseFaultInfo(response,user.getUser(),deviceInfo.elevatorNo);

                faultRecords.add(fault);
            }

            @Override
            public void onTimeout() {
                String msg = StringUtils.format("读取故障[%s]响应超时",addressStr);
                LogUtils.e(msg);
            }

            @Override
            public void onError(int errorCode) {
                String msg = StringUtils.format("读取故障[%s]错误码：%d",addressStr,errorCode);
                LogUtils.e(msg);
            }

            @Override
            public void onComplete() {
                // The next block starts from onComplete, so a timeout or error only logs and the
                // loop goes on.
                readFaultRecords(who+1);
            }
        });
    }

    /**读取故障*/
    private void readFaults(){
        listener.onStep(TaskStep.FaultInfo);
        readFaultRecords(0);
    }

    /**启动所有任务*/
    private void startTasks(){
        // Tasks are looked up by elevatorNo, so readElevatorNo must have set it first.
        writeTasks = repository.getWriteTasks(deviceInfo.elevatorNo);
        readTasks = repository.getReadTasks(deviceInfo.elevatorNo);
        // With no tasks at all, both the authority release and the authority restore are skipped
        // and fault reading starts directly.
        if (ObjectUtils.isEmpty(writeTasks) && ObjectUtils.isEmpty(readTasks)){
            LogUtils.d("没有读写任务，直接读取主控板故障");
            readFaults();
            return;
        }
        String wt = "写任务数："+(writeTasks!=null?writeTasks.size():0);
        String rt = "读任务数："+(readTasks!=null?readTasks.size():0);
        LogUtils.d(wt,rt);
        listener.onStep(TaskStep.ReleaseAuth);
        // Write tasks, and the read tasks that follow them, run only after the level-three release
        // succeeds.
        releaseAuth(AuthType.authThree, new ReleaseCallback() {
            @Override
            public void onReleased() {
                executeWriteTasks(0);//执行写任务
            }
        });
    }

    /**
     * 读取设备基本信息
     */
    private void readBasicData(){
        listener.onStep(TaskStep.BasicData);
        readVersionInfo(new VersionCallback() {
            @Override
            public void onSuccess(int cpu, int board, String version) {
                deviceInfo.softVersion = version;
                deviceInfo.boardType = board;

                if (deviceInfo.boardType != 373){
                    listener.onDebugError(DebugErrors.UnsupportedBoard,"");
                    return;
                }

                shakeHand();
            }

            @Override
            public void onError(int errorCode) {
                listener.onDebugError(DebugErrors.ElevNo,"错误码："+errorCode);
            }

            @Override
            public void onTimeout() {
                listener.onDebugError(DebugErrors.ElevNo,"响应超时");
            }
        });
    }

    /**
     * 读取电子便签
     * @param statistical 被填充的目标
     */
    private void readEid(StatisticalData statistical){
        // The hex string of the response data is stored as the Eid, and the running-time read
        // starts from onComplete.
        Frame request = Frame.ofWithParams(0x45,0x10,8);
        connection.send(request.toBytes(), new RequestCallback() {
            @Override
            public void onResponse(Frame response) {
                byte[] bytes = FrameReader.readData(response);
                String value = ConvertUtils.bytes2HexString(bytes);
                statistical.setEid(value);
            }

            @Override
            public void onTimeout() {
                String msg = "获取电子便签响应超时";
                LogUtils.e(msg);
            }

            @Override
            public void onError(int errorCode) {
                String msg = StringUtils.format("获取电子便签错误码：%d",errorCode);
                LogUtils.e(msg);
            }

            @Override
            public void onComplete() {
                readRunningTime(statistical);
            }
        });
    }

    /**
     * 读取电梯编号
     */
    private void readElevatorNo(){
        listener.onStep(TaskStep.ElevNo);
        readManufacturerCode(new MfgCallback() {
            @Override
            public void onSuccess(String e) {
                // An empty code goes through onError(-1), so it is reported as ElevNo with code
                // -1.
                if (e.isEmpty()){
                    this.onError(-1);
                    return;
                }

                deviceInfo.elevatorNo = e;
                startTasks();
            }
            @Override
            public void onError(int errorCode) {

                // Code -100 is reported under its own error type, ElNo.
                if(errorCode == -100){
                    listener.onDebugError(DebugErrors.ElNo,""+errorCode);
                }else{
                    listener.onDebugError(DebugErrors.ElevNo,"读取电梯编号错误码："+errorCode);
                }

            }

            @Override
            public void onTimeout() {
                listener.onDebugError(DebugErrors.ElevNo,"读取电梯编号响应超时");
            }
        });
    }

    /**
     * 读取总行程
     * @param statistical 被填充的目标
     */
    private void readTotalDistance(StatisticalData statistical){
        Frame request = Frame.ofRead(0xA102,2);
        connection.send(request.toBytes(), new RequestCallback() {
            @Override
            public void onResponse(Frame response) {
                byte[] bytes = FrameReader.readData(response);
                int high =  ByteUtils.readUnsignedShort(bytes,0);
                int low =  ByteUtils.readUnsignedShort(bytes,1);
                // The first word is the high half: high=1 and low=2 give 65538.
                int value = (high<<16) + low;
                statistical.setDistance(value);
            }

            @Override
            public void onTimeout() {
                String msg = "获取累计运行响应超时";
                LogUtils.e(msg);
            }

            @Override
            public void onError(int errorCode) {
                String msg = StringUtils.format("获取累计运行错误码：%d",errorCode);
                LogUtils.e(msg);
            }

            @Override
            public void onComplete() {
                saveStatisticalData(statistical);
            }
        });
    }

    /**
     * 读取运行时间
     * @param statistical 被填充的目标
     */
    private void readRunningTime(StatisticalData statistical){
        // Four words are read: word 0 is the running time, word 1 is unused, and words 2 and 3
        // form the running count.
        Frame frame = Frame.ofRead(0xF909,4);
        connection.send(frame.toBytes(), new RequestCallback() {
            @Override
            public void onResponse(Frame response) {
                byte[] bytes = FrameReader.readData(response);
                int time =  ByteUtils.readUnsignedShort(bytes,0);
                statistical.setRunningTime(time);

                int high =  ByteUtils.readUnsignedShort(bytes,2);
                int low =  ByteUtils.readUnsignedShort(bytes,3);
                // This combines in decimal thousands, not by a 16-bit shift: high=3 and low=250
                // give 3250.
                int value = high*1000+low;
                statistical.setRunningCount(value);
            }

            @Override
            public void onTimeout() {
                String msg = "获取累计运行响应超时";
                LogUtils.e(msg);
            }

            @Override
            public void onError(int errorCode) {
                String msg = StringUtils.format("获取累计运行错误码：%d",errorCode);
                LogUtils.e(msg);
            }

            @Override
            public void onComplete() {
                readTotalDistance(statistical);
            }
        });
    }

    /**读取40字节数据，每个字的高低字节互换后保存*/
    private void readSerial(){
        // The buffer lives outside the callback so that onComplete can publish it; 0x14 words give
        // 40 bytes.
        byte[] bytes = new byte[40];
        Frame request = Frame.ofRead(0x9006,0x14);
        connection.send(request.toBytes(), new RequestCallback() {
            @Override
            public void onResponse(Frame response) {
                for (int i = 0; i < 0x14; i++) {
                    byte[] data = FrameReader.readData(response);
                    // The two bytes of each word are swapped: data 0x12,0x34 is stored as
                    // 0x34,0x12.
                    bytes[i*2] = data[i*2+1];
                    bytes[i*2+1] = data[i*2];
                }
            }

            @Override
            public void onTimeout() {

            }

            @Override
            public void onError(int errorCode) {

            }

            @Override
            public void onComplete() {
                deviceInfo.eid = bytes;
                releaseUserAuth();
            }
        });
    }

    private void saveStatisticalData(StatisticalData statistical){
        // softVersion was set by readBasicData at the start of the chain.
        statistical.setSoftVersion(deviceInfo.softVersion);
        repository.saveStatistics(statistical);
        readSerial();
    }

    /**解锁用户权限*/
    private void releaseUserAuth(){
        listener.onStep(TaskStep.ReleaseUserAuth);
        // The level is derived from the current user's stored authority level.
        AuthType authType = AuthType.parseUserLevel(user.getAuthLevel());
        releaseAuth(authType, new ReleaseCallback() {
            @Override
            public void onReleased() {
                AuthType authType = AuthType.parseUserLevel(user.getAuthLevel());
                // The refresh timer repeats the handshake at this same level.
                scheduleAuthRefresh(authType);

                listener.onDone(deviceInfo);
            }
        });
    }

    /**执行读取任务*/
    private void executeReadTasks(int who){
        // Both an empty list and an index past the last task end this stage.
        if (ObjectUtils.isEmpty(readTasks) || who == readTasks.size()){
            if (!readTaskLogs.isEmpty()){
                // ReadTaskLog rows are persisted through saveAllFaults.
                repository.saveAllFaults(readTaskLogs);
            }
            listener.onStep(TaskStep.RecoveryAuth);
            // After the tasks, authority is set back to level one, and fault reading starts only
            // once that request gets a response.
            requestAuthChallenge(AuthType.authOne, new RequestCallback() {
                @Override
                public void onResponse(Frame response) {
                    readFaults();
                }

                @Override
                public void onTimeout() {
                    String msg = StringUtils.format("恢复[%d]级权限响应超时",1);
                    listener.onDebugError(DebugErrors.RecoveryAuth,msg);
                }

                @Override
                public void onError(int errorCode) {
                    String msg = StringUtils.format("恢复[%d]级权限错误码：%d",1,errorCode);
                    listener.onDebugError(DebugErrors.RecoveryAuth,msg);
                }
            });
            return;
        }

        if (who == 0){
            listener.onStep(TaskStep.ReadTask);
        }

        ReadTask task = readTasks.get(who);
        // The task address is a hex string: "1A00" becomes 0x1A00.
        int address = ConvertUtils.hexString2Int(task.getAddress());
        Frame request = Frame.ofRead(address,task.getLength());
        connection.send(request.toBytes(), new RequestCallback() {
            @Override
            public void onResponse(Frame response) {
                byte[] bytes = FrameReader.readData(response);
                String result = ConvertUtils.bytes2HexString(bytes);

                // Each word is four hex characters: with length 2 at 0x1A00, the result "00120034"
                // logs "0012" for 0x1A00 and "0034" for 0x1A01.
                for (int i = 0; i < task.getLength(); i++) {
                    int index = i*4;
                    String value = result.substring(index,index+4);
                    int addr = address + i;

                    ReadTaskLog fault = new ReadTaskLog(
                            user.getUser(),
                            deviceInfo.elevatorNo,
                            ConvertUtils.int2HexString(addr),
                            value,
                            DateUtils.getNowDateString());

                    readTaskLogs.add(fault);
                }
                // Advancing only from onResponse means a failed read stops the chain after it is
                // reported.
                executeReadTasks(who+1);
            }

            @Override
            public void onTimeout() {
                String msg = String.format("执行读取任务[%s]响应超时",task.getAddress());
                listener.onDebugError(DebugErrors.ReadTask,msg);
            }

            @Override
            public void onError(int errorCode) {
                String msg = StringUtils.format("执行读取任务[%s]错误码：%d",task.getAddress(),errorCode);
                listener.onDebugError(DebugErrors.ReadTask,msg);
            }
        });
    }

    /**执行写入任务*/
    private void executeWriteTasks(int who){
        // Once the write tasks are exhausted or absent, control passes to the read tasks from
        // index 0.
        if (ObjectUtils.isEmpty(writeTasks) || who == writeTasks.size()){
            executeReadTasks(0);
            return;
        }
        if (who == 0){
            listener.onStep(TaskStep.WriteTask);
        }
        WriteTask task = writeTasks.get(who);
        int address = ConvertUtils.hexString2Int(task.getAddress());
        // The data hex string is turned into length*2 bytes, two per word.
        byte[] data = ByteUtils.hexStringToBytes(task.getData(), task.getLength()*2);
        WriteCallback callback = new WriteCallback() {
            // Each task gets its own callback, so the flag covers one task only; an error or a
            // timeout stops the chain at onComplete.
            private boolean failed;

            @Override
            public void onSuccess(int addr) {
                String msg = StringUtils.format("write address: %s success",ConvertUtils.int2HexString(addr));
                LogUtils.d(msg);
            }

            @Override
            public void onError(int addr, int errorCode) {
                failed = true;
                String msg = StringUtils.format("执行写入任务[%s]错误码：%d",task.getAddress(),errorCode);
                listener.onDebugError(DebugErrors.WriteTask,msg);
            }

            @Override
            public void onTimeout(int addr) {
                failed = true;
                String msg = String.format("执行写入任务[%s]响应超时",task.getAddress());
                listener.onDebugError(DebugErrors.WriteTask,msg);
            }

            @Override
            public void onComplete() {
                if (!failed){
                    executeWriteTasks(who+1);
                }
            }
        };
        FrameWriter.write(connection,address,task.getLength(),data,callback);
    }

    /**握手*/
    private void shakeHand(){
        // A successful handshake leads on to reading the elevator number.
        performHandshake(AuthType.shakeHand, new AuthCallback() {
            @Override
            public void onSuccess() {
                readElevatorNo();
            }
            @Override
            public void onError(int code) {
                listener.onDebugError(DebugErrors.ShakeHand,"错误码："+code);
            }

            @Override
            public void onTimeout() {
                listener.onDebugError(DebugErrors.ShakeHand,"响应超时");
            }
        });
    }

    /**刷新用户权限的计时器*/
    public void scheduleAuthRefresh(AuthType authType){
        // A second call while a timer exists does nothing, so the first level scheduled stays in
        // force.
        if (refreshTimer != null) return;

        refreshTimer = new Timer();
        // The first handshake runs after 300000 ms and then every 300000 ms, on the Timer's own
        // thread.
        refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                LogUtils.d("开启新一轮的权限验证");
                performHandshake(authType, new AuthCallback() {

                    @Override
                    public void onSuccess() {
                        String tag = "refreshed user authority: "+authType.name();
                        LogUtils.d(tag);
                    }

                    @Override
                    public void onError(int code) {
                        String tag = "error[%d] refresh user authority: %s";
                        LogUtils.e(StringUtils.format(tag, code, authType.name()));
                    }

                    @Override
                    public void onTimeout() {
                        String tag = "timeout refresh user authority: "+authType.name();
                        LogUtils.e(tag);
                    }
                });
            }
        },5*60*1000,5*60*1000);
    }

    /**取消计时器刷新任务*/
    public void cancelAuthRefresh(){
        // Without a scheduled timer, the level-one restore below is skipped as well.
        if (refreshTimer == null){
            return;
        }
        // refreshTimer is cleared after cancelling so that scheduleAuthRefresh can start a new
        // timer.
        refreshTimer.cancel();
        refreshTimer = null;
        //恢复主板权限
        requestAuthChallenge(AuthType.authOne, new RestoreCallback() {
            @Override
            public void onFail() {
                LogUtils.e("恢复主板权限失败");
            }

            @Override
            public void onSuccess() {
                LogUtils.d("恢复主板权限成功");
            }
        });
    }

    /**开始任务*/
    public DeviceInfo begin(){
        // The result lists are emptied so that a repeated run does not save earlier rows again;
        // the task lists are reloaded in startTasks anyway.
        if (ObjectUtils.isNotEmpty(writeTasks)){
            writeTasks.clear();
        }

        if (ObjectUtils.isNotEmpty(readTasks)){
            readTasks.clear();
        }

        readTaskLogs.clear();
        faultRecords.clear();
        faultCounts.clear();

        // Returns at once; the returned object is filled in asynchronously as the chain runs, and
        // the same instance is passed later to onDone.
        readBasicData();
        return deviceInfo;
    }
}
