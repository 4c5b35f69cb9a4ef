/*
 * Carries the frame protocol of the base class over a BLE link through the FastBle BleManager,
 * with one service that has a notify characteristic and a write characteristic. connect reports
 * progress as ConnectStatue events on EventBus; once the GATT link is up it stores the device and
 * subscribes to notifications, and only then posts STATE_CONNECTED. Each notification goes to the
 * inherited decode, which opens the latch a waiting writeSync call created. The writeSync
 * overloads hold the instance lock while they wait, so only one request through them waits for a
 * reply at a time.
 */
package com.garrilin.step.ttoperator.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.text.TextUtils;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.garrilin.step.tool.BtUtil;
import com.garrilin.step.ttoperator.event.ConnectStatue;
import com.garrilin.step.ttoperator.util.ByteUtil;
import com.garrilin.step.ttoperator.util.TTProtocol;
import com.garrilin.step.view.log.LogActivity;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

public class BleService extends BaseBtService {
    private static final String uuid_service = "f033fff0-0111-0808-0427-00001016ffff";
    private static final String uuid_characteristic_notify = "f033fff2-0111-0808-0427-00001016ffff";
    private static final String uuid_characteristic_write = "f033fff1-0111-0808-0427-00001016ffff";
    private BleDevice bleDevice;
    private static BleService bleService;

    public BleService() {
        // ttProtocol must exist before any frame arrives, because decode(StringBuffer) calls it
        // for every frame.
        ttProtocol = new TTProtocol(this);
    }

    /**
     * Creates the shared instance on the first call and returns that same instance afterwards.
     */
    public static BleService getInstance() {
        if (bleService == null) {
            bleService = new BleService();
        }
        return bleService;
    }

    @Override
    public void connect(BluetoothDevice btDevice) {
        BleManager.getInstance().connect(new BleDevice(btDevice), new BleGattCallback() {
            @Override
            public void onStartConnect() {
                EventBus.getDefault().post(new ConnectStatue(BaseBtService.STATE_CONNECTING));
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                EventBus.getDefault().post(new ConnectStatue(STATE_CONNECT_FAILED));
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                // Stored before notifications start, so writes and isConnected use this device
                // from then on.
                BleService.this.bleDevice = bleDevice;
                initNotify(bleDevice);
            }


            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice bleDevice, BluetoothGatt gatt, int status) {
                EventBus.getDefault().post(new ConnectStatue(STATE_NONE));
            }
        });

    }


    private void initNotify(BleDevice bleDevice) {

        BleManager.getInstance().notify(bleDevice, uuid_service, uuid_characteristic_notify, new BleNotifyCallback() {
            @Override
            public void onNotifySuccess() {
                // Connected is reported only after the subscription succeeds, so listeners see it
                // once replies can be received.
                EventBus.getDefault().post(new ConnectStatue(STATE_CONNECTED));

            }

            @Override
            public void onNotifyFailure(final BleException exception) {

            }

            @Override
            public void onCharacteristicChanged(byte[] data) {
                // Chunks are passed on as they arrive; frames spread over several chunks are
                // joined in the base class.
                decode(data);
            }
        });
    }

    @Override
    public void disconnect() {
        BleManager.getInstance().disconnect(bleDevice);
    }

    @Override
    public void stop() {

    }

    @Override
    public synchronized boolean writeByte(byte[] request) {
        BleManager.getInstance().write(bleDevice, uuid_service, uuid_characteristic_write, request, new BleWriteCallback() {
            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite) {
            }

            @Override
            public void onWriteFailure(BleException exception) {
            }
        });
        return true;
    }

    @Override
    public synchronized byte[] writeSync(byte[] request) {
        // Holds the lock and enters it again in writeSync(request, timeout), which Java monitors
        // allow.
        byte[] bytes = writeSync(request, 400);
        return bytes;
    }

    @Override
    public void writeSync(byte[] request, long timeout, BtUtil rsb) {
        // onStart runs before the lock is taken, so it can fire while another request still holds
        // it.
        rsb.onStart();
        byte[] response;
        synchronized (this) {
            response = writeSplit(request, timeout);
        }

        // Null means either a chunk write failed or no reply came before the timeout.
        if (response == null) {
            rsb.onError("写入协议：没有得到回复");
            return;
        }
        rsb.onSuccess(response);

    }

    @Override
    public synchronized byte[] writeSync(byte[] request, long timeout) {
        LogActivity.addLog(ByteUtil.bytesToHexString(request), "ble发送数据");
        // Without a connection the call returns at once, before readData or the latch are changed.
        if (!isConnected())
            return null;
        // Cleared so that a timeout returns null rather than a previous reply. The latch exists
        // before the write, so a fast reply finds it.
        readData = null;
        CountDownLatch latch = countDownLatch = new CountDownLatch(1);
        BleManager.getInstance().write(
                bleDevice,
                uuid_service,
                uuid_characteristic_write,
                request,
                new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        LogActivity.addLog(ByteUtil.bytesToHexString(justWrite), "ble发送数据");
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        LogActivity.addLog(exception.getDescription(), "ble蓝牙发送数据异常");
                    }
                });
        try {
            // release sets readData before counting down, so after this wait readData holds the
            // reply, or null on timeout.
            latch.await(timeout, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return readData;
    }

    @Override
    public synchronized byte[] writeSync( byte[] request, long timeout, String compiletime) {
        // Same flow as writeSync(request, timeout) but without the connection check or logging;
        // compiletime changes nothing that is sent or returned.
        readData = null;
        CountDownLatch latch = countDownLatch = new CountDownLatch(1);
        BleManager.getInstance().write(
                bleDevice,
                uuid_service,
                uuid_characteristic_write,
                request,
                new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                    }
                });
        if(request[1]==0x06 || !TextUtils.isEmpty(compiletime)){

        }
        try {
            latch.await(timeout, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return readData;
    }

    @Override
    public String getBtName() {
        // An empty name means no device has connected yet.
        if (bleDevice != null)
            return bleDevice.getName();
        return "";
    }

    @Override
    public boolean isConnected() {
        // bleDevice stays null until the first successful connection.
        return BleManager.getInstance().isConnected(bleDevice);

    }

}
