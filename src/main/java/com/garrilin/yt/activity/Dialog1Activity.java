package com.garrilin.yt.activity;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import common.AppExiter;

/**
 * Base of the screens shown as a dialog (a dialog theme in the manifest). Subclasses set their
 * own layout after super.onCreate and size the window with setWindowWidthRatio.
 */
public abstract class Dialog1Activity extends AppCompatActivity {
    public Context activityContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityContext = this;
        AppExiter.addActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppExiter.removeActivity(this);
    }

    /**
     * Makes the window the given share of the screen width; its height follows the content.
     */
    public void setWindowWidthRatio(float ratio) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        getWindow().setLayout((int) (metrics.widthPixels * ratio), ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
