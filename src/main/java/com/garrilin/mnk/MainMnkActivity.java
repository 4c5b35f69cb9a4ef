/*
 * Debug home screen that gates its functions on a Bluetooth link and watches that link once it is
 * up. onCreate registers with DialogManager and starts AppContext. It builds the four-entry
 * function grid only if the user table check passes, and otherwise finishes. Connect-state
 * callbacks update the connect button and a loading dialog, and start or stop a timer. While the
 * link is connected, the timer sends a read frame every five seconds and dismisses or shows the
 * device-break dialog depending on whether a reply arrives. onDestroy undoes the registration and
 * the AppContext setup.
 */
package com.garrilin.mnk;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import app.bluetooth.BluetoothConnection;
import app.bluetooth.CmdConfig;
import app.bluetooth.ResponseCallback;
import app.ui.adapter2.FunctionAdapter;

import com.blankj.utilcode.util.LogUtils;
import com.garrilin.mnk.bluetooth.ConnectState;
import com.garrilin.mnk.controller.BluetoothBaseActivity;
import com.garrilin.mnk.controller.ExportPackageActivity;
import com.garrilin.mnk.controller.ImportPackageActivity;
import com.garrilin.mnk.controller.LocalDebugActivity;
import com.garrilin.mnk.tools.AppContext;
import com.garrilin.mnk.tools.DialogManager;
import com.garrilin.mnk.tools.ThreadUtils;
import com.garrilin.smart.utils.LogModel;
import com.garrilin.smart.utils.ToastUtils;
import com.garrilin.ytsmartopen.R;

