/*
 * Limits how many requests may start within a sliding time window inside this JVM by keeping the
 * arrival Instant of each admitted request in a queue. The PendingRequest is built without a close
 * callback, so finishing a request removes nothing. Entries leave only when they are pruned as
 * older than the window. Both the count and the window length are read from suppliers on every
 * request.
 */
package com.torneno.loadguardrails;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tracks and limits request throughput within the scope of this JVM's memory. This is not concurrently process-safe!
 */
public class ThroughputLimitInMemoryGuardrailManager implements GuardrailManager {

    private final AtomicReference<LinkedBlockingQueue<Instant>> queue;
    private final Supplier<Instant> instantGenerator;
    private final Supplier<Integer> throughputCountSupplier;
    private final Supplier<Integer> throughputDurationSecondsSupplier;

    private static final Logger LOG = LoggerFactory.getLogger(ThroughputLimitInMemoryGuardrailManager.class);

    public ThroughputLimitInMemoryGuardrailManager(Supplier<Instant> instantGenerator,
                                                   Supplier<Integer> throughputCountSupplier,
                                                   Supplier<Integer> throughputDurationSecondsSupplier) {
        this.instantGenerator = instantGenerator;
        this.throughputCountSupplier = throughputCountSupplier;
        this.throughputDurationSecondsSupplier = throughputDurationSecondsSupplier;

        this.queue = new AtomicReference<>(new LinkedBlockingQueue<>());
    }

    @Override
    public PendingRequest request(String requestTypeLogName) {
        Instant id = instantGenerator.get();
        boolean isRejected = !addToQueue(
                id,
                throughputCountSupplier.get(),
                throughputDurationSecondsSupplier.get());

        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("ThroughputLimitInMemoryGuardrailManager request for %s " + (isRejected ? "was" : "was not") + " rejected. "
                    + "Instant id = %s", requestTypeLogName, id));
        }
        // A null callback means closing only logs how long the request was held.
        return new PendingRequest<>(id, isRejected, null, requestTypeLogName, instantGenerator);
    }

    /**
     * Synchronized so the size check, prune and offer act as one step across threads. Example:
     * count 5, 10 s window, entries at t=0, 2, 4, 9 and 11, and a request at t=13. The cutoff is
     * t=3, entries strictly after it (4, 9, 11) remain, 3 < 5, and the request is admitted.
     */
    private synchronized boolean addToQueue(Instant id, int throughputCount, int durationInSeconds) {
        if (queue.get().size() < throughputCount) {
            return queue.get().offer(id);
        }
        Instant expiredInstant = instantGenerator.get().minus(durationInSeconds, ChronoUnit.SECONDS);
        queue.updateAndGet(list -> {
            List<Instant> updatedList = list.stream().filter(expiredInstant::isBefore).collect(Collectors.toList());
            return new LinkedBlockingQueue<>(updatedList);
        });
        if (queue.get().size() < throughputCount) {
            return queue.get().offer(id);
        }
        return false;
    }
}
