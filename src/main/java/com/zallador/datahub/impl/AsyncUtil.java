/*
 * Waits on a store read or write Future for at most a fixed number of seconds and turns the
 * outcome into a plain return value. The two methods differ only in their timeout constant and log
 * text. A completed result is returned as is. An interrupt restores the thread's interrupt flag
 * and yields the caller's default value. A task failure or a timeout is logged and rethrown as an
 * unchecked RuntimeException.
 */
package com.zallador.datahub.impl;

import com.zallador.datahub.DataHubConstants;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;

public final class AsyncUtil {

	private AsyncUtil() {
	}

	public static <T> T readOperationResult(final Future<T> readOperation, T defaultRetVal, Logger logger) {
		try {
			return readOperation.get(DataHubConstants.READ_THRESHOLD, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			// Setting the flag again lets code further up the stack still see the interrupt;
			// execution then falls through to return defaultRetVal instead of throwing.
			Thread.currentThread().interrupt();
			logger.error("Thread interrupted while reading from terracotta store", e);
		} catch (ExecutionException e) {
			logger.error("Failed to complete read operation", e);
			throw new RuntimeException(e);
		} catch (TimeoutException e) {
			// Cancels with interruption, asking the timed-out task to stop after the caller has
			// stopped waiting for it.
			readOperation.cancel(true);
			logger.error("Operation timed out after {} secs with exception {} ", DataHubConstants.READ_THRESHOLD, e);
			throw new RuntimeException(e);
		}
		return defaultRetVal;
	}

	public static <T> T writeOperationResult(final Future<T> operation, T defaultRetVal, Logger logger) {
		try {
			return operation.get(DataHubConstants.WRITE_THRESHOLD, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			logger.error("Thread interrupted while writing to terracotta store", e);
		} catch (ExecutionException e) {
			logger.error("Failure to write to terracotta", e);
			throw new RuntimeException(e);
		} catch (TimeoutException e) {
			operation.cancel(true);
			logger.error("Operation timed out after {} secs ", DataHubConstants.WRITE_THRESHOLD, e);
			throw new RuntimeException(e);
		}
		return defaultRetVal;
	}

}
