package com.torneno.loadguardrails;

/**
 * Used for managing load guardrails.
 */
public interface GuardrailManager {

    /**
     * Processes a request for some resource.
     *
     * @param requestTypeLogName A log name for capturing what kind of request this is. This name is how it will appear in logs.
     * @return A new {@link PendingRequest}.
     */
    public PendingRequest request(String requestTypeLogName);
}
