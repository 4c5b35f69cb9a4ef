package com.garrilin.step.ttoperator.util;

import android.graphics.Point;
import android.graphics.PointF;

import com.garrilin.step.ttoperator.bluetooth.BaseBtService;
import com.garrilin.step.view.log.LogActivity;

import org.greenrobot.eventbus.EventBus;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The hand-held terminal ("TT") protocol spoken over a board's Bluetooth service. A TT frame is
 * STX, the terminal address, the payload, a CRC as 4 hex digits over the payload, and ETX. The
 * payload is text; its first character is the command.
 * <p>
 * To the board: I1 / I0 take the terminal in / out of TT mode, K&lt;key&gt; a key press, B the
 * heartbeat (the board answers with its screen), and the acknowledgements r, w, t, v, g, y, l
 * each followed by the ackData they answer.
 * <p>
 * From the board: S/s/H/h a screen (big/small font): type, cursor type digit, cursor column as 2
 * hex (GBK byte column), cursor row digit, then the 4 LCD lines in GBK, separated by LF.
 * R/W/Y/G/v/g carry ackData up to a CR, then the screen text; a W's ackData is the parameter
 * number and value, each 4 hex low byte first. D is the inverter display (light digit, 5 LED
 * characters, the LCD bytes with 0x7F as cursor), V the speed-curve switch (1/0), P a curve point
 * "x,y,text", E the notice that a parameter table is to be downloaded.
 */
public class TTProtocol {

    private static final char STX = 0x02;
    private static final char ETX = 0x03;
    private static final Charset GBK = Charset.forName("GBK");

    private final BaseBtService btService;
    /** Parameters the board sent with W frames since the last saveParamMap. */
    private final Map<String, Integer> paramMap = new HashMap<>();
    /** The code the board last showed on its password screen, so each is asked for once. */
    private String activationCode = "";

    public interface CallBack {
        void onStart();

        void onSuccess(byte[] data);

        void onError();

        void onComplete();
    }

    public TTProtocol(BaseBtService btService) {
        this.btService = btService;
    }

    private static byte[] frame(String payload, int addr) {
        String frame = STX + String.valueOf((char) (addr & 0xFF)) + payload + calcCRC(payload) + ETX;
        return frame.getBytes(StandardCharsets.ISO_8859_1);
    }

    private void send(String payload, int addr) {
        btService.writeByte(frame(payload, addr));
    }

    /**
     * Takes the terminal into TT mode (exit false) or out of it (exit true) and waits up to timeout
     * for the board's answer, which comes back as ISO-8859-1 text; null without one.
     */
    public String sendInitial(String cmd, boolean exit, int addr, long timeout) {
        byte[] reply = btService.writeSync(frame(cmd + (exit ? "0" : "1"), addr), timeout);
        return reply == null ? null : new String(reply, StandardCharsets.ISO_8859_1);
    }

    public void sendHeartbeat(int addr) {
        send("B", addr);
    }

    public void sendKey(int code, int addr) {
        send("K" + code, addr);
    }

    public void sendReadReply(String ackData, int addr) {
        send("r" + ackData, addr);
    }

    public void sendWriteReply(String ackData, int addr) {
        send("w" + ackData, addr);
    }

    public void sendTTWrite(String ackData, int addr) {
        send("t" + ackData, addr);
    }

    public void sendTTRead(String ackData, int addr) {
        send("v" + ackData, addr);
    }

    public void sendFileRead(String ackData, int addr) {
        send("g" + ackData, addr);
    }

    public void sendParamPrepare(String ackData, int addr) {
        send("y" + ackData, addr);
    }

    public void sendToolr(String ackData, int addr) {
        send("l" + ackData, addr);
    }

    /**
     * Hands the parameters the board sent (W frames) to the screen that saves them, once the board
     * has stopped sending.
     */
    public void saveParamMap() {
        Map<String, Integer> map;
        synchronized (paramMap) {
            if (paramMap.isEmpty()) {
                return;
            }
            map = new HashMap<>(paramMap);
            paramMap.clear();
        }
        EventBus.getDefault().post(map);
    }

