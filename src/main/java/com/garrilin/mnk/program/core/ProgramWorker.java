/*
 * Base for request/response steps over IProgram. sendCommand and setBaud record the command and
 * context. Each program-layer callback overridden here is submitted to the shared thread pool as a
 * task that calls handleAdu, handleResult or handleStatus with those recorded values.
 * runOnLooperThread holds the calling thread in a looper until stopLooper quits it, and awaitLock
 * and notifyWaiter let a step block until a reply handler wakes it.
 */
package com.garrilin.mnk.program.core;

import android.os.Handler;
import android.os.Looper;

import com.shared.lib.util.ThreadPools;
import com.garrilin.mnk.program.callback.IBaudRateCallback;
import com.garrilin.mnk.program.core.parse.SendOptions;
import com.garrilin.mnk.program.core.protocol.AduCmdReceiver;
import com.garrilin.mnk.program.core.protocol.ProgramAdu;

public abstract class ProgramWorker extends AduCmdReceiver implements IBaudRateCallback {
    protected Handler handler;

    //当前操作的指令,用于在回调中确定当前处于的操作
    int currentCommand;

    //当前操作的上下文,在回调中模拟函数闭包的上下文
    Object context;
    protected IProgram program;

    public ProgramWorker(IProgram program) {
        this.program = program;
    }

    /***子类实现的回调函数***/

    public abstract void handleStatus(int request);

    /**
     * result is -1 for a failed baud change, or the int given to onExceptionReceived.
     */
    public abstract void handleResult(int request, int result, Object context);

    public abstract void handleAdu(int request, ProgramAdu adu, Object context);

    /***实现的父类回调函数***/

    @Override
    public void onError(String message) {
        // A failed setBaud ends up in handleResult with -1.
        ThreadPools.get().submit(new ErrorTask(this));
    }

    @Override
    public void onSuccess() {
        // A successful setBaud is reported as handleAdu with a null frame.
        ThreadPools.get().submit(new SuccessTask(this));
    }

    /***基类的内部实现函数,根据实际情况分拆***/

    @Override
    public void onTimeout() {
        ThreadPools.get().submit(new StartTask(this));
    }

    @Override
    public void onFailure() {
        // Same path as a timeout: handleStatus with the pending request.
        ThreadPools.get().submit(new StartTask(this));
    }

    protected void stopLooper() {
        if (handler != null && handler.getLooper() != null)
            handler.getLooper().quit();
    }

    protected void setBaud(int request, int baud, int firmRead, int pauseBetweenRequest) {
        // context is left unchanged, so the success callback sees the context of the previous
        // sendCommand.
        this.currentCommand = request;
        program.setBaudRate(baud, firmRead, pauseBetweenRequest, this);
    }

    @Override
    public void onExceptionReceived(int request) {
        ThreadPools.get().submit(new IntCallbackTask(this, request));
    }

    protected void sendCommand(int request, byte[] buf, SendOptions options, Object context) {
        // Both fields are set before sending because the callback tasks read them when they run; a
        // later send overwrites them.
        this.context = context;
        this.currentCommand = request;
        if (options != null)
            program.sendWidthOptions(buf, options, this);
        else
            program.sendData(buf, this);
    }

    protected void notifyWaiter(Object waitObj) {
        synchronized (waitObj) {
            // wait and notify keep no state, so the wake-up reaches a thread only if it is already
            // waiting in awaitLock on the same object.
            waitObj.notify();
        }
    }

    @Override
    public void onAduReceived(ProgramAdu adu) {
        ThreadPools.get().submit(new AduCallbackTask(this, adu));
    }

    protected void runOnHandler(Runnable r) {
        if (handler != null)
            handler.post(r);
        else
            r.run();
    }

    protected void awaitLock(Object waitObj) {
        synchronized (waitObj) {
            try {
                // On interrupt the stack trace is printed and the method returns as if it had been
                // notified.
                waitObj.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    protected void runOnLooperThread(Runnable r) {
        // Looper.prepare requires a thread with no looper yet; Looper.loop then blocks here until
        // stopLooper quits it.
        Looper.prepare();
        handler = new Handler(Looper.myLooper());
        handler.post(r);
        Looper.loop();
    }
}
