package org.immutables.mongo.types;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

import javax.annotation.ParametersAreNonnullByDefault;

import org.bson.types.ObjectId;
import org.immutables.value.Generated;

@Generated(from = "org.immutables.mongo.types", generator = "Gsons")
@ParametersAreNonnullByDefault
public final class GsonAdaptersInternalTypesTest implements TypeAdapterFactory {
  @SuppressWarnings({"unchecked", "rawtypes"})
  @Override
  public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
    if (InternalTypesTypeAdapter.adapts(type)) {
      return (TypeAdapter<T>) new InternalTypesTypeAdapter(gson);
    }
    return null;
  }
  
  @Override
  public String toString() {
    return "GsonAdaptersInternalTypesTest(InternalTypes)";
  }
  
  @Generated(from = "InternalTypesTest.InternalTypes", generator = "Gsons")
  private static class InternalTypesTypeAdapter extends TypeAdapter<InternalTypesTest.InternalTypes> {
    private final TypeAdapter<ObjectId> objectIdTypeAdapter;
    private final TypeAdapter<Id> idTypeAdapter;
    private final TypeAdapter<Binary> binaryTypeAdapter;
    private final TypeAdapter<TimeInstant> timeTypeAdapter;
    
    InternalTypesTypeAdapter(Gson gson) {
      this.objectIdTypeAdapter = gson.getAdapter(ObjectId.class);
      this.idTypeAdapter = gson.getAdapter(Id.class);
      this.binaryTypeAdapter = gson.getAdapter(Binary.class);
      this.timeTypeAdapter = gson.getAdapter(TimeInstant.class);
    }
    
    static boolean adapts(TypeToken<?> type) {
      return InternalTypesTest.InternalTypes.class == type.getRawType()
          || ImmutableInternalTypes.class == type.getRawType();
    }
    
    @Override
    public void write(JsonWriter out, InternalTypesTest.InternalTypes value) throws IOException {
      if (value == null) {
        out.nullValue();
      } else {
        writeInternalTypes(out, value);
      }
    }
    
    @Override
    public InternalTypesTest.InternalTypes read(JsonReader in) throws IOException {
      return readInternalTypes(in);
    }
    
    private void writeInternalTypes(JsonWriter out, InternalTypesTest.InternalTypes instance) throws IOException {
      out.beginObject();
      out.name("_id");
      objectIdTypeAdapter.write(out, instance.objectId());
      out.name("id");
      idTypeAdapter.write(out, instance.id());
      out.name("binary");
      binaryTypeAdapter.write(out, instance.binary());
      out.name("time");
      timeTypeAdapter.write(out, instance.time());
      out.endObject();
    }
    
    private InternalTypesTest.InternalTypes readInternalTypes(JsonReader in) throws IOException {
      if (in.peek() == JsonToken.NULL) {
        in.nextNull();
        return null;
      }
      ImmutableInternalTypes.Builder builder = ImmutableInternalTypes.builder();
      in.beginObject();
      while (in.hasNext()) {
        eachAttribute(in, builder);
      }
      in.endObject();
      return builder.build();
    }
    
    private void eachAttribute(JsonReader in, ImmutableInternalTypes.Builder builder) throws IOException {
      String attributeName = in.nextName();
      switch (attributeName.charAt(0)) {
      case '_': {
        if ("_id".equals(attributeName)) {
          readInObjectId(in, builder);
          return;
        }
        break;
      }
      case 'b': {
        if ("binary".equals(attributeName)) {
          readInBinary(in, builder);
          return;
        }
        break;
      }
      case 'i': {
        if ("id".equals(attributeName)) {
          readInId(in, builder);
          return;
        }
        break;
      }
      case 't': {
        if ("time".equals(attributeName)) {
          readInTime(in, builder);
          return;
        }
        break;
      }
      default: {
        
      }
      }
      in.skipValue();
    }
    
    private void readInObjectId(JsonReader in, ImmutableInternalTypes.Builder builder) throws IOException {
      ObjectId value = objectIdTypeAdapter.read(in);
      builder.objectId(value);
    }
    
    private void readInId(JsonReader in, ImmutableInternalTypes.Builder builder) throws IOException {
      Id value = idTypeAdapter.read(in);
      builder.id(value);
    }
    
    private void readInBinary(JsonReader in, ImmutableInternalTypes.Builder builder) throws IOException {
      Binary value = binaryTypeAdapter.read(in);
      builder.binary(value);
    }
    
    private void readInTime(JsonReader in, ImmutableInternalTypes.Builder builder) throws IOException {
      TimeInstant value = timeTypeAdapter.read(in);
      builder.time(value);
    }
    
    @SuppressWarnings("unused")
    public final ObjectId objectIdTypeSample = null;
    @SuppressWarnings("unused")
    public final Id idTypeSample = null;
    @SuppressWarnings("unused")
    public final Binary binaryTypeSample = null;
    @SuppressWarnings("unused")
    public final TimeInstant timeTypeSample = null;
  }
}
