package app.key;

import java.security.MessageDigest;

public final class EmptySignature implements w.b {
    /**
     * Single shared instance that adds no bytes to the digest; equality is identity.
     */
    private static final EmptySignature INSTANCE = new EmptySignature();

    private EmptySignature() {
        // Singleton.
    }

    public static EmptySignature getInstance() {
        return INSTANCE;
    }

    @Override
    public void b(MessageDigest messageDigest) {
        // we are empty
    }

    @Override
    public String toString() {
        return "EmptySignature";
    }
}
