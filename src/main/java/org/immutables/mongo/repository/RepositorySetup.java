package org.immutables.mongo.repository;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.gson.Gson;
import com.mongodb.client.MongoDatabase;

import java.lang.reflect.Field;

import javax.annotation.concurrent.Immutable;

import org.bson.codecs.configuration.CodecRegistry;
import org.immutables.mongo.repository.internal.GsonCodecs;

/**
 * What the repositories run on: the database, the executor of their operations, and the codecs of
 * their documents.
 */
@Immutable
public final class RepositorySetup {
  private final MongoDatabase database;
  private final ListeningExecutorService executor;
  private final CodecRegistry codecRegistry;
  private final FieldNamingStrategy fieldNamingStrategy;

  private RepositorySetup(Builder builder) {
    this.database = builder.database;
    this.executor = builder.executor;
    this.codecRegistry = builder.codecRegistry;
    this.fieldNamingStrategy = builder.fieldNamingStrategy;
  }

  /**
   * Translates an attribute's field to the name that the stored document uses.
   */
  public interface FieldNamingStrategy {
    String translateName(Field field);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * @return the codecs of the documents, and of the values in them
   */
  public CodecRegistry codecRegistry() {
    return codecRegistry;
  }

  FieldNamingStrategy fieldNamingStrategy() {
    return fieldNamingStrategy;
  }

  MongoDatabase database() {
    return database;
  }

  ListeningExecutorService executor() {
    return executor;
  }

  public static final class Builder {
    private MongoDatabase database;
    private ListeningExecutorService executor;
    private CodecRegistry codecRegistry;
    private FieldNamingStrategy fieldNamingStrategy = Field::getName;

    private Builder() {}

    public Builder database(MongoDatabase database) {
      this.database = checkNotNull(database, "database");
      return this;
    }

    public Builder executor(ListeningExecutorService executor) {
      this.executor = checkNotNull(executor, "executor");
      return this;
    }

    /**
     * Documents and values are encoded through the Gson's type adapters; names are translated by its
     * field naming strategy.
     * @param gson the Gson that knows the documents' type adapters
     * @return this builder
     */
    public Builder gson(Gson gson) {
      this.codecRegistry = GsonCodecs.registryFor(GsonCodecs.withBsonTypes(gson));
      this.fieldNamingStrategy = field -> gson.fieldNamingStrategy().translateName(field);
      return this;
    }

    /**
     * Documents and values are encoded by the registry; names are the fields' names.
     * @param codecRegistry the codecs
     * @return this builder
     */
    public Builder codecRegistry(CodecRegistry codecRegistry) {
      this.codecRegistry = checkNotNull(codecRegistry, "codecRegistry");
      this.fieldNamingStrategy = Field::getName;
      return this;
    }

    public RepositorySetup build() {
      checkState(database != null, "database is not set");
      checkState(executor != null, "executor is not set");
      checkState(codecRegistry != null, "gson or codecRegistry is not set");
      return new RepositorySetup(this);
    }
  }
}
