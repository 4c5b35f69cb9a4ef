/*
 * Finds, chooses and connects a Bluetooth board for the screens that extend this class. resetState
 * clears the search and asks for coarse location permission. ensureBluetoothReady then checks
 * support, the adapter and the location service, and it is re-entered from activity results and
 * adapter broadcasts. Once those checks pass, it collects bonded devices named targetDeviceName
 * and starts discovery. A bonded target that is discovered gets connected automatically; otherwise
 * the BluetoothActivity picker opens and receives list updates through EventBus. The connection
 * goes into AppContext and counts as connected only after its baud rate is set, and subclasses
 * hear of every state change through onConnectStateChanged.
 */
package com.garrilin.mnk.controller;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import app.bluetooth.BluetoothConnection;
import app.bluetooth.BluetoothUtils;
import app.bluetooth.ConnectionListener;
import app.bluetooth.RawCallback;
import receiver.DiscoveryReceiver;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.ObjectUtils;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;
import com.garrilin.mnk.program.Constants.BaudRate;
import com.garrilin.mnk.bluetooth.ConnectState;
import com.garrilin.mnk.model.event.OnBluetoothDeviceEvent;
import com.garrilin.mnk.tools.AppContext;
import com.garrilin.mnk.tools.LocationUtils;
import com.garrilin.ytsmartopen.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

public abstract class BluetoothBaseActivity extends DebugBaseActivity implements ConnectionListener {
    private DiscoveryReceiver discoveryReceiver;
    private BluetoothConnection connection;
    /**
     * The three request codes tell onActivityResult which system screen or the picker is
     * answering.
     */
    public final int requestEnableCode = 10001;
    public final int requestDeviceCode = 10002;
    public final int requestLocationCode = 10003;
    /**
     * Devices with exactly this name are sorted first in the picker and are the only ones
     * connected automatically.
     */
    public final String targetDeviceName = "YTBT2014";
    /**
     * Bonded devices that carry targetDeviceName. A discovered device is connected automatically
     * only if its address is in this list.
     */
    private final List foundDevices = new ArrayList<>();
    /**
     * Every discovered device, at most one per address; it is handed to the picker and searched
     * for the address the picker returns.
     */
    private final ArrayList allDevices = new ArrayList<>();
    private BluetoothDevice targetDevice;
    /**
     * Runs delayed and posted work on the thread that created the activity; pending work is
     * removed in onDestroy.
     */
    public final Handler handler = new Handler();
    private ConnectState connectState = ConnectState.disconnect;
    /**
     * Set once the picker is launched, which switches discovery handling from auto-connect to
     * forwarding the list to the picker.
     */
    private boolean pickerShown = false;
    /**
     * Several callbacks re-enter ensureBluetoothReady; this flag keeps it from collecting devices
     * and starting the scan more than once per resetState.
     */
    private boolean scanStarted = false;


    private void onDeviceFound(BluetoothDevice device) {
        if (targetDevice != null || connectState == ConnectState.connected) {
            return;
        }

        // Adds the device only if no known device shares its address; found holds the last
        // comparison, and the loop breaks on a match.
        boolean found = false;
        for (BluetoothDevice bluetoothDevice : (ArrayList<BluetoothDevice>) allDevices) {
            found = bluetoothDevice.getAddress().equals(device.getAddress());
            if (found) {
                break;
            }
        }
        if (!found) {
            allDevices.add(device);
        }

        // While the picker is open, every device, named or not, is sorted and sent to it, and
        // auto-connect is skipped.
        if (pickerShown) {
            sortDevices();
            EventBus.getDefault().post(new OnBluetoothDeviceEvent(allDevices));
            return;
        }

        if (!targetDeviceName.equals(device.getName())) {
            return;
        }
        // Before the picker opens, a device is connected only if it has the target name and its
        // address matches a bonded candidate; an unbonded YTBT2014 is just listed.
        found = false;
        for (Object obj : foundDevices) {
            BluetoothDevice deviceNew = (BluetoothDevice) obj;
            if (deviceNew.getAddress().equals(device.getAddress())) {
                found = true;
                break;
            }
        }
        if (!found) {
            return;
        }
        targetDevice = device;
        connectDevice();
    }

