package org.immutables.mongo.types;

import javax.annotation.concurrent.Immutable;

/**
 * An instant in time, as milliseconds since the epoch. Stored as a BSON date.
 */
@Immutable
public final class TimeInstant implements Comparable<TimeInstant> {
  private final long value;

  private TimeInstant(long value) {
    this.value = value;
  }

  public static TimeInstant of(long epochMillis) {
    return new TimeInstant(epochMillis);
  }

  /**
   * @return milliseconds since the epoch
   */
  public long value() {
    return value;
  }

  @Override
  public int compareTo(TimeInstant other) {
    return Long.compare(value, other.value);
  }

  @Override
  public boolean equals(Object another) {
    return another instanceof TimeInstant && ((TimeInstant) another).value == value;
  }

  @Override
  public int hashCode() {
    return Long.hashCode(value);
  }

  @Override
  public String toString() {
    return "TimeInstant(" + value + ")";
  }
}
