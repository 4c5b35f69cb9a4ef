/*
 * Sends requests to a Bluetooth board and matches its framed replies to the writer that waits for
 * them. A writer sets a fresh countDownLatch, clears readData, writes, then blocks on the latch
 * until its timeout. Incoming chunks go to decode(byte[]), which joins them in byteBuffer from a
 * 0x02 start byte up to a chunk ending in 0x03. It checks the frame and hands it to release, which
 * stores readData and opens the latch. Each completed frame is also appended as text to mBuffer,
 * where decode(StringBuffer) cuts out the last STX to ETX frame and passes it to ttProtocol.
 */
package com.garrilin.step.ttoperator.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.garrilin.step.tool.BtUtil;
import com.garrilin.step.tool.bind.ByteProtoUtil;
import com.garrilin.step.ttoperator.util.ByteUtil;
import com.garrilin.step.ttoperator.util.Protocol;
import com.garrilin.step.ttoperator.util.TTProtocol;
import com.garrilin.step.view.log.LogActivity;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public abstract class BaseBtService {

    public static final int STATE_NONE = 0; // we're doing nothing
    public static final int STATE_LISTEN = 1;
    public static final int STATE_CONNECTING = 2; // 正在连接
    public static final int STATE_CONNECTED = 3; // 已经连接
    public static final int STATE_CONNECT_FAILED = 4; // 连接失败

    private static final char STX = 0x02;
    private static final char ETX = 0x03;
    private final char ESC = 0x1B;

    /**
     * Largest chunk writeSplit passes to writeByte at once; with mtu 20 a 45-byte request goes out
     * as 20, 20 and 5 bytes.
     */
    public int mtu = 20;


    public TTProtocol ttProtocol;


    /**
     * Latch of the writer currently waiting; release sets it to null when it hands over a reply,
     * so a later frame cannot open it again.
     */
    CountDownLatch countDownLatch;

    byte[] readData;//主板返回数据
    /** The writer the frame being decoded answers, while it is not released yet. */
    private CountDownLatch frameLatch;
    /**
     * Gathers the chunks of one frame and holds at most 1024 bytes; a longer frame makes put
     * throw, and decode(byte[]) catches that.
     */
    public ByteBuffer byteBuffer = ByteBuffer.allocate(1024);

    // 解析后的数据
    private StringBuffer mBuffer = new StringBuffer(1024);

    public BaseBtService(){
    }
    public abstract void connect(BluetoothDevice btDevice);

    public abstract void disconnect();

    public abstract String getBtName();

    public abstract boolean isConnected();

    public abstract void stop();


    /**
     * 不带返回值得发送
     *
     * @param request
     * @return
     */
    public abstract boolean writeByte(byte[] request);

    /**
     * 根据MTU拆包发送数据
     * @param request
     * @param timeout
     * @return
     */
    public byte[] writeSplit(byte[] request, long timeout) {
        LogActivity.addLog(ByteUtil.bytesToHexString(request), "App发送");
        // The latch exists before any chunk goes out, so a reply that arrives during the pauses
        // between chunks still finds it.
        countDownLatch = new CountDownLatch(1);
        readData = null;
        // Example: 45 bytes with mtu 20 give packageCount 2 and remainder 5, so the loop runs for
        // index 0, 1 and 2.
        int packageCount = request.length / mtu;// 分包
        int remainder = request.length % mtu; // 余数（最后的长度）

        for(int index = 0; index<= packageCount ; index++ ) {
            byte[] writeByte;
            if (index < packageCount) {
                writeByte = new byte[mtu];
                System.arraycopy(request, index * mtu, writeByte, 0, mtu);
                boolean result = writeByte(writeByte);
                if(!result) {
                    // Opening the latch on a failed chunk leaves no latch waiting for this
                    // request, and null tells the caller the request was not fully sent.
                    countDownLatch.countDown();
                    return null;
                }
            } else {// 最后一包
                writeByte = new byte[remainder];
                System.arraycopy(request, index * mtu, writeByte, 0, remainder);
                boolean result = writeByte(writeByte);
                if(!result) {
                    countDownLatch.countDown();
                    return null;
                }
            }
            try {
                // Pauses 150 ms after every chunk, so a three-chunk request spends about 450 ms
                // before the wait for the reply begins.
                Thread.sleep(150);
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        try {
            // Read into a local because release may already have set the field to null if the
            // reply came back during the writes.
            CountDownLatch latch = countDownLatch;
            if (latch != null)
                latch.await(timeout, TimeUnit.MILLISECONDS);

        }catch (InterruptedException e){
            e.printStackTrace();
        }
        return readData;
    }

    /**
     * 1. 拆包
     * 2. 解析返回的数据
     * 3. 回调给请求结果
     * @param request
     * @param timeout
     * @param rsb
     */
    public abstract void writeSync(byte[] request, long timeout, BtUtil rsb);

    /**
     * 等待返回数据的同步发送，  默认超时时长为400ms
     * @param request
     * @return
     */
    public abstract byte[] writeSync(byte[] request);

    /**
     * 等待返回结果的同步发送
     * @param request
     * @return
     */
    public abstract byte[] writeSync( byte[] request, long timeout);

    /**
     * 等待返回结果的同步发送
     * @param request
     * @return
     */
    public abstract byte[] writeSync( byte[] request, long timeout, String compiletime);


    /**
     * Uses only the last complete frame in data: the last ETX and the nearest STX before it.
     * Everything up to that ETX is deleted, so older frames go with it, while a partial frame
     * after it stays for the next call.
     */
    public void decode(StringBuffer data) {
        int last2Index = data.lastIndexOf(String.valueOf(ETX)); // 尾部最后一个0x03
        int last1Index = data.lastIndexOf(String.valueOf(STX), last2Index); // 尾部0x03之前的一个0x02

        // No ETX yet, so the frame may still be arriving and the buffer is kept as it is.
        if (last2Index == -1) { //说明一个终结符合都没有没有
            return;
        }
        // An ETX with no STX before it cannot close a frame, so that prefix is dropped.
        if(last1Index == -1){ //头部的头结点没有，但是有尾部
            data.delete(0, last2Index + 1);
            return;
        }

        String substring = data.substring(last1Index, last2Index + 1);
        // The latch is released once and then cleared. A later frame therefore cannot overwrite
        // readData for the same request, nor this frame answer a later request.
        release(frameLatch, substring.getBytes(StandardCharsets.ISO_8859_1));
        frameLatch = null;

        data.delete(0, last2Index + 1);
        ttProtocol.decode(substring);
    }


    /**
     * A chunk starting with 0x02 starts a new frame and drops any partial one; while nothing is
     * gathered, a chunk not starting with 0x02 is thrown away. A frame ends only when a chunk's
     * last byte is 0x03. An empty chunk makes data[0] throw, which the outer catch absorbs.
     */
    public void decode(byte[] data) {
        try {
            //一定要有STX开头、ETX结尾为一个完整的包
            if (byteBuffer.position() == 0) {
                if (data[0] != 0x02) {
                    byteBuffer.clear();
                    return;
                } else {
                    byteBuffer.put(data);
                }
            } else {
                if (data[0] == 0x02) {
                    byteBuffer.clear();
                }
                byteBuffer.put(data);
            }


            if (data[data.length - 1] == 0x03) {
                byteBuffer.flip();
                byte[] readData = new byte[byteBuffer.limit()];
                byteBuffer.get(readData, 0, readData.length);
                byteBuffer.clear();
                // The latch is captured as the frame completes; if a new writer has replaced
                // countDownLatch by the time release runs, release ignores this one.
                frameLatch = countDownLatch;

                // Frames whose bytes 1 and 2 both equal 70 are checked by checkProtocol, and on
                // success the whole frame, start and end bytes included, becomes the reply.
                if (readData.length > 4 && readData[1] == 70 && readData[2] == 70) {
                    checkProtocol(readData);
                    if (checkProtocol(readData)) {
                        release(frameLatch, readData);
                        frameLatch = null;
                    }

                } else if (readData.length > 4 && readData[1] == 0 && readData[2] == 0) {
                    //分包
                    if (checkPart(readData)) {
                        // For frames with zero at bytes 1 and 2 the reply is what
                        // ByteProtoUtil.decode234 returns, not the raw frame.
                        release(frameLatch, ByteProtoUtil.decode234(readData));
                        frameLatch = null;
                    }

                }
                // Every completed frame also takes the text path; if neither check above released
                // the writer, decode(StringBuffer) hands over the frame text as the reply instead.
                String s = null;
                try {
                    s = new String(readData, StandardCharsets.ISO_8859_1);
                    mBuffer.append(s);
                    decode(mBuffer);
                }catch (Exception e){
                    e.printStackTrace();
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hands a reply to the writer waiting on latch, if that writer still waits: the field is
     * cleared before the writer wakes, so a writer that starts next keeps its own latch.
     */
    private void release(CountDownLatch latch, byte[] reply) {
        // The identity check means a latch captured for an earlier request opens nothing once a
        // newer writer has set its own.
        if (latch != null && latch == countDownLatch) {
            countDownLatch = null;
            readData = reply;
            latch.countDown();
        }
    }

    //分包校验方式
    private boolean checkPart(byte[] readData) {
        // Content is bytes 1 to length minus 4; the two bytes before the last one hold the
        // checksum as two hex characters.
        byte[] content = new byte[readData.length - 4];
        byte[] sum = new byte[2];
        System.arraycopy(readData, 1, content, 0, content.length);
        System.arraycopy(readData, readData.length - 3, sum, 0, 2);

        int s = 0;
        for (int i = 0; i < content.length; i++) {
            // Because + binds tighter than &, the total is cut to its low 8 bits each step, which
            // gives the byte sum modulo 256.
            s = s + content[i] & 0x000000FF;
        }
        // Only the low byte survives, so the result is the sum XOR 0x84: a sum of 0x10 gives 0x94,
        // compared as "94".
        s = s ^ 0xFFFFFF84;
        s = s & 0xFF;
        String ss = Integer.toHexString(s);
        // Pads to two digits, so 0x5 becomes "05" to match the two checksum characters.
        if (ss.length() < 2) ss = "0" + ss;

        return ss.equalsIgnoreCase(new String(sum));
    }

    //主板接收返回数据校验方式
    private boolean checkProtocol(byte[] readData) {
        // Content lies between the first character and the last three, and the two characters
        // before the last are the checksum compared with Protocol.calcSum; a frame too short for
        // these substrings throws and counts as failed.
        try {
            String substring = new String(readData, StandardCharsets.ISO_8859_1);
            String content = substring.substring(1, substring.length() - 3);
            String sum = substring.substring(substring.length() - 3, substring.length() - 1);

            return sum.equalsIgnoreCase(Protocol.calcSum(content));
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    private boolean checkTT(String data) {
        return TTProtocol.calcCRC(data.substring(2, data.length() - 5)).equalsIgnoreCase(data.substring(data.length() - 5, data.length() - 1));
    }
}
