/*
 * Caches lists under a MultiClassKey of three classes; getList returns null when nothing has been
 * put for that combination.
 */
package app.registry;

import androidx.collection.ArrayMap;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import com.bumptech.glide.util.MultiClassKey;

public class ModelToResourceClassCache {
    private final AtomicReference reusableKey = new AtomicReference();
    private final ArrayMap cache = new ArrayMap();

    public List getList(
            Class dataClass, Class resourceClass, Class transcodeClass) {
        // The single spare key is taken with getAndSet(null) so only one thread updates it, and it
        // is put back after the lookup; put stores a new key instead, since later lookups change
        // the spare.
        MultiClassKey key = (MultiClassKey)reusableKey.getAndSet(null);
        if (key == null) {
            key = new MultiClassKey(dataClass, resourceClass, transcodeClass);
        } else {
            key.set(dataClass, resourceClass, transcodeClass);
        }

        List result;
        synchronized (cache) {
            result = (List) cache.get(key);
        }

        reusableKey.set(key);
        return result;
    }

    public void put(
            Class dataClass,
            Class resourceClass,
            Class transcodeClass,
            List components) {
        synchronized (cache) {
            cache.put(
                    new MultiClassKey(dataClass, resourceClass, transcodeClass),
                    components);
        }
    }
}