import db.UserTableChecker;
import dialog.SettingsDialog;
import dialogs.LoadingDialog;
import protocol.Frame;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MainMnkActivity extends BluetoothBaseActivity {
    /**
     * Non-null only while a connection attempt is in progress. Both the connected and disconnect
     * branches dismiss it and reset it to null, and the menu handler refuses to act while it is
     * set.
     */
    private LoadingDialog connectingDialog;
    /**
     * A cancelled Timer cannot be rescheduled, so startPolling builds a fresh one each time.
     */
    private Timer reconnectTimer;
    private boolean isStopped = false;

    public static void jump(Context context) {
        // back to the one debug home (with its link and AppContext) when it is already open
        context.startActivity(new Intent(context, MainMnkActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
    }

    @Override
    public void onConnectStateChanged() {
        TextView connectButton = (TextView) findViewById(R.id.btnConnectBluetooth);
        // Every state change is reflected in the button text. Only connected starts polling, and
        // disconnect stops it so no frames are sent over a dead link.
        switch (getConnectState()) {
            case connecting:
                connectButton.setText(R.string.connecting_bluetooth);
                connectingDialog = new LoadingDialog(this);
                connectingDialog.setMessage(getString(R.string.connecting_bluetooth));
                connectingDialog.show();
                break;

            case connected:
                startPolling();
                connectButton.setText(R.string.connected_bluetooth);
                Toast.makeText(this, R.string.connected_bluetooth, Toast.LENGTH_SHORT).show();
                // A connected event can arrive without a prior connecting event, for example after
                // a reconnect triggered elsewhere, so the dialog may already be null.
                if (connectingDialog == null) {
                    break;
                }
                connectingDialog.dismiss();
                connectingDialog = null;
                break;

            case disconnect:
                stopPolling();
                connectButton.setText(R.string.connect_bluetooth);
                if (connectingDialog == null) {
                    break;
                }
                connectingDialog.dismiss();
                connectingDialog = null;
                break;
        }

    }

    @Override
    public void onConnected(BluetoothConnection connection) {
        super.onConnected(connection);
    }

    @Override
    public void onFailed(String s) {
        super.onFailed(s);

        // A null message means an orderly disconnect and is only logged. A non-null message is an
        // error and also raises the connection-break dialog.
        if (s == null) {
            LogUtils.d("disconnected from bluetooth device");
        } else {

            LogUtils.e("disconnected from bluetooth device", ", error: ", s);

            // The failure callback may arrive off the UI thread, so the dialog is posted to the
            // main thread.
            ThreadUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    showConnectionBreak();
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any exception during setup is logged and swallowed, so the activity stays open and may
        // have no grid.
        try {
            DialogManager.register(this);
            AppContext.initWithMode(this, true);
            setContentView(R.layout.activity_entrance);
            setTitleRes(R.string.debug);
            // The grid is built only after the asynchronous table check reports the user table
            // exists. Otherwise the user is told and the screen closes.
            new UserTableChecker().check(new UserTableChecker.Callback() {
                @Override
                public void onResult(boolean isTableExist) {
                    if (isTableExist) {
                        initFuncGrid();
                    } else {
                        ToastUtils.showLong(MainMnkActivity.this, getString(R.string.db_does_not_exist_user_table));
                        finish();
                    }
                }
            });
        } catch (Exception e) {
            LogModel.printLog("YT**MainMnkActivity", e);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_debug, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the polling timer before AppContext is released, so the timer task cannot keep
        // running after the activity is gone.
        stopPolling();
        AppContext.release();
        DialogManager.unregister(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The menu action is ignored while the connecting dialog is up. When not ignored, only the
        // disconnect state triggers resetState, but the item is consumed in every state.
        if (item.getItemId() == R.id.btnConnectBluetooth && connectingDialog == null) {
            switch (getConnectState()) {
                case disconnect:
                    resetState();
                    break;
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    private void openExportPackage() {
        // A tap while connecting is silently ignored. Connected opens the export screen, and any
        // other state shows a "connect first" toast.
        if (getConnectState() == ConnectState.connecting) {
            return;
        }

        if (getConnectState() == ConnectState.connected) {
            ExportPackageActivity.jump(this);
        } else {
            Toast.makeText(this, R.string.connect_bluetooth_first, Toast.LENGTH_SHORT).show();
        }
    }

    private void showSettingsDialog() {
        // Unlike the three open* methods, this also toasts while the link is still connecting,
        // because every state other than connected is rejected here.
        if (getConnectState() != ConnectState.connected) {
            Toast.makeText(this, R.string.connect_bluetooth_first, Toast.LENGTH_SHORT).show();
            return;
        }
        DialogManager.showDialog(new DialogManager.DialogFactory() {
            @Override
            public Dialog create(Context context) {
                return new SettingsDialog(context);
            }
        });
    }

    private void initFuncGrid() {
        GridView gvFunc = (GridView) this.findViewById(R.id.gvFunc);
        List<FunctionAdapter.FunctionItem> functionItems = new ArrayList<>();
        functionItems.add(new FunctionAdapter.FunctionItem(R.mipmap.image_debug, R.string.local_debug));
        functionItems.add(new FunctionAdapter.FunctionItem(R.mipmap.image_import, R.string.import_package));
        functionItems.add(new FunctionAdapter.FunctionItem(R.mipmap.image_export, R.string.export_package));
        functionItems.add(new FunctionAdapter.FunctionItem(R.mipmap.image_settings, R.string.settings));
        gvFunc.setAdapter(new FunctionAdapter(this, functionItems));
        gvFunc.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                // The row id the adapter reports is compared with each entry's string resource, so
                // clicks are routed by label rather than by position.
                if (id == R.string.local_debug) {
                    openLocalDebug();
                }

                if (id == R.string.import_package) {
                    openImportPackage();
                }

                if (id == R.string.settings) {
                    showSettingsDialog();
                }

                if (id == R.string.export_package) {
                    openExportPackage();
                }
            }
        });

    }

    private void openImportPackage() {
        if (getConnectState() == ConnectState.connecting) {
            return;
        }

        if (getConnectState() == ConnectState.connected) {
            ImportPackageActivity.jump(this);
        } else {
            Toast.makeText(this, R.string.connect_bluetooth_first, Toast.LENGTH_SHORT).show();
        }
    }

    private void openLocalDebug() {
        if (getConnectState() == ConnectState.connecting) {
            return;
        }

        if (getConnectState() == ConnectState.connected) {
            LocalDebugActivity.jump(this);
        } else {
            Toast.makeText(this, R.string.connect_bluetooth_first, Toast.LENGTH_SHORT).show();
        }
    }

    private void startPolling() {
        // Cancelling any existing timer first ensures only one polling loop runs, even if
        // connected fires twice.
        if (reconnectTimer != null) {
            reconnectTimer.cancel();
        }

        reconnectTimer = new Timer();
        // Delay 0 and period 5000 mean the first check is sent immediately and then every five
        // seconds on the timer's background thread.
        reconnectTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                LogModel.i("YT**MainMnkActivity", "isStop:" + isStopped);
                if (isStopped) {
                    return;
                }
                // 发送连接确认数据
                AppContext appContext = AppContext.getInstance();
                // Each guard ends only this tick quietly; the timer keeps firing, so polling
                // resumes once a live connection is available again.
                if (appContext == null) {
                    return;
                }

                BluetoothConnection connection = appContext.database;
                if (connection == null) {
                    return;
                }

                if (connection.isDisconnected()) {
                    return;
                }

                // 超时会回调onTimeout，弹出DeviceBreak对话框
                Frame frame = Frame.ofRead(0x9AD2, 1);

                CmdConfig config = new CmdConfig(500, true, 5);

                AppContext.getDatabase().sendWithConfig(frame.toBytes(), config, new ResponseCallback() {
                    @Override
                    public boolean onReceive(byte[] bytes) {
                        // A reply means the device is responding, so any break dialog that is
                        // showing is dismissed. Returning true reports the response as handled.
                        dismissBreakDialog();
                        return true;
                    }

                    @Override
                    public void onTimeout() {
                        showDeviceBreak();
                    }
                });
            }
        }, 0, 5000);
    }

    private void stopPolling() {
        // The timer is cancelled but the field is kept. A later startPolling replaces it with a
        // new Timer.
        if (reconnectTimer != null) {
            reconnectTimer.cancel();
        }
    }

}
