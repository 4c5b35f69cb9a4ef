/*
 * Scans for Bluetooth devices whose names start with "YT", lists them, and hands the chosen one to
 * a connection service. onCreate builds the list, registers one receiver for found-device and
 * discovery-finished broadcasts, then starts discovery. The receiver fills the shared datas list
 * and hides the spinner when the scan ends. Tapping a row stops discovery, picks the LE or classic
 * service by device type, stores it on the application, connects and closes the screen.
 */
package com.garrilin.step.ttoperator;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.clj.fastble.BleManager;
import com.qmuiteam.qmui.widget.QMUILoadingView;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.garrilin.smart.app.MyApplication;
import com.garrilin.step.tool.ToastUtils;
import com.garrilin.step.ttoperator.bluetooth.BaseBtService;
import com.garrilin.step.ttoperator.bluetooth.BleService;
import com.garrilin.step.ttoperator.bluetooth.BtClassicService;
import com.garrilin.ytsmartopen.R;

import java.util.ArrayList;
import java.util.List;

public class ScanDeviceActivity extends AppCompatActivity implements View.OnClickListener {

    ListView listView;

    TextView stopTV;
    Toolbar toolbar;
    TextView titleTV;
    /**
     * Devices shown in the list, in the order discovery reported them; the receiver appends,
     * search clears, and the adapter reads it directly, all on the main thread.
     */
    private List<BluetoothDevice> datas;

    private DeviceAdapter adapter;

    /**
     * Set in initBt; null there means the device has no Bluetooth adapter, which search treats as
     * unavailable.
     */
    private BluetoothAdapter mBluetoothAdapter = null;

    // Create a BroadcastReceiver for ACTION_FOUND
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device =
                        intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Discovery can report the same device more than once, so a listed device is
                // skipped; an unnamed device, or one whose name does not start with "YT" in any
                // letter case, is never added.
                if (!datas.contains(device)) {
                    String  name = device.getName();
                    if (name != null && name.toUpperCase().startsWith("YT")) {
                        datas.add(device);
                        adapter.notifyDataSetChanged();
                    }
                }
                // When discovery is finished, hide the loading indicator
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                loadingView.setVisibility(View.GONE);
            }
        }
    };

    private QMUILoadingView loadingView;

    @Override
    public void onClick(View v) {
        // tv_stop is the only view given this listener, so tapping it restarts discovery and
        // empties the list.
        search();
    }

    /**
     * Holds no copy of datas, so whoever changes that list must call notifyDataSetChanged.
     */
    public class DeviceAdapter extends BaseAdapter {

        @Override
        public BluetoothDevice getItem(int position) {
            return datas.get(position);
        }

        @Override
        public int getCount() {
            return datas.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("MissingPermission")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DeviceHolder holder;
            // A row is inflated and its two text views cached in a DeviceHolder tag only when no
            // recycled row is passed in; otherwise the cached views are reused.
            if (convertView == null) {
                holder = new DeviceHolder();
                convertView = getLayoutInflater().inflate(R.layout.bluetooth_item, parent, false);
                holder.deviceName = (TextView) convertView.findViewById(R.id.name_tv);
                holder.deviceAddress = (TextView) convertView.findViewById(R.id.address_tv);
                convertView.setTag(holder);
            } else {
                holder = (DeviceHolder) convertView.getTag();
            }

            BluetoothDevice device = datas.get(position);
            holder.deviceName.setText(device.getName());
            holder.deviceAddress.setText(device.getAddress());
            return convertView;
        }

        public class DeviceHolder {
            TextView deviceName;
            TextView deviceAddress;
        }
    }

    /**
     * Must run after initView, because the receiver writes to datas and adapter as soon as a
     * broadcast arrives. Both filters register the same receiver, so the single unregisterReceiver
     * in onDestroy removes both.
     */
    public void initBt() {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Register for broadcasts when a device is discovered
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        registerReceiver(mReceiver, filter);

        // Register for broadcasts when discovery has finished
        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(mReceiver, filter);
    }

    @SuppressLint("MissingPermission")
    public void initView() {
        stopTV = (TextView) findViewById(R.id.tv_stop);
        stopTV.setOnClickListener(this);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.mipmap.back_row);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
        titleTV = (TextView) findViewById(R.id.tv_title);
        loadingView = (QMUILoadingView) findViewById(R.id.loading);
        listView = (ListView) findViewById(R.id.device_list);
        datas = new ArrayList<BluetoothDevice>();
        adapter = new DeviceAdapter();
        listView.setAdapter(adapter);
        // Discovery is cancelled first because it slows a connection. An LE-only device gets
        // BleService after BleManager is initialised with the application; every other type,
        // dual-mode included, gets BtClassicService.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            BluetoothDevice device = datas.get(position);
            mBluetoothAdapter.cancelDiscovery();
            BaseBtService btservice;
            if (device.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
                BleManager.getInstance().init(MyApplication.getInstance());
                btservice = BleService.getInstance();
            } else {
                btservice = BtClassicService.getInstance();
            }
            MyApplication.getInstance().setBtService(btservice);
            btservice.connect(device);
            finish();
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // search needs mBluetoothAdapter from initBt, and the receiver needs the list from
        // initView, hence this order.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_device);
        initView();
        initBt();
        search();
    }

    @Override
    @SuppressLint("MissingPermission")
    public void onDestroy() {
        super.onDestroy();
        // Discovery belongs to the adapter, not this screen, so without this it would keep running
        // after the screen is gone.
        if (mBluetoothAdapter != null)
            mBluetoothAdapter.cancelDiscovery();
        unregisterReceiver(mReceiver);
    }

    // 搜索设备
    @SuppressLint("MissingPermission")
    public void search() {
        // A null or disabled adapter only shows a toast; no scan starts and the list is left as it
        // is.
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            // Restart discovery on a background thread so the short wait after cancelling does not block the UI
            new Thread(() -> {
                // 检查蓝牙是否在搜索
                if (mBluetoothAdapter.isDiscovering()) {
                    //如果在搜索，取消搜索
                    mBluetoothAdapter.cancelDiscovery();
                    // After cancelling a scan still in progress, the thread waits 250 ms before
                    // starting a new one; an interrupt is printed and the restart goes ahead.
                    try {
                        Thread.sleep(250);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // If startDiscovery returns false, a dialog with the open_gps message appears and
                // the old list stays; on success the spinner shows and the list is emptied so each
                // scan starts fresh.
                runOnUiThread(() -> {
                    if (!mBluetoothAdapter.startDiscovery()) {
                        new QMUIDialog.MessageDialogBuilder(ScanDeviceActivity.this)
                                .setMessage(getString(R.string.open_gps))
                                .addAction(R.string.close, (dialog, index) -> {
                                    dialog.dismiss();
                                })
                                .create().show();
                    } else {
                        loadingView.setVisibility(View.VISIBLE);
                        datas.clear();
                        adapter.notifyDataSetChanged();
                    }
                });
            }).start();
        } else {
            ToastUtils.showToast(this, "蓝牙不可用");
        }
    }

    @SuppressLint("MissingPermission")
    public void stopScan() {
        // Any exception from cancelDiscovery, a null adapter included, is printed and ignored, so
        // the spinner is hidden either way.
        loadingView.setVisibility(View.GONE);
        try {
            mBluetoothAdapter.cancelDiscovery();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
