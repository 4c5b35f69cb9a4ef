/*
 * Base class for Y15 screens. Its onCreate sets the layout from getLayoutId, stores the activity
 * as activityContext, then calls bindViews and onInit in that order, so subclasses bind their
 * views before starting any work. It also provides top-bar helpers for the title, manufacturer
 * text and back/more icons, and loadDeviceInfo, which reads the manufacturer code and posts it to
 * a caller-supplied handler.
 */
package com.garrilin.yt.activity.y15;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrilin.smart.app.LocalActivity;
import com.garrilin.smart.utils.LogModel;
import com.garrilin.ytsmartopen.R;

import java.util.Timer;

import app.comm.DeviceCommand;

import app.device.Y15Model;

abstract public class LocalY15Activity extends LocalActivity {
    /**
     * Set to the activity itself in onCreate and null before that; subclasses pass it to toasts,
     * dialogs and navigation.
     */
    public Context activityContext;
    // 制造商信息
    public String deviceInfo;
    private TextView titleView;
    private TextView mfgView;
    private ImageView backButton;
    private ImageView moreButton;
    private Timer timer;

    // 返回icon
    public void setBackClickListener(final IconClickListener listener) {
        // Looks the icon up on each call, wires the listener and makes the icon visible.
        backButton = (ImageView) findViewById(R.id.iv_base_back);
        // 添加单击事件
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onIconClick(backButton);
            }
        });
        backButton.setVisibility(View.VISIBLE);
    }

    protected void onInit() {
    }

    public void setMoreClickListener(final IconClickListener listener) {
        moreButton = (ImageView) findViewById(R.id.iv_base_more);
        // 添加单击事件
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onIconClick(moreButton);
            }
        });
        moreButton.setVisibility(View.VISIBLE);
    }

    protected abstract int getLayoutId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be in place before bindViews calls findViewById.
        setContentView(getLayoutId());
        activityContext = this;
        bindViews();
        onInit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogModel.i("YT**LocaleY15A", "onPause");
        // Cancelled and cleared on each pause, so a later pause does nothing.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public void setTitleText(String text) {
        // Needs bindViews to have run, since titleView is only assigned there.
        titleView.setText(text);
    }

    protected void bindViews() {
        // 标题文字
        titleView = (TextView) findViewById(R.id.tv_base_title);
        // 制造商
        mfgView = (TextView) findViewById(R.id.tv_base_mfg);
    }

    // 显示制造商信息
    public void showMfgText(final String mfg, Handler handler) {
        // Posts to the given handler so that the view update runs on that handler's thread; a null
        // or empty value leaves the current text unchanged.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (null != mfg && mfg.length() != 0) {
                    mfgView.setText(mfg);
                }
            }
        });
    }

    /*
     * 读取制造商代码
     * */
    public void loadDeviceInfo(Handler handler) {
        // Reads 4 units at the manufacturer address, then gets the code from Y15Model.readMfgCode;
        // failures are only logged, so the displayed text stays as it was.
        try {
            DeviceCommand.readData(0x407B00, 4);
            deviceInfo = Y15Model.readMfgCode();
            LogModel.i("YT**LocaleY15A", "LOG_TAG," + deviceInfo);
            showMfgText(deviceInfo, handler);
        } catch (Exception e) {
            LogModel.printLog("YT**LocaleY15A", e);
        }
    }

    /**
     * The callback receives the icon view that was tapped.
     */
    public interface IconClickListener {
        void onIconClick(View icon);
    }

}
