/*
 * Public entry point for a programming run. setProgramOptions builds the parser and executor and
 * must be called first. startProgram then parses the bin resource and runs the executor on a new
 * thread. Finish and errors return through ProgramCallbackRelay, which resets the baud rate with
 * startBaudNegotiation before reporting them.
 */
package com.garrilin.mnk.program.core;

import android.os.Handler;
import android.os.Looper;

import com.garrilin.mnk.program.Constants;
import com.garrilin.mnk.program.callback.IBaudRateCallback;
import com.garrilin.mnk.program.callback.IProgramCallback;
import com.garrilin.mnk.program.core.executor.ProgramExecutor;
import com.garrilin.mnk.program.core.parse.ParsedResponse;
import com.garrilin.mnk.program.core.parse.ResponseParser;
import com.garrilin.mnk.program.core.parse.SendOptions;
import com.garrilin.mnk.program.core.protocol.ProgramAdu;

public class ProgramManager implements ProgramController {
    private final IProgram program;

    private ResponseParser parser;
    ProgramOptions options;

    final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set when a baud-rate reset starts and cleared by ProgramRunnable before each executor run,
     * so only the first finish or error of a run triggers a reset.
     */
    boolean busy = false;
    ParsedResponse response;

    ProgramExecutor executor;

    public ProgramManager(IProgram program) {
        this.program = program;
    }

    @Override
    public void startProgram(IProgramCallback callback) {
        // options, parser and executor are set together only in setProgramOptions, so this throws
        // when that was never called.
        if(options == null || parser == null || executor == null)
            throw new NullPointerException("ProgramOptions为空,请先配置烧录参数");
        new Thread(new ProgramRunnable(this, callback)).start();
    }

    void startBaudNegotiation(IBaudRateCallback callback) {
        if (busy) {
            return;
        }

        busy = true;
        // Switches to the B384 rate constant; the relay forwards the outcome to the given
        // callback.
        program.setBaudRate(Constants.BaudRate.B384.data, 1, 0, new BaudRateCallbackRelay(this, callback));
    }

    /***解析options中的bin文件***/
    boolean parseResponse(byte[] bin) throws Exception {
        response = parser.parse(bin);
        return response != null;
    }

    @Override
    public void setProgramOptions(ProgramOptions options) {
        this.options = options;
        // Static field, so the station applies to every ProgramAdu built afterwards in the
        // process.
        ProgramAdu.optionsStation = this.options.getStation();//设置站地址

        parser = new ResponseParser();
        SendOptions.bindCustomOptions(new SendOptions(options.getTimeout(), true, options.getRetryCount()));
        executor = new ProgramExecutor(program, this.options);
    }

}
