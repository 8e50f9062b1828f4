/*
 * Checks that a Number field read from a BSON int64 is written back as the same int64.
 */
package org.immutables.mongo.repository.internal;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;

import org.bson.BsonDocument;
import org.bson.BsonDocumentReader;
import org.bson.BsonDocumentWriter;
import org.bson.BsonInt64;
import org.bson.codecs.Codec;
import org.bson.codecs.DecoderContext;
import org.bson.codecs.EncoderContext;
import org.junit.Test;

public class GsonCodecsTest {
  static class Counter {
    Number count;
  }

  @Test
  public void numberReadIsWrittenBackExactly() {
    Codec<Counter> codec = GsonCodecs.registryFor(GsonCodecs.withBsonTypes(new Gson())).get(Counter.class);
    // The value is 2^53 + 1, the first integer a double cannot hold, so a read through a double
    // would come back changed and fail the comparison.
    BsonDocument stored = new BsonDocument("count", new BsonInt64(9007199254740993L));
    Counter counter = codec.decode(new BsonDocumentReader(stored), DecoderContext.builder().build());
    BsonDocument written = new BsonDocument();
    codec.encode(new BsonDocumentWriter(written), counter, EncoderContext.builder().build());
    assertEquals(stored, written);
  }
}
