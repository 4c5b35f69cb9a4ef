/*
 * Main screen. findTitleViews wires the service grid, the left sliding menu and the worker avatar,
 * reads the account name, and asks for Bluetooth or location permissions depending on the SDK
 * level. Steps that can fail pass an error string to the main-looper handler, which shows it as a
 * long toast (what 90) or as a confirm-only dialog (what 80). Taps on the grid are routed by label
 * text to MpuActivity or DrActivity, and taps on the menu are routed by position. A second back
 * press within two seconds releases the serial port, timers, TimerService and the alarm, then
 * finishes.
 */
package com.garrilin.yt.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import app.ui.adapter.GridLabelAdapter;
import app.device.YtUtils;

import com.slidingmenu.lib.SlidingMenu;
import com.garrilin.smart.app.LocalMainActivity;
import com.garrilin.smart.app.MyApplication;
import com.garrilin.smart.service.TimerReceiver;
import com.garrilin.smart.service.TimerService;
import com.garrilin.smart.utils.AppUtils;
import com.garrilin.smart.utils.LogModel;
import com.garrilin.smart.utils.SharedUtils;
import com.garrilin.smart.utils.ToastUtils;
import com.garrilin.yt.activity.dr.DrActivity;
import com.garrilin.ytsmartopen.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import common.AppExiter;
import common.TimerManager;

import app.model.ServiceItem;

import dialog.AlertDialogs;

/**
 * 初始化App的Activity，主界面
 */
public class PrimaryActivity extends LocalMainActivity implements View.OnClickListener {

    /**
     * Bound to the main looper, so messages sent from any thread are shown on the UI thread; the
     * isFinishing check drops them once the activity is closing.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (isFinishing()) return;
            switch (msg.what) {
                // what 90 shows a long toast with the text LogModel extracts from the message;
                // loadServices sends it on failure.
                case 90:
                    ToastUtils.showLong(activity, LogModel.getMsg(msg));
                    break;
                // what 80 shows a modal dialog with only a confirm button. Both callbacks are
                // empty, so closing the dialog is the only effect. The catch blocks in
                // findTitleViews and in the menu click listener send it.
                case 80:
                    AlertDialogs.show(PrimaryActivity.this, YtUtils.getMessageText(msg), getString(R.string.confirm), null, new AlertDialogs.DialogCallback() {
                        @Override
                        public void clickPositive() {
                        }

                        @Override
                        public void clickNegative() {
                        }
                    });
                    break;
            }
        }
    };
    /**
     * Raw list of permission names that requestAppPermissions fills and converts into the array
     * passed to requestPermissions.
     */
    private final List permissionList = new ArrayList();
    /**
     * Account name from YtUtils.getAccount; when it is null, a default label is shown in the menu
     * header.
     */
    private String workerName;
    private GridView gridView;
    private TextView mtText;
    private TextView headText;

    /**
     * itemKeys and itemViewIds are parallel: the "Image" value of each row map goes to
     * slidingmenu_item_img and the "Text" value to slidingmenu_item_txt.
     */
    private final String[] itemKeys = new String[]{"Image", "Text"};
    private final int[] itemViewIds = {R.id.slidingmenu_item_img, R.id.slidingmenu_item_txt};
    /**
     * This order sets menu positions 0–4, and it must match the label array in initMenuList and
     * the cases of its click switch.
     */
    private final int[] itemIcons = new int[]{R.drawable.icon_about, R.drawable.icon_introduce, R.drawable.icon_logout, R.drawable.icon_exit, R.drawable.icon_more};
    private final List menuItems = new ArrayList();
    private SlidingMenu slidingMenu;
    /**
     * Time of the last back press that showed the exit hint; it starts at 0, so the first press
     * always shows the hint.
     */
    private long lastBackTime;


    @Override
    public void onClick(View v) {
    }

