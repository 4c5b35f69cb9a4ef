/*
 * Host stand-in: the "YTBT…" Bluetooth serial adapter that sits on a unit's board. It answers the
 * app's AT+CONNECT line with "\r\nOK\r\n" and then passes the bytes between the app and the board.
 */
package host.bluetooth;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class SerialAdapter {
    public final String name;
    public final String address;
    public volatile Board board;
    /** Listed among the phone's bonded devices (otherwise only found by discovery). */
    public boolean bonded = true;
    /** An adapter that does not answer its AT line leaves the app without a port. */
    public volatile boolean answersOk = true;
    /** The AT lines the app sent, in order (e.g. "AT+CONNECT=96,2,0"). */
    public final List<String> atLines = new ArrayList<>();

    public SerialAdapter(String name, String address, Board board) {
        this.name = name;
        this.address = address;
        this.board = board;
    }

    /** The last AT+CONNECT line, or null. */
    public synchronized String lastConnectLine() {
        for (int i = atLines.size() - 1; i >= 0; i--) {
            if (atLines.get(i).startsWith("AT+CONNECT")) {
                return atLines.get(i);
            }
        }
        return null;
    }

    void onData(byte[] data, Board.Reply reply) {
        String text = new String(data, StandardCharsets.ISO_8859_1);
        // the line may come framed in CR LF ("\r\nAT+CONNECT=384,1,0\r\n")
        if (text.trim().startsWith("AT+")) {
            synchronized (this) {
                atLines.add(text.trim());
            }
            if (answersOk) {
                reply.send("\r\nOK\r\n".getBytes(StandardCharsets.ISO_8859_1));
            }
            return;
        }
        Board b = board;
        if (b != null) {
            b.onData(data, reply);
        }
    }
}
