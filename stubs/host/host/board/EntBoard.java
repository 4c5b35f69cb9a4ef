/*
 * Host stand-in: the ENT controller board behind the YTBT serial adapter, answering the frames
 * com.garrilin.smart.rw.protocol.EntFrame builds (01 CMD AH AL LH LL [data] XOR) from a map of
 * 16-bit addresses: a read (01) returns the stored bytes (0x00 where nothing is) after the echoed
 * header, a write (02) stores and echoes the header; a frame with a bad XOR gets 81 04.
 * A write to 2xxx needs the unlock just before it (AA55A0 written to CA4D when the version at FFBC
 * reads 'B' and at least '7', else to CA37); without it the board answers 81 03.
 * The key panel: a key byte written to D7EC (FE ESC, FD UP, DF DOWN, EF LEFT, BF RIGHT, 7F ENTER,
 * F7 MODE, FF release) works on the 17-character LCD text kept at D7D0. MODE opens the mode
 * selector "MODE:02" with the cursor on its first digit; UP/DOWN turn the hex digit under the
 * cursor, RIGHT/LEFT move it; ENTER on mode 59 opens the date editor "DATE 00-00-00", and ENTER
 * there stores the typed yyMMdd (BCD) in the clock at FFF0; ESC goes back to the idle text.
 */
package host.board;

import host.bluetooth.Board;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

public class EntBoard implements Board {
    private static final String IDLE = "ENT";
    /** Sends every reply with a wrong XOR. */
    public volatile boolean corruptReplies;

    private boolean unlocked;
    private String lcd = IDLE;
    private int cursor = -1;

    private final Map<Integer, Byte> memory = new HashMap<>();
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

    public EntBoard() {
        show(IDLE, -1);
    }

    public synchronized EntBoard set(int addr, String hex) {
        for (int i = 0; i < hex.length() / 2; i++) {
            memory.put(addr + i, (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16));
        }
        return this;
    }

    /** Stores the text's bytes (ASCII) from addr on. */
    public EntBoard setText(int addr, String text) {
        StringBuilder hex = new StringBuilder();
        for (char c : text.toCharArray()) {
            hex.append(String.format("%02X", (int) c));
        }
        return set(addr, hex.toString());
    }

    public synchronized String get(int addr, int n) {
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < n; i++) {
            Byte b = memory.get(addr + i);
            hex.append(String.format("%02X", b == null ? 0 : b & 0xFF));
        }
        return hex.toString();
    }

    @Override
    public synchronized void onData(byte[] data, Reply reply) {
        pending.write(data, 0, data.length);
        byte[] buf = pending.toByteArray();
        int start = 0;
        while (buf.length - start >= 7) {
            if (buf[start] != 0x01 || (buf[start + 1] != 0x01 && buf[start + 1] != 0x02)) {
                start++;
                continue;
            }
            int n = ((buf[start + 4] & 0xFF) << 8) | (buf[start + 5] & 0xFF);
            int len = buf[start + 1] == 0x02 ? 7 + n : 7;
            if (buf.length - start < len) {
                break;
            }
            reply.send(answer(buf, start, len, n));
            start += len;
        }
        pending.reset();
        pending.write(buf, start, buf.length - start);
    }

    private byte[] answer(byte[] f, int at, int len, int n) {
        if (xor(f, at, len - 1) != f[at + len - 1]) {
            return seal(new byte[]{(byte) 0x81, 0x04, 0});
        }
        int addr = ((f[at + 2] & 0xFF) << 8) | (f[at + 3] & 0xFF);
        if (f[at + 1] == 0x02 && (addr & 0xF000) == 0x2000) {
            if (!unlocked) {
                return seal(new byte[]{(byte) 0x81, 0x03, 0});
            }
            unlocked = false;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(f, at, 6);
        for (int i = 0; i < n; i++) {
            if (f[at + 1] == 0x01) {
                Byte b = memory.get(addr + i);
                out.write(b == null ? 0 : b);
            } else {
                memory.put(addr + i, f[at + 6 + i]);
            }
        }
        out.write(0);
        if (f[at + 1] == 0x02) {
            written(addr, n);
        }
        return seal(out.toByteArray());
    }

    private void written(int addr, int n) {
        int unlockAt = get(0xFFBC, 1).equals("42") && get(0xFFBD, 1).compareTo("37") >= 0 ? 0xCA4D : 0xCA37;
        if (addr == unlockAt && n == 3 && get(addr, 3).equals("AA55A0")) {
            unlocked = true;
        } else if (addr == 0xD7EC && n == 1) {
            key(memory.get(addr) & 0xFF);
        }
    }

    private void key(int k) {
        switch (k) {
            case 0xF7: // MODE
                show("MODE:02", 5);
                break;
            case 0xFD: // UP
            case 0xDF: // DOWN
                if (cursor >= 0 && cursor < lcd.length() && Character.digit(lcd.charAt(cursor), 16) >= 0) {
                    int d = (Character.digit(lcd.charAt(cursor), 16) + (k == 0xFD ? 1 : 15)) & 0xF;
                    show(lcd.substring(0, cursor) + Character.toUpperCase(Character.forDigit(d, 16))
                            + lcd.substring(cursor + 1), cursor);
                }
                break;
            case 0xBF: // RIGHT
            case 0xEF: // LEFT
                if (cursor >= 0) {
                    cursor = Math.max(0, cursor + (k == 0xBF ? 1 : -1));
                }
                break;
            case 0x7F: // ENTER
                if (lcd.equals("MODE:59")) {
                    show("DATE 00-00-00", 5);
                } else if (lcd.startsWith("DATE ") && cursor >= 0) {
                    set(0xFFF0, lcd.substring(5, 7) + lcd.substring(8, 10) + lcd.substring(11, 13));
                    show(lcd, -1);
                }
                break;
            case 0xFE: // ESC
                show(IDLE, -1);
                break;
            default: // release, DRC
                break;
        }
    }

    private void show(String text, int at) {
        lcd = text;
        cursor = at;
        StringBuilder padded = new StringBuilder(text);
        while (padded.length() < 17) {
            padded.append(' ');
        }
        setText(0xD7D0, padded.toString());
    }

    /** Puts the XOR of the bytes before it into the last byte. */
    private byte[] seal(byte[] frame) {
        frame[frame.length - 1] = (byte) (xor(frame, 0, frame.length - 1) ^ (corruptReplies ? 0x55 : 0));
        return frame;
    }

    private static byte xor(byte[] b, int at, int len) {
        byte x = 0;
        for (int i = 0; i < len; i++) {
            x ^= b[at + i];
        }
        return x;
    }
}
