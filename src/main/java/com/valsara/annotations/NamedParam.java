/*
 * Declares a parameter annotation with one required string value, kept at run time for reflective
 * lookup.
 */
package com.valsara.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.PARAMETER})
public @interface NamedParam {
   String value();
}
