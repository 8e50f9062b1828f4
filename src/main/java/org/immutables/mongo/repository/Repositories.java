/*
 * Builds the driver calls behind the typed repositories. Subclasses fill in constraint chains for
 * criteria, ordering, exclusion, update fields and index keys, and each terminal method turns
 * those chains into BSON documents and runs the driver call through Repository.submit on the
 * setup's executor, returning a FluentFuture. Criteria go through Support.convertToBson, while
 * ordering, exclusion, update fields and index keys go through fields(), which accepts only equal
 * terms. The finders and the update builders build their BSON before submitting, so changing a
 * builder after a terminal call does not alter the operation already queued.
 */
package org.immutables.mongo.repository;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Range;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.MoreExecutors;
import com.mongodb.MongoClientSettings;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.FindOneAndDeleteOptions;
import com.mongodb.client.model.FindOneAndReplaceOptions;
import com.mongodb.client.model.FindOneAndUpdateOptions;
import com.mongodb.client.model.ReplaceOptions;
import com.mongodb.client.model.ReturnDocument;
import com.mongodb.client.model.UpdateOptions;
import com.mongodb.client.result.UpdateResult;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;
import javax.annotation.concurrent.ThreadSafe;

import org.bson.BsonDocument;
import org.bson.BsonInt32;
import org.bson.BsonString;
import org.bson.BsonValue;
import org.bson.Document;
import org.bson.codecs.configuration.CodecRegistry;
import org.immutables.mongo.concurrent.FluentFuture;
import org.immutables.mongo.repository.internal.Constraints;
import org.immutables.mongo.repository.internal.Support;

/**
 * The base classes of the typed repositories and of their finders, updaters, modifiers,
 * replacers and indexers. Every operation runs on the setup's executor.
 */
public final class Repositories {
  private Repositories() {}

  /**
   * @param host constraints
   * @return the BSON that they make
   */
  private static BsonDocument bson(Constraints.ConstraintHost host) {
    // Criteria are turned into BSON with the driver's default codec registry, not with the setup's
    // registry.
    return Support.convertToBson(host).toBsonDocument(BsonDocument.class, MongoClientSettings.getDefaultCodecRegistry());
  }

  /**
   * @param chain fields given by equal(name, false, value), as the ordering, exclusion, index keys and updates give them
   * @return the fields and their values; a field given again keeps the last value
   */
  private static BsonDocument fields(Constraints.Constraint chain) {
    // Replays the chain onto a fresh Fields visitor. The LinkedHashMap keeps insertion order,
    // which is what puts sort keys and index keys in chained order: equal("a",false,1) then
    // equal("b",false,-1) gives {a: 1, b: -1}. A name given twice keeps its first position but
    // takes the later value.
    return new Document(chain.accept(new Fields()).fields)
        .toBsonDocument(BsonDocument.class, MongoClientSettings.getDefaultCodecRegistry());
  }

  /**
   * Collects only equal terms into a name-to-value map. Every other kind of term throws
   * UnsupportedOperationException, so a chain holding in, match, range, present, size, nested or
   * disjunction cannot serve as ordering, exclusion, update fields or index keys.
   */
  private static final class Fields implements Constraints.ConstraintVisitor<Fields> {
    final Map<String, Object> fields = new LinkedHashMap<>();

    @Override
    public Fields equal(String name, boolean negate, @Nullable Object value) {
      // The negate flag is not read here; the value passes through Support.unwrapBsonable before
      // it is stored.
      fields.put(name, Support.unwrapBsonable(value));
      return this;
    }

    @Override
    public Fields in(String name, boolean negate, Iterable<?> values) {
      throw new UnsupportedOperationException();
    }

    @Override
    public Fields match(String name, boolean negate, Pattern pattern) {
      throw new UnsupportedOperationException();
    }

    @Override
    public Fields range(String name, boolean negate, Range<?> range) {
      throw new UnsupportedOperationException();
    }

    @Override
    public Fields present(String name, boolean negate) {
      throw new UnsupportedOperationException();
    }

    @Override
    public Fields size(String name, boolean negate, int size) {
      throw new UnsupportedOperationException();
    }

