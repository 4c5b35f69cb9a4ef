/*
 * Presents a Bluetooth RFCOMM link as an ISerialPort singleton. SerialModel.connectBT opens the
 * socket, stores its streams in the static fsin and fsout fields and sets ConnectOk. read and
 * write then go through those static streams, so every instance and caller shares one connection.
 * read never blocks: it returns 0 when no bytes are waiting. The AT+CONNECT strings are sent by
 * SerialModel to set the adapter's serial framing.
 */
package com.garrilin.smart.comm;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import com.garrilin.smart.utils.LogModel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class MyBTSocket implements ISerialPort {
    private static final String TAG = "**MyBTSocket";


    public static UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Package-visible so that SerialModel.connectBT can assign the adapter and socket directly;
     * close() closes the socket and sets it to null.
     */
    BluetoothAdapter mBtAdapter;
    BluetoothSocket mBtSocket;

    private static volatile MyBTSocket instance;

    static BluetoothSocket mmscoket;
    /**
     * These static streams and the flag are written by SerialModel.connectBT and by close(); read,
     * write and getConnectionStatus only read them.
     */
    static OutputStream fsout;
    static InputStream fsin;
    static boolean ConnectOk;

    private static final int timeoutMillis = 1000;

    /**
     * Each string is framed by CRLF on both sides. The first field is the rate divided by 100, for
     * example 1152 for 115200. Methods named N81 end in ",1,0" and those named E81 end in ",1,2".
     */
    public static String CONNECT_1152N81() {
        return "\r\nAT+CONNECT=1152,1,0\r\n";
    }


    public static String CONNECT_1152E81() {
        return "\r\nAT+CONNECT=1152,1,2\r\n";
    }

    public static String CONNECT_576N81() {
        return "\r\nAT+CONNECT=576,1,0\r\n";
    }

    public static String CONNECT_576E81() {
        return "\r\nAT+CONNECT=576,1,2\r\n";
    }

    public static String CONNECT_192() {
        return "\r\nAT+CONNECT=192,1,0\r\n";
    }

    public static String CONNECT_96() {
        return "\r\nAT+CONNECT=96,1,0\r\n";
    }



    // FDT
    public static String Con_FDT() {
        return CONNECT_192();
    }

    // supro
    public static String Con_Supro() {
        return CONNECT_576E81();
    }

    // eNTES
    public static String Con_eNTES() {
        return CONNECT_96();
    }


    private MyBTSocket() {

    }

    /**
     * Double-checked locking; the volatile field ensures another thread never sees a partly built
     * instance.
     */
    public static MyBTSocket getInstance() {
        if (instance == null) {
            synchronized (MyBTSocket.class) {
                if (instance == null) {
                    instance = new MyBTSocket();
                }
            }
        }

        return instance;
    }

    /**
     * Input is closed before output, and both are nulled so read and write return -1 afterwards;
     * the RFCOMM socket goes last. Clearing ConnectOk makes FrameTransceiver.transceive refuse to
     * send. Exceptions are only
     * logged, so close never throws; a failure partway leaves the later steps undone.
     */
    @Override
    @SuppressLint("MissingPermission")
    public void close() {
        try {
            if (MyBTSocket.fsin != null) {
                MyBTSocket.fsin.close();
                MyBTSocket.fsin = null;
            }

            if (MyBTSocket.fsout != null) {
                MyBTSocket.fsout.close();
                MyBTSocket.fsout = null;
            }

            ConnectOk = false;

            if (mmscoket != null) {
                mmscoket.close();
                mmscoket = null;
            }
            if (mBtSocket != null) {
                mBtSocket.close();
                mBtSocket = null;
            }
        } catch (Exception e) {
            LogModel.printLog(TAG, e);
        }
    }

    /**
     * Returns -1 after close, 0 when nothing is pending, otherwise the count read, which is at
     * most b.length. FrameTransceiver relies on the 0 case to poll without blocking.
     */
    @Override
    public int read(byte[] b) throws IOException {
        if (MyBTSocket.fsin == null) {
            return -1;
        }
        return (MyBTSocket.fsin.available() != 0) ? MyBTSocket.fsin.read(b) : 0;
    }

    /**
     * Returns 0 on success whatever the length written. The flush pushes each frame out
     * immediately rather than leaving it buffered.
     */
    @Override
    public int write(byte[] b) throws IOException {
        if (MyBTSocket.fsout == null) {
            return -1;
        }
        
        fsout.write(b);
        fsout.flush();
        
        return 0;
    }

    /**
     * The configuration is ignored and the result is always true; the serial settings are applied
     * by the AT+CONNECT string that SerialModel sends.
     */
    @Override
    public boolean init(SerialConfigPara serialConfigPara) {
        return true;
    }

    /**
     * A write purge only flushes. A read purge discards whatever available() reports at that
     * moment, so bytes that arrive afterwards remain.
     */
    @Override
    public boolean purgeHwBuffers(boolean purgeReadBuffers, boolean purgeWriteBuffers) throws IOException {
        if (purgeWriteBuffers) {
            fsout.flush();
        }

        if (purgeReadBuffers) {
            fsin.skip(fsin.available());
        }
        return true;
    }

    @Override
    public boolean getConnectionStatus() {
        return ConnectOk;
    }

    /**
     * The timeout is ignored; this behaves exactly like read(b), so it returns 0 at once when no
     * data is pending.
     */
    @Override
    public int read(byte[] b, int timeoutMillis) throws IOException {
        return this.read(b);
    }

    @Override
    public int write(byte[] b, int timeoutMillis) throws IOException {
        return this.write(b);
    }
}
