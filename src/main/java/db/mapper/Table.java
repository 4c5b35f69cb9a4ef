package db.mapper;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Runtime retention lets SqlBuilder read the table name through reflection.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Table {
    String value() default "";
}
