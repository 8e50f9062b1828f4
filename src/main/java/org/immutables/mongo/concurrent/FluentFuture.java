package org.immutables.mongo.concurrent;

import com.google.common.util.concurrent.ForwardingListenableFuture;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

/**
 * A {@link ListenableFuture} that the repositories return, with {@link #getUnchecked()} for callers
 * that wait for the result.
 * @param <V> the result
 */
public final class FluentFuture<V> extends ForwardingListenableFuture.SimpleForwardingListenableFuture<V> {
  private FluentFuture(ListenableFuture<V> delegate) {
    super(delegate);
  }

  public static <V> FluentFuture<V> from(ListenableFuture<V> future) {
    return future instanceof FluentFuture ? (FluentFuture<V>) future : new FluentFuture<>(future);
  }

  /**
   * Waits for the result; a failure comes out unchecked.
   * @return the result
   */
  public V getUnchecked() {
    return Futures.getUnchecked(this);
  }
}
