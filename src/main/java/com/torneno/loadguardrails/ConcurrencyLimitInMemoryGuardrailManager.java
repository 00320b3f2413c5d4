/*
 * Admits a request only while the queue of held requests, local to this JVM, has fewer entries
 * than the current limit; each entry is the Instant the request arrived. request reads the limit,
 * asks addToQueue for a slot and returns a PendingRequest whose close callback removes that
 * Instant again. Rejected requests never run the callback. Entries that are never closed are
 * pruned only when the queue is full, once they are older than maxDurationToProcessRequestSeconds.
 */
package com.torneno.loadguardrails;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tracks and limits concurrent requests within the scope of this JVM's memory. This is not concurrently process-safe!
 */
public class ConcurrencyLimitInMemoryGuardrailManager implements GuardrailManager {

    /**
     * Holds the arrival Instants of admitted requests. It is wrapped in an AtomicReference because
     * pruning swaps in a whole new queue instead of editing the old one.
     */
    private final AtomicReference<LinkedBlockingQueue<Instant>> queue;
    private final Supplier<Instant> instantGenerator;
    private final ConcurrencyLimit concurrencyLimit;
    private final int maxDurationToProcessRequestSeconds;
    private final Logger LOG = LoggerFactory.getLogger(ConcurrencyLimitInMemoryGuardrailManager.class);

    public ConcurrencyLimitInMemoryGuardrailManager(Supplier<Instant> instantGenerator,
                                                    int maxDurationToProcessRequestSeconds,
                                                    ConcurrencyLimit concurrencyLimit) {
        this.instantGenerator = instantGenerator;
        this.concurrencyLimit = concurrencyLimit;
        this.maxDurationToProcessRequestSeconds = maxDurationToProcessRequestSeconds;

        this.queue = new AtomicReference<>(new LinkedBlockingQueue<>());
    }

    @Override
    public PendingRequest request(String requestTypeLogName) {
        // The limit is read on every request, so a ConcurrencyLimit backed by live suppliers can
        // change it between calls.
        int maxConcurrentLimit = concurrencyLimit.getLimit();
        Instant id = instantGenerator.get();
        boolean isRejected = !addToQueue(id, maxConcurrentLimit);

        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("ConcurrencyLimitInMemoryGuardrailManager request for %s " + (isRejected ? "was" : "was not") + " rejected. "
                        + "Instant id = %s", requestTypeLogName, id));
        }
        // Locks the same monitor that addToQueue holds, so a removal cannot interleave with a
        // prune that is rebuilding the queue. remove drops one element equal to the Instant and
        // does nothing if pruning already dropped it.
        Consumer<Instant> onClose = instant -> {
            synchronized (this) {
                queue.get().remove(instant);
            }
        };
        return new PendingRequest<>(id, isRejected, onClose, requestTypeLogName, instantGenerator);
    }

    private synchronized boolean addToQueue(Instant id, int maxConcurrentLimit) {
        if (queue.get().size() < maxConcurrentLimit) {
            return queue.get().offer(id);
        }
        // Example: limit 3, 30 s max duration, queue holds t=0, 10 and 40, and a request arrives
        // at t=45. The cutoff is t=15, and the filter keeps only entries strictly after it, so
        // t=40 stays, size 1 < 3, and the request is admitted.
        Instant expiredInstant = instantGenerator.get().minus(maxDurationToProcessRequestSeconds, ChronoUnit.SECONDS);
        queue.updateAndGet(list -> {
            List<Instant> updatedList = list.stream().filter(expiredInstant::isBefore).collect(Collectors.toList());
            return new LinkedBlockingQueue<>(updatedList);
        });
        if (queue.get().size() < maxConcurrentLimit) {
            return queue.get().offer(id);
        }
        return false;
    }
}
