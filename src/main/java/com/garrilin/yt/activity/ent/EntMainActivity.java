/*
 * Menu screen with two buttons, each of which opens a further screen. findTitleViews wires both
 * buttons to this activity as their click listener and reads the "mfg" and "deal_line" extras into
 * fields, and onClick later forwards those values. Before navigating, each click records a usage
 * entry in UniversalDataStore under key "1000". The entry carries the manufacturer value and the
 * pressed button's label followed by the class tag.
 */
package com.garrilin.yt.activity.ent;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.garrilin.smart.app.LocalMainActivity;
import com.garrilin.smart.utils.LogModel;
import com.garrilin.smart.utils.StyleUtils;
import com.garrilin.yt.activity.KeyActivity;
import com.garrilin.ytsmartopen.R;

import app.database.UniversalDataStore;

public class EntMainActivity extends LocalMainActivity implements View.OnClickListener {
    private String mfg;
    private String dealLine;
    private Button annButton;
    private Button pwdButton;

    private void initView() {
        annButton = findViewById(R.id.bt_ann);
        annButton.setOnClickListener(this);
        StyleUtils.changeButton(annButton, 1);
        pwdButton = findViewById(R.id.bt_pwd);
        pwdButton.setOnClickListener(this);
        StyleUtils.changeButton(pwdButton, 1);
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        // Either extra is null if the caller did not supply it, and that null is passed on
        // unchanged to the next screen.
        mfg = intent.getStringExtra("mfg");
        dealLine = intent.getStringExtra("deal_line");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_ent_main;
    }

    @Override
    protected void findTitleViews() {
        super.findTitleViews();
        initView();
        readIntentExtras();
    }

    @Override
    @SuppressLint("NonConstantResourceId")
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.bt_ann:
                try {
                    // Recording is best-effort: any exception is only logged, so the screen below
                    // still opens even if the store call fails.
                    UniversalDataStore.saveUniversalData("1000", mfg, annButton.getText().toString() + "YT**EntMainActivity");
                } catch (Exception e) {
                    LogModel.printLog("YT**EntMainActivity", e);
                }
                intent = new Intent(EntMainActivity.this, EntAnnActivity.class);
                intent.putExtra("mfg", mfg);
                intent.putExtra("deal_line", dealLine);
                startActivity(intent);
                break;
            case R.id.bt_pwd:
                try {
                    UniversalDataStore.saveUniversalData("1000", mfg, pwdButton.getText().toString() + "YT**EntMainActivity");
                } catch (Exception e) {
                    LogModel.printLog("YT**EntMainActivity", e);
                }
                // The password path forwards type "ENT" in place of the deal line, so KeyActivity
                // receives only the manufacturer and the fixed type.
                intent = new Intent(EntMainActivity.this, KeyActivity.class);
                intent.putExtra("mfg", mfg);
                intent.putExtra("type", "ENT");
                startActivity(intent);
                break;
        }
    }
}
