/*
 * Builds object pools on androidx Pools.SynchronizedPool, wrapped in GuardedPool so an empty pool
 * creates a fresh object through a Factory instead of returning null. On acquire and release,
 * objects that implement Poolable have their ReleaseGuard flag flipped, so later use of a returned
 * object can be detected. Release runs a Resetter before handing the object back: create uses a
 * no-op one, the list pools clear each list.
 */
package pool;

import android.util.Log;

import androidx.core.util.Pools;

import java.util.ArrayList;
import java.util.List;

public abstract class FactoryPools {

    public interface Poolable {
        ReleaseGuard getReleaseGuard();
    }

    public interface Factory<T> {
        T create();
    }

    public interface Resetter<T> {
        void reset(T object);
    }


    /**
     * Shared no-op resetter used when no reset is wanted.
     */
    private static final Resetter EMPTY_RESETTER = new Resetter() {
        @Override
        public void reset(Object object) {
            // Do nothing.
        }
    };

    private static Pools.Pool withDefaultResetter(Pools.Pool pool, Factory factory) {
        return newGuardedPool(pool, factory, defaultResetter());
    }

    private static Pools.Pool newGuardedPool(Pools.Pool pool, Factory factory, Resetter resetter) {
        return new GuardedPool(pool, factory, resetter);

    }


    @SuppressWarnings("unchecked")
    private static Resetter defaultResetter() {
        return EMPTY_RESETTER;
    }

    public static Pools.Pool create(int size, Factory factory) {
        // size caps how many idle objects are kept, not how many can be handed out, since the
        // factory makes new ones when the pool is empty.
        return withDefaultResetter(new Pools.SynchronizedPool(size), factory);
    }

    public static Pools.Pool createDefaultListPool() {
        // Keeps up to 20 idle lists.
        return createListPool(20);
    }

    public static Pools.Pool createListPool(int size) {
        return newGuardedPool(
                new Pools.SynchronizedPool<List>(size),
                new Factory<List>() {
                    @Override
                    public List create() {
                        return new ArrayList();
                    }
                },
                new Resetter<List>() {
                    @Override
                    public void reset(List object) {
                        // Clearing on release means any list acquired later starts empty.
                        object.clear();
                    }
                });
    }

    private static final class GuardedPool implements Pools.Pool {
        private final Pools.Pool delegate;
        private final Factory factory;
        private final Resetter resetter;

        GuardedPool(Pools.Pool delegate, Factory factory, Resetter resetter) {
            this.delegate = delegate;
            this.factory = factory;
            this.resetter = resetter;
        }

        @Override
        public Object acquire() {
            // The delegate returns null when it holds no idle object.
            Object result = delegate.acquire();
            if (result == null) {
                result = factory.create();
                if (Log.isLoggable("FactoryPools", Log.VERBOSE)) {
                    new StringBuilder().append("Created new ").append(result.getClass());
                }
            }
            // The guard is cleared on every acquire, whether the object is new or reused.
            if (result instanceof Poolable) {
                ((Poolable) result).getReleaseGuard().setReleased(false /*acquired*/);
            }
            return result;
        }

        @Override
        public boolean release(Object instance) {
            if (instance instanceof Poolable) {
                ((Poolable) instance).getReleaseGuard().setReleased(true);
            }
            // Reset runs even if the delegate then refuses the object because it is full; release
            // then returns false and the object is dropped.
            resetter.reset(instance);
            // The androidx pool throws IllegalStateException if an instance already in it is
            // released again.
            return delegate.release(instance);
        }
    }
}
