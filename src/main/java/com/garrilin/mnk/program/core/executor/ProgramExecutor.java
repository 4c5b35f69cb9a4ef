/*
 * Drives the flashing sequence as a chain of commands, where each reply handled in handleAdu sends
 * the next one. start turns the calling thread into a looper thread and runs checkCompatibility
 * there. The target's settings are checked, a heartbeat and a status request follow, the baud rate
 * may be changed, and then writeAllSegments walks the segment list. For each segment the chain is
 * header 115 and block read 99. Then, for each plan, come count 103, size 100, address 101,
 * command 102, the packets as 1012, and 104, and finally checksum 112. Blocking loops wait on
 * three locks that the reply handlers notify. Each failure goes through handleResult, which
 * reports an error code and quits the looper.
 */
package com.garrilin.mnk.program.core.executor;

import com.shared.lib.util.ByteArrays;
import com.garrilin.mnk.program.Constants;
import com.garrilin.mnk.program.callback.IProgramCallback;
import com.garrilin.mnk.program.core.IProgram;
import com.garrilin.mnk.program.core.ProgramOptions;
import com.garrilin.mnk.program.core.ProgramWorker;
import com.garrilin.mnk.program.core.model.BaudSettings;
import com.garrilin.mnk.program.core.model.ProgramPlan;
import com.garrilin.mnk.program.core.parse.ParsedResponse;
import com.garrilin.mnk.program.core.parse.SendOptions;
import com.garrilin.mnk.program.core.protocol.AduFrameParser;
import com.garrilin.mnk.program.core.protocol.ProgramAdu;
import com.garrilin.mnk.program.tools.ByteUtil2;
import com.garrilin.mnk.program.tools.Utils;

import java.util.List;

public class ProgramExecutor extends ProgramWorker {
    private final BaudSettingsReader storage;
    private final IProgram program2;

    /**
     * Woken by a segment's checksum reply or failure; writeAllSegments waits on it once per
     * segment.
     */
    protected final Object stepLock = new Object();
    /**
     * Woken by each 104 reply; sendPlans waits on it once per plan.
     */
    protected final Object waitLock = new Object();
    /**
     * Woken by each 1012 reply; writePlan waits on it once per packet.
     */
    protected final Object ackLock = new Object();
    private final ProgramOptions options;
    private ParsedResponse parsedResponse;
    private IProgramCallback callback;
    /**
     * Packets acknowledged so far in this run; start resets it.
     */
    private int writtenCount;
    /**
     * Total packets over every plan of every segment, summed by countPackets and passed as
     * countToWrite in progress reports.
     */
    private int progressDone;
    /**
     * Index of the packet writePlan is waiting on; the 1012 handler reads it to spot the last
     * packet of a plan.
     */
    private int packetIndex;
    /**
     * Set by a 112 failure; volatile because a pool thread sets it and writeAllSegments reads it
     * on another thread.
     */
    private volatile boolean segmentFailed;

    /**
     * Result of storage.read(true) in checkCompatibility; when it is null, verifyBaud reports
     * 10020 rather than 10008 if its own read also finds nothing.
     */
    private volatile BaudSettings targetSetting;

    public ProgramExecutor(IProgram iProgram, ProgramOptions options) {
        super(iProgram);
        this.program2 = iProgram;
        this.options = options;
        storage = new BaudSettingsReader(program, options);
    }

    @Override
    public void handleStatus(int request) {
        // Timeouts and failures carry no result, so they are reported as -1 with no context.
        handleResult(request, -1, null);
    }

