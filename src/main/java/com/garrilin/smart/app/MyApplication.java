/*
 * Holds process-wide state for the app: the singleton instance and application context, device and
 * session values, a shared serial port, a lazily made Timer and the Bluetooth service. onCreate
 * stores the instance, initializes AppManager, registers a receiver for Bluetooth connection
 * changes and disconnects, and creates deviceList. When a Bluetooth ACL link drops, the receiver
 * closes and clears the serial port and shows a toast.
 */
package com.garrilin.smart.app;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.Toast;

import com.garrilin.smart.comm.ISerialPort;
import com.garrilin.smart.utils.LogModel;
import com.garrilin.step.ttoperator.bluetooth.BaseBtService;
import com.garrilin.step.ttoperator.bluetooth.BleService;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import common.AppManager;

/**
 * 公共应用
 */
public class MyApplication extends Application {

    /**
     * Both are null until onCreate runs, so callers must not use them earlier.
     */
    private static MyApplication instance;
    private static Context appContext;

    public static String baseUrl = "https://203.0.113.10:17300/";

    public static MyApplication getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return appContext;
    }

    private String deviceId, address, manufacturer;
    private int theme;
    private int mode;
    private long timestamp;
    private boolean connected;
    private BaseBtService btService;
    public static List deviceList;

    private Timer timer = null;

    /**
     * Static, so every caller shares one port across the process.
     */
    private static ISerialPort serialPort;//串口

    public ISerialPort getSerialPort() {
        return serialPort;
    }

    public Timer getTimer() {
        if (timer == null) {
            // Created on first request and reused by later calls.
            timer = new Timer();
        }
        return timer;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public void setThemeId(int theme) {
        this.theme = theme;
    }

    public int getThemeId() {
        return theme;

    }

    public void setBtService(BaseBtService btService) {
        this.btService = btService;
    }

    public BaseBtService getBtService() {
        if (btService == null) {
            // Falls back to BleService.getInstance() when no service was set.
            btService = BleService.getInstance();
        }
        return btService;

    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceNo() { // not getDeviceId: Context.getDeviceId() (API 34) returns int
        return deviceId;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, before AppManager init and receiver registration, so getInstance works from
        // here on.
        instance = this;
        appContext = getApplicationContext();
        AppManager.getInstance().init(this);
        //监听蓝牙连接状态变化及断开
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        registerReceiver(receiver, filter);
        // deviceList is made after the receiver is registered and stays null before onCreate.
        deviceList = new ArrayList();
    }

    public void setSerialPort(ISerialPort serialPort) {
        // Only clearing with null closes the old port; putting in a new port leaves the previous
        // one open.
        if (serialPort == null && MyApplication.serialPort != null) {
            MyApplication.serialPort.close();
        }
        MyApplication.serialPort = serialPort;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public String getManufacturer() {
        LogModel.i("YT**MyApplication", "mfg," + manufacturer);
        return manufacturer;
    }


    public void setAddress(String address) {
        this.address = address;
    }

    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the disconnect action is handled; connection-state-change broadcasts reach this
            // receiver but are ignored.
            if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intent.getAction())) {
                LogModel.i("YT**MyApplication", "蓝牙连接已断开");
                setSerialPort(null);
                Toast.makeText(context, "蓝牙连接已断开", Toast.LENGTH_SHORT).show();

            }
        }
    };
}
