/*
 * Screen that lists firmware entries and, when a row is tapped, loads a matching .bin asset and
 * flashes it over a Bluetooth connection. A tap builds options and a Program in TestProgram, then
 * starts the run in doProgram, whose callback reports progress, completion or an error. Every view
 * change goes through message codes to the main-looper handler, so the callbacks never touch views
 * directly. The single Program and the progress dialog are created lazily and reused across taps.
 */
package com.garrilin.mnk.program;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import app.bluetooth.BluetoothConnection;

import com.blankj.utilcode.util.LogUtils;
import com.garrilin.mnk.program.callback.IProgramCallback;
import com.garrilin.mnk.program.core.ProgramOptions;
import com.garrilin.mnk.program.tools.Utils;
import com.garrilin.mnk.tools.AppContext;
import com.garrilin.smart.utils.LogModel;
import com.garrilin.smart.utils.StringUtils;
import com.garrilin.ytsmartopen.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ProgramActivity extends AppCompatActivity {

    private static final String TAG = "YT**ProgramActivity";
    /**
     * Created on first use by showProgressDialog and reused after that; hideProgressDialog does
     * nothing until then.
     */
    private ProgressDialog mProgressDialog;

    private ListView lv_show;
    private ProgressBar pb;

    private TextView tv_name;

    private TextView tv_value;

    private LinearLayout ll_pb;

    private ProgressDialog pd;

    BluetoothConnection connection;

    /**
     * Created by the first row tap and reused afterwards, so its proxy keeps the connection passed
     * on that first tap.
     */
    private Program program;

    /**
     * Runs on the main looper, so views may be touched here. Messages arriving once the activity
     * is finishing are dropped. Codes: 20 starts a run, 21 carries a percentage, 61 and 62 show
     * and hide the dialog, 80 and 90 show their text, and any other code is ignored.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        @SuppressLint("SetTextI18n")
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);

            if (isFinishing()) {
                return;
            }
            switch (msg.what) {
                case 20:
                    ll_pb.setVisibility(View.VISIBLE);

                    tv_name.setText("烧录：");
                    pb.setMax(100);
                    showProgressDialog("烧录准备...");

                    break;
                case 21:
                    // The first progress report closes the preparation dialog that code 20 opened.
                    hideProgressDialog();
                    ll_pb.setVisibility(View.VISIBLE);

                    // doProgram sends an Integer, so toString followed by parseInt recovers it;
                    // for example, current 50 of total 200 arrives as 25, which sets the bar to 25
                    // and the text to 25%.
                    int dot = Integer.parseInt(msg.obj.toString());
                    tv_name.setText("烧录：");
                    pb.setProgress(dot);
                    tv_value.setText(dot + "%");
                    break;
                case 61:
                    showProgressDialog("");
                    break;
                case 62:
                    hideProgressDialog();
                    break;
                case 80:
                case 90:
                    Toast.makeText(ProgramActivity.this, LogModel.getMsg(msg), Toast.LENGTH_LONG).show();
                    break;
                default:
                    break;
            }
        }
    };

    public void hideProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }


    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_program);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // initView must run first because the runnable posted by getData uses lv_show; any
        // exception from either is logged and shown as a toast through code 90.
        try {
            initView();
            getData();
        } catch (Exception e) {
            LogModel.printLog(TAG, e);
            handler.sendMessage(handler.obtainMessage(90, "" + e.toString()));
        }
    }

    /**
     * Row 0 is a header pair that the click listener skips; for each other row, the version text
     * becomes the asset name on tap, with .bin appended.
     */
    private void getData() {
        List<ProgramEntity> list = new ArrayList<>();
        ProgramEntity programEntity0 = new ProgramEntity();
        programEntity0.setName("程式所属");
        programEntity0.setVersion("版本号");
        list.add(programEntity0);

        ProgramEntity programEntity = new ProgramEntity();
        programEntity.setName("主控板");
        programEntity.setVersion("V10.02-F373.03-L01.03s");
        list.add(programEntity);

        ProgramEntity programEntity2 = new ProgramEntity();
        programEntity2.setName("底层驱动");
        programEntity2.setVersion("WISE3000-B-V0406-L7007-20230408");
        list.add(programEntity2);


        // Posted rather than set directly, so the adapter is attached on a later pass of the main
        // loop.
        handler.post(new Runnable() {
            @Override
            public void run() {
                ProgramAdapter programAdapter = new ProgramAdapter(ProgramActivity.this, list);
                lv_show.setAdapter(programAdapter);
            }
        });
    }

    private void initView() {

        lv_show = findViewById(R.id.lv_show);
        ll_pb = findViewById(R.id.ll_pb);
        pb = findViewById(R.id.pb);
        tv_name = findViewById(R.id.tv_name);
        tv_value = findViewById(R.id.tv_value);

        lv_show.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // the first row is the header
                if (position > 0) {
                    try {
                        TextView tv_version = view.findViewById(R.id.tv_version);
                        String v = tv_version.getText().toString().trim();
                        LogModel.i(TAG, "v：" + v);
                        // Options and the Program must exist before doProgram, which dereferences
                        // program; any exception thrown in this block is shown as a toast through
                        // code 80.
                        TestProgram(ProgramActivity.this, AppContext.getInstance().database, v + ".bin");
                        handler.sendMessage(handler.obtainMessage(20, "0"));
                        doProgram();
                    } catch (Exception e) {
                        handler.sendMessage(handler.obtainMessage(80, "" + e.toString()));
                    }
                }
            }
        });
    }


    public static void jump(Context context) {
        Intent intent = new Intent(context, ProgramActivity.class);
        context.startActivity(intent);
    }


    /**
     * Reads the asset and builds options with station 1, timeout 300, four retries and an adaptive
     * baud rate. It applies them to the Program and creates that Program, with a proxy over the
     * given connection, only when none exists yet. Later calls keep the first proxy and only
     * replace the options.
     */
    public void TestProgram(Context context, BluetoothConnection connection, String asset) {
        this.connection = connection;
        ProgramOptions programOptions = new ProgramOptions.Builder()
                .setBinResource(readAssetsFile(context, asset))
                .setStation(1)
                .setTimeout(300)
                .setRetryCount(4)
                .setBaudRate(Constants.BaudRate.ADAPTIVE)
                .build();
        if (null == program) {
            program = new Program(new ProgramProxy(connection));
        }
        program.setProgramOptions(programOptions);
    }

    public void doProgram() {
        program.startProgram(new IProgramCallback() {
            @Override
            public void programing(int current, int total) {
                LogModel.i(TAG, "当前烧录中current:" + current + "\ntotal:" + total);
                // Only reports with current of 2 or more are forwarded, so the preparation dialog
                // stays up until then; the percentage is truncated, for example 3 of 7 gives
                // 42.857, which becomes 42.
                if (current > 1) {
                    handler.sendMessage(handler.obtainMessage(21, ((int) (current * 1f / total * 100f))));

                }
            }

            @Override
            public void finish() {
                LogUtils.i(TAG, "烧录结束");
                // Code 62 is queued before 80, so the dialog is dismissed before the toast
                // appears.
                handler.sendMessage(handler.obtainMessage(62));
                handler.sendMessage(handler.obtainMessage(80, "烧录结束"));
            }

            @Override
            public void onError(int result) {
                // Splits the single result code into main and secondary parts with Utils to build
                // the message.
                String error = "烧录失败" + "mainErrorCode:" + Utils.parseResult2Main(result) + "\nsecondaryErrorCode:" + Utils.parseResult2Secondary(result);
                LogModel.i(TAG, error);
                handler.sendMessage(handler.obtainMessage(62));
                handler.sendMessage(handler.obtainMessage(80, "" + error));
            }
        });
    }


    /**
     * Sizes the buffer from available() and fills it with one read; on an exception it logs and
     * returns the buffer as it stands, which is null if opening the asset failed.
     */
    public byte[] readAssetsFile(Context context, String assets) {
        InputStream open = null;
        byte[] buffer = null;
        try {
            open = context.getAssets().open(assets);
            int size = open.available();
            buffer = new byte[size];
            open.read(buffer);
            open.close();
        } catch (Exception e) {
            e.printStackTrace();
            LogModel.i(TAG, "initFilee=" + e.toString());
        }

        LogModel.i(TAG, "buffer:" + StringUtils.ByteArrayToString(buffer));
        return buffer;

    }

    /**
     * Reuses one dialog: if it is already showing it is dismissed first, then shown again with the
     * new message.
     */
    public void showProgressDialog(String message) {
        if (null == mProgressDialog) {
            mProgressDialog = new ProgressDialog(this);

        }
        if (mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        mProgressDialog.setMessage(message);
        mProgressDialog.show();

    }

}
