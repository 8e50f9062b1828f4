/*
 * Stand-in for the annotation processor's Generated marker (org.immutables.value.Generated),
 * which the hand-kept value, adapter and repository classes carry. Only the members they use.
 */
package org.immutables.value;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.SOURCE)
@Target({ElementType.TYPE, ElementType.METHOD, ElementType.CONSTRUCTOR, ElementType.FIELD})
public @interface Generated {
  String from() default "";

  String generator() default "";
}