    //将失败的指令映射为对应的错误码
    @Override
    public void handleResult(int request, int result, Object context) {
        // Each failure ends the run; quitting the looper lets start return.
        stopLooper();
        switch (request) {
            // The checksum failure also releases writeAllSegments, which sees segmentFailed and
            // returns before calling finish.
            case 112:
                callback.onError(Utils.assembleResult(12014, result));
                segmentFailed = true;
                notifyWaiter(stepLock);
                break;
            case 115:
                callback.onError(Utils.assembleResult(10011, result));
                break;
            case 1004:
                callback.onError(Utils.assembleResult(10001, result));
                break;
            case 1001:
                callback.onError(Utils.assembleResult(10002, result));
                break;
            case 1002:
                callback.onError(Utils.assembleResult(10008, result));
                break;
            case 1011:
                callback.onError(Utils.assembleResult(12013, result));
                break;
            case 1012:
                callback.onError(Utils.assembleResult(10024, result));
                break;
            case 99:
                callback.onError(Utils.assembleResult(10012, result));
                break;
            case 100:
                callback.onError(Utils.assembleResult(10014, result));
                break;
            case 101:
                callback.onError(Utils.assembleResult(10015, result));
                break;
            case 102:
                callback.onError(Utils.assembleResult(10016, result));
                break;
            case 103:
                callback.onError(Utils.assembleResult(10013, result));
                break;
            // Requests without their own code, such as 1010 or 104, map to 10000.
            default:
                callback.onError(Utils.assembleResult(10000, result));
                break;

        }
    }

    /**
     * Runs on the pool thread that handled the 99 reply and blocks it. Each plan's chain ends with
     * a 104 reply that notifies waitLock, so those replies must arrive on other pool threads.
     */
    private void sendPlans(ParsedResponse response) {
        List<ProgramPlan> plans = response.getPlans(options.getStation());
        for (ProgramPlan plan : plans) {
            sendCount(plan);
            awaitLock(waitLock);
        }
        // Sent after every plan has been acknowledged; its reply or failure releases stepLock.
        sendFinalCrc(response);
    }

    private void readBlock(ParsedResponse response) {
        SendOptions options = new SendOptions(500, true, 6);

        // The mask keeps the value in 0 to 255, so -1 becomes 255.
        int blockNumber = 0xFF & response.getBlockNumber();

        ProgramAdu adu = ProgramAdu.read(99, blockNumber, 0);

        // The context is the segment, which the 99 reply passes to sendPlans.
        sendCommand(99, adu.pack(), options, response);
    }

    private void requestHeader(ParsedResponse response) {
        // The station goes into the high byte, so station 5 gives 0x0500; the 115 reply leads to
        // readBlock.
        ProgramAdu adu = ProgramAdu.read(115, options.getStation() << 8, 0);
        SendOptions options = new SendOptions(600, true, 6);

        sendCommand(115, adu.pack(), options, response);
    }

    private void writePlan(ProgramPlan r) {
        SendOptions sendOptions = new SendOptions(2000, true, 5);
        // Reset before and after the loop; the 1012 handler compares packetIndex + 1 with the list
        // size to tell whether the current packet is the last.
        packetIndex = 0;
        for (; packetIndex < r.getAdus().size(); packetIndex++) {
            ProgramAdu temp = (ProgramAdu) r.getAdus().get(packetIndex);
            sendCommand(1012, temp.pack(), sendOptions, r);
            // Waits for the 1012 reply before sending the next packet, so packets go out one at a
            // time.
            awaitLock(ackLock);
        }
        packetIndex = 0;
    }

