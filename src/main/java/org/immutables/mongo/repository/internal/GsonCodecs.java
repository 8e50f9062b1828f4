/*
 * Bridges Gson to the MongoDB driver. GsonCodec runs a Gson TypeAdapter against a JsonWriter or
 * JsonReader subclass that forwards each call to a BsonWriter or BsonReader, so documents pass to
 * and from BSON without JSON text in between. registryFor puts the driver's default codecs first
 * and falls back to a GsonCodec for any other class. withBsonTypes adds adapters that write
 * ObjectId, Date, TimeInstant, Binary and Id as native BSON values; those adapters work only with
 * the bridging writer and reader.
 */
package org.immutables.mongo.repository.internal;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.function.Function;

import org.bson.AbstractBsonReader;
import org.bson.BsonBinary;
import org.bson.BsonDateTime;
import org.bson.BsonObjectId;
import org.bson.BsonReader;
import org.bson.BsonType;
import org.bson.BsonValue;
import org.bson.BsonWriter;
import org.bson.codecs.BsonValueCodec;
import org.bson.codecs.Codec;
import org.bson.codecs.DecoderContext;
import org.bson.codecs.EncoderContext;
import org.bson.codecs.configuration.CodecProvider;
import org.bson.codecs.configuration.CodecRegistries;
import org.bson.codecs.configuration.CodecRegistry;
import org.bson.types.Decimal128;
import org.bson.types.ObjectId;
import org.immutables.mongo.types.Binary;
import org.immutables.mongo.types.Id;
import org.immutables.mongo.types.TimeInstant;

import com.mongodb.MongoClientSettings;

/**
 * Codecs that encode documents and values through Gson type adapters straight into BSON, and
 * decode them back the same way.
 */
public final class GsonCodecs {
  private GsonCodecs() {}

  private static final BsonValueCodec BSON_VALUES = new BsonValueCodec();

  /**
   * @param gson the Gson that knows the documents' type adapters
   * @return a Gson that also writes ObjectId, Date, TimeInstant, Binary and Id as their BSON types
   */
  public static Gson withBsonTypes(Gson gson) {
    // newBuilder keeps the given Gson's settings and adapters; the added factory claims only the
    // five BSON types.
    return gson.newBuilder().registerTypeAdapterFactory(new BsonTypeAdapters()).create();
  }

  /**
   * @param gson a Gson made by {@link #withBsonTypes(Gson)}
   * @return the driver's default codecs, then codecs through Gson for every other class
   */
  public static CodecRegistry registryFor(final Gson gson) {
    // Classes that the default registry has codecs for, such as BsonDocument and Document, never
    // reach Gson. The provider never returns null, so every other class is encoded through Gson.
    return CodecRegistries.fromRegistries(
        MongoClientSettings.getDefaultCodecRegistry(),
        CodecRegistries.fromProviders(new CodecProvider() {
          @Override
          public <T> Codec<T> get(Class<T> type, CodecRegistry registry) {
            return new GsonCodec<>(gson, type);
          }
        }));
  }

  private static final class GsonCodec<T> implements Codec<T> {
    private final Gson gson;
    private final Class<T> type;
    private final TypeAdapter<T> adapter;

    GsonCodec(Gson gson, Class<T> type) {
      this.gson = gson;
      this.type = type;
      this.adapter = gson.getAdapter(type);
    }

    @Override
    public void encode(BsonWriter writer, T value, EncoderContext context) {
      try {
        BsonJsonWriter out = new BsonJsonWriter(writer);
        // Follows the Gson's null setting: when nulls are not serialized, a null field is dropped
        // instead of being written as BSON null.
        out.setSerializeNulls(gson.serializeNulls());
        adapter.write(out, value);
      } catch (IOException e) {
        // TypeAdapter declares IOException but Codec does not, so it is rethrown unchecked.
        throw new IllegalStateException(e);
      }
    }

    @Override
    public T decode(BsonReader reader, DecoderContext context) {
      try {
        return adapter.read(new BsonJsonReader(reader));
      } catch (IOException e) {
        throw new IllegalStateException(e);
      }
    }

    @Override
    public Class<T> getEncoderClass() {
      return type;
    }
  }

