package org.immutables.mongo.types;

import com.google.common.base.MoreObjects;
import com.google.errorprone.annotations.CanIgnoreReturnValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.CheckReturnValue;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.annotation.concurrent.Immutable;
import javax.annotation.concurrent.NotThreadSafe;

import org.bson.types.ObjectId;
import org.immutables.value.Generated;

/**
 * Immutable implementation of {@link InternalTypesTest.InternalTypes}.
 * <p>
 * Use the builder to create immutable instances:
 * {@code ImmutableInternalTypes.builder()}.
 */
@SuppressWarnings({"all"})
@ParametersAreNonnullByDefault
@CheckReturnValue
@Generated(from = "InternalTypesTest.InternalTypes", generator = "Immutables")
@Immutable
final class ImmutableInternalTypes implements InternalTypesTest.InternalTypes {
  private final ObjectId objectId;
  private final Id id;
  private final Binary binary;
  private final TimeInstant time;

  private ImmutableInternalTypes(
      ObjectId objectId,
      Id id,
      Binary binary,
      TimeInstant time) {
    this.objectId = objectId;
    this.id = id;
    this.binary = binary;
    this.time = time;
  }

  /**
   * @return The value of the {@code objectId} attribute
   */
  @Override
  public ObjectId objectId() {
    return objectId;
  }

  /**
   * @return The value of the {@code id} attribute
   */
  @Override
  public Id id() {
    return id;
  }

  /**
   * @return The value of the {@code binary} attribute
   */
  @Override
  public Binary binary() {
    return binary;
  }

  /**
   * @return The value of the {@code time} attribute
   */
  @Override
  public TimeInstant time() {
    return time;
  }

  /**
   * Copy the current immutable object by setting a value for the {@link InternalTypesTest.InternalTypes#objectId() objectId} attribute.
   * A reference equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for objectId
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableInternalTypes withObjectId(ObjectId value) {
    if (this.objectId == value) return this;
    ObjectId newValue = Objects.requireNonNull(value, "objectId");
    return new ImmutableInternalTypes(newValue, this.id, this.binary, this.time);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link InternalTypesTest.InternalTypes#id() id} attribute.
   * A reference equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for id
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableInternalTypes withId(Id value) {
    if (this.id == value) return this;
    Id newValue = Objects.requireNonNull(value, "id");
    return new ImmutableInternalTypes(this.objectId, newValue, this.binary, this.time);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link InternalTypesTest.InternalTypes#binary() binary} attribute.
   * A reference equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for binary
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableInternalTypes withBinary(Binary value) {
    if (this.binary == value) return this;
    Binary newValue = Objects.requireNonNull(value, "binary");
    return new ImmutableInternalTypes(this.objectId, this.id, newValue, this.time);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link InternalTypesTest.InternalTypes#time() time} attribute.
   * A reference equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for time
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableInternalTypes withTime(TimeInstant value) {
    if (this.time == value) return this;
    TimeInstant newValue = Objects.requireNonNull(value, "time");
    return new ImmutableInternalTypes(this.objectId, this.id, this.binary, newValue);
  }

  /**
   * This instance is equal to all instances of {@code ImmutableInternalTypes} that have equal attribute values.
   * @return {@code true} if {@code this} is equal to {@code another} instance
   */
  @Override
  public boolean equals(@Nullable Object another) {
    if (this == another) return true;
    return another instanceof ImmutableInternalTypes
        && equalTo(0, (ImmutableInternalTypes) another);
  }

  private boolean equalTo(int synthetic, ImmutableInternalTypes another) {
    return objectId.equals(another.objectId)
        && id.equals(another.id)
        && binary.equals(another.binary)
        && time.equals(another.time);
  }

  /**
   * Computes a hash code from attributes: {@code objectId}, {@code id}, {@code binary}, {@code time}.
   * @return hashCode value
   */
  @Override
  public int hashCode() {
    int h = 5381;
    h += (h << 5) + objectId.hashCode();
    h += (h << 5) + id.hashCode();
    h += (h << 5) + binary.hashCode();
    h += (h << 5) + time.hashCode();
    return h;
  }

  /**
   * Prints the immutable value {@code InternalTypes} with attribute values.
   * @return A string representation of the value
   */
  @Override
  public String toString() {
    return MoreObjects.toStringHelper("InternalTypes")
        .omitNullValues()
        .add("objectId", objectId)
        .add("id", id)
        .add("binary", binary)
        .add("time", time)
        .toString();
  }

  /**
   * Creates an immutable copy of a {@link InternalTypesTest.InternalTypes} value.
   * Uses accessors to get values to initialize the new immutable instance.
   * If an instance is already immutable, it is returned as is.
   * @param instance The instance to copy
   * @return A copied immutable InternalTypes instance
   */
  public static ImmutableInternalTypes copyOf(InternalTypesTest.InternalTypes instance) {
    if (instance instanceof ImmutableInternalTypes) {
      return (ImmutableInternalTypes) instance;
    }
    return ImmutableInternalTypes.builder()
        .from(instance)
        .build();
  }

