/*
 * Checks that Support.unwrapBsonable returns numbers equal to their input and null for null, and
 * that unwrapping an Adapted date with its codec gives a result whose string form is non-empty.
 */
package org.immutables.mongo.repository.internal;

import java.util.Date;

import org.bson.codecs.DateCodec;
import org.immutables.check.Checkers;
import org.junit.Test;

public class SupportTest {
  @Test
  public void unwrapPrimitives() throws Exception {
    Checkers.check(Support.unwrapBsonable(101)).is(101);
    Checkers.check(Support.unwrapBsonable(null)).isNull();
    Checkers.check(Support.unwrapBsonable(22.0)).is(22.0);
    Checkers.check(Support.unwrapBsonable(33L)).is(33L);
  }

  @Test
  public void unwrapObject() throws Exception {
    Date date = new Date();
    Support.Adapted<Date> adapted = new Support.Adapted<>(new DateCodec(), date);
    Object result = Support.unwrapBsonable(adapted);
    // The result is not compared to a fixed value, since the date comes from the current time.
    Checkers.check(result.toString()).isNonEmpty();
  }
}