    private void resetConnection() {
        // An established connection is left alone; otherwise discovery stops and the state returns
        // to disconnect, as when the picker returns no usable address.
        if (connectState == ConnectState.connected) {
            return;
        }
        BluetoothUtils.cancelDiscovery2();
        setConnectState(ConnectState.disconnect);
    }

    private void sortDevices() {
        Collections.sort(allDevices, new Comparator<BluetoothDevice>() {
            @Override
            public int compare(BluetoothDevice o1, BluetoothDevice o2) {
                if (targetDeviceName.equals(o1.getName())) {
                    return -1;
                }
                return targetDeviceName.equals(o2.getName()) ? 1 : 0;
            }
        });
    }

    private void startScan() {
        // The receiver is created and registered once per activity; later scans reuse it.
        if (discoveryReceiver == null) {
            discoveryReceiver = new DiscoveryReceiver(new DiscoveryReceiver.DeviceFoundListener() {
                @Override
                public void onDeviceFound(BluetoothDevice device) {
                    BluetoothBaseActivity.this.onDeviceFound(device);
                }
            }, new DiscoveryReceiver.DiscoveryStateListener() {
                @Override
                public void onStateChanged(int newState) {
                    // 12 matches BluetoothAdapter.STATE_ON; on that state the readiness checks run
                    // again.
                    if (newState == 12) {
                        ensureBluetoothReady();
                    }
                }
            });

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
            intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            registerReceiver(discoveryReceiver, intentFilter);
        }

        if (BluetoothUtils.getAdapter().getState() == BluetoothAdapter.STATE_ON) {
            BluetoothUtils.getAdapter().startDiscovery();
            launchDevicePicker();
        }

    }

