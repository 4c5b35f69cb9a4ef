/*
 * Stand-in for FastBle (com.clj.fastble), which no registry serves: the BLE link of the SYS
 * module's BleService over Android's BluetoothGatt. Only the members the app calls: one GATT link
 * per device, notifications through the characteristic's CCCD, writes split into 20-byte packets
 * sent one after another. Callbacks arrive on the main thread, as FastBle delivers them.
 */
package com.clj.fastble;

import android.annotation.SuppressLint;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

@SuppressLint("MissingPermission")
public class BleManager {

    private static final int PACKET_SIZE = 20;
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static BleManager instance;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, Link> links = new HashMap<>();
    private Application context;

    public static synchronized BleManager getInstance() {
        if (instance == null) {
            instance = new BleManager();
        }
        return instance;
    }

    public void init(Application application) {
        context = application;
    }

    public void connect(BleDevice bleDevice, BleGattCallback callback) {
        callback.onStartConnect();
        Link link = new Link(bleDevice, callback);
        synchronized (links) {
            links.put(bleDevice.getMac(), link);
        }
        link.gatt = context == null ? null
                : bleDevice.getDevice().connectGatt(context, false, link, BluetoothDevice.TRANSPORT_LE);
        if (link.gatt == null) {
            remove(link);
            main.post(() -> callback.onConnectFail(bleDevice, new BleException("connect failed")));
        }
    }

    public void notify(BleDevice bleDevice, String service, String characteristic, BleNotifyCallback callback) {
        Link link = connected(bleDevice);
        BluetoothGattCharacteristic chr = link == null ? null : link.find(service, characteristic);
        if (chr == null) {
            main.post(() -> callback.onNotifyFailure(new BleException("characteristic not found: " + characteristic)));
            return;
        }
        link.enableNotify(chr, callback);
    }

    public void write(BleDevice bleDevice, String service, String characteristic, byte[] data, BleWriteCallback callback) {
        Link link = connected(bleDevice);
        BluetoothGattCharacteristic chr = link == null ? null : link.find(service, characteristic);
        if (chr == null) {
            main.post(() -> callback.onWriteFailure(new BleException("characteristic not found: " + characteristic)));
            return;
        }
        link.write(chr, data, callback);
    }

    public void disconnect(BleDevice bleDevice) {
        Link link = connected(bleDevice);
        if (link != null) {
            link.activeDisconnect = true;
            link.gatt.disconnect();
        }
    }

    public boolean isConnected(BleDevice bleDevice) {
        return connected(bleDevice) != null;
    }

    private Link connected(BleDevice bleDevice) {
        if (bleDevice == null) {
            return null;
        }
        synchronized (links) {
            Link link = links.get(bleDevice.getMac());
            return link != null && link.connected ? link : null;
        }
    }

    private void remove(Link link) {
        synchronized (links) {
            if (links.get(link.device.getMac()) == link) {
                links.remove(link.device.getMac());
            }
        }
    }

    /** One GATT link: its state, its notify callbacks and its queue of packets to write. */
    private class Link extends BluetoothGattCallback {
        final BleDevice device;
        final BleGattCallback callback;
        BluetoothGatt gatt;
        volatile boolean connected;
        volatile boolean activeDisconnect;
        private final Map<UUID, BleNotifyCallback> notifies = new HashMap<>();
        private final ArrayDeque<BleNotifyCallback> pendingNotifies = new ArrayDeque<>();
        private final ArrayDeque<Packet> packets = new ArrayDeque<>();
        private boolean writing;

        Link(BleDevice device, BleGattCallback callback) {
            this.device = device;
            this.callback = callback;
        }

        BluetoothGattCharacteristic find(String service, String characteristic) {
            BluetoothGattService s = gatt.getService(UUID.fromString(service));
            return s == null ? null : s.getCharacteristic(UUID.fromString(characteristic));
        }

        synchronized void enableNotify(BluetoothGattCharacteristic chr, BleNotifyCallback notifyCallback) {
            notifies.put(chr.getUuid(), notifyCallback);
            BluetoothGattDescriptor cccd = chr.getDescriptor(CCCD);
            if (!gatt.setCharacteristicNotification(chr, true)) {
                main.post(() -> notifyCallback.onNotifyFailure(new BleException("notify not set")));
            } else if (cccd == null) {
                main.post(notifyCallback::onNotifySuccess);
            } else {
                cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                if (gatt.writeDescriptor(cccd)) {
                    pendingNotifies.add(notifyCallback);
                } else {
                    main.post(() -> notifyCallback.onNotifyFailure(new BleException("descriptor not written")));
                }
            }
        }

        synchronized void write(BluetoothGattCharacteristic chr, byte[] data, BleWriteCallback writeCallback) {
            int total = (data.length + PACKET_SIZE - 1) / PACKET_SIZE;
            for (int i = 0; i < total; i++) {
                byte[] part = Arrays.copyOfRange(data, i * PACKET_SIZE, Math.min(data.length, (i + 1) * PACKET_SIZE));
                packets.add(new Packet(chr, part, i + 1, total, writeCallback));
            }
            writeNext();
        }

        private void writeNext() {
            while (!writing && !packets.isEmpty()) {
                Packet p = packets.peek();
                p.chr.setValue(p.data);
                if (gatt.writeCharacteristic(p.chr)) {
                    writing = true;
                } else {
                    packets.poll();
                    main.post(() -> p.callback.onWriteFailure(new BleException("packet " + p.current + " not written")));
                }
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                boolean was = connected;
                connected = false;
                remove(this);
                g.close();
                if (was) {
                    main.post(() -> callback.onDisConnected(activeDisconnect, device, g, status));
                } else {
                    main.post(() -> callback.onConnectFail(device, new BleException("connect failed, status " + status)));
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                connected = true;
                main.post(() -> callback.onConnectSuccess(device, g, status));
            } else {
                g.disconnect();
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            BleNotifyCallback notifyCallback;
            synchronized (this) {
                notifyCallback = pendingNotifies.poll();
            }
            if (notifyCallback == null) {
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                main.post(notifyCallback::onNotifySuccess);
            } else {
                main.post(() -> notifyCallback.onNotifyFailure(new BleException("descriptor status " + status)));
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic chr) {
            byte[] value = chr.getValue() == null ? new byte[0] : chr.getValue().clone();
            BleNotifyCallback notifyCallback;
            synchronized (this) {
                notifyCallback = notifies.get(chr.getUuid());
            }
            if (notifyCallback != null) {
                main.post(() -> notifyCallback.onCharacteristicChanged(value));
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic chr, int status) {
            synchronized (this) {
                Packet p = packets.poll();
                writing = false;
                if (p != null) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        main.post(() -> p.callback.onWriteSuccess(p.current, p.total, p.data));
                    } else {
                        main.post(() -> p.callback.onWriteFailure(new BleException("write status " + status)));
                    }
                }
                writeNext();
            }
        }
    }

    private static class Packet {
        final BluetoothGattCharacteristic chr;
        final byte[] data;
        final int current;
        final int total;
        final BleWriteCallback callback;

        Packet(BluetoothGattCharacteristic chr, byte[] data, int current, int total, BleWriteCallback callback) {
            this.chr = chr;
            this.data = data;
            this.current = current;
            this.total = total;
            this.callback = callback;
        }
    }
}
