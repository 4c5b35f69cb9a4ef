package com.garrilin.yt.activity;

import com.garrilin.yt.activity.firmware.BurnGD32_303Activity;
import com.garrilin.yt.activity.firmware.BurnGD32_407Activity;
import com.garrilin.yt.activity.firmware.BurnH8Activity;
import com.garrilin.yt.activity.firmware.BurnMPUActivity;
import com.garrilin.yt.activity.firmware.BurnRx66Activity;
import com.garrilin.yt.activity.firmware.BurnSH7132Activity;

import java.util.Arrays;
import java.util.List;

/**
 * 侧边菜单"更多"：不经版本检查，列出全部烧录页面。
 */
public class FDT1Activity extends FDTActivity {

    @Override
    protected List<Class<?>> listScreens() {
        return Arrays.asList(BurnH8Activity.class, BurnMPUActivity.class, BurnSH7132Activity.class,
                BurnGD32_407Activity.class, BurnRx66Activity.class, BurnGD32_303Activity.class);
    }
}
