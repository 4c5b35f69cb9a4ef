/*
 * Defines callbacks for annotations on a class, its fields and its methods. Each call gets the
 * class-level FieldInfo and, for members, a FieldConfig.
 */
package json.bind;

import json.meta.FieldInfo;
import json.meta.FieldConfig;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public interface ObjectWriterAnnotationProcessor {
    void onField(
            FieldInfo classConfig,
            FieldConfig fieldConfig,
            Class objectClass,
            Field objectField);

    void onMethod(
            FieldInfo classConfig,
            FieldConfig fieldConfig,
            Class objectClass,
            Method method);

    void onClass(FieldInfo classConfig, Class objectClass);
}
