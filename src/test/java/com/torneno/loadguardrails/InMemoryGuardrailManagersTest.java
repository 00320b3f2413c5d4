/*
 * Exercises the concurrency-limit, throughput-limit and no-op guardrail managers against a clock
 * the tests drive by hand. The tests check admission, release on close, pruning by age and limits
 * held under eight threads. Each manager reads time through clock::get, so time moves only when a
 * test calls advanceSeconds, which makes ages of exactly 30 or 60 seconds reproducible.
 */
package com.torneno.loadguardrails;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Instant;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

class InMemoryGuardrailManagersTest {

    private final AtomicReference<Instant> clock = new AtomicReference<>(Instant.parse("2026-01-01T00:00:00Z"));

    private void advanceSeconds(long seconds) {
        clock.set(clock.get().plusSeconds(seconds));
    }

    @Test
    void concurrencyLimitRejectsWhenFullAndClosingFreesASlot() throws Exception {
        // The 30 is the age in seconds at which an unclosed entry is pruned, and the limit
        // supplier here always gives 2.
        GuardrailManager manager = new ConcurrencyLimitInMemoryGuardrailManager(clock::get, 30, new FixedConcurrencyLimit(() -> 2));
        PendingRequest first = manager.request("test");
        assertFalse(first.isRejected());
        assertFalse(manager.request("test").isRejected());
        assertTrue(manager.request("test").isRejected());

        // Closing an admitted request frees its slot at once, with no time passing.
        first.close();
        assertFalse(manager.request("test").isRejected());
    }

    @Test
    void concurrencyLimitPrunesEntriesExactlyTheMaxDurationOld() {
        GuardrailManager manager = new ConcurrencyLimitInMemoryGuardrailManager(clock::get, 30, new FixedConcurrencyLimit(() -> 2));
        manager.request("test");
        advanceSeconds(1);
        manager.request("test");
        advanceSeconds(29);

        // The first entry is 30 s old and pruned; the second is 29 s old and stays.
        assertFalse(manager.request("test").isRejected());
        // The request just admitted takes the freed slot, so the limit of 2 is reached again.
        assertTrue(manager.request("test").isRejected());
    }

    @Test
    void concurrencyLimitFollowsAChangedLimitOnTheNextRequest() {
        AtomicInteger limit = new AtomicInteger(1);
        GuardrailManager manager = new ConcurrencyLimitInMemoryGuardrailManager(clock::get, 30, new FixedConcurrencyLimit(limit::get));
        assertFalse(manager.request("test").isRejected());
        assertTrue(manager.request("test").isRejected());

        // The supplier is read again on the next request, so raising it to 2 admits one more
        // request without anything being closed.
        limit.set(2);
        assertFalse(manager.request("test").isRejected());
    }

    @Test
    void throughputLimitFreesNothingOnCloseAndAdmitsOnceTheOldestLeavesTheWindow() throws Exception {
        GuardrailManager manager = new ThroughputLimitInMemoryGuardrailManager(clock::get, () -> 2, () -> 60);
        PendingRequest first = manager.request("test");
        assertFalse(first.isRejected());
        assertFalse(manager.request("test").isRejected());
        assertTrue(manager.request("test").isRejected());

        // Closing has no effect on a throughput window, so the first entry keeps counting until it
        // is 60 s old.
        first.close();
        advanceSeconds(59);
        assertTrue(manager.request("test").isRejected());

        // At exactly 60 s the first entry has left the 60 s window, which frees one place.
        advanceSeconds(1);
        assertFalse(manager.request("test").isRejected());
    }

    @Test
    void inMemoryManagersKeepTheirLimitsUnderConcurrentRequests() throws Exception {
        ExecutorService pool = Executors.newFixedThreadPool(8);
        GuardrailManager concurrency = new ConcurrencyLimitInMemoryGuardrailManager(clock::get, 30, new FixedConcurrencyLimit(() -> 2));
        AtomicInteger active = new AtomicInteger();
        AtomicInteger maxActive = new AtomicInteger();
        // Eight threads each make 20000 requests. The active counter counts admitted requests
        // inside their try block, and maxActive records the highest count seen.
        pool.invokeAll(Collections.nCopies(8, () -> {
            for (int i = 0; i < 20000; i++) {
                // try-with-resources closes each request, whether admitted or rejected, before the
                // next request is made.
                try (PendingRequest request = concurrency.request("test")) {
                    if (!request.isRejected()) {
                        maxActive.accumulateAndGet(active.incrementAndGet(), Math::max);
                        active.decrementAndGet();
                    }
                }
            }
            return null;
        }));
        assertTrue(maxActive.get() <= 2);
        // Every request was closed, so both slots are free again.
        assertFalse(concurrency.request("test").isRejected());
        assertFalse(concurrency.request("test").isRejected());

        // The throughput limit grows by one every second request, so requests keep meeting it.
        AtomicInteger requests = new AtomicInteger();
        // The clock never moves during this run, so no entry leaves the 60 s window and only the
        // limit decides admission.
        GuardrailManager throughput = new ThroughputLimitInMemoryGuardrailManager(clock::get, () -> requests.incrementAndGet() / 2, () -> 60);
        AtomicInteger admitted = new AtomicInteger();
        pool.invokeAll(Collections.nCopies(8, () -> {
            for (int i = 0; i < 5000; i++) {
                if (!throughput.request("test").isRejected()) {
                    admitted.incrementAndGet();
                }
            }
            return null;
        }));
        // 8 threads times 5000 gives 40000 requests, and the assertion allows at most half of them
        // through, matching a limit that is half its own read count.
        assertTrue(admitted.get() <= 20000);
        pool.shutdown();
    }

    @Test
    void noOpManagerAdmitsEveryRequest() {
        // Across 100 requests none is rejected, and closing each one throws nothing.
        GuardrailManager manager = new NoOpGuardrailManager();
        for (int i = 0; i < 100; i++) {
            PendingRequest request = manager.request("test");
            assertFalse(request.isRejected());
            assertDoesNotThrow(request::close);
        }
    }
}
