/*
 * Lets the user pick a Bluetooth device in a dialog-sized window, connect to it over RFCOMM and
 * check the link with one command and reply. initData either asks the system to turn Bluetooth on,
 * with the result arriving in onActivityResult, or posts message 2 to start discovery and the
 * refresh timer. mReceiver collects BluetoothDevice objects, and timer ticks post message 0 while
 * isstart is set, which merges them into the adapter-backed string lists. A row click runs
 * BTConnect on a worker thread, and BTConnect reports back through handler messages 1, 4 or 9.
 */
package com.garrilin.smart.comm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.garrilin.smart.app.MyApplication;
import com.garrilin.smart.utils.LogModel;
import com.garrilin.ytsmartopen.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import app.device.YtUtils;

import common.AppExiter;

import dialog.AlertDialogs;

public class DeviceListActivity extends Activity {
  private static final String TAG = "YT**DeviceListActivity";

  private Button bt_search;
  private LinearLayout ll_wait, ll_show;
  private TextView tv_paired, tv_other, tv_info;
  private ArrayAdapter<String> pairedAdapter, unpairedAdapter;
  private ListView lv_paired, lv_unpaired;
  private int eltype;

  /**
   * Shared with cleanSendTimerTask, which cancels it and sets it to null.
   */
  Timer timer = new Timer();
  // 已配对设备
  private final List<BluetoothDevice> list_paired = new ArrayList<>();
  /**
   * Holds addresses only, used as the lookup key; name_paired holds the matching display rows and
   * backs pairedAdapter.
   */
  private final List<String> mac_paired = new ArrayList<>();
  private final List<String> name_paired = new ArrayList<>();
  // 未配对备
  private final List<BluetoothDevice> list_unpaired = new ArrayList<>();
  /**
   * For unpaired devices the roles are reversed: mac_unpaired holds the display rows and backs
   * unpairedAdapter, while name_unpaired holds the address keys.
   */
  private final List<String> mac_unpaired = new ArrayList<>();
  private final List<String> name_unpaired = new ArrayList<>();

  /**
   * Set by doDiscovery and cleared when discovery finishes or a connection succeeds; timer ticks
   * only post refreshes while it is true.
   */
  private boolean isstart = false;