    @Override
    public Fields nested(String name, Constraints.ConstraintHost constraints) {
      throw new UnsupportedOperationException();
    }

    @Override
    public Fields disjunction() {
      throw new UnsupportedOperationException();
    }
  }

  @ThreadSafe
  public abstract static class Repository<T> {
    private final RepositorySetup configuration;
    private final MongoCollection<T> collection;

    /**
     * The collection is typed to T and switched to the setup's codec registry, so documents are
     * encoded and decoded with the setup's codecs.
     */
    protected Repository(RepositorySetup configuration, String collectionName, Class<T> type) {
      this.configuration = configuration;
      this.collection = configuration.database()
          .getCollection(collectionName, type)
          .withCodecRegistry(configuration.codecRegistry());
    }

    protected final CodecRegistry codecRegistry() {
      return configuration.codecRegistry();
    }

    protected final RepositorySetup.FieldNamingStrategy fieldNamingStrategy() {
      return configuration.fieldNamingStrategy();
    }

    /**
     * Every operation reaches the setup's executor through this method; wrapping the executor's
     * future gives callers getUnchecked().
     */
    final <V> FluentFuture<V> submit(Callable<V> operation) {
      return FluentFuture.from(configuration.executor().submit(operation));
    }

    protected final FluentFuture<Integer> doInsert(final ImmutableList<T> documents) {
      // An empty list never reaches insertMany; the future still completes on the executor, with
      // 0.
      if (documents.isEmpty()) {
        return submit(() -> 0);
      }
      // The count is the number of ids the driver reports as inserted.
      return submit(() -> collection.insertMany(documents).getInsertedIds().size());
    }

    /**
     * Replaces the document that matches the criteria, or inserts it.
     * @param criteria the criteria
     * @param document the document
     * @return 1 once stored
     */
    protected final FluentFuture<Integer> doUpsert(final Constraints.ConstraintHost criteria, final T document) {
      // Here the criteria are converted inside the task, so the conversion runs on the executor
      // thread.
      return submit(() -> {
        UpdateResult result = collection.replaceOne(bson(criteria), document, new ReplaceOptions().upsert(true));
        // An insert shows up as an upserted id and counts as 1; otherwise the result is
        // replaceOne's matched count, which is 0 or 1.
        return result.getUpsertedId() != null ? 1 : (int) result.getMatchedCount();
      });
    }
  }

  /**
   * Criteria of the documents: chained conditions all hold, {@link #or()} starts an alternative.
   */
  public abstract static class Criteria {
    public abstract Criteria or();
  }

  abstract static class Operation<T> {
    protected final Repository<T> repository;

    Operation(Repository<T> repository) {
      this.repository = repository;
    }

    MongoCollection<T> collection() {
      return repository.collection;
    }
  }

  @NotThreadSafe
  public abstract static class FinderWithDelete<T, F extends FinderWithDelete<T, F>> extends Operation<T> {
    /**
     * Each chain starts empty and can be reassigned by subclasses. An empty ordering or exclusion
     * gives an empty sort or projection document.
     */
    protected Constraints.ConstraintHost criteria = Constraints.nilConstraint();
    protected Constraints.Constraint ordering = Constraints.nilConstraint();
    protected Constraints.Constraint exclusion = Constraints.nilConstraint();

    protected FinderWithDelete(Repository<T> repository) {
      super(repository);
    }

    /** The query, order and projection, taken now; nothing is read until the result is iterated. */
    private FindIterable<T> find() {
      return collection().find(bson(criteria)).sort(fields(ordering)).projection(projection(exclusion));
    }

    public FluentFuture<List<T>> fetchAll() {
      // The FindIterable is built on the caller's thread from the finder's state at this call;
      // only reading the results into the list runs on the executor.
      final FindIterable<T> found = find();
      return repository.submit(() -> found.into(new ArrayList<T>()));
    }

    public FluentFuture<Optional<T>> fetchFirst() {
      // limit(1) asks the server for a single document, and first() gives null when nothing
      // matches, which becomes absent.
      final FindIterable<T> found = find().limit(1);
      return repository.submit(() -> Optional.fromNullable(found.first()));
    }

