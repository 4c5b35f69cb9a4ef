/*
 * Result callback for a baud-rate change. The raw methods are called from connection threads and
 * pass the outcome through ThreadUtils.runOnMainThread, which then calls onChanged or onError.
 */
package app.bluetooth;

import com.garrilin.mnk.tools.ThreadUtils;

public abstract class RawCallback {
    public abstract void onChanged();

    public abstract void onError(String msg);

    public void onRawChanged() {
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                onChanged();
            }
        });
    }

    public void onRawError(String msg) {
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                onError(msg);
            }
        });
    }
}