    @Override
    public void handleAdu(int request, ProgramAdu adu, Object context) {
        // Lock to notify after the switch; only the 104 and 112 replies set it.
        Object wObj = null;

        switch (request) {
            case 1010:
                assert adu != null;
                int segment = AduFrameParser.getAddress(adu);
                // Accepts 3 on its own or in the high byte, so 3 and 0x0305 both pass. Any other
                // address reports 10006 and ends the run.
                if (segment >> 8 == 3 || segment == 3) {
                    callback.programing(-1, -1);
                    requestStatus();
                } else {
                    callback.onError(Utils.assembleResult(10006, 0));
                    stopLooper();
                }
                break;
            case 115:
                // -1, -1 reports a step without packet counts.
                callback.programing(-1, -1);
                readBlock((ParsedResponse) context);
                break;
            case 99:
                callback.programing(-1, -1);
                sendPlans((ParsedResponse) context);
                break;
            case 104:
                callback.programing(writtenCount, progressDone);
                wObj = waitLock;
                break;
            case 112:
                callback.programing(writtenCount, progressDone);
                wObj = stepLock;
                break;
            case 1012:
                // The count is raised before reporting, so the first acknowledgement reports 1 of
                // progressDone.
                callback.programing(++writtenCount, progressDone);
                ProgramPlan plan = (ProgramPlan) context;
                // Computed before notifying, because writePlan increments packetIndex as soon as
                // it wakes.
                boolean b = (packetIndex + 1 == plan.getAdus().size());
                notifyWaiter(ackLock);
                if (b) {
                    int blockIndex = plan.getBlockIndex();
                    byte[] address = ByteUtil2.intToBytes(blockIndex, 4, false);
                    // After the last packet, the plan's block index is sent as command 104 with no
                    // SendOptions, so sendData is used; its reply wakes sendPlans.
                    sendCommand(104, ProgramAdu.assembleCRC(ByteArrays.concat(new byte[]{(byte) options.getStation(), 104}, address)), null, plan);
                }
                break;
            case 100:
                callback.programing(-1, -1);
                ProgramPlan r1 = (ProgramPlan) context;
                int alen = r1.getAddress();
                byte[] aaddress = ByteUtil2.intToBytes(alen, 4, false);
                // Sends the plan's start address as command 101; its reply sends 102.
                sendCommand(101, ProgramAdu.assembleCRC(ByteArrays.concat(new byte[]{(byte) options.getStation(), 101}, aaddress)), null, r1);
                break;
            case 101:
                callback.programing(-1, -1);
                // Command 102 carries 0xcccc in both fields; its reply starts writePlan with the
                // same plan.
                sendCommand(102, ProgramAdu.read(102, 0xcccc, 0xcccc).pack(), null, context);
                break;
            case 102:
                callback.programing(-1, -1);
                writePlan((ProgramPlan) context);
                break;
            case 103:
                callback.programing(-1, -1);
                ProgramPlan r = (ProgramPlan) context;
                int len = r.getSize();
                byte[] address = ByteUtil2.intToBytes(len, 4, false);
                // Sends the plan's size as command 100; its reply sends the address.
                sendCommand(100, ProgramAdu.assembleCRC(ByteArrays.concat(new byte[]{(byte) options.getStation(), 100}, address)), null, r);
                break;
            case 1011:
                callback.programing(-1, -1);
                // The status reply checks the stored settings and decides whether to change the
                // baud rate.
                verifyBaud(false);
                break;
            case 1004:
                callback.programing(-1, -1);
                // Reached when setBaud succeeds; verifyBaud(true) goes on to writing without
                // comparing versions.
                verifyBaud(true);
                break;
            default:
                // Unknown requests are ignored and no lock is woken.
                return;
        }

        if (wObj != null)
            notifyWaiter(wObj);
    }

    private void sendCount(ProgramPlan plan) {
        int count = plan.getCount();
        byte[] countBytes = ByteUtil2.intToBytes(count, 4, false);
        SendOptions countOptions = new SendOptions(600, true, 6);
        // The plan's packet count goes out as command 103; its reply sends the size.
        sendCommand(
                103,
                ProgramAdu.assembleCRC(
                        ByteArrays.concat(
                                new byte[]{
                                        (byte) options.getStation(), 103}, countBytes)),
                countOptions, plan);
    }

    public void start(IProgramCallback callback) {
        this.callback = callback;
        writtenCount = 0;
        progressDone = 0;
        segmentFailed = false;

        // Blocks the calling thread in a looper until stopLooper quits it.
        runOnLooperThread(this::checkCompatibility);

    }

    public void setParsedResponse(ParsedResponse response) {
        this.parsedResponse = response;
    }