    public FluentFuture<Integer> deleteAll() {
      final BsonDocument query = bson(criteria);
      return repository.submit(() -> (int) collection().deleteMany(query).getDeletedCount());
    }

    public FluentFuture<Integer> deleteFirst() {
      final BsonDocument query = bson(criteria);
      // The sort decides which of several matches is removed. findOneAndDelete returns the removed
      // document or null, which becomes 1 or 0.
      final BsonDocument sort = fields(ordering);
      return repository.submit(() ->
          collection().findOneAndDelete(query, new FindOneAndDeleteOptions().sort(sort)) != null ? 1 : 0);
    }
  }

  private static <T> FluentFuture<Optional<T>> optional(FluentFuture<T> document) {
    // Maps null to absent on the thread that completes the future, so no second task goes to the
    // setup's executor.
    return FluentFuture.from(Futures.transform(document, Optional::fromNullable, MoreExecutors.directExecutor()));
  }

  /** Leaves the excluded fields out: {field: 0}. */
  private static BsonDocument projection(Constraints.Constraint exclusion) {
    // Only the keys of the exclusion chain are used, and each is set to 0 whatever value was
    // chained. An empty exclusion gives an empty projection.
    BsonDocument projection = new BsonDocument();
    for (String name : fields(exclusion).keySet()) {
      projection.put(name, new BsonInt32(0));
    }
    return projection;
  }

  /** The update operators that the set, init, empty, increment, add and remove methods build up. */
  abstract static class Updates<T> extends Operation<T> {
    /**
     * There is one chain per update operator, and fields() turns each into that operator's fields,
     * so only equal terms are allowed in them.
     */
    protected Constraints.ConstraintHost criteria = Constraints.nilConstraint();
    protected Constraints.Constraint setFields = Constraints.nilConstraint();
    protected Constraints.Constraint setOnInsertFields = Constraints.nilConstraint();
    protected Constraints.Constraint incrementFields = Constraints.nilConstraint();
    protected Constraints.Constraint pullFields = Constraints.nilConstraint();
    protected Constraints.Constraint pushFields = Constraints.nilConstraint();
    protected Constraints.Constraint addToSetFields = Constraints.nilConstraint();

    Updates(Repository<T> repository) {
      super(repository);
    }

    BsonDocument updateDocument() {
      BsonDocument update = new BsonDocument();
      BsonDocument set = new BsonDocument();
      BsonDocument unset = new BsonDocument();
      // A field set to null goes under $unset instead of $set, since $unset does not use its
      // value. For example, name=null and age=3 give {$set: {age: 3}, $unset: {name: ""}}.
      for (Map.Entry<String, BsonValue> field : fields(setFields).entrySet()) {
        if (field.getValue().isNull()) {
          unset.put(field.getKey(), new BsonString(""));
        } else {
          set.put(field.getKey(), field.getValue());
        }
      }
      // Operators with no fields are left out, so an updater with nothing chained yields an empty
      // update document.
      putIfAny(update, "$set", set);
      putIfAny(update, "$unset", unset);
      putIfAny(update, "$setOnInsert", fields(setOnInsertFields));
      putIfAny(update, "$inc", fields(incrementFields));
      putIfAny(update, "$push", fields(pushFields));
      putIfAny(update, "$pull", fields(pullFields));
      putIfAny(update, "$addToSet", fields(addToSetFields));
      return update;
    }

    private static void putIfAny(BsonDocument update, String operator, BsonDocument fields) {
      if (!fields.isEmpty()) {
        update.put(operator, fields);
      }
    }
  }

  /**
   * Updates every document that matches the criteria.
   */
  @NotThreadSafe
  public abstract static class Updater<T> extends Updates<T> {
    protected Updater(Repository<T> repository) {
      super(repository);
    }

    /**
     * @return the number of documents updated
     */
    public FluentFuture<Integer> execute() {
      return run(false);
    }

    /**
     * Updates every match, or inserts a document made of the criteria and the changes.
     * @return the number of documents updated or inserted
     */
    public FluentFuture<Integer> upsert() {
      return run(true);
    }

