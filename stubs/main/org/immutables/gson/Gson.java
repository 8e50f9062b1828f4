/*
 * Stand-in for the Gson marker annotations (org.immutables.gson.Gson) that the abstract value
 * types carry. It only marks the types whose GsonAdapters* factories are kept beside them.
 */
package org.immutables.gson;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public @interface Gson {
  @Documented
  @Retention(RetentionPolicy.SOURCE)
  @Target({ElementType.TYPE, ElementType.PACKAGE})
  @interface TypeAdapters {}
}
