package com.torneno.loadguardrails;

/**
 * Used by {@link GuardrailManager}s to determine the maximum number of
 * requests that can be processed concurrently.
 */
public interface ConcurrencyLimit {
    /**
     * Read on every request, so an implementation may return a different value on each call.
     */
    public int getLimit();
}