    /**
     * Sends an ASCII command (Protocol.packageFrame) and waits for the board's reply: onStart, then
     * onSuccess with the reply frame or onError, then onComplete.
     */
    public void write(String cmd, CallBack callBack) {
        callBack.onStart();
        byte[] reply = btService.writeSync(Protocol.packageFrame(cmd).getBytes(StandardCharsets.ISO_8859_1), 500);
        if (reply != null) {
            callBack.onSuccess(reply);
        } else {
            callBack.onError();
        }
        callBack.onComplete();
    }

    /**
     * Takes every frame the service received; a TT frame whose CRC checks out becomes the event of
     * its command.
     */
    public void decode(String frame) {
        if (frame.length() < 8 || frame.charAt(1) == 'F' || frame.charAt(1) == 0) {
            return;
        }
        String payload = frame.substring(2, frame.length() - 5);
        if (!calcCRC(payload).equalsIgnoreCase(frame.substring(frame.length() - 5, frame.length() - 1))) {
            LogActivity.addLog(frame, btService.getBtName() + " TT校验错误");
            return;
        }
        try {
            char cmd = payload.charAt(0);
            switch (cmd) {
                case 'S':
                case 's':
                case 'H':
                case 'h':
                    screen(cmd, payload, frame.charAt(1) & 0xFF);
                    break;
                case 'R':
                case 'W':
                case 'Y':
                case 'G':
                case 'v':
                case 'g':
                    int cr = payload.indexOf('\r');
                    String ackData = payload.substring(1, cr);
                    if (cmd == 'W' && ackData.length() >= 8) {
                        synchronized (paramMap) {
                            paramMap.put(ParamSort.name(Protocol.asciiToDecimal(ackData.substring(0, 4))),
                                    Protocol.asciiToDecimal(ackData.substring(4, 8)));
                        }
                    }
                    EventBus.getDefault().post(new Event.OnLcdDisplayEvent(cmd, gbk(payload.substring(cr + 1)), ackData));
                    break;
                case 'D':
                    EventBus.getDefault().post(new Event.InverterDisplayUpdateEvent(payload.charAt(1) - '0',
                            payload.substring(2, 7), payload.substring(7)));
                    break;
                case 'V':
                    EventBus.getDefault().post(new Event.OnVisibleChangeEvent(payload.charAt(1) == '1'));
                    break;
                case 'P':
                    String[] point = payload.substring(1).split(",", 3);
                    EventBus.getDefault().post(new Event.OnAddPointEvent(
                            new PointF(Float.parseFloat(point[0]), Float.parseFloat(point[1])), gbk(point[2])));
                    break;
                case 'E':
                    EventBus.getDefault().post(new Event.DownParamExcel(payload.substring(1)));
                    break;
            }
        } catch (RuntimeException e) {
            LogActivity.addLog(frame, btService.getBtName() + " TT帧格式错误");
        }
    }

    private static String gbk(String latin1) {
        return new String(latin1.getBytes(StandardCharsets.ISO_8859_1), GBK);
    }

    private void screen(char cmd, String payload, int addr) {
        int cursorType = payload.charAt(1) - '0';
        Point cursor = new Point(Integer.parseInt(payload.substring(2, 4), 16), payload.charAt(4) - '0');
        String text = gbk(payload.substring(5));
        EventBus.getDefault().post(new Event.OnLcdDisplayEvent(cmd, text, cursorType, cursor));
        // The board shows its own code on the 4th line of its password screen when it wants an
        // activation code.
        String code = "";
        if (cmd == 'S' && (text.contains("输入密码") || text.contains("LOGIN IN"))) {
            String[] lines = text.split("\n");
            code = lines.length > 3 ? lines[3].trim() : "";
        }
        if (!code.equals(activationCode)) {
            activationCode = code;
            if (!code.isEmpty()) {
                EventBus.getDefault().post(new Event.OnActivation(code, addr));
            }
        }
    }

    /**
     * CRC-16/Modbus over the characters (one byte each), as 4 uppercase hex digits.
     */
    public static String calcCRC(String data) {
        int crc = 0xFFFF;
        for (byte b : data.getBytes(StandardCharsets.ISO_8859_1)) {
            crc ^= b & 0xFF;
            for (int j = 0; j < 8; j++) {
                crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xA001 : crc >> 1;
            }
        }
        return String.format("%04X", crc);
    }
}
