package app.registry;

import app.options.SourceDecoder;

import java.util.ArrayList;
import java.util.List;

public class ClassHandlerRegistry {
    private final List entries = new ArrayList();

    public synchronized void register(Class clazz, SourceDecoder handler)
    {
        entries.add(new Entry(clazz, handler));
    }

    /**
     * Returns the first registered handler whose type is the given class or one of its supertypes,
     * so registration order decides ties; null when nothing matches.
     */
    public synchronized SourceDecoder find(Class clazz)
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
        final SourceDecoder handler;

        Entry(Class type, SourceDecoder handler) {
            this.type = type;
            this.handler = handler;
        }

        boolean matches(Class other) {
            return type.isAssignableFrom(other);
        }
    }
}
