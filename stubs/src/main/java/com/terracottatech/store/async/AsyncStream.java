/*
 * Stand-in for the clustered store client API and the server behind it (in memory, one JVM).
 * The real client cannot be had from any registry; only the members this project calls exist.
 */
package com.terracottatech.store.async;

import java.util.Comparator;
import java.util.Optional;
import java.util.concurrent.Executor;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collector;
import java.util.stream.Stream;

/**
 * A stream whose terminal operation runs on the executor and gives an {@link Operation}.
 */
public final class AsyncStream<T> {
  private final Supplier<Stream<T>> source;
  private final Executor executor;

  public AsyncStream(Supplier<Stream<T>> source, Executor executor) {
    this.source = source;
    this.executor = executor;
  }

  public AsyncStream<T> filter(Predicate<? super T> predicate) {
    return new AsyncStream<>(() -> source.get().filter(predicate), executor);
  }

  public <R> AsyncStream<R> map(Function<? super T, ? extends R> mapper) {
    return new AsyncStream<>(() -> source.get().map(mapper), executor);
  }

  public Operation<Optional<T>> max(Comparator<? super T> comparator) {
    return Operation.supply(() -> source.get().max(comparator), executor);
  }

  public <R, A> Operation<R> collect(Collector<? super T, A, R> collector) {
    return Operation.supply(() -> source.get().collect(collector), executor);
  }

  public Operation<Boolean> anyMatch(Predicate<? super T> predicate) {
    return Operation.supply(() -> source.get().anyMatch(predicate), executor);
  }
}
