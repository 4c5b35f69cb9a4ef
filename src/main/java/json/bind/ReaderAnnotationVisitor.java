package json.bind;

import meta.ClassConfig;
import json.meta.FieldConfig;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Each callback gets the class config together with the reflected member it concerns.
 */
public interface ReaderAnnotationVisitor {
    void onField(
            ClassConfig classConfig,
            FieldConfig fieldConfig,
            Class objectClass,
            Field objectField);

    void onMethod(
            ClassConfig classConfig,
            FieldConfig fieldConfig,
            Class objectClass,
            Method method);

    void onClass(ClassConfig classConfig, Class objectClass);
}
