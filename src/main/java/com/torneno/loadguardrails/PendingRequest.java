package com.torneno.loadguardrails;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.annotation.Nullable;
import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Instances of this class are used to track whether a call to some resource has been accepted and for how long it was held by the
 * calling layer. Use with a try-with-resources statement to ensure that resources are released once done with.
 */
public class PendingRequest<T> implements AutoCloseable {
    private static final Logger LOG = LoggerFactory.getLogger(PendingRequest.class);

    private final T id;
    private final Instant startInstant;
    private final String requestTypeLogName;
    private final boolean isRejected;
    private final Consumer<T> onClose;
    private final Supplier<Instant> instantGenerator;

    public PendingRequest(
            @Nullable T id,
            boolean isRejected,
            @Nullable Consumer<T> onClose,
            @Nullable String requestTypeLogName,
            @NotNull Supplier<Instant> instantGenerator) {
        this.id = id;
        this.isRejected = isRejected;
        this.instantGenerator = instantGenerator;

        // Timing starts at construction, so the held time counts from when the manager created
        // this request.
        startInstant = instantGenerator.get();
        this.requestTypeLogName = requestTypeLogName;
        this.onClose = onClose;
    }

    public boolean isRejected() {
        return isRejected;
    }

    /**
     * No guard against repeats: each close calls onClose again.
     */
    @Override
    public void close() throws Exception {
        removeFromConcurrencyQueue();
    }

    /**
     * Releases this request, unless it was rejected, and logs how long it was held.
     */
    public void removeFromConcurrencyQueue() {
        // Rejected requests were never admitted, so they release nothing and are not logged.
        if (isRejected) {
            return;
        }
        // Throughput managers pass no onClose, so their entries expire by age instead.
        if (onClose != null) {
            onClose.accept(id);
        }
        if (LOG.isInfoEnabled()) {
            Instant end = instantGenerator.get();
            LOG.info("PendingRequest for " + (requestTypeLogName == null ? "[type unspecified]" : requestTypeLogName) + " (" + (id == null ? "[no id]" : id.toString()) + ") held for: " + ChronoUnit.MILLIS.between(startInstant, end) + " ms");
        }
    }
}