  /*** 返回主线程 ***/
  @SuppressLint("HandlerLeak")
  Handler handler = new Handler(Looper.getMainLooper()) {

    // Runs on the main looper, so the timer thread and the BTConnect worker touch views only
    // through these messages: 0 refresh lists, 1 success, 2 start search, 3 dialog, 4 service
    // discovery failure, 9 connect failure, 90 log text.
    @Override
    @SuppressLint("MissingPermission")
    public void handleMessage(@NonNull Message msg) {
      // 中断时，终结处理并退出。
      if (isFinishing()) {
        super.handleMessage(msg);
        return;
      }

      try {
        switch (msg.what) {
          case 0:
            // ACTION_FOUND can deliver the same device several times, so rows are keyed by
            // address. An address seen for the first time appends a row; a known address
            // overwrites its row in place. For example, YTBT01 at AA:BB:CC:DD:EE:FF is added at
            // index 0 on the first tick and replaced at index 0 on later ticks, so a name that
            // resolves later still shows.
            for (int i = 0; i < list_unpaired.size(); i++) {
              BluetoothDevice device = list_unpaired.get(i);
              if (name_unpaired.indexOf(device.getAddress()) == -1) {
                mac_unpaired.add(device.getName() + "\n" + device.getAddress() + getString(R.string.bt_unpaired));
                name_unpaired.add(device.getAddress());
                unpairedAdapter.notifyDataSetChanged();
              } else {
                int index = name_unpaired.indexOf(device.getAddress());
                mac_unpaired.set(index,device.getName() + "\n" + device.getAddress() + getString(R.string.bt_unpaired));
                name_unpaired.set(index,device.getAddress());
                unpairedAdapter.notifyDataSetChanged();
              }
            }

            // Same merge for bonded devices, with mac_paired as the key list and name_paired as
            // the shown rows.
            for (int i = 0; i < list_paired.size(); i++) {
              BluetoothDevice device = list_paired.get(i);
              if (mac_paired.indexOf(device.getAddress()) == -1) {
                name_paired.add(device.getName() + "\n" + device.getAddress() + getString(R.string.bt_paired));
                mac_paired.add(device.getAddress());
                pairedAdapter.notifyDataSetChanged();
              } else {
                int index = mac_paired.indexOf(device.getAddress());
                name_paired.set(index,device.getName() + "\n" + device.getAddress() + getString(R.string.bt_paired));
                mac_paired.set(index,device.getAddress());
                pairedAdapter.notifyDataSetChanged();
              }
            }
            break;
          // Connection verified: stops refreshes, returns RESULT_OK to the caller and closes.
          case 1:
            Toast.makeText(DeviceListActivity.this, YtUtils.getMessageText(msg), Toast.LENGTH_SHORT).show();
            ll_wait.setVisibility(View.GONE);
            ll_show.setVisibility(View.VISIBLE);
            isstart = false;
            cleanSendTimerTask();
            setResult(RESULT_OK);
            finish();

            break;
          // The timer first fires 100 ms after scheduling and then every 800 ms.
          case 2:
            doDiscovery();
            timer.schedule(task, 100, 800);
            bt_search.setVisibility(View.GONE);
            break;
          case 3:
            // Confirming the dialog closes the activity; the negative callback does nothing.
            AlertDialogs.show(DeviceListActivity.this, YtUtils.getMessageText(msg), getString(R.string.confirm), null,
                new AlertDialogs.DialogCallback() {
                  @Override
                  public void clickPositive() {
                    finish();
                  }

                  @Override
                  public void clickNegative() {

                  }
                });
            break;
          case 4:
            Toast.makeText(DeviceListActivity.this, getString(R.string.connection_failed_retry), Toast.LENGTH_SHORT).show();
            finish();
            break;
          // Restores the chooser and re-enables both lists so the user can pick again.
          case 9:
            ll_wait.setVisibility(View.GONE);
            ll_show.setVisibility(View.VISIBLE);
            Toast.makeText(DeviceListActivity.this, YtUtils.getMessageText(msg), Toast.LENGTH_SHORT).show();

            lv_paired.setEnabled(true);
            lv_unpaired.setEnabled(true);
            tv_info.setText(getString(R.string.choose_device));

            break;
          case 90:
            Toast.makeText(DeviceListActivity.this, LogModel.getMsg(msg), Toast.LENGTH_SHORT).show();
            break;
          default:
            break;

        }
      } catch (Exception e) {
        LogModel.printLog(TAG, e);
      }
    }
  };

  /*** 建立蓝牙通讯 ***/
  private final AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
    @Override
    @SuppressLint("MissingPermission")
    public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
      // Discovery is stopped first so that it does not run alongside the connection attempt.
      MyBTSocket.getInstance().mBtAdapter.cancelDiscovery();

