/*
 * One shared throttle that lets a click through only if more than 500 ms have passed since the
 * last allowed click.
 */
package com.garrilin.mnk.tools;

import java.util.Date;

/** 按钮多次点击限定在500毫秒以内 */
public class ClickThrottle {
    private static ClickThrottle click = new ClickThrottle();
    // 上次点击时间
    private long lastClickTime;

    public static ClickThrottle getInstance(){
        return click;
    }

    private ClickThrottle() {
    }

    // true：允许点击，执行  false：点击过快，限制当前点击
    public boolean isClickAllowed() {
        long time = new Date().getTime();
        long clickPeriod = 500;
        // Rejected clicks do not reset the timer. Clicks every 300 ms therefore pass at 0, 600 and
        // 1200 ms.
        if (time - lastClickTime > clickPeriod) {
            lastClickTime = time;
            return true;
        }
        // 限制当前点击
        return false;
    }
}
