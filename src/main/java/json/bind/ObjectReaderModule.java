/*
 * Defines a hook that supplies fastjson2 ObjectReader instances for given types. Only the
 * provider-taking getObjectReader must be implemented; the default methods return null or do
 * nothing.
 */
package json.bind;

import com.alibaba.fastjson2.reader.ObjectReader;
import com.alibaba.fastjson2.reader.ObjectReaderProvider;

import java.lang.reflect.Type;

public interface ObjectReaderModule {
    default ObjectReader getObjectReader(Type type) {
        return null;
    }

    default void init(ObjectReaderProvider provider) {
    }

    ObjectReader getObjectReader(ObjectReaderProvider provider, Type type);

    default ObjectReaderAnnotationProcessor getAnnotationProcessor() {
        return null;
    }

    default ObjectReaderProvider getProvider() {
        return null;
    }
}
