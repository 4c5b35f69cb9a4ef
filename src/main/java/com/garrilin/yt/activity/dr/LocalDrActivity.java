/*
 * Base activity that builds a title bar around a subclass layout. onCreate sets the layout from
 * getLayoutId, records the context, finds the title views, and then calls the initOptionalViews
 * hook. Subclasses set the title and manufacturer text, and can show a back image with a listener.
 */
package com.garrilin.yt.activity.dr;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrilin.smart.app.LocalActivity;
import com.garrilin.smart.utils.LogModel;
import com.garrilin.ytsmartopen.R;

public abstract class LocalDrActivity extends LocalActivity {

    /*Title*/
    private TextView titleText;

    private TextView mfgText;

    private ImageView backImage;

    public Context activityContext;

    /*Title*/

    protected abstract int getLayoutId();

    /**
     * Looks up the back image at call time, so call it only after onCreate has set the layout. The
     * image becomes visible once the listener is attached.
     */
    public void setBackClickListener(final BackClickListener listener) {
        backImage = findViewById(R.id.iv_base_back);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onBackClick(backImage);
            }
        });
        backImage.setVisibility(View.VISIBLE);
    }

    protected void  initOptionalViews(){}

    /*Title*/
    protected void findTitleViews() {
        try {
            titleText = findViewById(R.id.tv_base_title);
            mfgText = findViewById(R.id.tv_base_mfg);
        } catch (Exception e) {
            LogModel.printLog("YT**LocalDrActivity", e);
        }
    }

    /**
     * The text is set on the given handler's thread. A null or empty value, or any value
     * containing '*', leaves the previous text.
     */
    public void showMfgName(final String mfg, Handler handler){
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (mfg !=null && mfg.length() !=0 && !mfg.contains("*")){
                    mfgText.setText(mfg);
                }
            }
        });

    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        activityContext=this;
        findTitleViews();
        initOptionalViews();
    }


    /**
     * titleText is found in findTitleViews, so this works only after onCreate.
     */
    public void setTitle(String title) {
        titleText.setText(title);
    }

    public interface BackClickListener {
        void onBackClick(View backImage);
    }
}
