/*
 * Provides one shared Key that adds no bytes to a digest; equals is not overridden, so equality is
 * identity, which the single instance keeps consistent.
 */
package app.key;

import app.options.Key;
import java.security.MessageDigest;

public final class EmptySignature implements Key {
    private static final EmptySignature INSTANCE = new EmptySignature();

    private EmptySignature() {
        // Singleton.
    }

    public static EmptySignature getInstance() {
        return INSTANCE;
    }

    @Override
    public void updateDigest(MessageDigest messageDigest) {
        // we are empty
    }

    @Override
    public String toString() {
        return "EmptySignature";
    }
}
