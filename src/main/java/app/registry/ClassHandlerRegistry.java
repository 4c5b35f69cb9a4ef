/*
 * Maps classes to ResourceDecoder handlers in registration order; a lookup returns the handler of
 * the first entry whose type is the requested class or one of its supertypes. Both public methods
 * are synchronized on the registry.
 */
package app.registry;

import app.options.ResourceDecoder;

import java.util.ArrayList;
import java.util.List;

public class ClassHandlerRegistry {
    private final List entries = new ArrayList();

    public synchronized void register(Class clazz, ResourceDecoder handler)
    {
        entries.add(new Entry(clazz, handler));
    }

    /**
     * Returns null when no entry matches; if a type is registered twice, both entries are kept and
     * the earlier one wins.
     */
    public synchronized ResourceDecoder find(Class clazz)
    {
        for (ClassHandlerRegistry.Entry entry : (List<ClassHandlerRegistry.Entry>) entries) {
            if (entry.matches(clazz)) {
                return entry.handler;
            }
        }
        return null;
    }

    private static final class Entry {
        private final Class type;//支持的类型
        final ResourceDecoder handler;

        Entry(Class type, ResourceDecoder handler) {
            this.type = type;
            this.handler = handler;
        }

        boolean matches(Class other) {
            return type.isAssignableFrom(other);
        }
    }
}
