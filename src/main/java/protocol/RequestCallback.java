package protocol;

import app.bluetooth.Command;
import app.bluetooth.ResponseCallback;

import com.garrilin.mnk.tools.ThreadUtils;

/**
 * Callback of one request frame. It gathers the received chunks until a whole reply with a good
 * CRC has come, then reports it on the main thread: onResponse, or onError with the exception
 * code, followed by onComplete in both cases. A reply with a bad CRC or of another function is
 * dropped, so the request runs into its timeout and is sent again. onTimeout comes from the
 * connection, on the connection's thread, without onComplete.
 */
public abstract class RequestCallback extends ResponseCallback {
    private byte[] buffer = new byte[0];

    public abstract void onResponse(Frame frame);

    public void onError(int errorCode) {
    }

    /** After the reply has been handled, whether it was a response or an exception. */
    public void onComplete() {
    }

    /** The request has been handed to the connection (on the first send and on each retry). */
    public void onSent() {
    }

    @Override
    public void bindCmd(Command cmd) {
        super.bindCmd(cmd);
        buffer = new byte[0];
        onSent();
    }

    @Override
    public boolean onReceive(byte[] bytes) {
        byte[] joined = new byte[buffer.length + bytes.length];
        System.arraycopy(buffer, 0, joined, 0, buffer.length);
        System.arraycopy(bytes, 0, joined, buffer.length, bytes.length);
        buffer = joined;

        int length = Frame.replyLength(buffer, buffer.length);
        if (length == 0 || (length > 0 && buffer.length < length)) {
            return false;
        }
        Frame reply = length < 0 ? null : Frame.parse(buffer, length);
        buffer = new byte[0];
        if (reply == null || !answers(reply)) {
            return false;
        }
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (reply.isException()) {
                    onError(reply.getExceptionCode());
                } else {
                    onResponse(reply);
                }
                onComplete();
            }
        });
        return true;
    }

    private boolean answers(Frame reply) {
        Command cmd = sendCmd();
        if (cmd == null) {
            return true;
        }
        int function = cmd.getData()[1] & 0xff;
        return (reply.getFunction() & 0x7f) == function;
    }
}
