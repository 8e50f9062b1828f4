/*
 * Stand-in for the test assertion helper (org.immutables.check.Checkers) that the tests import:
 * check(actual) followed by is(expected), isNull() or isNonEmpty(), each failing with a message.
 */
package org.immutables.check;

import java.util.Objects;

public final class Checkers {
  private Checkers() {}

  public static <T> Checker<T> check(T actual) {
    return new Checker<>(actual);
  }

  public static final class Checker<T> {
    private final T actual;

    Checker(T actual) {
      this.actual = actual;
    }

    public void is(T expected) {
      if (!Objects.equals(actual, expected)) {
        throw new AssertionError("expected: " + expected + " but was: " + actual);
      }
    }

    public void isNull() {
      if (actual != null) {
        throw new AssertionError("expected null but was: " + actual);
      }
    }

    public void isNonEmpty() {
      if (actual == null || actual.toString().isEmpty()) {
        throw new AssertionError("expected a non-empty value but was: " + actual);
      }
    }
  }
}