    private void launchDevicePicker() {
        // With no bonded candidate the picker opens at once. Otherwise discovery gets 3 seconds to
        // find and auto-connect a candidate, and the picker opens only if that did not happen.
        pickerShown = false;
        if (foundDevices.isEmpty()) {
            pickerShown = true;
            BluetoothActivity.startForResult(this, requestDeviceCode, allDevices);
        } else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (targetDevice == null && connectState != ConnectState.connected) {
                        pickerShown = true;
                        BluetoothActivity.startForResult(BluetoothBaseActivity.this, requestDeviceCode, allDevices);
                    }
                }
            }, 3000L);
        }
    }

    private void setConnectState(ConnectState connectState) {
        this.connectState = connectState;
        onConnectStateChanged();
    }

    private void requestLocationPermission() {
        AndPermission.with(this).runtime().permission("android.permission.ACCESS_COARSE_LOCATION").onGranted(new Action<List<String>>() {

            @Override
            public void onAction(List<String> data) {
                ensureBluetoothReady();
            }
        }).onDenied(new Action<List<String>>() {
            @Override
            public void onAction(List<String> data) {
                setConnectState(ConnectState.disconnect);
            }
        }).start();
    }

    private void connectDevice() {
        if (targetDevice == null) {
            return;
        }
        // Discovery stops before connecting; the outcome arrives through onConnected or onFailed,
        // since this activity is the connection's listener.
        BluetoothUtils.cancelDiscovery2();
        connection = new BluetoothConnection.Builder(targetDevice).addListener(this).build();
    }

    private void ensureBluetoothReady() {
        // The checks run in order, and each unmet one ends this call; enabling Bluetooth and
        // turning on location come back through onActivityResult, which calls in again.
        if (!BluetoothUtils.isSupported()) {
            Toast.makeText(this, R.string.device_not_support_bluetooth, Toast.LENGTH_SHORT).show();
            setConnectState(ConnectState.disconnect);
            return;
        }

        if (!BluetoothUtils.isEnabled2()) {
            BluetoothUtils.requestEnable(this, requestEnableCode);
            return;
        }

        if (!LocationUtils.isLocationEnabled(this)) {
            LocationUtils.openLocationSettings(this, requestLocationCode);
            return;
        }

        if (scanStarted) {
            return;
        }

        scanStarted = true;
        // Only bonded devices with the target name become auto-connect candidates, and whether any
        // exist decides if the picker waits.
        Set<BluetoothDevice> bondedDevices = BluetoothUtils.getBondedDevices2();
        if (ObjectUtils.isNotEmpty(bondedDevices)) {
            for (BluetoothDevice device : bondedDevices) {
                if (targetDeviceName.equals(device.getName())) {
                    foundDevices.add(device);
                }
            }
        }
        startScan();
    }

    public ConnectState getConnectState() {
        return connectState;
    }

    public abstract void onConnectStateChanged();

    /**
     * Starts a fresh search: forgets the target and the found devices, reports connecting, then
     * asks for permission, which leads to ensureBluetoothReady.
     */
    public void resetState() {
        targetDevice = null;
        allDevices.clear();
        foundDevices.clear();
        pickerShown = false;
        scanStarted = false;
        setConnectState(ConnectState.connecting);
        requestLocationPermission();
    }

    @Override
    public void onConnected(BluetoothConnection database) {
        // The connection is stored in AppContext before the baud rate change, but connected is
        // reported only once that change succeeds; on error the shared connection is closed with
        // the message.
        AppContext.getInstance().database = database;
        database.setBaudRate(BaudRate.B384, 1, 0, new RawCallback() {
            @Override
            public void onChanged() {
                LogUtils.d("改波特率成功");
                setConnectState(ConnectState.connected);
            }

            @Override
            public void onError(String message) {
                AppContext.getDatabase().closeWithError("改波特率失败：" + message);
            }
        });
    }

    @Override
    public void onFailed(String message) {
        // Posted to the handler so that the state change and the subclass callback run on the
        // handler's thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                setConnectState(ConnectState.disconnect);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == requestEnableCode) {
            // A cancelled request reports disconnect. An accepted one rechecks after 300 ms, and
            // scanStarted prevents a second scan if the STATE_ON broadcast also triggers a
            // recheck.
            if (resultCode == RESULT_CANCELED) {
                Toast.makeText(this, R.string.bluetooth_not_open, Toast.LENGTH_SHORT).show();
                setConnectState(ConnectState.disconnect);
            } else {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ensureBluetoothReady();
                    }
                }, 300L);
            }
            return;
        } else if (requestCode == requestLocationCode) {
            if (!LocationUtils.isLocationEnabled(this)) {
                Toast.makeText(this, R.string.location_not_open, Toast.LENGTH_SHORT).show();
                setConnectState(ConnectState.disconnect);
            } else {
                ensureBluetoothReady();
            }
            return;
        } else if (data != null && requestCode == requestDeviceCode) {
            BluetoothDevice target = null;
            String address = data.getStringExtra("DEVICE_ADDRESS");
            // The connection is reset for an empty address, which the picker returns when left
            // without a choice, and for an address not found in allDevices.
            if (TextUtils.isEmpty(address)) {
                resetConnection();
                return;
            }

            for (BluetoothDevice device : (ArrayList<BluetoothDevice>) allDevices) {
                if (address.equals(device.getAddress())) {
                    target = device;
                    break;
                }
            }

            if (target == null) {
                resetConnection();
                return;
            }
            targetDevice = target;
            connectDevice();
        }
        // Reached for the picker result and for other request codes; the enable and location
        // branches return before this line.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending delayed work so it cannot run after destruction, then clears the shared
        // AppContext connection and closes the one built here.
        handler.removeCallbacksAndMessages(null);
        AppContext.getInstance().database = null;
        if (connection != null) {
            connection.close();
            connection = null;
        }
        if (discoveryReceiver != null) {
            unregisterReceiver(discoveryReceiver);
        }
    }
}
