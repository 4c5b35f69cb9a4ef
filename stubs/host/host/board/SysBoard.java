/*
 * Host stand-in: the SYS (step) controller board, reached over a YT… classic serial adapter or as a
 * YT… LE device (HostBle). It answers two protocols on one stream:
 * - the ASCII "FF" commands (02 'F' 'F' body F6 XOR 03; replies 02 'F' 'F' echo data XOR 03, XOR
 *   as 2 hex digits over the characters after the STX) from a register map: logins C1 (password
 *   1234) and C10L00 (levels), AU board number, A5/F5 parameters, A9/F9 clock, AE/FE validity, F1
 *   lift number, AW/FW floor display, AN/FN leveling (FN0/FN1, offset 20), AC/FC service times
 *   (held as sent: the hex of the decimal HHmm), AH/FH input and AI/FI output port functions, FX
 *   light and save switches (FX<light><save>), statistics A7/A8/A0/AB, fault records A1 and FR2;
 *   a write before a login or in another form is refused ('0' after the echo), a request with a
 *   bad XOR is not answered;
 * - the parts-certification frames (02 h1 h2 order body sum 03; inside, 02/03/1B travel as 1B and
 *   the byte + 0x20; sum ((Σ bytes after the STX) & 0xFF) ^ 0x84 as 2 hex digits; replies have
 *   h1 = h2 = 0): PH → QH with the board's challenge, PK → QC, PA → QA, PQ 0 → one page of its
 *   part records [part][status][EID 17], PQ 1 → QA, P6 → Q6 (25 bytes of part status bits), P8 →
 *   Q8 (26 bytes of lock bits); while busy every order gets QR. The stand-in does no crypto (the
 *   certification server, a licence server, refuses anyway);
 * - the TT terminal (02 addr payload CRC16 03, see TTProtocol): I1/I0, heartbeats B and keys
 *   K<n>, each answered with its 4-line LCD screen. The terminal falls back to its first screen when
 *   no TT frame came for TT_TIMEOUT_MS (heartbeats keep it alive). Screens: the main menu, the
 *   date/time setting (fields stepped with the arrows, Enter stores them as the board clock), the
 *   fault count, the version and, while the board waits for activation, the password screen with
 *   the board's code on its 4th line.
 */
package host.board;

