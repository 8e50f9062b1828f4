/*
 * Declares a value type with one attribute of each BSON-mapped type, for codec round-trip tests.
 */
package org.immutables.mongo.types;

import org.bson.types.ObjectId;
import org.immutables.gson.Gson;
import org.immutables.value.Value;

public class InternalTypesTest {
  @Gson.TypeAdapters
  @Value.Immutable
  interface InternalTypes {
    ObjectId objectId();
    Id id();
    Binary binary();
    TimeInstant time();
  }
}
