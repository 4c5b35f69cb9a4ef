/*
 * Annotation kept at runtime that names a column and its VARCHAR length.
 */
package db.mapper;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Column {
    String value() default "";

    int length() default 50;
}
