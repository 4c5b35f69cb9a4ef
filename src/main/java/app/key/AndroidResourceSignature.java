/*
 * Builds a cache key from the application-version signature plus the night-mode bits of the
 * current configuration, so keys differ between light and dark mode; updateDigest, equals and
 * hashCode each use both parts.
 */
package app.key;

import app.options.Key;
import android.content.Context;
import android.content.res.Configuration;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

import com.bumptech.glide.util.Util;

public final class AndroidResourceSignature implements Key {
    private final int uiMode;
    private final Key wrapped;

    private AndroidResourceSignature(int uiMode, Key wrapped) {
        this.uiMode = uiMode;
        this.wrapped = wrapped;
    }

    public static Key of(Context context) {
        Key wrapped = ApplicationVersionSignature.getSignature(context);
        // Keeping only the UI_MODE_NIGHT_MASK bits means other uiMode changes, such as device
        // type, leave the key unchanged.
        int uiMode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return new AndroidResourceSignature(uiMode, wrapped);
    }

    @Override
    public void updateDigest(MessageDigest messageDigest) {
        wrapped.updateDigest(messageDigest);
        // Appended after the wrapped key's bytes as four big-endian bytes.
        messageDigest.update(ByteBuffer.allocate(4).putInt(uiMode).array());
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof AndroidResourceSignature) {
            AndroidResourceSignature other = (AndroidResourceSignature) o;
            return uiMode == other.uiMode && wrapped.equals(other.wrapped);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return Util.hashCode(wrapped, uiMode);
    }
}
