/*
 * Caches Glide LoadPath objects keyed by the data, resource and transcode classes. A null passed
 * to put is stored as a shared empty sentinel, so null from getLoadPath means nothing is cached
 * yet, while isEmptyLoadPath tells a caller the combination was already found to have no path.
 */
package app.registry;

import androidx.collection.ArrayMap;

import com.bumptech.glide.load.engine.DecodePath;
import com.bumptech.glide.load.engine.LoadPath;

import com.bumptech.glide.load.resource.transcode.UnitTranscoder;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import com.bumptech.glide.util.MultiClassKey;

public class LoadPathCache {
    /**
     * The sentinel is a LoadPath over Object with one DecodePath that has no decoders and a unit
     * transcoder.
     */
    private static final LoadPath emptyLoadPath =
            new LoadPath(
                    Object.class,
                    Object.class,
                    Object.class,
                    Collections.singletonList(
                            new DecodePath(
                                    Object.class,
                                    Object.class,
                                    Object.class,
                                    Collections.emptyList(),
                                    UnitTranscoder.get(),
                                   null)),
                    null);

    private final ArrayMap cache = new ArrayMap();//内部非线程安全
    private final AtomicReference reusableKey = new AtomicReference();
    private MultiClassKey obtainKey(
            Class<?> dataClass, Class<?> resourceClass, Class<?> transcodeClass) {
        // getAndSet(null) gives the spare key to one thread only; a concurrent caller gets null
        // and builds its own, so no two threads change the same key.
        MultiClassKey key = (MultiClassKey) reusableKey.getAndSet(null);
        if (key == null) {
            key = new MultiClassKey();
        }

        key.set(dataClass, resourceClass, transcodeClass);
        return key;
    }

    /** Returns a previously cached {@link LoadPath} or {@code null} if no such value exists. */
    public LoadPath getLoadPath(
            Class dataClass, Class resourceClass, Class transcodeClass) {
        MultiClassKey key = obtainKey(dataClass, resourceClass, transcodeClass);

        LoadPath result;
        synchronized (cache) {
            result = (LoadPath)cache.get(key);
        }
        reusableKey.set(key);

        return result;
    }

    public boolean isEmptyLoadPath(LoadPath loadPath) {
        return emptyLoadPath.equals(loadPath);
    }

    public void put(
            Class dataClass, Class resourceClass, Class transcodeClass, LoadPath loadPath) {
        synchronized (cache) {
            // A new key is stored because the spare key is changed by later lookups and must never
            // end up inside the map.
            cache.put(
                    new MultiClassKey(dataClass, resourceClass, transcodeClass),
                    loadPath == null ? emptyLoadPath : loadPath);
        }
    }
}
