/*
 * Stand-in for the clustered store client API and the server behind it (in memory, one JVM).
 * The real client cannot be had from any registry; only the members this project calls exist.
 */
package com.terracottatech.store.async;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.function.Supplier;

/**
 * The pending result of work run on an executor.
 */
public interface Operation<T> extends Future<T> {

  static <T> Operation<T> supply(Supplier<T> work, Executor executor) {
    class Pending extends CompletableFuture<T> implements Operation<T> {
    }
    Pending operation = new Pending();
    executor.execute(() -> {
      try {
        operation.complete(work.get());
      } catch (Throwable t) {
        operation.completeExceptionally(t);
      }
    });
    return operation;
  }
}
