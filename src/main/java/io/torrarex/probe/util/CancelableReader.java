/*
 * Wraps a BufferedReader so each readLine runs on a private single worker thread while the caller
 * waits at most a set time. The latest pending read is kept in a shared future, which cancelRead
 * can cancel from another thread. Close stops the worker before closing the stream.
 */
package io.torrarex.probe.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class CancelableReader extends BufferedReader {

    private static final long DEFAULT_TIMEOUT_MS = 30_000;

    private final ExecutorService executor;
    private final long timeoutMs;
    private Future<String> future;

    public CancelableReader(Reader r) {
        this(r, DEFAULT_TIMEOUT_MS);
    }


    public CancelableReader(Reader r, long timeoutMs) {
        super(r);
        this.timeoutMs = timeoutMs;
        executor = Executors.newSingleThreadExecutor();
    }

    public void cancelRead() {
        if (future != null) {
            future.cancel(true);
        }
    }

    @Override
    public void close() throws IOException {
        executor.shutdownNow();
        super.close();
    }

    /**
     * Reads a line on the executor thread; returns null on timeout, interruption,
     * failure or cancellation.
     */
    @Override
    public String readLine() {
        // Overwrites the previous future, so cancelRead only reaches this latest read.
        future = executor.submit(super::readLine);
        try {
            return future.get(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            // Interrupting the stalled read frees the single worker; otherwise later reads would
            // queue behind it.
            future.cancel(true);
            log.error("CancelableReader: readLine timed out after {}ms", timeoutMs);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that get cleared, so callers still see it.
            Thread.currentThread().interrupt();
            log.error("CancelableReader: readLine interrupted", e);
        } catch (ExecutionException e) {
            log.error("CancelableReader: readLine execution failed", e);
        } catch (CancellationException e) {
            // Raised when cancelRead cancelled this read from another thread; yields null without
            // logging.
            return null;
        }
        return null;
    }
}