      String info = ((TextView) v).getText().toString();
      // This is the placeholder row added when a search finds nothing; it carries no address.
      if (info.equals(getString(R.string.device_not_found))) {
        Toast.makeText(DeviceListActivity.this, getString(R.string.check_adapter), Toast.LENGTH_SHORT).show();
      } else if (!info.substring(0, 4).equals("YTBT")) {
        Toast.makeText(DeviceListActivity.this, getString(R.string.choose_ytbt), Toast.LENGTH_SHORT).show();
      } else {
        // The lists stay disabled and the wait panel stays visible until BTConnect posts message
        // 1, 4 or 9.
        lv_paired.setEnabled(false);
        lv_unpaired.setEnabled(false);
        ll_wait.setVisibility(View.VISIBLE);
        ll_show.setVisibility(View.GONE);

        // The 17-character address starts right after the first "\n". For example,
        // "YTBT123\nAA:BB:CC:DD:EE:FF" gives "AA:BB:CC:DD:EE:FF". trim() drops surrounding
        // whitespace.
        final int addrStart = info.indexOf("\n") + 1;
        final String address = info.substring(addrStart, addrStart + 17).trim();
        // Connecting blocks, so it runs off the main thread after a 3 s pause. The address is
        // saved to the "FLAG" preferences under bt_address after BTConnect returns, whether or not
        // the connection worked.
        new Thread(new Runnable() {
          @Override
          public void run() {
            try {
              Thread.sleep(3000);
            } catch (InterruptedException e) {
              e.printStackTrace();
            }
            BTConnect(address);
            SharedPreferences.Editor editor = getSharedPreferences("FLAG", MODE_PRIVATE).edit();
            editor.putString("bt_address", address);
            editor.apply();
          }
        }).start();
      }
    }
  };

  // 扫描完成时返回信息
  private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
    @SuppressLint("MissingPermission")
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // 找到设备时
      if (BluetoothDevice.ACTION_FOUND.equals(action)) {
        // Each broadcast adds the device again, so the same device may be added more than once.
        // Duplicates are removed later, when message 0 merges the lists.
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        if (device != null) {
          if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
            tv_other.setVisibility(View.VISIBLE);
            list_unpaired.add(device);
          } else {
            tv_paired.setVisibility(View.VISIBLE);
            list_paired.add(device);
          }
        }

        // 扫描结束时
      } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
        tv_info.setText(getString(R.string.choose_device));
        // The "device not found" row is added only when nothing was found and the shown list is
        // also empty, so rows kept from earlier searches stay.
        if (list_unpaired.size() == 0 && mac_unpaired.size() == 0) {
          String noDevices = getString(R.string.device_not_found);
          mac_unpaired.add(noDevices);
          unpairedAdapter.notifyDataSetChanged();
        }
        if (list_paired.size() == 0 && name_paired.size() == 0) {
          String noDevices = getString(R.string.device_not_found);
          name_paired.add(noDevices);
          pairedAdapter.notifyDataSetChanged();
        }
        bt_search.setVisibility(View.VISIBLE);
        // Clearing isstart stops the timer from posting refreshes; the timer itself keeps running.
        isstart = false;
      }
    }
  };

  /*** 停止列表刷新计时器 ***/
  private void cleanSendTimerTask() {
    // Null checks make repeat calls harmless, for example when a successful connection is followed
    // by onDestroy.
    if (task != null) {
      task.cancel();
      task = null;
    }
    if (timer != null) {
      timer.cancel();
      timer.purge();
      timer = null;
    }
  }

  TimerTask task = new TimerTask() {
    @Override
    public void run() {
      // Empty ticks post nothing, so the timer can stay scheduled between searches.
      if (isstart) {
        handler.sendMessage(handler.obtainMessage(0));
      }
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.bt_device_list);

    AppExiter.addActivity(this);

    // 布局适配
    WindowManager manager = this.getWindowManager();
    DisplayMetrics outMetrics = new DisplayMetrics();
    Display display = manager.getDefaultDisplay();
    display.getMetrics(outMetrics);
    int widthP = outMetrics.widthPixels;

    WindowManager.LayoutParams lp = this.getWindow().getAttributes();
    // The window takes three quarters of the screen width; for example, a 1080 px screen gives 810
    // px.
    lp.width = widthP * 3 / 4;
    lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

    this.getWindow().setAttributes(lp);

    // 初始化控件
    bt_search = findViewById(R.id.bt_search);

    // 搜索到的设备列表
    pairedAdapter = new ArrayAdapter<>(this, R.layout.bt_device_name, name_paired);
    // The adapters wrap these lists directly, so adding to name_paired or mac_unpaired and calling
    // notifyDataSetChanged shows the rows, and clearing an adapter empties the same list.
    unpairedAdapter = new ArrayAdapter<>(this, R.layout.bt_device_name, mac_unpaired);

    // 已配对设备列表
    lv_paired = findViewById(R.id.paired_devices);
    lv_paired.setAdapter(pairedAdapter);
    lv_paired.setOnItemClickListener(mDeviceClickListener);

    // 其他设备列表
    lv_unpaired = findViewById(R.id.new_devices);
    lv_unpaired.setAdapter(unpairedAdapter);

    // 提示
    tv_info = findViewById(R.id.tv_info);
    tv_info.setText(R.string.app_name);

    ll_wait = findViewById(R.id.ll_wait);
    ll_show = findViewById(R.id.ll_show);
    tv_paired = findViewById(R.id.tv_paired);
    tv_other = findViewById(R.id.tv_other);

    // Views must be bound before this call, because the messages initData queues use tv_info and
    // bt_search.
    initData();
    initListener();
  }

  // 初始化数据
  @SuppressLint("MissingPermission")
  private void initData() {
    lv_unpaired.setOnItemClickListener(mDeviceClickListener);

    // 广播
    IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
    // One receiver is registered for two actions; the single unregisterReceiver call in onDestroy
    // removes both registrations.
    this.registerReceiver(mReceiver, filter);
    filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
    this.registerReceiver(mReceiver, filter);

    // 获取默认蓝牙适配器
    MyBTSocket.getInstance().mBtAdapter = BluetoothAdapter.getDefaultAdapter();

    // Request code 0 is matched in onActivityResult. If the enable request cannot be launched,
    // dialog 3 tells the user to turn Bluetooth on by hand.
    if (!MyBTSocket.getInstance().mBtAdapter.isEnabled()) {
      try {
        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(intent, 0);// 请求打开蓝牙
      } catch (Exception e) {
        LogModel.printLog(TAG, e);
        handler.sendMessage(handler.obtainMessage(3, getString(R.string.manual_open_bt)));
      }
    } else {
      handler.sendMessage(handler.obtainMessage(2, "2"));
    }
    // Picks the handshake command in BTConnect; defaults to 0.
    eltype = getIntent().getIntExtra("eltype", 0);
  }

  private void initListener() {
    bt_search.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        // Clearing pairedAdapter and unpairedAdapter also clears name_paired and mac_unpaired.
        // list_paired and list_unpaired are kept, so devices found earlier come back on the next
        // refresh tick.
        pairedAdapter.clear();
        mac_paired.clear();
        name_paired.clear();
        unpairedAdapter.clear();
        mac_unpaired.clear();
        name_unpaired.clear();
        doDiscovery();
        v.setVisibility(View.GONE);
      }
    });
  }

  /*** 处理打开蓝牙的结果 ***/
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // A granted request starts discovery through message 2. A refusal shows dialog 3, whose
    // confirm button closes the activity.
    if (requestCode == 0) {
      try {
        if (resultCode == RESULT_OK) {
          Toast.makeText(this, getString(R.string.bt_start_succeeded), Toast.LENGTH_SHORT).show();
          handler.sendMessage(handler.obtainMessage(2, "1"));
        } else {
          Toast.makeText(this, getString(R.string.bt_start_failed), Toast.LENGTH_SHORT).show();
          handler.sendMessage(
              handler.obtainMessage(3, getString(R.string.bt_start_failed) + "\n" + getString(R.string.manual_open_bt)));
        }
      } catch (Exception e) {
        LogModel.printLog(TAG, e);
      }
    }
  }

  /*** 开始搜索蓝牙设备 ***/
  @SuppressLint("MissingPermission")
  private void doDiscovery() {
    tv_info.setText(getString(R.string.searching_device));

    // A running scan is cancelled so startDiscovery starts a fresh one. isstart is set before
    // that, so timer refreshes begin at once.
    if (MyBTSocket.getInstance().mBtAdapter.isDiscovering())
      MyBTSocket.getInstance().mBtAdapter.cancelDiscovery();
    isstart = true;
    MyBTSocket.getInstance().mBtAdapter.startDiscovery();
  }

  @Override
  @SuppressLint("MissingPermission")
  protected void onDestroy() {
    super.onDestroy();
    // 确保不会发生 service discovery
    if (MyBTSocket.getInstance().mBtAdapter != null)
      MyBTSocket.getInstance().mBtAdapter.cancelDiscovery();
    this.unregisterReceiver(mReceiver);
    cleanSendTimerTask();

    AppExiter.removeActivity(this);
  }

  /*** 蓝牙通讯测试 ***/
  @SuppressLint("MissingPermission")
  private void BTConnect(String address) {// 仅测试一次通讯
    // Any earlier link held in MyBTSocket's static fields is closed and cleared first, and
    // ConnectOk stays false unless the handshake below succeeds.
    try {
      MyBTSocket.ConnectOk = false;
      if (MyBTSocket.fsout != null)
        MyBTSocket.fsout.close();
      MyBTSocket.fsout = null;
      if (MyBTSocket.fsin != null)
        MyBTSocket.fsin.close();
      MyBTSocket.fsin = null;
      if (MyBTSocket.mmscoket != null)
        MyBTSocket.mmscoket.close();
      MyBTSocket.mmscoket = null;

      String cmd = null;
      BluetoothDevice device = null;

      if (MyBTSocket.getInstance().mBtAdapter == null)
        MyBTSocket.getInstance().mBtAdapter = BluetoothAdapter.getDefaultAdapter();

      device = MyBTSocket.getInstance().mBtAdapter.getRemoteDevice(address);

      MyBTSocket.getInstance().mBtAdapter.cancelDiscovery();
      try {
        // An insecure RFCOMM socket is tried first. If it fails, the code waits 2 s and tries a
        // secure socket with the same UUID. Only the exact "Service discovery failed" text ends
        // the attempt with message 4; other second failures are only logged, and the code goes on
        // to the handshake.
        MyBTSocket.mmscoket = device.createInsecureRfcommSocketToServiceRecord(MyBTSocket.MY_UUID);
        MyBTSocket.mmscoket.connect();
      } catch (Exception e1) {
        LogModel.printLog(TAG, e1);

        try {
          MyBTSocket.mmscoket.close();
          MyBTSocket.mmscoket = null;
          Thread.sleep(2000);
          MyBTSocket.mmscoket = device.createRfcommSocketToServiceRecord(MyBTSocket.MY_UUID);
          MyBTSocket.mmscoket.connect();
        } catch (Exception e2) {
          LogModel.printLog(TAG, e2);

          if (e2.toString().equals("java.io.IOException: Service discovery failed")) {
            handler.sendMessage(handler.obtainMessage(4, "Service discovery failed"));
            return;
          }
        }
      }

      // The SerialModel constants must differ from 0, 1 and 2 for this switch to compile. Any
      // other eltype leaves cmd null, so the write below throws and the outer catch reports
      // message 9.
      switch (eltype) {
        case 0:
          cmd = MyBTSocket.Con_eNTES();
          break;
        case 1:
          cmd = MyBTSocket.Con_Supro();
          break;
        case 2:
          cmd = MyBTSocket.Con_FDT();
          break;
        case SerialModel.BPS_9600N81:
          cmd = MyBTSocket.CONNECT_96();
          break;
        case SerialModel.BPS_19200N81:
          cmd = MyBTSocket.CONNECT_192();
          break;
        case SerialModel.BPS_57600N81:
          cmd = MyBTSocket.CONNECT_576N81();
          break;
        case SerialModel.BPS_57600E81:
          cmd = MyBTSocket.CONNECT_576E81();
          break;
        case SerialModel.BPS_115200E81:
          cmd = MyBTSocket.CONNECT_1152E81();
          break;
        case SerialModel.BPS_115200N81:
          cmd = MyBTSocket.CONNECT_1152N81();
          break;
        default:
          break;
      }

      MyBTSocket.fsin = MyBTSocket.mmscoket.getInputStream();
      MyBTSocket.fsout = MyBTSocket.mmscoket.getOutputStream();
      MyBTSocket.fsout.flush();
      byte[] revbyte = new byte[1024];

      // Stale bytes, up to 1024, are read and dropped before sending, so they are not taken for
      // the reply.
      if (MyBTSocket.fsin.available() != 0)
        MyBTSocket.fsin.read(revbyte);

      MyBTSocket.fsout.write(cmd.getBytes());
      Thread.sleep(100);
      int cnt = 0;

      // After the 100 ms pause this polls at most 20 times, 10 ms apart, so it waits about 300 ms
      // in all. Only the first chunk that arrives is read.
      for (int i = 0; i < 20; i++) {
        if (MyBTSocket.fsin.available() != 0) {
          cnt = MyBTSocket.fsin.read(revbyte);
          break;
        }
        Thread.sleep(10);
      }

      if (cnt > 0) {
        String revstr = new String(revbyte, 0, cnt);
        // The reply must be exactly "\r\nOK\r\n". A split chunk such as "\r\nO" counts as a
        // failure and is shown as toast text through message 9.
        if (revstr.equals("\r\nOK\r\n")) {
          MyBTSocket.ConnectOk = true;
          // Publishing the socket as the application's serial port lets later code use this link;
          // message 1 then finishes with RESULT_OK.
          MyApplication.getInstance().setSerialPort(MyBTSocket.getInstance());
          handler.sendMessage(handler.obtainMessage(1, getString(R.string.bt_connect_succeeded)));
        } else {
          MyBTSocket.ConnectOk = false;
          handler.sendMessage(handler.obtainMessage(9, revstr));
        }
      } else {
        // No bytes arrived within the polling window.
        handler.sendMessage(handler.obtainMessage(9, getString(R.string.bt_connect_failed)));
      }
    } catch (Exception e) {
      LogModel.printLog(TAG, e);
      handler.sendMessage(handler.obtainMessage(9, e.toString()));
    }
  }
}
