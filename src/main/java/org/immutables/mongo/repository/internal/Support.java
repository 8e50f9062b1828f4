package org.immutables.mongo.repository.internal;

import com.google.common.collect.BoundType;
import com.google.common.collect.Range;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.bson.BsonDocument;
import org.bson.BsonDocumentWriter;
import org.bson.BsonValue;
import org.bson.Document;
import org.bson.codecs.Encoder;
import org.bson.codecs.EncoderContext;
import org.bson.conversions.Bson;

/**
 * Support for the repositories: values made writable for queries and updates, and the conversion
 * of constraint chains into BSON.
 */
public final class Support {
  private Support() {}

  /**
   * @param json a query as JSON
   * @return criteria whose conditions are the query's top-level fields
   */
  public static Constraints.ConstraintHost jsonQuery(String json) {
    final BsonDocument query = BsonDocument.parse(json);
    return new Constraints.ConstraintHost() {
      @Override
      public <V extends Constraints.ConstraintVisitor<V>> V accept(V visitor) {
        for (Map.Entry<String, BsonValue> e : query.entrySet()) {
          visitor = visitor.equal(e.getKey(), false, e.getValue());
        }
        return visitor;
      }
    };
  }

  /**
   * @param host the constraints
   * @return the query that the constraints make
   */
  public static Bson convertToBson(Constraints.ConstraintHost host) {
    return host.accept(new QueryBuilder()).build();
  }

  /**
   * @param constraint the constraints
   * @return the query as JSON
   */
  public static String stringify(Constraints.Constraint constraint) {
    return ((Document) convertToBson(constraint)).toJson();
  }

  public static Object bsonObjectAttribute(String name, Object value) {
    return new Document(name, unwrapBsonable(value));
  }

  /**
   * @param value a value that the driver's default codecs encode as it is
   * @return the value
   */
  public static <T> Object writable(T value) {
    return value;
  }

  /**
   * @param encoder the encoder of the value's attribute
   * @param value the value
   * @return the value, encoded with the encoder when the query is built
   */
  public static <T> Object writable(Encoder<T> encoder, T value) {
    return new Adapted<>(encoder, value);
  }

  public static <T extends Comparable<T>> Range<T> writable(Range<T> range) {
    return range;
  }

  public static <T extends Comparable<T>> Range<Adapted<T>> writable(Encoder<T> encoder, Range<T> range) {
    if (range.hasLowerBound() && range.hasUpperBound()) {
      return Range.range(
          new Adapted<>(encoder, range.lowerEndpoint()), range.lowerBoundType(),
          new Adapted<>(encoder, range.upperEndpoint()), range.upperBoundType());
    }
    if (range.hasLowerBound()) {
      return Range.downTo(new Adapted<>(encoder, range.lowerEndpoint()), range.lowerBoundType());
    }
    if (range.hasUpperBound()) {
      return Range.upTo(new Adapted<>(encoder, range.upperEndpoint()), range.upperBoundType());
    }
    return Range.all();
  }

  /**
   * @param value a value given to a constraint
   * @return the value as the driver encodes it: an adapted value as BSON, an iterable as a list,
   *         constraints as their query
   */
  public static @Nullable Object unwrapBsonable(@Nullable Object value) {
    if (value instanceof Constraints.ConstraintHost) {
      return convertToBson((Constraints.ConstraintHost) value);
    }
    if (value instanceof Adapted<?>) {
      return ((Adapted<?>) value).toBson();
    }
    if (value instanceof Iterable<?> && !(value instanceof BsonValue)) {
      List<Object> list = new ArrayList<>();
      for (Object element : (Iterable<?>) value) {
        list.add(unwrapBsonable(element));
      }
      return list;
    }
    return value;
  }

  /**
   * A value with the encoder of its attribute.
   */
  public static final class Adapted<T> implements Comparable<Adapted<T>> {
    private final Encoder<T> encoder;
    private final T value;

    public Adapted(Encoder<T> encoder, T value) {
      this.encoder = encoder;
      this.value = value;
    }

    BsonValue toBson() {
      BsonDocument holder = new BsonDocument();
      BsonDocumentWriter writer = new BsonDocumentWriter(holder);
      writer.writeStartDocument();
      writer.writeName("value");
      encoder.encode(writer, value, EncoderContext.builder().build());
      writer.writeEndDocument();
      return holder.get("value");
    }

    @SuppressWarnings("unchecked")
    @Override
    public int compareTo(Adapted<T> other) {
      return ((Comparable<T>) value).compareTo(other.value);
    }

    @Override
    public String toString() {
      return String.valueOf(value);
    }
  }

  /** Builds a query: a disjunction of conjunctions of one-field conditions; an empty one is no branch. */
  private static final class QueryBuilder implements Constraints.ConstraintVisitor<QueryBuilder> {
    private final List<Document> disjunction = new ArrayList<>();
    private List<Document> conjunction = new ArrayList<>();

    private QueryBuilder add(String name, @Nullable Object condition) {
      conjunction.add(new Document(name, condition));
      return this;
    }

    private static Object negated(boolean negate, Object condition) {
      return negate ? new Document("$not", condition) : condition;
    }

    @Override
    public QueryBuilder equal(String name, boolean negate, @Nullable Object value) {
      Object v = unwrapBsonable(value);
      return add(name, negate ? new Document("$ne", v) : v);
    }

    @Override
    public QueryBuilder in(String name, boolean negate, Iterable<?> values) {
      return add(name, new Document(negate ? "$nin" : "$in", unwrapBsonable(values)));
    }

    @Override
    public QueryBuilder match(String name, boolean negate, Pattern pattern) {
      return add(name, negated(negate, pattern));
    }

    @Override
    public QueryBuilder range(String name, boolean negate, Range<?> range) {
      Document condition = new Document();
      if (range.hasLowerBound()) {
        condition.put(range.lowerBoundType() == BoundType.OPEN ? "$gt" : "$gte", unwrapBsonable(range.lowerEndpoint()));
      }
      if (range.hasUpperBound()) {
        condition.put(range.upperBoundType() == BoundType.OPEN ? "$lt" : "$lte", unwrapBsonable(range.upperEndpoint()));
      }
      if (condition.isEmpty()) {
        // a range without bounds holds every value: the field is there
        return present(name, negate);
      }
      return add(name, negated(negate, condition));
    }

    @Override
    public QueryBuilder present(String name, boolean negate) {
      return add(name, new Document("$exists", !negate));
    }

    @Override
    public QueryBuilder size(String name, boolean negate, int size) {
      return add(name, negated(negate, new Document("$size", size)));
    }

    @Override
    public QueryBuilder nested(String name, Constraints.ConstraintHost constraints) {
      return add(name, convertToBson(constraints));
    }

    @Override
    public QueryBuilder disjunction() {
      if (!conjunction.isEmpty()) {
        disjunction.add(conjoined());
      }
      conjunction = new ArrayList<>();
      return this;
    }

    /** Merges the conditions into one document, or joins them with $and where a field repeats. */
    private Document conjoined() {
      Document merged = new Document();
      for (Document condition : conjunction) {
        String name = condition.keySet().iterator().next();
        if (merged.containsKey(name)) {
          return new Document("$and", conjunction);
        }
        merged.put(name, condition.get(name));
      }
      return merged;
    }

    Document build() {
      if (disjunction.isEmpty()) {
        return conjoined();
      }
      List<Document> branches = new ArrayList<>(disjunction);
      if (!conjunction.isEmpty()) {
        branches.add(conjoined());
      }
      return new Document("$or", branches);
    }
  }
}
