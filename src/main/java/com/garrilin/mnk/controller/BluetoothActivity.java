/*
 * Shows a list of Bluetooth devices to pick from and returns the address of the one the user bonds
 * with. The list starts from the "DEVICES" intent extra. It is replaced whenever an
 * OnBluetoothDeviceEvent arrives while the screen is started. Tapping a row only records the
 * choice. The bind button then returns an already bonded device at once, or it starts bonding and
 * waits for the receiver to report BOND_BONDED. The result is RESULT_OK with a "DEVICE_ADDRESS"
 * extra, which stays empty unless a device was returned.
 */
package com.garrilin.mnk.controller;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import app.ui.adapter2.BluetoothDeviceAdapter;
import app.bluetooth.BluetoothUtils;
import receiver.BondStateReceiver;
import com.garrilin.mnk.model.event.OnBluetoothDeviceEvent;
import com.garrilin.ytsmartopen.R;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BluetoothActivity extends DebugBaseActivity {
    public ListView listView;
    public Button bindButton;
    private BondStateReceiver bondReceiver;
    private BluetoothDeviceAdapter adapter;
    /**
     * This list is handed to the adapter and refilled in place; each change must be followed by
     * notifyDataSetChanged.
     */
    private final List devices = new ArrayList<>();

    /**
     * The caller reads the chosen address from the "DEVICE_ADDRESS" extra of the result.
     */
    public static void startForResult(Activity activity, int requestCode, ArrayList devices) {
        Intent intent = new Intent(activity, BluetoothActivity.class);
        intent.putParcelableArrayListExtra("DEVICES", devices);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBluetoothDeviceEvent(OnBluetoothDeviceEvent event) {
        // Clears and refills the list the adapter was constructed with, instead of replacing the
        // reference.
        devices.clear();
        devices.addAll(event.devices);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth);
        ArrayList list = getIntent().getParcelableArrayListExtra("DEVICES");
        // A missing "DEVICES" extra leaves list null, and addAll then throws.
        devices.addAll(list);
        setTitleRes(R.string.access_devices);
        listView = findViewById(R.id.listDevice);
        bindButton = findViewById(R.id.btnBound);
        adapter = new BluetoothDeviceAdapter(this, devices);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                adapter.setSelectedDevice(adapter.getItem(position));
            }
        });
        bindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bondSelectedDevice();
            }
        });
        // Presets an empty address, so leaving by back or up still returns RESULT_OK, which
        // BluetoothBaseActivity treats as no selection.
        Intent intent = new Intent();
        intent.putExtra("DEVICE_ADDRESS", "");
        setResult(RESULT_OK, intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver exists only if bonding was started.
        if (bondReceiver != null) {
            unregisterReceiver(bondReceiver);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only between onStart and onStop, so list events posted while the screen is
        // stopped are not received.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    void bondSelectedDevice() {
        BluetoothUtils.getAdapter().cancelDiscovery();
        BluetoothDevice device = adapter.getSelectedDevice();
        if (device == null) {
            return;
        }

        // A device that is already bonded needs no receiver and is returned at once.
        if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
            returnDevice(device);
            return;
        }

        // The receiver is registered before createBond so that the first state broadcast is not
        // missed.
        registerBondReceiver();
        device.createBond();
    }

    void showMatching() {
        bindButton.setText(R.string.device_matching);
        bindButton.setEnabled(false);
    }

    void returnDevice(BluetoothDevice device) {
        Intent intent = new Intent();
        intent.putExtra("DEVICE_ADDRESS", device.getAddress());
        setResult(RESULT_OK, intent);
        finish();
    }

    void registerBondReceiver() {
        // At most one receiver is made per activity; repeated bind taps reuse it.
        if (bondReceiver != null) {
            return;
        }

        bondReceiver = new BondStateReceiver(new BondStateReceiver.BondStateListener() {
            @Override
            public void onBondStateChanged(BluetoothDevice device, int state) {
                String text = device.getName() + " bond get state:" + state;
                // BONDED ends the picker with the address, BONDING disables the button while
                // pairing, and NONE re-enables it after a failed or cancelled bond.
                if (state == BluetoothDevice.BOND_BONDED) {
                    returnDevice(device);
                }
                if (state == BluetoothDevice.BOND_BONDING) {
                    showMatching();
                }
                if (state == BluetoothDevice.BOND_NONE) {
                    showMatchButton();
                }
            }
        });

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        registerReceiver(bondReceiver, intentFilter);
    }

    void showMatchButton() {
        bindButton.setText(R.string.device_match);
        bindButton.setEnabled(true);
    }
}
