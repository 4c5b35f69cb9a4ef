/*
 * Headless version of the activity's flashing path. The constructor reads a .bin asset, builds
 * options and applies them to a Program that wraps a ProgramProxy. doProgram then starts the run
 * with a callback that only logs progress, completion and errors.
 */
package com.garrilin.mnk.program;

import android.content.Context;

import app.bluetooth.BluetoothConnection;

import com.blankj.utilcode.util.LogUtils;
import com.garrilin.mnk.program.callback.IProgramCallback;
import com.garrilin.mnk.program.core.ProgramOptions;
import com.garrilin.mnk.program.tools.Utils;
import com.garrilin.smart.utils.LogModel;

import java.io.InputStream;

public class TestProgram {


    private static final String TAG = "YT**TestProgram";
    private Program program;

    BluetoothConnection connection;


    public TestProgram(Context context, BluetoothConnection connection, String asset) {
        this.connection = connection;
        ProgramOptions programOptions = new ProgramOptions.Builder()
                .setBinResource(readAssetsFile(context, asset))
                .setStation(1)
                .setTimeout(300)
                .setRetryCount(4)
                .setBaudRate(Constants.BaudRate.ADAPTIVE)
                .build();
        // program is always null in a new instance, so each TestProgram creates its own Program
        // over the given connection.
        if (null == program) {
            program = new Program(new ProgramProxy(connection));
        }
        program.setProgramOptions(programOptions);
    }

    /**
     * Must be called after construction, which sets the options this run uses; nothing is shown on
     * screen.
     */
    public void doProgram() {
        program.startProgram(new IProgramCallback() {
            @Override
            public void programing(int current, int total) {
                LogModel.i(TAG, "当前烧录中current:" + current + "\ntotal:" + total);
            }

            @Override
            public void finish() {
                LogUtils.i(TAG, "当前烧录结束" + "finish");
            }

            @Override
            public void onError(int result) {
                String error = "当前烧录失败" + "mainErrorCode:" + Utils.parseResult2Main(result)
                        + "\nsecondaryErrorCode:" + Utils.parseResult2Secondary(result);
                LogModel.i(TAG, error);
            }
        });
    }



    /**
     * Reads the whole asset in one read sized by available(); on an exception it logs and returns
     * the buffer as it stands, which is null if opening the asset failed.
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
        return buffer;
    }


}
