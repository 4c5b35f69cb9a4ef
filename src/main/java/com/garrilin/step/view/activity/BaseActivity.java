/*
 * Base activity for screens that need a shared loading tip, an optional edge-to-edge layout and
 * synchronous Bluetooth exchanges through the application-wide service. readRetry sends a framed
 * command up to three times. readBias and readMaxFloor parse a four-character field of the reply
 * and fall back to defaults on failure. login sends a command only when forced or when the stored
 * login time is old.
 */
package com.garrilin.step.view.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;
import com.garrilin.smart.app.MyApplication;
import com.garrilin.step.tool.SPTool;
import com.garrilin.step.ttoperator.bluetooth.BaseBtService;
import com.garrilin.step.ttoperator.util.Protocol;

import java.nio.charset.StandardCharsets;

/**
 * <p>Description:完成了页面全屏显示的几种情境</p>
 */
public  class BaseActivity extends AppCompatActivity {

    /**
     * Single loading dialog shared by showTip and dismissTip; null means none is built.
     */
    private QMUITipDialog statue;

    public void dismissTip() {
        if (statue != null) {
            statue.dismiss();
            // Clearing the reference lets the next showTip build a fresh dialog with new text.
            statue = null;
        }
    }

    public BaseBtService getBtService() {
        // Every Bluetooth call here goes through this, so the application's service must exist
        // before any read or login.
        return MyApplication.getInstance().getBtService();
    }

    /**
     * If it provides a method rather than constants, the subclass can decide to use
     * full screen mode according to requirements
     * @return whether to use full screen mode
     */
    protected boolean isFullscreen(){
        return false;
    }


    public void login(boolean isForce) {
        if(!isForce){
            //距上次登录未超时则不重复登录
            long lastLogin = (long)SPTool.get(this, "login_time", 1L);
            long time = System.currentTimeMillis();
            // 3000000 ms is 50 minutes; a login within that window skips the send.
            if(time-lastLogin<3000000){
                return;
            }
        }
        // The stored level is XORed with 3 and incremented: stored 3 gives 0, then 1, so the
        // command text is "C10100"; stored 0 gives 4.
        int authLevel = 3 ^(int)SPTool.get(this, "Authlevel", 3);
        authLevel = authLevel + 1;
        byte[] login = "C10".concat(String.valueOf(authLevel)).concat("00").getBytes(StandardCharsets.ISO_8859_1);
        byte[] back = getBtService().writeSync(Protocol.packageFrame(new String(login, StandardCharsets.ISO_8859_1)).getBytes(StandardCharsets.ISO_8859_1), 500);
        // Only a non-null reply updates the time, so a failed send is retried on the next call.
        if (back != null) {
            SPTool.put(this, "login_time",System.currentTimeMillis());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(isFullscreen()){
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * 读取偏差值，读取失败时返回0
     */
    public int readBias() {
        String instruct = "A5".concat(Protocol.decimalToAscii(10, 4));
        byte[] resultHex = readRetry(Protocol.packageFrame(instruct));
        int bias;
        try {
            String hexStr = new String(resultHex, StandardCharsets.ISO_8859_1);
            // Characters 7 to 10 of the reply are swapped by Protocol.swapStr and parsed as hex. A
            // null reply or one shorter than 11 characters throws here and yields 0.
            bias = Integer.valueOf(Protocol.swapStr(hexStr.substring(7, 11).trim()), 16);
        } catch (Exception e1) {
            bias = 0;
            e1.printStackTrace();
        }
        return bias;
    }

    /**
     * 读最大楼层数，读取失败时返回64
     */
    public int readMaxFloor() {
        String hexString = "A5".concat(Protocol.decimalToAscii(11, 4));
        byte[] resultHex = readRetry(Protocol.packageFrame(hexString));
        int maxFloor;
        try {
            String maxFloorStr = new String(resultHex, StandardCharsets.ISO_8859_1);
            // Same field layout as readBias; failure yields 64.
            maxFloor = Integer.valueOf(Protocol.swapStr(maxFloorStr.substring(7, 11).trim()), 16);
        } catch (Exception e1) {
            maxFloor = 64;
            e1.printStackTrace();
        }
        return maxFloor;
    }

    public byte[] readRetry(String data) {
        byte[] value = null;
        byte[] bytes = data.getBytes(StandardCharsets.ISO_8859_1);
        // The first non-null reply wins; after three null replies, null is returned.
        for (int i = 0; i < 3; i++) {
            byte[] result = this.getBtService().writeSync(bytes, 500);
            if (result != null) {
                value = result;
                break;
            }
        }
        return value;
    }

    public void showTip(String tip) {
        // An existing dialog is reused, so its earlier text stays until dismissTip clears it.
        if (statue == null) {
            statue = new QMUITipDialog.Builder(this)
                    .setTipWord(tip)
                    .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                    .create();
        }
        statue.show();
    }
}
