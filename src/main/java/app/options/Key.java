package app.options;

import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * Keys are compared with equals and hashCode and also written into a digest, so both must agree.
 */
public interface Key {
    /** UTF_8 as defined to be used for hash key signature */
    Charset CHARSET = Charset.forName("UTF-8");

    /**
     * Update the given messageDigest with the key bytes.
     */
    void updateDigest(MessageDigest messageDigest);

    @Override
    boolean equals(Object o);

    @Override
    int hashCode();
}
