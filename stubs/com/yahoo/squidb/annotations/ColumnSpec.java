/*
 * Small working replacement of SquiDB 2.x (not served): the column annotation of a model spec,
 * holding the SQL constraints of the column.
 */
package com.yahoo.squidb.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.SOURCE)
public @interface ColumnSpec {

    String constraints() default "";
}
