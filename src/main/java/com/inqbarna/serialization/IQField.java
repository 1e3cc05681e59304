/*
 * Declares a runtime-retained annotation that can mark fields, methods and parameters with
 * serialization settings. Every element has a default, so the bare annotation is valid.
 */
package com.inqbarna.serialization;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER })
@Retention(RetentionPolicy.RUNTIME)
public @interface IQField {
    String name() default "";
    int order() default -1;
    // Void.class is the default when no element type is given.
    Class<?> containedElements() default Void.class;
    String defaultValue() default "";
    boolean arrayFromDictionary() default false;
    boolean discardIfParseException() default false;
    boolean nullable() default false;
}
