package org.immutables.mongo.types;

import com.google.common.base.Preconditions;
import com.google.common.io.BaseEncoding;

import java.util.Arrays;

import javax.annotation.concurrent.Immutable;

import org.bson.types.ObjectId;

/**
 * A 12-byte identifier, stored as a BSON ObjectId.
 */
@Immutable
public final class Id {
  private final byte[] value;

  private Id(byte[] value) {
    this.value = value;
  }

  /**
   * @return a new identifier, unique as an ObjectId is
   */
  public static Id generate() {
    return new Id(new ObjectId().toByteArray());
  }

  public static Id from(byte[] value) {
    Preconditions.checkArgument(value.length == 12, "an Id has 12 bytes");
    return new Id(value.clone());
  }

  /**
   * @return a copy of the 12 bytes
   */
  public byte[] value() {
    return value.clone();
  }

  @Override
  public boolean equals(Object another) {
    return another instanceof Id && Arrays.equals(((Id) another).value, value);
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(value);
  }

  @Override
  public String toString() {
    return "Id(" + BaseEncoding.base16().lowerCase().encode(value) + ")";
  }
}
