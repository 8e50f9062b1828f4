/*
 * Encodes a value holding each internal type and checks that the raw BSON holds Id as an ObjectId,
 * Binary as binary data and TimeInstant as a date, with the same contents.
 */
package org.immutables.mongo.types;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.bson.BsonDocument;
import org.bson.types.ObjectId;
import org.immutables.mongo.fixture.ValueCodecsTest;
import org.junit.Test;

public class InternalTypesCodecTest {
  @Test
  public void storedAsTheirBsonTypes() {
    Id id = Id.generate();
    BsonDocument raw = ValueCodecsTest.roundTrip(new GsonAdaptersInternalTypesTest(), InternalTypesTest.InternalTypes.class,
        ImmutableInternalTypes.builder().objectId(new ObjectId()).id(id)
            .binary(Binary.create(new byte[] {0, -1, 2})).time(TimeInstant.of(-5)).build(),
        x -> x);
    assertArrayEquals(id.value(), raw.getObjectId("id").getValue().toByteArray());
    assertArrayEquals(new byte[] {0, -1, 2}, raw.getBinary("binary").getData());
    // A negative time, before the epoch, must be kept as it is.
    assertEquals(-5, raw.getDateTime("time").getValue());
  }
}
