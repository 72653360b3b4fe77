/*
 * Small working replacement of SquiDB 2.x (not served): the spec annotation naming the generated
 * model class, its table and its table constraint. The models are checked in, so nothing reads it.
 */
package com.yahoo.squidb.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.SOURCE)
public @interface TableModelSpec {

    String className();

    String tableName();

    String tableConstraint() default "";
}