  /** Type adapters for the values that have a BSON type of their own. */
  private static final class BsonTypeAdapters implements TypeAdapterFactory {
    @SuppressWarnings("unchecked")
    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
      // Returning null for any other type lets Gson pass it on to its next factory.
      Class<?> raw = type.getRawType();
      if (raw == ObjectId.class) {
        return (TypeAdapter<T>) new BsonTypeAdapter<ObjectId>(
            value -> new BsonObjectId(value), bson -> bson.asObjectId().getValue());
      }
      if (raw == Date.class) {
        return (TypeAdapter<T>) new BsonTypeAdapter<Date>(
            value -> new BsonDateTime(value.getTime()), bson -> new Date(bson.asDateTime().getValue()));
      }
      if (raw == TimeInstant.class) {
        return (TypeAdapter<T>) new BsonTypeAdapter<TimeInstant>(
            value -> new BsonDateTime(value.value()), bson -> TimeInstant.of(bson.asDateTime().getValue()));
      }
      if (raw == Binary.class) {
        return (TypeAdapter<T>) new BsonTypeAdapter<Binary>(
            value -> new BsonBinary(value.value()), bson -> Binary.create(bson.asBinary().getData()));
      }
      if (raw == Id.class) {
        return (TypeAdapter<T>) new BsonTypeAdapter<Id>(
            value -> new BsonObjectId(new ObjectId(value.value())),
            bson -> Id.from(bson.asObjectId().getValue().toByteArray()));
      }
      return null;
    }
  }

  private static final class BsonTypeAdapter<T> extends TypeAdapter<T> {
    private final Function<T, BsonValue> toBson;
    private final Function<BsonValue, T> fromBson;

    BsonTypeAdapter(Function<T, BsonValue> toBson, Function<BsonValue, T> fromBson) {
      this.toBson = toBson;
      this.fromBson = fromBson;
    }

    @Override
    public void write(JsonWriter out, T value) throws IOException {
      // Null goes through nullValue, so the writer's serializeNulls setting applies. A non-null
      // value needs the bridging writer, so writing these types through Gson.toJson throws.
      if (value == null) {
        out.nullValue();
      } else if (out instanceof BsonJsonWriter) {
        ((BsonJsonWriter) out).write(toBson.apply(value));
      } else {
        throw new IllegalStateException(value.getClass().getSimpleName() + " is written to BSON only");
      }
    }

    @Override
    public T read(JsonReader in) throws IOException {
      // Null is checked first, so a null reads back as null on any JsonReader.
      if (in.peek() == JsonToken.NULL) {
        in.nextNull();
        return null;
      }
      if (!(in instanceof BsonJsonReader)) {
        throw new IllegalStateException("read from BSON only");
      }
      return fromBson.apply(((BsonJsonReader) in).read());
    }
  }

  /** A Gson writer that writes to a BSON writer. */
  static final class BsonJsonWriter extends JsonWriter {
    /**
     * JsonWriter needs a Writer, but all output goes to the BsonWriter, so this one rejects any
     * characters written to it.
     */
    private static final Writer UNWRITABLE = new Writer() {
      @Override
      public void write(char[] buffer, int offset, int length) {
        throw new UnsupportedOperationException();
      }

      @Override
      public void flush() {}

      @Override
      public void close() {}
    };

    private final BsonWriter writer;
    /**
     * BSON needs a field's name written right before its value, while Gson calls name() first and
     * may then drop a null. The name is held until a value or a nested start arrives.
     */
    private String pendingName;

    BsonJsonWriter(BsonWriter writer) {
      super(UNWRITABLE);
      this.writer = writer;
    }

    private BsonWriter named() {
      // The name is cleared once written, so array elements, which have no pending name, write
      // none.
      if (pendingName != null) {
        writer.writeName(pendingName);
        pendingName = null;
      }
      return writer;
    }

    void write(BsonValue value) {
      BSON_VALUES.encode(named(), value, EncoderContext.builder().build());
    }

    @Override
    public JsonWriter beginArray() {
      named().writeStartArray();
      return this;
    }

    @Override
    public JsonWriter endArray() {
      writer.writeEndArray();
      return this;
    }

    @Override
    public JsonWriter beginObject() {
      named().writeStartDocument();
      return this;
    }

    @Override
    public JsonWriter endObject() {
      writer.writeEndDocument();
      return this;
    }

    @Override
    public JsonWriter name(String name) {
      pendingName = name;
      return this;
    }

    @Override
    public JsonWriter value(String value) {
      if (value == null) {
        return nullValue();
      }
      named().writeString(value);
      return this;
    }

    @Override
    public JsonWriter jsonValue(String value) {
      throw new UnsupportedOperationException("raw JSON is not written to BSON");
    }

    @Override
    public JsonWriter nullValue() {
      // A named null with serializeNulls off discards the name, leaving the field out entirely. A
      // null array element, or any null with serializeNulls on, is written as BSON null.
      if (pendingName != null && !getSerializeNulls()) {
        pendingName = null;
      } else {
        named().writeNull();
      }
      return this;
    }

    @Override
    public JsonWriter value(boolean value) {
      named().writeBoolean(value);
      return this;
    }

    @Override
    public JsonWriter value(Boolean value) {
      return value == null ? nullValue() : value(value.booleanValue());
    }

    @Override
    public JsonWriter value(float value) {
      return value((double) value);
    }

    @Override
    public JsonWriter value(double value) {
      named().writeDouble(value);
      return this;
    }

    @Override
    public JsonWriter value(long value) {
      named().writeInt64(value);
      return this;
    }

    @Override
    public JsonWriter value(Number value) {
      if (value == null) {
        return nullValue();
      }
      if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
        named().writeInt32(value.intValue());
      } else if (value instanceof Long) {
        named().writeInt64(value.longValue());
      } else if (value instanceof BigDecimal || value instanceof BigInteger) {
        BigDecimal decimal = value instanceof BigInteger ? new BigDecimal((BigInteger) value) : (BigDecimal) value;
        try {
          Decimal128 exact = new Decimal128(decimal);
          // Decimal128 holds a limited number of digits. When it cannot keep the value exactly,
          // either its constructor or this check throws, and the value is written as its decimal
          // string instead.
          if (!exact.bigDecimalValue().equals(decimal)) {
            throw new NumberFormatException("Decimal128 would round off the scale");
          }
          named().writeDecimal128(exact);
        } catch (NumberFormatException notExactInDecimal128) {
          named().writeString(decimal.toString());
        }
      } else {
        try { // a number that Gson keeps as its text (in a Number or a JsonElement): a whole one stays exact
          // A lazily parsed "42" becomes int64 42, while "1.5" or "1e3" fails parseLong and is
          // written as a double.
          long whole = Long.parseLong(value.toString());
          named().writeInt64(whole);
        } catch (NumberFormatException notWhole) {
          named().writeDouble(value.doubleValue());
        }
      }
      return this;
    }

    /**
     * The BsonWriter belongs to the caller of encode, so flush and close do nothing.
     */
    @Override
    public void flush() {}

    @Override
    public void close() {}
  }

  /** A Gson reader that reads from a BSON reader. */
  static final class BsonJsonReader extends JsonReader {
    private static final Reader UNREADABLE = new Reader() {
      @Override
      public int read(char[] buffer, int offset, int length) {
        throw new UnsupportedOperationException();
      }

      @Override
      public void close() {}
    };

    private final AbstractBsonReader reader;

    BsonJsonReader(BsonReader reader) {
      super(UNREADABLE);
      // getState exists only on AbstractBsonReader, hence the cast; a BsonReader of another class
      // fails here with ClassCastException.
      this.reader = (AbstractBsonReader) reader;
    }

    BsonValue read() throws IOException {
      // peek reads the pending type and leaves the reader at the value, which BsonValueCodec needs
      // before it decodes.
      peek();
      return BSON_VALUES.decode(reader, DecoderContext.builder().build());
    }

    @Override
    public JsonToken peek() throws IOException {
      // Maps the BSON reader's state to a Gson token without consuming a value. In INITIAL or TYPE
      // state it reads the next type and asks again, which inside a document moves to NAME for a
      // field or to END_OF_DOCUMENT at the end. Any other state reports END_DOCUMENT.
      switch (reader.getState()) {
      case INITIAL:
      case TYPE:
        reader.readBsonType();
        return peek();
      case NAME:
        return JsonToken.NAME;
      case END_OF_DOCUMENT:
        return JsonToken.END_OBJECT;
      case END_OF_ARRAY:
        return JsonToken.END_ARRAY;
      case VALUE:
        return tokenOf(reader.getCurrentBsonType());
      default:
        return JsonToken.END_DOCUMENT;
      }
    }

    private static JsonToken tokenOf(BsonType type) {
      switch (type) {
      case DOCUMENT:
        return JsonToken.BEGIN_OBJECT;
      case ARRAY:
        return JsonToken.BEGIN_ARRAY;
      case BOOLEAN:
        return JsonToken.BOOLEAN;
      case NULL:
      case UNDEFINED:
        return JsonToken.NULL;
      case INT32:
      case INT64:
      case DOUBLE:
      case DECIMAL128:
      // A date-time counts as a number, so nextLong can read its milliseconds.
      case DATE_TIME:
        return JsonToken.NUMBER;
      default:
        // Every other BSON type, binary among them, is reported as a string; nextString converts
        // only some of these and throws for the rest.
        return JsonToken.STRING;
      }
    }

    @Override
    public void beginArray() throws IOException {
      peek();
      reader.readStartArray();
    }

    @Override
    public void endArray() throws IOException {
      peek();
      reader.readEndArray();
    }

    @Override
    public void beginObject() throws IOException {
      peek();
      reader.readStartDocument();
    }

    @Override
    public void endObject() throws IOException {
      peek();
      reader.readEndDocument();
    }

    @Override
    public boolean hasNext() throws IOException {
      JsonToken token = peek();
      return token != JsonToken.END_OBJECT && token != JsonToken.END_ARRAY && token != JsonToken.END_DOCUMENT;
    }

    @Override
    public String nextName() throws IOException {
      peek();
      return reader.readName();
    }

    @Override
    public String nextString() throws IOException {
      peek();
      // Numbers, dates and ObjectIds are given as text, so string-reading adapters accept them: an
      // int32 7 reads as "7", an ObjectId as its hex string.
      switch (reader.getCurrentBsonType()) {
      case STRING:
        return reader.readString();
      case SYMBOL:
        return reader.readSymbol();
      case OBJECT_ID:
        return reader.readObjectId().toHexString();
      case INT32:
        return String.valueOf(reader.readInt32());
      case INT64:
        return String.valueOf(reader.readInt64());
      case DOUBLE:
        return String.valueOf(reader.readDouble());
      case DECIMAL128:
        return reader.readDecimal128().bigDecimalValue().toString();
      case DATE_TIME:
        return String.valueOf(reader.readDateTime());
      default:
        throw new IllegalStateException("Expected a string but was " + reader.getCurrentBsonType());
      }
    }

    @Override
    public boolean nextBoolean() throws IOException {
      peek();
      return reader.readBoolean();
    }

    @Override
    public void nextNull() throws IOException {
      peek();
      if (reader.getCurrentBsonType() == BsonType.UNDEFINED) {
        reader.readUndefined();
      } else {
        reader.readNull();
      }
    }

    @Override
    public double nextDouble() throws IOException {
      peek();
      switch (reader.getCurrentBsonType()) {
      case DOUBLE:
        return reader.readDouble();
      case INT32:
        return reader.readInt32();
      case INT64:
        return reader.readInt64();
      default:
        // Other types go through their text: a decimal128 2.5 gives 2.5, while a string "x" throws
        // NumberFormatException.
        return Double.parseDouble(nextString());
      }
    }

    @Override
    public long nextLong() throws IOException {
      peek();
      switch (reader.getCurrentBsonType()) {
      case INT64:
        return reader.readInt64();
      case INT32:
        return reader.readInt32();
      case DATE_TIME:
        return reader.readDateTime();
      default:
        // Other types go through their text and must hold a whole number that fits a long: a
        // double 3.0 gives 3, while 3.5 throws ArithmeticException.
        return new BigDecimal(nextString()).longValueExact();
      }
    }

    @Override
    public int nextInt() throws IOException {
      peek();
      if (reader.getCurrentBsonType() == BsonType.INT32) {
        return reader.readInt32();
      }
      // Any other type goes through nextLong and must fit an int; an int64 3000000000 makes
      // toIntExact throw ArithmeticException.
      return Math.toIntExact(nextLong());
    }

    @Override
    public void skipValue() throws IOException {
      // At a name, only the name is consumed; its value is left for the next call.
      if (peek() == JsonToken.NAME) {
        reader.readName();
      } else {
        reader.skipValue();
      }
    }

    @Override
    public void close() {}

    @Override
    public String getPath() {
      // The path is fixed, so adapter error messages carry no position within the document.
      return "$";
    }

    @Override
    public String toString() {
      return getClass().getSimpleName();
    }
  }
}
