/*
 * Opens the Bluetooth link to the adapter address saved in preferences and sets the adapter's
 * serial framing with an AT+CONNECT command. Only when the adapter replies OK does it register
 * MyBTSocket as the application's serial port. All link state lives in MyBTSocket's static streams
 * and ConnectOk flag, which connectBT resets before reconnecting. change is the public entry point
 * and wraps connectBT in two 100 ms pauses.
 */
package com.garrilin.smart.comm;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.RequiresApi;

import com.garrilin.smart.app.MyApplication;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Connects to the Bluetooth serial adapter and sets its baud rate.
 */
public class SerialModel {

    private static final String TAG = "**SerialModel";

    /**
     * Used only to read the saved adapter address from SharedPreferences.
     */
    private Context context;


    public SerialModel(Context context) {
        this.context = context;
    }

    
    private static final String ACTION_USB_PERMISSION = "ytmaintain.yt.USB_PERMISSION";
    public static ISerialPort mSerialPort;

    /**
     * Connects to the address saved under "bt_address" in the "FLAG" preferences and sends the
     * AT+CONNECT string chosen by serialMode. The port is published only after an exact "\r\nOK\r\n"
     * reply. Throws "address null" when no address is saved, "Bluetooth error 2" when nothing
     * arrives and "Bluetooth error 1" on any other reply.
     */
    @SuppressLint("MissingPermission")
    private void connectBT(int serialMode) throws Exception{
        String BluetoothAddress = context.getSharedPreferences("FLAG", 0).getString("bt_address", null);
        if(TextUtils.isEmpty(BluetoothAddress))
            throw new Exception("address null");
        // ConnectOk is cleared before the streams are torn down, so FrameTransceiver.transceive
        // refuses to send while the link is being rebuilt or after a failed attempt.
        MyBTSocket.ConnectOk = false;
        if (MyBTSocket.fsout != null) MyBTSocket.fsout.close();
        MyBTSocket.fsout = null;
        if (MyBTSocket.fsin != null) MyBTSocket.fsin.close();
        MyBTSocket.fsin = null;
        MyBTSocket.getInstance().mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = MyBTSocket.getInstance().mBtAdapter.getRemoteDevice(BluetoothAddress);

        // 取消搜索设备
        MyBTSocket.getInstance().mBtAdapter.cancelDiscovery();
        // Any earlier socket is closed before the new one is created; otherwise the old RFCOMM
        // channel would stay open.
        if (MyBTSocket.getInstance().mBtSocket != null) {
            MyBTSocket.getInstance().mBtSocket.close();
        }
        MyBTSocket.getInstance().mBtSocket = device.createInsecureRfcommSocketToServiceRecord(MyBTSocket.MY_UUID);
        MyBTSocket.getInstance().mBtSocket.connect();
        Thread.sleep(10);

        byte[] tmprecv = new byte[1024];
        int count = 0;
        int readLen = 0;
        String connStr;
        // Any other serialMode, including 0, falls back to CONNECT_96, the same string as BPS_9600N81.
        switch (serialMode) {
            case BPS_9600N81:
                connStr = MyBTSocket.CONNECT_96();
                break;
            case BPS_19200N81:
                connStr = MyBTSocket.CONNECT_192();
                break;
            case BPS_57600N81:
                connStr = MyBTSocket.CONNECT_576N81();
                break;
            case BPS_57600E81:
                connStr = MyBTSocket.CONNECT_576E81();
                break;
            case BPS_115200E81:
                connStr = MyBTSocket.CONNECT_1152E81();
                break;
            case BPS_115200N81:
                connStr = MyBTSocket.CONNECT_1152N81();
                break;
            default:
                connStr = MyBTSocket.CONNECT_96();
                break;
        }
        // The streams are published at once, but ConnectOk stays false until the reply check below
        // succeeds.
        MyBTSocket.fsin = MyBTSocket.getInstance().mBtSocket.getInputStream();
        MyBTSocket.fsout = MyBTSocket.getInstance().mBtSocket.getOutputStream();
        MyBTSocket.fsout.flush();

        // Drains up to 1024 stale bytes so that the next read holds only the reply to the command.
        if (MyBTSocket.fsin.available() != 0) MyBTSocket.fsin.read(tmprecv);
        MyBTSocket.fsout.write(connStr.getBytes());
        // The reply must start within about 120 + 10×10 = 220 ms. Only the first chunk read is
        // kept, so a reply split across two reads fails the exact comparison below.
        Thread.sleep(120);
        for (count = 0; count < 10; count++) {
            if (MyBTSocket.fsin.available() != 0) {
                readLen = MyBTSocket.fsin.read(tmprecv);
                break;
            }
            Thread.sleep(10);
        }
        // readLen stays 0 when all ten polls found nothing.
        if (0 >= readLen)
            throw new Exception("Bluetooth error 2");
        String tmpRetStr = new String(tmprecv, 0, readLen);
        if(!tmpRetStr.equals("\r\nOK\r\n"))
            throw new Exception("Bluetooth error 1");
        MyBTSocket.ConnectOk = true;
        // After this point FrameTransceiver picks up this port through MyApplication.
        MyApplication.getInstance().setSerialPort(MyBTSocket.getInstance());
    }
    /**
     * serialMode codes for change/connectBT. 1152 sits outside the 11–16 run used by the others.
     */
    public static final int BPS_115200N81 = 1152;
    public static final int BPS_115200E81 = 16;

    /**
     * Any value not listed here, including 0, selects the same 9600 string as BPS_9600N81 in
     * connectBT.
     */
    public static final int BPS_9600N81 = 11;
    public static final int BPS_19200N81 = 12;
    public static final int BPS_57600N81 = 13;
    public static final int BPS_57600E81 = 14;

    /**
     * The pauses before and after connectBT give the adapter settling time around the reconnect;
     * exceptions from connectBT reach the caller unchanged.
     */
    @RequiresApi(api = Build.VERSION_CODES.HONEYCOMB_MR1)
    public void change(int serialMode) throws Exception{
        Thread.sleep(100);
        connectBT(serialMode);
        Thread.sleep(100);
    }
}
