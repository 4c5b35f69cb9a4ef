package com.garrilin.step.ttoperator.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.garrilin.smart.comm.MyBTSocket;
import com.garrilin.step.tool.BtUtil;
import com.garrilin.step.ttoperator.event.ConnectStatue;
import com.garrilin.step.ttoperator.util.ByteUtil;
import com.garrilin.step.ttoperator.util.TTProtocol;
import com.garrilin.step.view.log.LogActivity;

import org.greenrobot.eventbus.EventBus;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The board link over a classic Bluetooth serial (SPP) adapter: a reader thread feeds every byte
 * to the frame reassembly of BaseBtService; link states are posted as ConnectStatue, as BleService
 * does.
 */
@SuppressLint("MissingPermission")
public class BtClassicService extends BaseBtService {

    private static BtClassicService instance;

    private BluetoothDevice device;
    private BluetoothSocket socket;
    private OutputStream out;
    private volatile int state = STATE_NONE;

    public BtClassicService() {
        ttProtocol = new TTProtocol(this);
    }

    public static synchronized BtClassicService getInstance() {
        if (instance == null) {
            instance = new BtClassicService();
        }
        return instance;
    }

    @Override
    public void connect(final BluetoothDevice btDevice) {
        disconnect();
        state = STATE_CONNECTING;
        EventBus.getDefault().post(new ConnectStatue(STATE_CONNECTING));
        new Thread(() -> {
            try {
                BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
                BluetoothSocket s = btDevice.createInsecureRfcommSocketToServiceRecord(MyBTSocket.MY_UUID);
                s.connect();
                synchronized (BtClassicService.this) {
                    socket = s;
                    device = btDevice;
                    out = s.getOutputStream();
                    state = STATE_CONNECTED;
                }
                read(s);
                EventBus.getDefault().post(new ConnectStatue(STATE_CONNECTED));
            } catch (IOException e) {
                state = STATE_NONE;
                LogActivity.addLog(e.toString(), "蓝牙连接失败");
                EventBus.getDefault().post(new ConnectStatue(STATE_CONNECT_FAILED));
            }
        }).start();
    }

    private void read(final BluetoothSocket s) throws IOException {
        final InputStream in = s.getInputStream();
        new Thread(() -> {
            byte[] buffer = new byte[1024];
            try {
                while (true) {
                    int n = in.read(buffer);
                    if (n < 0) {
                        break;
                    }
                    for (int i = 0; i < n; i++) {
                        decode(new byte[]{buffer[i]});
                    }
                }
            } catch (IOException e) {
                LogActivity.addLog(e.toString(), "蓝牙读取结束");
            }
            boolean lost;
            synchronized (BtClassicService.this) {
                lost = socket == s;
                if (lost) {
                    closeSocket();
                }
            }
            if (lost) {
                EventBus.getDefault().post(new ConnectStatue(STATE_NONE));
            }
        }).start();
    }

    @Override
    public synchronized void disconnect() {
        closeSocket();
    }

    private void closeSocket() {
        state = STATE_NONE;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        socket = null;
        out = null;
    }

    @Override
    public String getBtName() {
        return device != null ? device.getName() : "";
    }

    @Override
    public boolean isConnected() {
        return state == STATE_CONNECTED;
    }

    @Override
    public void stop() {
        disconnect();
    }

    @Override
    public synchronized boolean writeByte(byte[] request) {
        if (out == null) {
            return false;
        }
        try {
            out.write(request);
            out.flush();
            return true;
        } catch (IOException e) {
            LogActivity.addLog(e.toString(), "蓝牙发送数据异常");
            return false;
        }
    }

    @Override
    public void writeSync(byte[] request, long timeout, BtUtil rsb) {
        rsb.onStart();
        byte[] response;
        synchronized (this) {
            response = writeSplit(request, timeout);
        }
        if (response == null) {
            rsb.onError("写入协议：没有得到回复");
            return;
        }
        rsb.onSuccess(response);
    }

    @Override
    public synchronized byte[] writeSync(byte[] request) {
        return writeSync(request, 400);
    }

    /**
     * Sends the request and waits until a whole reply frame arrives or the timeout passes; null
     * when not connected or without a reply.
     */
    @Override
    public synchronized byte[] writeSync(byte[] request, long timeout) {
        LogActivity.addLog(ByteUtil.bytesToHexString(request), "spp发送数据");
        if (!isConnected()) {
            return null;
        }
        readData = null;
        CountDownLatch latch = countDownLatch = new CountDownLatch(1);
        if (!writeByte(request)) {
            return null;
        }
        try {
            latch.await(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return readData;
    }

    @Override
    public synchronized byte[] writeSync(byte[] request, long timeout, String compiletime) {
        return writeSync(request, timeout);
    }
}
