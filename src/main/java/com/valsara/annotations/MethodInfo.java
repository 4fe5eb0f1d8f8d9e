/*
 * Declares a method annotation with a required string array and an optional class array, both
 * readable by reflection.
 */
package com.valsara.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface MethodInfo {
   String[] names();

   // Omitting this element yields an empty array.
   Class<?>[] types() default {};
}
