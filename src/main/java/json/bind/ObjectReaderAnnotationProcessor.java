/*
 * Defines callbacks that receive annotation information while a reader for a class is set up.
 * There is one visit method each for the class, a constructor parameter, a field, a method and a
 * method parameter. Each call gets a config object together with the class and the member being
 * visited, with parameterIndex giving a parameter's position.
 */
package json.bind;

import json.meta.FieldInfo;
import json.meta.FieldConfig;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;

public interface ObjectReaderAnnotationProcessor {
    void visitClass(FieldInfo config, Class objectClass);

    void visitConstructorParameter(
            FieldConfig config,
            Class objectClass,
            Constructor constructor,
            int parameterIndex,
            Parameter parameter);

    void visitField(
            FieldConfig config,
            Class objectClass,
            Field field);

    void visitMethod(
            FieldConfig config,
            Class objectClass,
            Method method);

    void visitParameter(
            FieldConfig config,
            Class objectClass,
            Method method, int parameterIndex,
            Parameter parameter);
}
