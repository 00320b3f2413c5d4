/*
 * Checks that closing a PendingRequest passes its id to the close callback only when the request
 * was admitted.
 */
package com.torneno.loadguardrails;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class PendingRequestTest {

    @Test
    void onlyAnAdmittedRequestHandsItsIdToOnClose() throws Exception {
        List<String> closed = new ArrayList<>();
        try (PendingRequest<String> admitted = new PendingRequest<>("admitted", false, closed::add, "test", Instant::now);
             PendingRequest<String> rejected = new PendingRequest<>("rejected", true, closed::add, "test", Instant::now)) {
            // Neither request is closed yet. On leaving the block, try-with-resources closes
            // rejected and then admitted, and only admitted reaches the list.
            assertEquals(List.of(), closed);
        }
        assertEquals(List.of("admitted"), closed);
    }
}
