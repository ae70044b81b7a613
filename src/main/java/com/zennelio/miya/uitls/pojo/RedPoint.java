package com.zennelio.miya.uitls.pojo;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Binds a badge view (field) or a click handler (method) to the Remind value named by value()
 * (see AnnotationInjector).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD, ElementType.METHOD })
public @interface RedPoint {
    String value();

    int resId() default 0;
}
