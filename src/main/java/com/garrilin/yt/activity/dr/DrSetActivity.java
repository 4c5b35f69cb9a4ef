/*
 * Shows the parameter list for the current manufacturer number and lets the user edit each
 * register. A HandlerThread loads the list at start and after each dialog dismissal, and a swipe
 * refresh loads it on a new thread. Because loadParamList is synchronized, the two loads never
 * overlap. A load reads names, units and defaults from the database and current values from the
 * device, then fills bundleList row by row while posting view updates to uiHandler. Tapping a row
 * reads its register again and opens showEditDialog, whose listener and threads convert between
 * hex register values and display values with formatValue and toScaledHex.
 */
package com.garrilin.yt.activity.dr;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garrilin.smart.utils.DialogUtils;
import com.garrilin.smart.utils.LogModel;
import com.garrilin.smart.utils.ToastUtils;
import com.garrilin.smart.widget.DialogParamSet;
import com.garrilin.ytsmartopen.R;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import app.database.DatabaseHelper;
import app.database.DbQueries;
import app.device.DrModel;
import app.device.DrRegisterAccess;
import app.ui.adapter.InfoAdapter;
import app.ui.adapter.ParamAdapter;

import app.model.LabelItem;
import app.model.ParamItem;

public class DrSetActivity extends com.garrilin.yt.activity.dr.LocalDrActivity {
    private ListView listView;
    private Handler workHandler;
    private HandlerThread handlerThread;
    /**
     * Per-row parameter bundles, each extended with the keys "system" and "current". Index i
     * matches list row i + 1, because row 0 is a header. Each load replaces the list and then
     * fills it one row at a time.
     */
    List bundleList;
    /**
     * The open edit dialog; showEditDialog cancels the previous one before building another.
     */
    DialogParamSet paramDialog;
    private String mfgNo;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_dr_set;
    }

    @Override
    protected void initOptionalViews() {
        super.initOptionalViews();
        // The worker handler must exist before message 1 asks it to load the list.
        startWorkThread();
        workHandler.sendMessage(workHandler.obtainMessage(1));
    }

    @Override
    protected void findTitleViews() {
        super.findTitleViews();
        initView();
        initTitleBar();
        initRefreshLayout();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handlerThread != null) {
            // Stops the worker looper; a pending load message is dropped.
            handlerThread.quit();
        }
    }

    // 61: show progress, 62: hide progress, 80: show dialog, 90: show toast
    final Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages that arrive after finish() are ignored, so no dialog or toast opens over a
            // closing activity.
            if (isFinishing()) {
                return;
            }
            Message message = (Message) msg;
            switch (message.what) {
                case 80:
                    DialogUtils.showDialog(activityContext, message);
                    break;
                case 90:
                    ToastUtils.showLong(activityContext, message);
                    break;
                case 61:
                    showProgressDialog(getString(R.string.please_wait));
                    break;
                case 62:
                    hideProgressDialog();
                    break;
            }
        }
    };

    private void initRefreshLayout() {
        SwipeRefreshLayout srl = findViewById(R.id.srl);

        srl.setColorSchemeResources(R.color.colorAccent);
        srl.setSize(SwipeRefreshLayout.LARGE);
        srl.setProgressViewEndTarget(true, 400);
        srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Loading blocks on database and register reads, so it runs on a fresh thread.
                // This path does not go through workHandler; loadParamList is synchronized, so it
                // waits for a load queued there to finish.
                new Thread() {
                    SwipeRefreshLayout refreshLayout=srl;
                    @Override
                    public void run() {
                        loadParamList();
                        // Clears the spinner on the main thread 100 ms after loading returns,
                        // behind the row updates the load has already posted.
                        uiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                refreshLayout.setRefreshing(false);
                            }
                        },100);
                    }
                }.start();
            }
        });
    }

    private void startWorkThread() {
        handlerThread = new HandlerThread("dr set");
        handlerThread.start();

        workHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Queued load requests are skipped once the activity is finishing.
                if (isFinishing()) {
                    return false;
                }
                if (msg.what == 1) {
                    loadParamList();
                }
                return false;
            }
        });
    }

    private void initTitleBar() {
        setTitle(getString(R.string.dr_param_modify));
        setBackClickListener(new BackClickListener() {
            @Override
            public void onBackClick(View v) {
                finish();
            }
        });
    }


    /**
     * Synchronized so the worker thread and a swipe-refresh thread never load at the same time,
     * since both replace bundleList and mfgNo. Runs off the main thread, so every view change is
     * posted to uiHandler. Any failure ends the load and is shown as a dialog (code 80).
     */
    private synchronized void loadParamList() {
        List items = new ArrayList();
        try {
            // Kept in a field because each row's default lookup below filters on it.
            mfgNo = DrModel.getManufacturer();
            // An empty manufacturer number, or one containing '*', aborts the load before any row
            // is built.
            if (mfgNo.length() == 0 || mfgNo.contains("*")) {
                throw new Exception("当前功能暂不可用--无作番," + mfgNo);
            }
            showMfgName(mfgNo,uiHandler);
            bundleList = new ArrayList();
            // Header at list position 0; the real rows sit at positions 1 to n, which is why later
            // updates and clicks shift the index by one.
            items.add(new ParamItem("", "默认值", "现场值", "单位", "0"));
            // Each bundle supplies name, unit, tag, register address ("ad") and scale ("parse");
            // showEditDialog also reads "min" and "max".
            List<Bundle> list = DbQueries.getXdrParams(this);
            for (int i = 0; i < list.size(); i++) {
                Bundle bundle = list.get(i);
                items.add(new ParamItem(bundle.getString("name"), "-", "-", bundle.getString("unit"), bundle.getString("tag")));
            }
            ParamAdapter adapter = new ParamAdapter(activityContext, items);
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    listView.setVisibility(View.VISIBLE);
                    listView.setAdapter(adapter);
                }
            });
            Thread.sleep(100);
            // Second pass over the same bundles: fetch the default from table xdrmod and the live
            // register value, then post both into row i + 1.
            for (int i = 0; i < list.size(); i++) {
                Bundle bundle = list.get(i);
                String modBus = bundle.getString("ad");
                String parse = bundle.getString("parse");
                String modValue = "-";
                Cursor c = null;
                try {
                    DatabaseHelper dbHelper = DatabaseHelper.getInstance(this);
                    String[] s = {mfgNo, modBus};
                    c = dbHelper.openDatabase().rawQuery("select * from xdrmod where mfg_no=? and mod_bus=?", s);
                    int cIndex = c.getColumnIndex("mod_value");
                    // A missing default hides the list and throws, which ends the whole load. Rows
                    // after this one keep their "-" placeholders and are never added to
                    // bundleList.
                    if (c.getCount() == 0) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listView.setVisibility(View.GONE);
                            }
                        });
                        throw new Exception("当前功能暂不可用--无默认值," + modBus);
                    } else if (c.moveToFirst()) {
                        modValue = c.getString(cIndex);
                    }
                } finally {
                    if (c != null) {
                        c.close();
                    }
                    // The cursor and the database handle are released on every iteration, whether
                    // or not the query succeeded.
                    DatabaseHelper.getInstance(this).closeDatabase();
                }
                String systemValue = modValue;
                // Read with count 1; formatValue later parses the result as hex.
                String currentValue = DrRegisterAccess.readRegister(modBus, 1);
                bundle.putString("system", systemValue);
                bundle.putString("current", currentValue);
                // Appended only after both values are known, so a row becomes clickable only once
                // it is fully loaded.
                bundleList.add(bundle);
                LogModel.i("YT**DrSetActivity", "bundleList," + bundleList.get(i).toString());
                final int finalI = i;
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The default column keeps its placeholder when no value was read.
                        if (!"-".equals(systemValue)) {
                            adapter.setSystemValue(listView, finalI + 1, "" + formatValue(systemValue, parse));
                        }
                        adapter.setCurrentValue(listView, finalI + 1, "" + formatValue(currentValue, parse));
                    }
                });
            }
        } catch (Exception e) {
            LogModel.printLog("YT**DrSetActivity", e);
            uiHandler.sendMessage(uiHandler.obtainMessage(80, e.toString()));
        }
    }

    /**
     * Opens the edit dialog for one bundle, showing the current value just read from the device.
     * The info grid holds, in order, default, current, unit and range; position 1 is the current
     * value that the result tasks pass to dispatchGridItemClick. When the maximum is "X" and a
     * default exists, the maximum becomes 1.1 times the scaled default. Example: default "0064"
     * (100) with scale "1" gives 110.0 before it is formatted with the scale pattern.
     */
    final void showEditDialog(Bundle intent, String currentValue) {
        if (paramDialog != null) {
            // Cancelling also dismisses, so the old dialog's dismiss listener queues a reload.
            paramDialog.cancel();
        }
        String name = intent.getString("name");
        String modBus = intent.getString("ad");
        String systemValue = intent.getString("system");
        String parse = intent.getString("parse");
        String minValue = intent.getString("min");
        String maxValue = intent.getString("max");
        List infoItems = new ArrayList();
        infoItems.add(new LabelItem(getString(R.string.system_value1), formatValue(systemValue, parse)));
        infoItems.add(new LabelItem(getString(R.string.current_value1), formatValue(currentValue, parse)));
        infoItems.add(new LabelItem(getString(R.string.unit1), intent.getString("unit")));
        if ("X".equals(maxValue)) {
            if (systemValue != null && systemValue.length() != 0 && !systemValue.equals("-")) {
                String scale = (parse == null || parse.length() == 0) ? "1" : parse;
                BigDecimal cValue = new BigDecimal(Integer.valueOf(systemValue, 16));
                BigDecimal bgValue1 = new BigDecimal(scale);
                BigDecimal bgValue2 = new BigDecimal("1.1");
                DecimalFormat df = new DecimalFormat(scale);
                df.setRoundingMode(RoundingMode.HALF_UP);
                maxValue = df.format(cValue.multiply(bgValue1).multiply(bgValue2));
            }
        }
        infoItems.add(new LabelItem(getString(R.string.range_value1), minValue + " - " + maxValue));
        InfoAdapter adapter = new InfoAdapter(activityContext, infoItems);
        paramDialog = new DialogParamSet.DialogParamSetBuilder(activityContext)
                .setTitle(name)
                .setAdapter(adapter)
                .setText(formatValue(currentValue, parse))
                .setListener(new DialogActionListener(this,modBus,parse,adapter,minValue,maxValue,systemValue)
                )
                .create();
        paramDialog.show();
        paramDialog.applyWindowLayout(activityContext);
        paramDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Every dismissal (back, cancel or replacement) reloads the list, so it picks up
                // values written from the dialog.
                workHandler.sendMessage(workHandler.obtainMessage(1));
            }
        });
    }

    private void initView() {
        listView = findViewById(R.id.lv_param);
        setItemClickListener();
    }

    public static void jump(Context content) {
        Intent intent = new Intent(content, DrSetActivity.class);
        content.startActivity(intent);
    }

    // converts a hex register value to a display value scaled by the parse pattern
    final String formatValue(String value, String parse) {
        // Null, empty and "-" are returned unchanged. Any other value is parsed as hex, multiplied
        // by the scale, and formatted with the scale string as a DecimalFormat pattern, rounding
        // half up. Example: "00FA" (250) with parse "0.1" gives 25.0 before formatting. A non-hex
        // value throws NumberFormatException to the caller.
        if (value != null && value.length() != 0 && !value.equals("-")) {
            if (parse == null || parse.length() == 0) {
                parse = "1";
            }
            BigDecimal bg = new BigDecimal(parse);
            BigDecimal tempValue = new BigDecimal(Integer.valueOf(value, 16));
            DecimalFormat df = new DecimalFormat(parse);
            df.setRoundingMode(RoundingMode.HALF_UP);
            value = df.format(bg.multiply(tempValue));
        }
        return value;
    }

    // converts a display value back to a four-digit hex register value
    final String toScaledHex(String value, String parse) {
        if (parse == null || parse.length() == 0) {
            parse = "1";
        }
        // Divides by the scale to one decimal place, rounding half up, and intValue then drops
        // that decimal. Example: "25.0" with parse "0.1" gives 250.0, then 250, then "00FA";
        // "12.3" with parse "1" gives 12.3, then 12, then "000C".
        BigDecimal bgDecimal = new BigDecimal(value).divide(new BigDecimal(parse), 1, RoundingMode.HALF_UP);
        return String.format("%04X", bgDecimal.intValue());
    }

    private void setItemClickListener() {
        listView.setOnItemClickListener(new ItemClickListener(this));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key closes the activity directly instead of passing through the default
        // handling.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


}
