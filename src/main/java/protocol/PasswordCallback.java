package protocol;

import com.garrilin.mnk.tools.ThreadUtils;

/**
 * Callback of a group password written to the group's password register: the controller echoes
 * an accepted password and answers a wrong one with an exception. Both outcomes, and a timeout
 * (counted as not accepted), arrive on the main thread.
 */
public abstract class PasswordCallback extends RequestCallback {

    public abstract void onWrongPassword();

    public abstract void onPasswordAccepted();

    @Override
    public void onResponse(Frame frame) {
        onPasswordAccepted();
    }

    @Override
    public void onError(int errorCode) {
        onWrongPassword();
    }

    @Override
    public void onTimeout() {
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                onWrongPassword();
            }
        });
    }
}
