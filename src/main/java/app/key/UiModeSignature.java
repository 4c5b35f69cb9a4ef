package app.key;

import android.content.Context;
import android.content.res.Configuration;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

import p0.k_2;

public final class UiModeSignature implements w.b {
    private final int uiMode;
    private final w.b wrapped;

    private UiModeSignature(int uiMode, w.b wrapped) {
        this.uiMode = uiMode;
        this.wrapped = wrapped;
    }

    public static w.b of(Context context) {
        w.b wrapped = AppVersionSignature.getSignature(context);
        // Only the night-mode bits are kept, so a light/dark switch changes the key while other
        // uiMode changes do not.
        int uiMode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return new UiModeSignature(uiMode, wrapped);
    }

    @Override
    public void b(MessageDigest messageDigest) {
        wrapped.b(messageDigest);
        // Wrapped bytes go first, then uiMode as four big-endian bytes; swapping the order changes
        // every digest.
        messageDigest.update(ByteBuffer.allocate(4).putInt(uiMode).array());
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof UiModeSignature) {
            UiModeSignature other = (UiModeSignature) o;
            // Uses the same two fields as hashCode.
            return uiMode == other.uiMode && wrapped.equals(other.wrapped);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return k_2.o(wrapped, uiMode);
    }
}
