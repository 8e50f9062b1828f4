/*
 * Checks the query that Support.convertToBson builds from constraint chains. It covers each
 * condition kind with and without negation, range bounds, values encoded by an encoder, how
 * conditions merge within and across $or branches, and queries parsed from JSON. Each case is
 * compared with an expected query parsed from JSON.
 */
package org.immutables.mongo.repository.internal;

import static org.junit.Assert.assertEquals;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Range;
import com.mongodb.MongoClientSettings;

import java.util.Date;
import java.util.regex.Pattern;

import org.bson.BsonDocument;
import org.bson.codecs.DateCodec;
import org.immutables.mongo.repository.internal.Constraints.Constraint;
import org.junit.Test;

public class ConstraintsTest {
  private static final Constraint NIL = Constraints.nilConstraint();
  private static final DateCodec DATES = new DateCodec();

  private static void query(String expected, Constraints.ConstraintHost constraints) {
    // The built query is turned into a BsonDocument through the driver's default codec registry,
    // so values compare as the driver would send them, such as a Date as $date.
    assertEquals(BsonDocument.parse(expected), Support.convertToBson(constraints)
        .toBsonDocument(BsonDocument.class, MongoClientSettings.getDefaultCodecRegistry()));
  }

  @Test
  public void negation() {
    query("{a: 1, b: {$in: [1, 2]}, c: {$exists: true}, d: {$size: 2}, e: {$gt: 1}}", NIL.equal("a", false, 1)
        .in("b", false, ImmutableList.of(1, 2)).present("c", false).size("d", false, 2).range("e", false, Range.greaterThan(1)));
    // Negated equal and in become $ne and $nin, and present flips $exists, while size, range and
    // match are wrapped in $not.
    query("{a: {$ne: 1}, b: {$nin: [1, 2]}, c: {$exists: false}, d: {$not: {$size: 2}}, e: {$not: {$gt: 1}},"
        + " f: {$not: {$regex: 'x', $options: ''}}}", NIL.equal("a", true, 1).in("b", true, ImmutableList.of(1, 2))
        .present("c", true).size("d", true, 2).range("e", true, Range.greaterThan(1)).match("f", true, Pattern.compile("x")));
  }

  @Test
  public void ranges() {
    query("{a: {$gt: 1, $lt: 5}, b: {$gte: 1, $lte: 5}, c: {$gte: 1}, d: {$lt: 5}, e: {$exists: true}}",
        NIL.range("a", false, Range.open(1, 5)).range("b", false, Range.closed(1, 5)).range("c", false, Range.atLeast(1))
            .range("d", false, Range.lessThan(5)).range("e", false, Range.all()));
    query("{e: {$exists: false}}", NIL.range("e", true, Range.all()));
    // adapted bounds are encoded by their encoder, open and closed kept
    query("{t: {$gt: {$date: 1}, $lte: {$date: 2}}}",
        NIL.range("t", false, Support.writable(DATES, Range.openClosed(new Date(1), new Date(2)))));
    // A range with only a lower bound is rebuilt with Range.downTo and keeps its closed bound as
    // $gte.
    query("{t: {$gte: {$date: 1}}}", NIL.range("t", false, Support.writable(DATES, Range.atLeast(new Date(1)))));
  }

  @Test
  public void conjunctionAndDisjunction() {
    // disjunction() closes the current conjunction as one $or branch, and build adds the
    // conditions after it as the last branch. Conditions on distinct fields merge into one
    // document.
    query("{$or: [{a: 1, b: 2}, {a: 3}]}", NIL.equal("a", false, 1).equal("b", false, 2).disjunction().equal("a", false, 3));
    // two conditions on one field both hold
    query("{$or: [{$and: [{a: {$ne: 1}}, {a: {$gt: 0}}, {b: 1}]}, {a: 3}]}", NIL.equal("a", true, 1)
        .range("a", false, Range.greaterThan(0)).equal("b", false, 1).disjunction().equal("a", false, 3));
    // an or() with nothing before or after it starts no branch that matches everything
    query("{$or: [{a: 1}, {a: 3}]}", NIL.disjunction().equal("a", false, 1).disjunction().equal("a", false, 3).disjunction());
    query("{a: {$all: [1, 2]}}", NIL.nested("a", NIL.equal("$all", false, ImmutableList.of(1, 2))));
  }

  @Test
  public void eachAndJsonQuery() {
    Object each = Support.bsonObjectAttribute("$each",
        ImmutableList.of(Support.writable(DATES, new Date(1)), Support.writable(DATES, new Date(2))));
    // bsonObjectAttribute has already unwrapped the list, so each date is encoded by the codec
    // before the document is used as a plain equality value.
    query("{l: {$each: [{$date: 1}, {$date: 2}]}}", NIL.equal("l", false, each));
    // Every top-level key, operators included, passes through as an equality condition, so the
    // parsed query comes back unchanged.
    query("{a: {$ne: 1}, $or: [{b: 1}, {c: 2}]}", Support.jsonQuery("{a: {$ne: 1}, $or: [{b: 1}, {c: 2}]}"));
  }
}
