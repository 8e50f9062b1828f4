/*
 * Stand-in for the value annotations (org.immutables.value.Value) that the abstract value types
 * carry. They only mark the types here; no annotation processor runs on them.
 */
package org.immutables.value;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public @interface Value {
  @Documented
  @Retention(RetentionPolicy.SOURCE)
  @Target(ElementType.TYPE)
  @interface Immutable {}

  @Documented
  @Retention(RetentionPolicy.SOURCE)
  @Target(ElementType.METHOD)
  @interface Default {}
}
