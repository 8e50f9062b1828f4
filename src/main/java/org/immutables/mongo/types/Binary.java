/*
 * Holds bytes as an immutable value that is compared, hashed and printed by its contents. Both
 * create and value() clone the array, so the stored array is never shared with a caller.
 */
package org.immutables.mongo.types;

import com.google.common.io.BaseEncoding;

import java.util.Arrays;

import javax.annotation.concurrent.Immutable;

/**
 * Bytes stored as BSON binary.
 */
@Immutable
public final class Binary {
  private final byte[] value;

  private Binary(byte[] value) {
    this.value = value;
  }

  public static Binary create(byte[] value) {
    return new Binary(value.clone());
  }

  /**
   * @return a copy of the bytes
   */
  public byte[] value() {
    return value.clone();
  }

  @Override
  public boolean equals(Object another) {
    return another instanceof Binary && Arrays.equals(((Binary) another).value, value);
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(value);
  }

  @Override
  public String toString() {
    // Prints lowercase hex, so the bytes {0, -1, 2} show as Binary(00ff02).
    return "Binary(" + BaseEncoding.base16().lowerCase().encode(value) + ")";
  }
}
