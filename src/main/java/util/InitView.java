/*
 * Runtime field annotation holding a view id, which ViewInject reads by reflection to fill that
 * field.
 */
package util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * DESCRIPTION：组件注解属性
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface InitView {
    int value();
}
