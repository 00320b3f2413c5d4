package com.torneno.loadguardrails;

import java.time.Instant;

/**
 * This is used to disable guardrails: every request is accepted and nothing is tracked.
 */
public class NoOpGuardrailManager implements GuardrailManager {

    @Override
    public PendingRequest<String> request(String key) {
        return new NoOpPendingRequest(key);
    }

    /**
     * Never rejected and has no onClose. removeFromConcurrencyQueue is overridden, so close
     * neither releases nor logs anything.
     */
    private static class NoOpPendingRequest extends PendingRequest<String> {
        public NoOpPendingRequest(String id) {
            super(id, false, null, null, Instant::now);
        }

        @Override
        public void removeFromConcurrencyQueue() {
        }
    }
}