    private FluentFuture<Integer> run(boolean upsert) {
      final BsonDocument query = bson(criteria);
      final BsonDocument update = updateDocument();
      final UpdateOptions options = new UpdateOptions().upsert(upsert);
      return repository.submit(() -> {
        UpdateResult result = collection().updateMany(query, update, options);
        // Counts the documents the update changed, plus 1 for an insert. A match that already held
        // the new values is not counted: 3 matches, 1 of them unchanged, give 2.
        return (int) result.getModifiedCount() + (result.getUpsertedId() != null ? 1 : 0);
      });
    }
  }

  /**
   * Modifies the first document that matches the criteria in the finder's order.
   */
  @NotThreadSafe
  public abstract static class Modifier<T, M extends Modifier<T, M>> extends Updates<T> {
    /**
     * Besides the update fields, a modifier takes the sort that picks which match is changed and
     * the fields to leave out of the returned copy.
     */
    protected Constraints.Constraint ordering = Constraints.nilConstraint();
    protected Constraints.Constraint exclusion = Constraints.nilConstraint();

    protected Modifier(Repository<T> repository) {
      super(repository);
    }

    /**
     * @return the modified document, absent when none matched
     */
    public FluentFuture<Optional<T>> update() {
      // Without upsert, findOneAndUpdate gives null when nothing matches, and optional turns that
      // into absent.
      return optional(run(false));
    }

    /**
     * @return the modified document, or the one inserted where none matched
     */
    public FluentFuture<T> upsert() {
      return run(true);
    }

    private FluentFuture<T> run(boolean upsert) {
      final BsonDocument query = bson(criteria);
      final BsonDocument update = updateDocument();
      // ReturnDocument.AFTER makes the result the document as it stands after the change; the
      // projection trims only that returned copy.
      final FindOneAndUpdateOptions options = new FindOneAndUpdateOptions()
          .sort(fields(ordering))
          .projection(projection(exclusion))
          .returnDocument(ReturnDocument.AFTER)
          .upsert(upsert);
      return repository.submit(() -> collection().findOneAndUpdate(query, update, options));
    }
  }

  /**
   * Replaces the first document that matches the criteria in the finder's order.
   */
  @NotThreadSafe
  public abstract static class Replacer<T, R extends Replacer<T, R>> extends Operation<T> {
    private final T document;
    private final Constraints.ConstraintHost criteria;
    private final Constraints.Constraint ordering;

    protected Replacer(Repository<T> repository, T document, Constraints.ConstraintHost criteria, Constraints.Constraint ordering) {
      super(repository);
      this.document = document;
      this.criteria = criteria;
      this.ordering = ordering;
    }

    /**
     * @return the replacing document, absent when none matched
     */
    public FluentFuture<Optional<T>> update() {
      return optional(run(false));
    }

    /**
     * @return the replacing document, inserted where none matched
     */
    public FluentFuture<T> upsert() {
      return run(true);
    }

    private FluentFuture<T> run(boolean upsert) {
      final BsonDocument query = bson(criteria);
      // No projection is set, so the whole document as stored after the replacement is returned.
      final FindOneAndReplaceOptions options = new FindOneAndReplaceOptions()
          .sort(fields(ordering))
          .returnDocument(ReturnDocument.AFTER)
          .upsert(upsert);
      return repository.submit(() -> collection().findOneAndReplace(query, document, options));
    }
  }

  /**
   * Creates an index on the chosen fields, in the order chosen.
   */
  @NotThreadSafe
  public abstract static class Indexer<T, I extends Indexer<T, I>> extends Operation<T> {
    /**
     * Index keys are equal terms in chained order: equal("a",false,1) then equal("b",false,-1)
     * gives the compound key {a: 1, b: -1}.
     */
    protected Constraints.Constraint fields = Constraints.nilConstraint();

    protected Indexer(Repository<T> repository) {
      super(repository);
    }

    /**
     * @return the name of the index
     */
    public FluentFuture<String> ensure() {
      // The keys are built before submitting, and the future yields the index name that
      // createIndex reports.
      final BsonDocument keys = fields(fields);
      return repository.submit(() -> collection().createIndex(keys));
    }
  }
}
