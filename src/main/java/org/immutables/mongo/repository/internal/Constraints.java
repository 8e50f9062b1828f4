/*
 * Immutable chains of query, ordering and update terms, where each term points back to the term
 * before it and every chain ends in one shared empty chain. Adding a term through a
 * ConstraintVisitor method returns a new chain and leaves the old one intact, so chains can be
 * shared and extended. accept replays the terms oldest first onto any visitor, such as a BSON
 * converter or another chain. Appending a chain onto another is wrapped in a single $and term
 * instead of being merged whenever either side holds a disjunction.
 */
package org.immutables.mongo.repository.internal;

import com.google.common.collect.Range;

import java.util.Arrays;
import java.util.regex.Pattern;

import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

/**
 * Immutable chains of conditions that the repositories build for criteria, ordering, exclusion,
 * index keys and updates. A chain is replayed onto any {@link ConstraintVisitor}.
 */
public final class Constraints {
  private Constraints() {}

  /**
   * The empty chain: replaying it returns the visitor unchanged, so every replay recursion ends
   * here.
   */
  private static final Constraint NIL = new Constraint() {
    @Override
    <V extends ConstraintVisitor<V>> V replay(V visitor) {
      return visitor;
    }
  };

  /**
   * @return the empty chain
   */
  public static Constraint nilConstraint() {
    return NIL;
  }

  /**
   * @param prefix taken literally
   * @return a pattern for the strings that start with the prefix
   */
  public static Pattern prefixPatternOf(String prefix) {
    // Pattern.quote makes regex metacharacters literal, so the prefix "a.b" matches "a.bc" but not
    // "axb".
    return Pattern.compile("^" + Pattern.quote(prefix));
  }

  /**
   * Each method returns the visitor to go on with, which lets an immutable Constraint answer with
   * a new chain.
   */
  public interface ConstraintVisitor<V extends ConstraintVisitor<V>> {
    V equal(String name, boolean negate, @Nullable Object value);

    V in(String name, boolean negate, Iterable<?> values);

    V match(String name, boolean negate, Pattern pattern);

    V range(String name, boolean negate, Range<?> range);

    V present(String name, boolean negate);

    V size(String name, boolean negate, int size);

    V nested(String name, ConstraintHost constraints);

    V disjunction();
  }

  public interface ConstraintHost {
    /**
     * Replays the conditions, oldest first, onto the visitor.
     * @param visitor the visitor
     * @return what the visitor gives after the last condition
     */
    <V extends ConstraintVisitor<V>> V accept(V visitor);
  }

  @Immutable
  public abstract static class Constraint implements ConstraintVisitor<Constraint>, ConstraintHost {
    Constraint() {}

    /**
     * Replays the chain onto the visitor. Replayed onto another chain where either one holds
     * alternatives, it joins both, each as a whole, with $and.
     */
    @SuppressWarnings("unchecked")
    @Override
    public final <V extends ConstraintVisitor<V>> V accept(V visitor) {
      // Replaying a chain onto another chain would splice its terms in and regroup any
      // alternatives. When either side has a disjunction, both are kept whole as the two elements
      // of one $and term on the empty chain. An empty side skips the wrapping.
      if (visitor instanceof Constraint && visitor != NIL && this != NIL
          && (alternatives() || ((Constraint) visitor).alternatives())) {
        return (V) NIL.equal("$and", false, Arrays.asList(visitor, this));
      }
      return replay(visitor);
    }

    abstract <V extends ConstraintVisitor<V>> V replay(V visitor);

    boolean alternatives() {
      return false;
    }

    @Override
    public Constraint equal(String name, boolean negate, @Nullable Object value) {
      return new Term(this, Kind.EQUAL, name, negate, value);
    }

    @Override
    public Constraint in(String name, boolean negate, Iterable<?> values) {
      return new Term(this, Kind.IN, name, negate, values);
    }

    @Override
    public Constraint match(String name, boolean negate, Pattern pattern) {
      return new Term(this, Kind.MATCH, name, negate, pattern);
    }

    @Override
    public Constraint range(String name, boolean negate, Range<?> range) {
      return new Term(this, Kind.RANGE, name, negate, range);
    }

    @Override
    public Constraint present(String name, boolean negate) {
      return new Term(this, Kind.PRESENT, name, negate, null);
    }

    @Override
    public Constraint size(String name, boolean negate, int size) {
      return new Term(this, Kind.SIZE, name, negate, size);
    }

    @Override
    public Constraint nested(String name, ConstraintHost constraints) {
      return new Term(this, Kind.NESTED, name, false, constraints);
    }

    @Override
    public Constraint disjunction() {
      return new Term(this, Kind.DISJUNCTION, "", false, null);
    }
  }

  private enum Kind {
    EQUAL, IN, MATCH, RANGE, PRESENT, SIZE, NESTED, DISJUNCTION
  }

  /**
   * One term of a chain. The value holds the argument for its kind (Iterable, Pattern, Range,
   * Integer or ConstraintHost), and replay casts it back.
   */
  private static final class Term extends Constraint {
    private final Constraint previous;
    private final Kind kind;
    private final String name;
    private final boolean negate;
    private final @Nullable Object value;

    Term(Constraint previous, Kind kind, String name, boolean negate, @Nullable Object value) {
      this.previous = previous;
      this.kind = kind;
      this.name = name;
      this.negate = negate;
      this.value = value;
    }

    @Override
    boolean alternatives() {
      // True when this term or any earlier term is a disjunction.
      return kind == Kind.DISJUNCTION || previous.alternatives();
    }

    @Override
    <V extends ConstraintVisitor<V>> V replay(V visitor) {
      // Replaying previous first makes the oldest term reach the visitor first; the recursion is
      // as deep as the chain is long.
      V v = previous.replay(visitor);
      switch (kind) {
      case EQUAL:
        return v.equal(name, negate, value);
      case IN:
        return v.in(name, negate, (Iterable<?>) value);
      case MATCH:
        return v.match(name, negate, (Pattern) value);
      case RANGE:
        return v.range(name, negate, (Range<?>) value);
      case PRESENT:
        return v.present(name, negate);
      case SIZE:
        return v.size(name, negate, (Integer) value);
      case NESTED:
        return v.nested(name, (ConstraintHost) value);
      // Only DISJUNCTION reaches the default.
      default:
        return v.disjunction();
      }
    }
  }
}
