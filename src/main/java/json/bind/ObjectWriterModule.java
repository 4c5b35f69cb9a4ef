/*
 * Defines a hook that supplies fastjson2 ObjectWriter instances for a type and class. Only
 * getObjectWriter must be implemented; the other defaults return null or do nothing.
 */
package json.bind;

import com.alibaba.fastjson2.writer.ObjectWriter;
import com.alibaba.fastjson2.writer.ObjectWriterCreator;
import com.alibaba.fastjson2.writer.ObjectWriterProvider;

import java.lang.reflect.Type;
import java.util.List;

public interface ObjectWriterModule {
    default void init(ObjectWriterProvider provider) {
    }

    /**
     * The default returns false and leaves the fieldWriters list untouched.
     */
    default boolean createFieldWriters(ObjectWriterCreator creator, Class objectType, List fieldWriters) {
        return false;
    }

    ObjectWriter getObjectWriter(Type objectType,
                         Class objectClass);

    default ObjectWriterAnnotationProcessor getAnnotationProcessor() {
        return null;
    }

    default ObjectWriterProvider getProvider() {
        return null;
    }
}
