/*
 * Stand-in for xUtils 2 (com.lidroid.xutils), which no registry serves: own code written from its callers.
 */
package com.lidroid.xutils.db.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the id field (column name defaults to the field name). Without it a field named id or _id
 * is the id. An int or long id is auto-increment.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Id {
    String column() default "";
}
