/*
 * Keeps Glide Encoder instances per data class in registration order, with both public methods
 * synchronized on the registry instance.
 */
package app.registry;

import com.bumptech.glide.load.Encoder;

import java.util.ArrayList;
import java.util.List;

public class EncoderRegistry {
    private final List entries = new ArrayList();

    public synchronized void register(Class dataClass, Encoder encoder) {
        entries.add(new Entry(dataClass, encoder));
    }

    /**
     * Scans in insertion order and returns the first encoder whose registered class equals
     * dataClass or is a supertype of it, e.g. one registered for Object matches any class; returns
     * null when none does.
     */
    public synchronized Encoder getEncoder(Class dataClass) {
        int size= entries.size();
        for (int i = 0; i < size; i++) {
            Entry entry = (Entry)entries.get(i);
            if (entry.matches(dataClass)) {
                return entry.encoder;
            }
        }

        return null;
    }

    private static final class Entry {
        private final Class dataClass;
        final Encoder encoder;

        Entry(Class dataClass, Encoder encoder) {
            this.dataClass = dataClass;
            this.encoder = encoder;
        }

        boolean matches(Class other) {
            return dataClass.isAssignableFrom(other);
        }
    }
}
