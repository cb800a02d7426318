/*
 * Method annotation holding one string; SOURCE retention drops it before runtime, so reflection
 * cannot see it.
 */
package util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.SOURCE)
@Target({ElementType.METHOD})
public @interface Callback {
    String value();
}