import host.bluetooth.Board;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class SysBoard implements Board {
    public static final long TT_TIMEOUT_MS = 1500;
    private static final Charset GBK = Charset.forName("GBK");
    private static final String[] MENU = {"时间设定", "故障记录", "版本"};

    /** The board (lift) number AU answers. */
    public volatile String boardNo;
    /** yyMMddHHmmss: the board clock (A9/F9, and the TT time screen). */
    public volatile String clock = "240506123045";
    public volatile String version = "SYS-V1.02";
    /** The board's code on its password screen; non-null while the board waits for activation. */
    public volatile String activationChallenge;
    /** The 8 digits typed on the password screen. */
    public final char[] typedCode = "00000000".toCharArray();

    public final Map<Integer, Integer> params = new HashMap<>();
    /** Fault records by slot 0x00..0x13, as the A1 reply data after the slot (code … subcode). */
    public final Map<Integer, String> faults = new HashMap<>();
    public final Map<String, String> floorDisplay = new HashMap<>();
    /** The ASCII commands received, in order ("AU", "A5", …). */
    public final List<String> commands = new ArrayList<>();
    public volatile int heartbeats;
    public volatile int keys;
    public volatile int loginLevel;
    public volatile String validityFlag = "0";
    public volatile String validity = "240101251231";
    public volatile String runCount = "00001234";
    public volatile String energy = "00000056";
    public volatile String startCount = "0100";
    public volatile String floors = "0A";
    /** Leveling fine-tune per floor address: the FN0 and FN1 values (mm + 20). */
    public final Map<Integer, int[]> leveling = new HashMap<>();
    /** Service times per floor address: start and end, 4 hex digits each, as FC sent them. */
    public final Map<Integer, String> serviceTimes = new HashMap<>();
    /** Port function codes by port number: X inputs (AH/FH), Y outputs (AI/FI). */
    public final Map<Integer, Integer> portX = new TreeMap<>();
    public final Map<Integer, Integer> portY = new TreeMap<>();
    /** FX: the light and save switches, "0"/"1" each. */
    public volatile String lightSave = "00";
    /** The certification side: the challenge QH carries, part records, Q6 and Q8 bodies. */
    public byte[] challenge = {0x11, 0x02, 0x03, 0x1B, 0x44, 0x55, 0x66, 0x77};
    public final List<byte[]> partRecords = new ArrayList<>();
    public final byte[] partStatus = new byte[25];
    public final byte[] lockStatus = new byte[26];
    public volatile boolean busy;
    /** The certification orders received, in order ("PH", "P6", …). */
    public final List<String> orders = new ArrayList<>();

    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private String screen = "MENU";
    private int menuIndex;
    private int field;
    private int[] edit;
    private int digit = 7;
    private long lastTt;

    public SysBoard(String boardNo) {
        this.boardNo = boardNo;
        params.put(11, Integer.parseInt(floors, 16));
    }

    /** A fault record in slot idx: code, floor, yyMMddHHmmss, load (3), speed mm/s, sub-code. */
    public SysBoard fault(int idx, int code, int floor, String time, String load, int speed, int sub) {
        String speedHex = String.format("%04X", speed & 0xFFFF);
        faults.put(idx, String.format("%02X%02X", code, floor) + time + load
                + speedHex.substring(2) + speedHex.substring(0, 2) + String.format("%02X", sub));
        return this;
    }

    public synchronized String screenName() {
        return screen;
    }

    @Override
    public synchronized void onData(byte[] data, Reply reply) {
        pending.write(data, 0, data.length);
        byte[] buf = pending.toByteArray();
        int start = 0;
        while (true) {
            int stx = indexOf(buf, 0x02, start);
            int etx = stx < 0 ? -1 : indexOf(buf, 0x03, stx + 1);
            if (etx < 0) {
                start = stx < 0 ? buf.length : stx;
                break;
            }
            byte[] answer = frame(new String(buf, stx, etx - stx + 1, StandardCharsets.ISO_8859_1));
            if (answer != null) {
                reply.send(answer);
            }
            start = etx + 1;
        }
        pending.reset();
        pending.write(buf, start, buf.length - start);
    }

    private static int indexOf(byte[] buf, int b, int from) {
        for (int i = from; i < buf.length; i++) {
            if (buf[i] == b) {
                return i;
            }
        }
        return -1;
    }

    private byte[] frame(String f) {
        if (f.length() >= 8 && f.charAt(3) == 'P' && partSum(f.substring(1, f.length() - 3)).equalsIgnoreCase(
                f.substring(f.length() - 3, f.length() - 1))) {
            return part(unescape(f.substring(5, f.length() - 3)), f.substring(3, 5));
        }
        if (f.length() >= 7 && f.charAt(1) == 'F' && f.charAt(2) == 'F') {
            String sum = f.substring(f.length() - 3, f.length() - 1);
            if (!sum.equalsIgnoreCase(xor(f.substring(1, f.length() - 3)))) {
                return null;
            }
            String body = f.substring(3, f.length() - 4).replace("\0", "");
            String data = ascii(body);
            return data == null ? null : ("\u0002FF" + data + xor("FF" + data) + "\u0003").getBytes(StandardCharsets.ISO_8859_1);
        }
        if (f.length() >= 8 && f.charAt(1) != 0) {
            String payload = f.substring(2, f.length() - 5);
            if (!crc(payload).equals(f.substring(f.length() - 5, f.length() - 1))) {
                return null;
            }
            String out = tt(payload);
            return out == null ? null : ("\u0002" + f.charAt(1) + out + crc(out) + "\u0003").getBytes(StandardCharsets.ISO_8859_1);
        }
        return null;
    }

    static String xor(String s) {
        int x = 0;
        for (int i = 0; i < s.length(); i++) {
            x ^= s.charAt(i);
        }
        return String.format("%02X", x & 0xFF);
    }

    static String crc(String s) {
        int crc = 0xFFFF;
        for (int i = 0; i < s.length(); i++) {
            crc ^= s.charAt(i) & 0xFF;
            for (int j = 0; j < 8; j++) {
                crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xA001 : crc >> 1;
            }
        }
        return String.format("%04X", crc);
    }

    /** "0A00" → 10: the app's numbers are hex with the byte pairs reversed. */
    private static int le(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = s.length() - 2; i >= 0; i -= 2) {
            sb.append(s, i, i + 2);
        }
        return Integer.parseInt(sb.toString(), 16);
    }

    private static String le(int v, int n) {
        String hex = String.format("%0" + n + "X", v);
        StringBuilder sb = new StringBuilder();
        for (int i = hex.length() - 2; i >= 0; i -= 2) {
            sb.append(hex, i, i + 2);
        }
        return sb.toString();
    }

    private String ack(String echo) {
        return echo + (loginLevel > 0 ? "F" : "0");
    }

    // ---------------------------------------------------------------- ASCII commands

    private String ascii(String body) {
        String cmd = body.length() >= 2 ? body.substring(0, 2) : body;
        String arg = body.length() > 2 ? body.substring(2) : "";
        commands.add(cmd);
        switch (cmd) {
            case "C1":
                if (arg.startsWith("0")) {
                    loginLevel = Math.max(1, Math.min(4, arg.charAt(1) - '0'));
                } else if ("3412".equals(arg)) {
                    loginLevel = 1;
                }
                return "C1" + (loginLevel > 0 ? "F" : "0");
            case "AU":
                return "AU" + String.format("%-8s", boardNo);
            case "F1":
                if (loginLevel > 0) {
                    boardNo = arg.trim();
                }
                return ack("F1");
            case "A5": {
                int addr = le(arg.substring(0, 4));
                String a = le(addr, 4);
                return "A5" + a.substring(0, 2) + le(params.getOrDefault(addr, 0), 4) + a.substring(2, 4);
            }
            case "F5":
                if (loginLevel > 0) {
                    params.put(le(arg.substring(0, 2) + arg.substring(6, 8)), le(arg.substring(2, 6)));
                }
                return ack("F5");
            case "A9":
                return "A9" + clock;
            case "F9":
                if (loginLevel > 0) {
                    clock = arg.substring(0, 12);
                }
                return ack("F9");
            case "AE":
                return "1".equals(arg) ? "AE1" + validityFlag : "AE0" + validity;
            case "FE":
                if (loginLevel > 0) {
                    if (arg.startsWith("1")) {
                        validityFlag = arg.substring(1, 2);
                    } else {
                        validity = arg.substring(1, 13);
                    }
                }
                return ack("FE");
            case "AW":
                return "AW" + arg + floorDisplay.getOrDefault(arg, String.format("%3d", Integer.parseInt(arg, 16) + 1));
            case "FW":
                if (loginLevel > 0) {
                    floorDisplay.put(arg.substring(0, 2), arg.substring(2, 5));
                }
                return ack("FW");
            case "AN": {
                int[] v = leveling.getOrDefault(Integer.parseInt(arg, 16), new int[]{20, 20});
                return "AN" + arg + le(v[0], 4) + le(v[1], 4);
            }
            case "FN":
                if (loginLevel > 0) {
                    leveling.computeIfAbsent(Integer.parseInt(arg.substring(1, 3), 16), k -> new int[]{20, 20})
                            [arg.charAt(0) - '0'] = le(arg.substring(3, 7));
                }
                return ack("FN");
            case "AC":
                return "AC" + arg + serviceTimes.getOrDefault(Integer.parseInt(arg, 16), "00000000");
            case "FC":
                if (loginLevel > 0) {
                    serviceTimes.put(Integer.parseInt(arg.substring(0, 2), 16), arg.substring(2, 10));
                }
                return ack("FC");
            case "AH":
            case "AI": {
                StringBuilder sb = new StringBuilder();
                Map<Integer, Integer> ports = "AH".equals(cmd) ? portX : portY;
                ports.forEach((port, function) -> sb.append(String.format("%02X%02X", port, function)));
                return cmd + String.format("%02X", ports.size()) + sb;
            }
            case "FH":
            case "FI":
                if (loginLevel > 0) {
                    for (int i = 2; i + 4 <= arg.length(); i += 4) {
                        ("FH".equals(cmd) ? portX : portY).put(Integer.parseInt(arg.substring(i, i + 2), 16),
                                Integer.parseInt(arg.substring(i + 2, i + 4), 16));
                    }
                }
                return ack(cmd);
            case "FX":
                if (!arg.matches("[01]{2}")) {
                    return "FX0";
                }
                if (loginLevel > 0) {
                    lightSave = arg;
                }
                return ack("FX");
            case "A7":
                return "A7" + runCount + energy;
            case "A8":
                return "A8" + startCount;
            case "A0":
                return "A0" + floors;
            case "AB":
                return "AB" + String.format("%-16s", version);
            case "A1": {
                int idx = Integer.parseInt(arg.substring(0, 2), 16);
                return "A1" + arg.substring(0, 2) + faults.getOrDefault(idx, "0000000000000000000000000");
            }
            case "FR":
                faults.clear();
                return ack("FR");
            default:
                return null;
        }
    }

    // ---------------------------------------------------------------- parts certification

    static String partSum(String sent) {
        int sum = 0;
        for (int i = 0; i < sent.length(); i++) {
            sum += sent.charAt(i);
        }
        return String.format("%02X", (sum & 0xFF) ^ 0x84);
    }

    private static byte[] unescape(String body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < body.length(); i++) {
            char c = body.charAt(i);
            out.write(c == 0x1B && i + 1 < body.length() ? body.charAt(++i) - 0x20 : c);
        }
        return out.toByteArray();
    }

    private byte[] part(byte[] body, String order) {
        orders.add(order);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        String answer;
        if (busy) {
            answer = "QR";
        } else if ("PH".equals(order)) {
            answer = "QH";
            data.write(challenge, 0, challenge.length);
        } else if ("PK".equals(order)) {
            answer = "QC";
            data.write(challenge, 0, challenge.length);
        } else if ("PQ".equals(order) && body.length > 0 && body[0] == 0) {
            answer = "QP";
            partRecords.forEach(r -> data.write(r, 0, r.length));
        } else if ("P6".equals(order)) {
            answer = "Q6";
            data.write(partStatus, 0, partStatus.length);
        } else if ("P8".equals(order)) {
            answer = "Q8";
            data.write(lockStatus, 0, lockStatus.length);
        } else {
            answer = "QA";
        }
        StringBuilder sent = new StringBuilder("\0\0" + answer);
        for (byte b : data.toByteArray()) {
            int v = b & 0xFF;
            if (v == 0x02 || v == 0x03 || v == 0x1B) {
                sent.append((char) 0x1B);
                v += 0x20;
            }
            sent.append((char) v);
        }
        return ("\u0002" + sent + partSum(sent.toString()) + "\u0003").getBytes(StandardCharsets.ISO_8859_1);
    }

    // ---------------------------------------------------------------- TT terminal

    private String tt(String payload) {
        long now = System.currentTimeMillis();
        if (lastTt != 0 && now - lastTt > TT_TIMEOUT_MS) {
            home();
        }
        lastTt = now;
        switch (payload.charAt(0)) {
            case 'I':
                if (payload.endsWith("1")) {
                    home();
                    return lcd();
                }
                return "I0";
            case 'B':
                heartbeats++;
                return lcd();
            case 'K':
                keys++;
                key(Integer.parseInt(payload.substring(1)));
                return lcd();
            default:
                return null;
        }
    }

    private void home() {
        screen = activationChallenge != null ? "PASSWORD" : "MENU";
        digit = 7;
    }

    private static final int ENTER = 1, DOWN = 2, ESC = 3, RIGHT = 4, LEFT = 6, UP = 8;
    private static final int[][] RANGE = {{2000, 2099}, {1, 12}, {1, 31}, {0, 23}, {0, 59}, {0, 59}};

    private void key(int k) {
        switch (screen) {
            case "MENU":
                if (k == DOWN) {
                    menuIndex = (menuIndex + 1) % MENU.length;
                } else if (k == UP) {
                    menuIndex = (menuIndex + MENU.length - 1) % MENU.length;
                } else if (k == ENTER) {
                    screen = MENU[menuIndex];
                    if (menuIndex == 0) {
                        edit = new int[6];
                        for (int i = 0; i < 6; i++) {
                            edit[i] = Integer.parseInt(clock.substring(2 * i, 2 * i + 2)) + (i == 0 ? 2000 : 0);
                        }
                        field = 5;
                    }
                }
                break;
            case "时间设定":
                if (k == LEFT) {
                    field = Math.max(0, field - 1);
                } else if (k == RIGHT) {
                    field = Math.min(5, field + 1);
                } else if (k == UP || k == DOWN) {
                    edit[field] = Math.max(RANGE[field][0], Math.min(RANGE[field][1], edit[field] + (k == UP ? 1 : -1)));
                } else if (k == ENTER) {
                    clock = String.format("%02d%02d%02d%02d%02d%02d", edit[0] % 100, edit[1], edit[2], edit[3], edit[4], edit[5]);
                    screen = "MENU";
                } else if (k == ESC) {
                    screen = "MENU";
                }
                break;
            case "PASSWORD":
                if (k == LEFT) {
                    digit = Math.max(0, digit - 1);
                } else if (k == RIGHT) {
                    digit = Math.min(7, digit + 1);
                } else if (k == UP || k == DOWN) {
                    typedCode[digit] = (char) ('0' + ((typedCode[digit] - '0' + (k == UP ? 1 : 9)) % 10));
                }
                break;
            default:
                if (k == ESC || k == ENTER) {
                    screen = "MENU";
                }
        }
    }

    /** The screen frame: S, cursor type, cursor column (2 hex, GBK bytes), cursor row, 4 lines. */
    private String lcd() {
        String[] lines = new String[4];
        int type = 0, x = 0, y = 0;
        switch (screen) {
            case "MENU":
                lines[0] = "      主菜单";
                for (int i = 0; i < 3; i++) {
                    lines[i + 1] = (i == menuIndex ? ">" : " ") + (i + 1) + "." + MENU[i];
                }
                break;
            case "时间设定":
                lines[0] = "    时间设定";
                lines[1] = "";
                lines[2] = String.format("%04d年%02d月%02d日", edit[0], edit[1], edit[2]);
                lines[3] = String.format("  %02d:%02d:%02d", edit[3], edit[4], edit[5]);
                type = 1;
                y = field < 3 ? 2 : 3;
                x = new int[]{3, 7, 11, 3, 6, 9}[field];
                break;
            case "PASSWORD":
                lines[0] = "    输入密码";
                lines[1] = "";
                lines[2] = "    " + new String(typedCode);
                lines[3] = "  " + activationChallenge;
                type = 1;
                y = 2;
                x = 4 + digit;
                break;
            case "故障记录":
                lines[0] = "    故障记录";
                lines[1] = "  " + faults.size();
                lines[2] = "";
                lines[3] = "";
                break;
            default:
                lines[0] = "      版本";
                lines[1] = "";
                lines[2] = "";
                lines[3] = "  " + version;
        }
        String text = new String(String.join("\n", Arrays.asList(lines)).getBytes(GBK), StandardCharsets.ISO_8859_1);
        return "S" + type + String.format("%02X", x) + y + text;
    }

    /** The LCD text as the app decodes it (for checks). */
    public synchronized String lcdText() {
        String frame = lcd();
        return new String(frame.substring(5).getBytes(StandardCharsets.ISO_8859_1), GBK);
    }
}
