/*
 * Registers ModelLoaderFactory entries in named buckets and answers queries across them: keys
 * holds the bucket order, and buckets maps each name to its registrations in insertion order.
 * Queries walk the buckets in keys order, so reorder changes which factories come first in the
 * results. All public methods are synchronized on the registry.
 */
package app.registry;

import com.bumptech.glide.load.model.ModelLoaderFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModelRegistry
{
    private final List keys = new ArrayList();
    private final Map buckets = new HashMap();

    /**
     * Creates a bucket on first use, adding its name to the end of keys and an empty list to the
     * map.
     */
    private synchronized List bucketFor(String key) {
        if (!keys.contains(key)) {
            keys.add(key);
        }

        List bucket = (List)buckets.get(key);
        if (bucket == null) {
            bucket = new ArrayList();
            buckets.put(key, bucket);
        }

        return bucket;
    }

    public synchronized void append(
            String bucketName, ModelLoaderFactory factory,
            Class modelClass, Class dataClass) {
        List bucket = bucketFor(bucketName);
        bucket.add(new Registration(modelClass, dataClass, factory));
    }

    public synchronized List getHandlers(
            Class modelClass,  Class dataClass) {
        List matches = new ArrayList();
        for (String bucket : (List<String>) keys) {
            List entries = (List)buckets.get(bucket);
            if (entries == null) {
                continue;
            }

            for (ModelRegistry.Registration entry : (List<ModelRegistry.Registration>) entries) {
                if (entry.matches(modelClass, dataClass)) {
                    matches.add(entry.handler);
                }
            }
        }

        return matches;
    }

    /**
     * Unlike getHandlers, this adds each matching resourceClass only once, keeping the order in
     * which it was first seen.
     */
    public synchronized List getResourceClasses(
            Class modelClass,  Class dataClass) {
        List matches = new ArrayList();
        for (String bucket : (List<String>) keys) {
            List entries = (List)buckets.get(bucket);
            if (entries == null) {
                continue;
            }

            for (ModelRegistry.Registration entry : (List<ModelRegistry.Registration>) entries) {
                if (entry.matches(modelClass, dataClass)
                        && !matches.contains(entry.resourceClass)) {
                    matches.add(entry.resourceClass);
                }
            }
        }

        return matches;
    }

    /**
     * Puts the given names first, then the earlier names not in that list in their old order; e.g.
     * keys [a, b, c] with order [c, x] gives [c, x, a, b]. A name with no bucket yet, such as x,
     * is skipped by the null checks in the queries until something is appended to it.
     */
    public synchronized void reorder(
            List bucketOrder) {
        List originalKeys = new ArrayList(keys);
        keys.clear();
        for (String bucketName : (List<String>) bucketOrder) {
            keys.add(bucketName);
        }
        for (String origKey : (List<String>) originalKeys) {
            if (!bucketOrder.contains(origKey)) {
                keys.add(origKey);
            }
        }
    }

    private static class Registration{
        private final Class dataClass;

         final Class resourceClass;

         final ModelLoaderFactory handler;

        public Registration(
                Class dataClass,
                Class resourceClass,
                ModelLoaderFactory handler) {
            this.dataClass = dataClass;
            this.resourceClass = resourceClass;
            this.handler = handler;
        }

        /**
         * Matches when the stored dataClass equals or is a supertype of the first argument, and
         * the second argument equals or is a supertype of the stored resourceClass; e.g. a stored
         * (Object, String) matches (Integer, CharSequence).
         */
        public boolean matches( Class dataClass,  Class resourceClass) {
            return this.dataClass.isAssignableFrom(dataClass)
                    && resourceClass.isAssignableFrom(this.resourceClass);
        }
    }
}