    /**
     * 初始化菜单
     */
    private void initSlidingMenu() {
        // Only configures and attaches the menu; initMenuList fills its rows, and findTitleViews
        // calls it right after this method.
        slidingMenu = new SlidingMenu(this);
        slidingMenu.setMode(SlidingMenu.LEFT);
        slidingMenu.setShadowWidthRes(R.dimen.shadow_width);
        slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        slidingMenu.setFadeDegree(0.35f); //1.0为背景全黑
        slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN); //触滑模式
        //使左右两边的菜单滑动时有缩放的效果
        slidingMenu.setBehindScrollScale(0.0f);
        SlidingMenu.CanvasTransformer transformer = new SlidingMenu.CanvasTransformer() {
            @Override
            public void transformCanvas(Canvas canvas, float p) {
                // Scales the menu from 75% when closed to full size when open: p = 0 gives 0.75, p
                // = 0.5 gives 0.875, p = 1 gives 1.0, pivoting on the canvas centre.
                float scale = (float) (p * 0.25 + 0.75);
                canvas.scale(scale, scale, canvas.getWidth() / 2, canvas.getHeight() / 2);
            }
        };
        slidingMenu.setBehindCanvasTransformer(transformer);
        //将侧边栏绑定到Activity
        slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
        // Inflated without a parent view; setMenu then installs it as the menu content.
        View v = LayoutInflater.from(this).inflate(R.layout.slidingmenu, null);
        slidingMenu.setMenu(v);

    }

    /**
     * 初始化菜单窗口
     */
    private void initMenuList() {
        ImageView headImage = (ImageView) findViewById(R.id.slidingmenu_headImage);
        headText = (TextView) findViewById(R.id.slidingmenu_headText);
        ListView listView = (ListView) findViewById(R.id.slidingmenu_listview);
        // The adapter holds the same menuItems list that the loop below fills, so
        // notifyDataSetChanged after the loop makes the rows appear.
        SimpleAdapter listAdapter = new SimpleAdapter(getApplicationContext(),
                menuItems, R.layout.slidingmenu_item, itemKeys, itemViewIds);
        listView.setAdapter(listAdapter);
        String[] strings = new String[]{getString(R.string.user_agreement), "新版本检测",
                "用户注销", "应用退出", getString(R.string.item_more)};
        // The loop bound is itemIcons.length, so strings needs at least as many entries; each row
        // is a map keyed by itemKeys.
        for (int i = 0; i < itemIcons.length; i++) {
            Map map = new HashMap();
            map.put(itemKeys[0], itemIcons[i]);
            map.put(itemKeys[1], strings[i]);
            menuItems.add(map);
        }
        listAdapter.notifyDataSetChanged();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                try {
                    switch (position) {
                        case 0:
                            // Position 0 shows a notice toast and opens the user agreement page.
                            ToastUtils.showLong(activity, "版权归示例公司所有，翻版必究");
                            startActivity(new Intent(PrimaryActivity.this, UserAgreementActivity.class));
                            break;
                        case 1:
                            try {
                                // Position 1 only shows the installed version as name-code, for
                                // example "1.2-12"; if the lookup fails, the error is logged and
                                // nothing is shown.
                                String verName = AppUtils.getVerName(PrimaryActivity.this);
                                String verCode = "" + AppUtils.getVersionCode(PrimaryActivity.this);
                                String version = verName + "-" + verCode;
                                ToastUtils.showLong(activity, "当前版本：" + version);
                            } catch (Exception e) {
                                LogModel.printLog("YT**PrimaryA", e);
                            }
                            break;
                        case 2:
                            // Position 2 logs out: it clears every key in the SharedUtils
                            // preferences, opens LoginActivity and finishes this screen, so
                            // pressing back does not return here.
                            SharedPreferences.Editor editor = SharedUtils.getUtils(PrimaryActivity.this).edit();
                            editor.clear();
                            editor.apply();
                            ToastUtils.showLong(activity, "用户注销");
                            Intent intent = new Intent(PrimaryActivity.this, LoginActivity.class);
                            startActivity(intent);
                            finish();
                            break;
                        case 3:
                            ToastUtils.showLong(activity, "应用退出");
                            // Position 3 closes all activities tracked by AppExiter.
                            AppExiter.finishAll();
                            break;
                        case 4:
                            startActivity(new Intent(PrimaryActivity.this, FDT1Activity.class));
                            break;
                    }
                } catch (Exception e) {
                    // Any exception from the cases above is shown in the what-80 dialog instead of
                    // propagating.
                    PrimaryActivity.this.handler.sendMessage(PrimaryActivity.this.handler.obtainMessage(80, e.toString()));
                }
            }
        });
    }

    /**
     * Must run before loadServices and bindListeners, because both use gridView and mtText.
     */
    private void initView() {
        gridView = (GridView) this.findViewById(R.id.gv_show);
        mtText = (TextView) findViewById(R.id.tv_mt);

        ImageView mImageView = (ImageView) this.findViewById(R.id.main_topmenu_worker_img);
        mImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The header text is set on every tap, so it shows workerName as loaded at that
                // moment; the tap then opens or closes the menu.
                headText.setText(workerName == null ? "维保员" : workerName);
                slidingMenu.toggle();
            }
        });
    }

    /**
     * Two services in fixed order. Their names come from the same string resources that
     * bindListeners compares against on click.
     */
    private List buildServiceList() {
        List<ServiceItem> services = new ArrayList<>();
        ServiceItem service1 = new ServiceItem();
        service1.setName(getString(R.string.mpu_service));
        services.add(service1);

        ServiceItem service2 = new ServiceItem();
        service2.setName(getString(R.string.dr_service));
        services.add(service2);

        return services;
    }

    /**
     * Reads the account name, then asks for permissions; the answer arrives later in
     * onRequestPermissionsResult.
     */
    private void loadWorkerAndPermissions() {
        workerName = YtUtils.getAccount(this);

        //请求蓝牙权限和定位权限
        requestAppPermissions(this);
    }

    private void loadServices() {
        try {
            List<ServiceItem> services = buildServiceList();
            // Posting delays setting the adapter to a later pass of the main loop, after
            // findTitleViews has returned.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    GridLabelAdapter gridAdapter = new GridLabelAdapter(PrimaryActivity.this, services);
                    gridView.setAdapter(gridAdapter);
                }
            });
        } catch (Exception e) {
            // A failure is logged and shown as a what-90 toast.
            LogModel.printLog("YT**PrimaryA", e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        }
    }

    private void bindListeners() {
        // Clicks on mtText go to this activity's onClick, which is empty.
        mtText.setOnClickListener(this);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Routes by the text in the cell's R.id.tv view. A label equal to mpu_service
                // opens MpuActivity, a label equal to dr_service opens DrActivity, and any other
                // text does nothing.
                String name = ((TextView) view.findViewById(R.id.tv)).getText().toString();
                if (name.equals(getString(R.string.mpu_service))) {
                    MpuActivity.jump(activity);
                } else if (name.equals(getString(R.string.dr_service))) {
                    DrActivity.jump(activity);
                }
            }
        });
    }

    private void requestAppPermissions(Context context) {
        // Android 12 (S) and above request the Bluetooth scan, advertise and connect runtime
        // permissions; older levels request coarse and fine location instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissionList.add(Manifest.permission.BLUETOOTH_SCAN);
            permissionList.add(Manifest.permission.BLUETOOTH_ADVERTISE);
            permissionList.add(Manifest.permission.BLUETOOTH_CONNECT);
        } else {
            permissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        // The result returns to onRequestPermissionsResult under request code 1001.
        int size = permissionList.size();
        if (size > 0) {
            //申请权限
            ActivityCompat.requestPermissions((Activity) context, (String[]) permissionList.toArray(new String[0]), 1001);
        }
    }


    /**
     * 停止闹钟服务
     */
    public void stopAlarm() {
        try {
            // Builds a PendingIntent for TimerReceiver with request code 0. AlarmManager.cancel
            // removes alarms whose PendingIntent matches this one, meaning the same component and
            // request code. From Android 12, creating it requires a mutability flag such as
            // FLAG_IMMUTABLE.
            Intent intent = new Intent(this, TimerReceiver.class);
            PendingIntent pi = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            am.cancel(pi);
            LogModel.d("YT**PrimaryA", "Alarm is Canceled.");
        } catch (Exception e) {
            // Failures are only logged, so the back-press teardown still goes on.
            LogModel.printLog("YT**PrimaryA", e);
            LogModel.d("YT**PrimaryA", "stopAlarm: " + e.toString());
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_primary;
    }



    @Override
    protected void findTitleViews() {
        // Init steps run in a fixed order: views, menu, menu rows, account and permissions, grid
        // data, then listeners. An exception skips the remaining steps and is shown in the what-80
        // dialog.
        super.findTitleViews();
        try {
            initView();
            initSlidingMenu();
            initMenuList();
            loadWorkerAndPermissions();
            loadServices();
            bindListeners();
        } catch (Exception e) {
            handler.sendMessage(handler.obtainMessage(80, e.toString()));
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Example: a press at 10 000 ms with lastBackTime 0 gives a gap above 2 000, so the
            // hint shows and lastBackTime becomes 10 000. A press at 11 500 gives a gap of 1 500,
            // so teardown runs; a press at 12 500 instead would show the hint again.
            if ((System.currentTimeMillis() - lastBackTime) > 2 * 1000) {
                Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
                lastBackTime = System.currentTimeMillis();
            } else {
                // Teardown clears the serial port, cancels TimerManager with -1, stops
                // TimerService and the alarm, then finishes.
                MyApplication.getInstance().setSerialPort(null);
                TimerManager.getInstance().cancel(-1);
                stopService(new Intent(this, TimerService.class));
                stopAlarm();
                finish();
            }
            // Back is always consumed here, so the default back handling never runs.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // For request 1001, the first denied result shows a hint and returns. An empty
        // grantResults skips the loop and reaches the success toast.
        if (1001 == requestCode) {
            for (int result : grantResults) {
                if (result == PackageManager.PERMISSION_DENIED) {
                    ToastUtils.showLong(activity, "有权限未通过，请打开权限重试");
                    return;
                }
            }
        }
        ToastUtils.showShort(activity, "权限全部通过");
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
