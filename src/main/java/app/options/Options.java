/*
 * Maps options to chosen values. get falls back to each option's default value. updateDigest feeds
 * each stored pair to its option's updater, so the whole set can form part of a cache key.
 */
package app.options;

import androidx.collection.ArrayMap;

import com.bumptech.glide.util.CachedHashCodeArrayMap;

import java.security.MessageDigest;

/**
 * A set of values keyed by {@link Option}. Options without a stored value fall back to the
 * option's default value.
 */
public final class Options implements Key {
    /**
     * Keys are Option instances, matched by key string through Option.equals and hashCode.
     */
    private final ArrayMap values = new CachedHashCodeArrayMap<>();

    private static void updateDiskCacheKey(
            Option option, Object value, MessageDigest md) {
        option.update(value, md);
    }

    @Override
    public void updateDigest(MessageDigest messageDigest) {
        // Only explicitly stored pairs reach the digest; defaults do not.
        for (int i = 0; i < values.size(); i++) {
            Option key = (Option) values.keyAt(i);
            Object value = values.valueAt(i);
            updateDiskCacheKey(key, value, messageDigest);
        }
    }

    public Object get(Option option) {
        // The containsKey check means a stored null is returned as null rather than replaced by
        // the default.
        return values.containsKey(option) ? values.get(option) : option.getValue();
    }

    public void putAll(Options options) {
        // Entries from the other set overwrite stored values for equal keys.
        values.putAll((androidx.collection.SimpleArrayMap) options.values);
    }

    public Options put(Option option, Object value) {
        values.put(option, value);
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Options) {
            Options other = (Options) o;
            // Equal when both maps hold the same keys, compared by key string, with equal values.
            return values.equals(other.values);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        return "Options{" + "values=" + values + '}';
    }
}
