package com.inqbarna.serialization;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * If your solution needs the a method to be called this annotation will let the serialization process to
 * execute it after having all the data replaced in proper fields of the object. This is needed in case the
 * set of data is not homogeneous and migth require to post-process it as soon as all has been recovered.
 * 
 * Note that you should use this only when abosolutely necessary as it smacks of fragile type effect.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD })
public @interface IQAfter {

}
