package app.key;

import java.security.MessageDigest;

import p0.j_2;

public final class ObjectKey implements w.b {
    private final Object value;

    public ObjectKey(Object object) {
        this.value = j_2.d(object);
    }

    @Override
    public void b(MessageDigest messageDigest) {
        // Digest input is the value's toString() bytes, so values with equal strings digest alike
        // even if equals differs.
        messageDigest.update(value.toString().getBytes(w.b.a));
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof ObjectKey) {
            ObjectKey other = (ObjectKey) o;
            // equals and hashCode both delegate to the wrapped value.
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
