/*
 * Wraps a non-null object as a Key: the digest takes the bytes of its toString in Key.CHARSET,
 * while equals and hashCode delegate to the object itself.
 */
package app.key;

import app.options.Key;
import java.security.MessageDigest;

import com.bumptech.glide.util.Preconditions;

public final class ObjectKey implements Key {
    private final Object value;

    public ObjectKey(Object object) {
        // A null argument fails here instead of later in updateDigest or hashCode.
        this.value = Preconditions.checkNotNull(object);
    }

    @Override
    public void updateDigest(MessageDigest messageDigest) {
        messageDigest.update(value.toString().getBytes(Key.CHARSET));
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof ObjectKey) {
            ObjectKey other = (ObjectKey) o;
            return this.value.equals(other.value);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return "ObjectKey{" + "object=" + value + '}';
    }
}
