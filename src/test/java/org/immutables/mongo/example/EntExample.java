/*
 * Runs an EntRepository on the in-memory server. It inserts three documents, queries them by
 * equality and by a time range, updates one and prints each result, then stops the server.
 */
package org.immutables.mongo.example;

import com.google.common.collect.Range;
import com.google.gson.GsonBuilder;

import org.immutables.mongo.InMemoryMongo;
import org.immutables.mongo.fixture.ent.Ent;
import org.immutables.mongo.fixture.ent.EntRepository;
import org.immutables.mongo.fixture.ent.GsonAdaptersEnt;
import org.immutables.mongo.fixture.ent.ImmutableEnt;
import org.immutables.mongo.types.TimeInstant;

/**
 * Stores a few Ent documents in the in-memory MongoDB stand-in through EntRepository, finds them
 * by criteria, updates one and prints what it reads back.
 */
public final class EntExample {
  public static void main(String... args) {
    try {
      // The Gson must carry the Ent type adapters, since the repository maps documents through it.
      EntRepository repository = new EntRepository(
          InMemoryMongo.setup(new GsonBuilder().registerTypeAdapterFactory(new GsonAdaptersEnt()).create()));

      repository.insert(java.util.Arrays.<Ent>asList(
          ImmutableEnt.builder().uuid("a1").action("new").expires(TimeInstant.of(1000)).build(),
          ImmutableEnt.builder().uuid("a2").action("new").expires(TimeInstant.of(2000)).build(),
          ImmutableEnt.builder().uuid("a3").action("done").build())).getUnchecked();

      System.out.println("new: " + repository.find(repository.criteria().action("new")).orderByUuid().fetchAll().getUnchecked());
      // The closed range 1500 to 2500 matches a2 (2000). It does not match a1 (1000) or a3, which
      // has no expires value for $gte and $lte to compare.
      EntRepository.Criteria expiring = repository.criteria().expiresIn(Range.closed(TimeInstant.of(1500), TimeInstant.of(2500)));
      System.out.println(expiring + ": " + repository.find(expiring).fetchAll().getUnchecked());

      repository.update(repository.criteria().uuid("a3")).setAction("archived").execute().getUnchecked();
      System.out.println("a3 now: " + repository.find(repository.criteria().uuid("a3")).fetchFirst().getUnchecked());
    } finally {
      // Stopping in finally closes the client and the shared server even when a step above throws.
      InMemoryMongo.stop();
    }
  }
}
