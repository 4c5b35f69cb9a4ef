package com.garrilin.yt.activity;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.garrilin.yt.activity.firmware.BurnGD32_303Activity;
import com.garrilin.yt.activity.firmware.BurnGD32_407Activity;
import com.garrilin.yt.activity.firmware.BurnH8Activity;
import com.garrilin.yt.activity.firmware.BurnMPUActivity;
import com.garrilin.yt.activity.firmware.BurnRx66Activity;
import com.garrilin.yt.activity.firmware.BurnSH7132Activity;
import com.garrilin.smart.app.LocalMainActivity;
import com.garrilin.ytsmartopen.R;

import java.util.ArrayList;
import java.util.List;

import app.model.ServiceItem;
import app.ui.adapter.GridLabelAdapter;

/**
 * 固件烧录入口：MpuActivity 在版本检查不通过时以 type 打开。
 * "20v"（旧版PCB）：U8 的 H8 / MPU 与 U40 的 SH7132；"20v1"（新版PCB，publicPcbType 32）：
 * U8 的 GD32_407、U40 的 RX66 与安全板的 GD32_303。
 */
public class FDTActivity extends LocalMainActivity {

    private final List<Class<?>> screens = new ArrayList<>();

    @Override
    protected int getLayoutId() {
        return R.layout.activity_fdt;
    }

    @Override
    protected void initData() {
        initTitleBar(getString(R.string.fw_title));
        List<ServiceItem> items = new ArrayList<>();
        for (Class<?> screen : listScreens()) {
            ServiceItem item = new ServiceItem();
            item.setName(getString(titleOf(screen)));
            items.add(item);
            screens.add(screen);
        }
        GridView gridView = findViewById(R.id.gv_fdt);
        gridView.setAdapter(new GridLabelAdapter(this, items));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                startActivity(new Intent(activity, screens.get(position)));
            }
        });
    }

    /**
     * 可选的烧录页面
     */
    protected List<Class<?>> listScreens() {
        List<Class<?>> list = new ArrayList<>();
        if ("20v1".equals(getIntent().getStringExtra("type"))) {
            list.add(BurnGD32_407Activity.class);
            list.add(BurnRx66Activity.class);
            list.add(BurnGD32_303Activity.class);
        } else {
            list.add(BurnH8Activity.class);
            list.add(BurnMPUActivity.class);
            list.add(BurnSH7132Activity.class);
        }
        return list;
    }

    private static int titleOf(Class<?> screen) {
        if (screen == BurnH8Activity.class) return R.string.fw_h8;
        if (screen == BurnMPUActivity.class) return R.string.fw_mpu;
        if (screen == BurnSH7132Activity.class) return R.string.fw_sh7132;
        if (screen == BurnRx66Activity.class) return R.string.rx66;
        if (screen == BurnGD32_303Activity.class) return R.string.GD32_303;
        return R.string.GD32_470;
    }
}