  /**
   * Creates a builder for {@link ImmutableInternalTypes ImmutableInternalTypes}.
   * <pre>
   * ImmutableInternalTypes.builder()
   *    .objectId(org.bson.types.ObjectId) // required {@link InternalTypesTest.InternalTypes#objectId() objectId}
   *    .id(org.immutables.mongo.types.Id) // required {@link InternalTypesTest.InternalTypes#id() id}
   *    .binary(org.immutables.mongo.types.Binary) // required {@link InternalTypesTest.InternalTypes#binary() binary}
   *    .time(org.immutables.mongo.types.TimeInstant) // required {@link InternalTypesTest.InternalTypes#time() time}
   *    .build();
   * </pre>
   * @return A new ImmutableInternalTypes builder
   */
  public static ImmutableInternalTypes.Builder builder() {
    return new ImmutableInternalTypes.Builder();
  }

  /**
   * Builds instances of type {@link ImmutableInternalTypes ImmutableInternalTypes}.
   * Initialize attributes and then invoke the {@link #build()} method to create an
   * immutable instance.
   * <p><em>{@code Builder} is not thread-safe and generally should not be stored in a field or collection,
   * but instead used immediately to create instances.</em>
   */
  @Generated(from = "InternalTypesTest.InternalTypes", generator = "Immutables")
  @NotThreadSafe
  public static final class Builder {
    private static final long INIT_BIT_OBJECT_ID = 0x1L;
    private static final long INIT_BIT_ID = 0x2L;
    private static final long INIT_BIT_BINARY = 0x4L;
    private static final long INIT_BIT_TIME = 0x8L;
    private long initBits = 0xfL;

    private @Nullable ObjectId objectId;
    private @Nullable Id id;
    private @Nullable Binary binary;
    private @Nullable TimeInstant time;

    private Builder() {
    }

    /**
     * Fill a builder with attribute values from the provided {@code InternalTypes} instance.
     * Regular attribute values will be replaced with those from the given instance.
     * @param instance The instance from which to copy values
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    public final Builder from(InternalTypesTest.InternalTypes instance) {
      Objects.requireNonNull(instance, "instance");
      objectId(instance.objectId());
      id(instance.id());
      binary(instance.binary());
      time(instance.time());
      return this;
    }

    /**
     * Initializes the value for the {@link InternalTypesTest.InternalTypes#objectId() objectId} attribute.
     * @param objectId The value for objectId 
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    public final Builder objectId(ObjectId objectId) {
      this.objectId = Objects.requireNonNull(objectId, "objectId");
      initBits &= ~INIT_BIT_OBJECT_ID;
      return this;
    }

    /**
     * Initializes the value for the {@link InternalTypesTest.InternalTypes#id() id} attribute.
     * @param id The value for id 
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    public final Builder id(Id id) {
      this.id = Objects.requireNonNull(id, "id");
      initBits &= ~INIT_BIT_ID;
      return this;
    }

    /**
     * Initializes the value for the {@link InternalTypesTest.InternalTypes#binary() binary} attribute.
     * @param binary The value for binary 
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    public final Builder binary(Binary binary) {
      this.binary = Objects.requireNonNull(binary, "binary");
      initBits &= ~INIT_BIT_BINARY;
      return this;
    }

    /**
     * Initializes the value for the {@link InternalTypesTest.InternalTypes#time() time} attribute.
     * @param time The value for time 
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    public final Builder time(TimeInstant time) {
      this.time = Objects.requireNonNull(time, "time");
      initBits &= ~INIT_BIT_TIME;
      return this;
    }

    /**
     * Builds a new {@link ImmutableInternalTypes ImmutableInternalTypes}.
     * @return An immutable instance of InternalTypes
     * @throws java.lang.IllegalStateException if any required attributes are missing
     */
    public ImmutableInternalTypes build() {
      if (initBits != 0) {
        throw new IllegalStateException(formatRequiredAttributesMessage());
      }
      return new ImmutableInternalTypes(objectId, id, binary, time);
    }

    private String formatRequiredAttributesMessage() {
      List<String> attributes = new ArrayList<>();
      if ((initBits & INIT_BIT_OBJECT_ID) != 0) attributes.add("objectId");
      if ((initBits & INIT_BIT_ID) != 0) attributes.add("id");
      if ((initBits & INIT_BIT_BINARY) != 0) attributes.add("binary");
      if ((initBits & INIT_BIT_TIME) != 0) attributes.add("time");
      return "Cannot build InternalTypes, some of required attributes are not set " + attributes;
    }
  }
}
