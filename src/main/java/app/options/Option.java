/*
 * A named option that carries a default value and an Updater, which writes the option's key bytes
 * and a value into a digest. Identity rests on the key string alone: equals and hashCode ignore
 * the value and the updater, so two options with the same key collide in a map. ofKey and
 * ofKeyAndValue use a no-op updater, which leaves such options out of any digest.
 */
package app.options;

import java.security.MessageDigest;

import com.bumptech.glide.util.Preconditions;

public final class Option {
    /**
     * Shared no-op updater, so an option made without one adds nothing to a digest.
     */
    private static final Updater EMPTY_UPDATER = new Updater() {
        @Override
        public void update(byte[] keyBytes, Object value, MessageDigest messageDigest) {
            // Do nothing.
        }
    };

    private final String key;
    private final Updater updater;
    private final Object value;

    /**
     * UTF-8 bytes of key, encoded lazily. The field is volatile so other threads see the array
     * once written; threads that race may each encode, producing equal arrays.
     */
    private volatile byte[] keyBytes;

    private Option(String key, Object value, Updater updater) {
        // Rejects an empty key and a null updater at construction.
        this.key = Preconditions.checkNotEmpty(key);
        this.value = value;
        this.updater = Preconditions.checkNotNull(updater);
    }

    public static Option of(String key, Object value, Updater updater) {
        return new Option(key, value, updater);
    }

    private static Updater emptyUpdater() {
        return EMPTY_UPDATER;
    }

    private byte[] getKeyBytes() {
        if (keyBytes == null) {
            keyBytes = key.getBytes(Key.CHARSET);
        }
        return keyBytes;
    }

    public static Option ofKey(String key) {
        return new Option(key, null, emptyUpdater());
    }

    public static Option ofKeyAndValue(String key, Object value) {
        return new Option(key, value, emptyUpdater());
    }


    public Object getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Option) {
            Option other = (Option) o;
            // Compares only the key string, so options with different defaults but the same key
            // are equal.
            return key.equals(other.key);
        }
        return false;
    }

    /**
     * value is the one Options stored for this option, not necessarily this option's default.
     */
    public void update(Object value, MessageDigest messageDigest) {
        updater.update(getKeyBytes(), value, messageDigest);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return "Option{" + "key='" + key + '\'' + '}';
    }

    /** Callback that allows generic updating of underlying byte based keys. */
    public interface Updater {
        void update(byte[] keyBytes, Object value, MessageDigest messageDigest);
    }
}