    /**
     * When remote is true, any stored setting lets writing begin. Otherwise the stored setting
     * must match the file as in checkCompatibility, and a match goes on to applyBaudRate. A
     * mismatch gives 10009. A missing setting gives 10020 if the first read was also empty, else
     * 10008.
     */
    private void verifyBaud(boolean remote) {
        BaudSettings setting = storage.read(false);
        int code;

        if (setting != null) {
            if (remote) {
                writeAllSegments();
                return;
            }
            BaudSettings baud = parsedResponse.getBaudSettings();
            if (baud.getMajor() == setting.getMajor() && baud.getMinor() == setting.getMinor()
                    && (baud.getVariant() == setting.getVariant() || baud.getVariant() == 0)) {
                applyBaudRate();
                return;
            }
            code = 10009;
        } else {
            code = targetSetting == null ? 10020 : 10008;
        }
        callback.onError(Utils.assembleResult(code, 0));
        stopLooper();

    }

    private void checkCompatibility() {
        targetSetting = storage.read(true);
        // With no target settings the check falls through to verifyBaud(false), which reads the
        // storage again.
        if (targetSetting == null) {
            verifyBaud(false);
        } else {
            BaudSettings baud = parsedResponse.getBaudSettings();
            if (baud.getMajor() == targetSetting.getMajor() && baud.getMinor() == targetSetting.getMinor()
                    && (baud.getVariant() == targetSetting.getVariant() || baud.getVariant() == 0)) {
                sendHeartbeat();
            } else {//不兼容
                callback.onError(Utils.assembleResult(10005, 0));
                stopLooper();
            }
        }

    }

    private void sendHeartbeat() {
        SendOptions options = new SendOptions(500, true, 6);
        // The context is the send time in milliseconds; the 1010 reply goes to the address check.
        sendCommand(1010, ProgramAdu.read(69, 4, 1).pack(), options, System.currentTimeMillis());
    }

    private void requestStatus() {
        // No SendOptions, so sendData is used; the 1011 reply leads to verifyBaud(false).
        sendCommand(1011, ProgramAdu.read(69, 5, 1).pack(), null, null);
    }

    private void applyBaudRate() {
        // ADAPTIVE keeps the current rate and goes straight to writing.
        if (options.getBaudRate() != Constants.BaudRate.ADAPTIVE) {
            ProgramAdu adu = ProgramAdu.write(0x60, ByteUtil2.baudRateToCode(options.getBaudRate()));
            // Sent with no callback and with no-response options, so currentCommand is not
            // touched.
            program2.sendWidthOptions(adu.pack(), SendOptions.defaultNoRespondOptions(), null);
            try {
                // One-second pause before setBaud switches to the new rate. Its success arrives as
                // handleAdu(1004) and its failure as handleResult(1004), which maps to 10001.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            setBaud(1004, options.getBaudRate().data, 1, 0);
        } else {
            writeAllSegments();
        }
    }

    private void writeAllSegments() {
        // progressDone is added to here, not reset; start resets it to 0.
        countPackets();

        ParsedResponse response = parsedResponse;
        while (response != null) {
            // Segments run one at a time: each header request starts that segment's chain, and the
            // loop waits for its checksum step.
            requestHeader(response);
            //等待该段烧录完成
            awaitLock(stepLock);
            if (segmentFailed)
                return;
            response = response.getNext();
        }

        // Reached once every segment's wait has returned without segmentFailed set.
        callback.finish();
    }

    private void sendFinalCrc(ParsedResponse response) {
        byte[] checksumBytes = ByteUtil2.intToBytes(response.getChecksum(), 4, false);
        sendCommand(
                112,
                ProgramAdu.assembleCRC(
                        ByteArrays.concat(
                                new byte[]{(byte) options.getStation(), 112},
                                checksumBytes)),
                null, null);
    }

    private void countPackets() {
        ParsedResponse response = parsedResponse;

        while (response != null) {
            List<ProgramPlan> plans = response.getPlans(options.getStation());
            for (ProgramPlan plan : plans) {
                // For example, two segments whose plans hold 10 and 5 packets and 3 packets give a
                // total of 18.
                progressDone += plan.getAdus().size();
            }
            response = response.getNext();
        }
    }
}
