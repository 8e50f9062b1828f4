package org.immutables.mongo;

import com.google.common.util.concurrent.MoreExecutors;
import com.google.gson.Gson;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.immutables.mongo.repository.RepositorySetup;

/**
 * Starts the in-memory MongoDB stand-in (mongo-java-server) on 127.0.0.1 with a free port, once
 * for the JVM, and gives each caller a database of its own.
 */
public final class InMemoryMongo {
  private static final AtomicInteger databases = new AtomicInteger();
  private static MongoServer server;
  private static MongoClient client;

  private InMemoryMongo() {}

  public static synchronized MongoDatabase database() {
    if (server == null) {
      server = new MongoServer(new MemoryBackend());
      server.bind("127.0.0.1", 0);
      InetSocketAddress address = server.getLocalAddress();
      client = MongoClients.create("mongodb://127.0.0.1:" + address.getPort());
    }
    return client.getDatabase("db" + databases.incrementAndGet());
  }

  /**
   * @param gson the Gson with the documents' type adapters
   * @return a setup on a new database, running each operation as it is called
   */
  public static RepositorySetup setup(Gson gson) {
    return setup(database(), gson);
  }

  /**
   * @param database the database, for callers that also read it directly
   * @param gson the Gson with the documents' type adapters
   * @return a setup on the database, running each operation as it is called
   */
  public static RepositorySetup setup(MongoDatabase database, Gson gson) {
    return RepositorySetup.builder()
        .database(database)
        .executor(MoreExecutors.newDirectExecutorService())
        .gson(gson)
        .build();
  }

  public static synchronized void stop() {
    if (server != null) {
      client.close();
      server.shutdownNow();
      server = null;
    }
  }
}
