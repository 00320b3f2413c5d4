/*
 * Supplies a concurrency limit straight from a supplier, read again on every getLimit call, so it
 * stays fixed only as long as the supplier's value does.
 */
package com.torneno.loadguardrails;

import java.util.function.Supplier;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class FixedConcurrencyLimit implements ConcurrencyLimit {

    private final Supplier<Integer> limitSupplier;

    public FixedConcurrencyLimit(Supplier<Integer> limitSupplier) {
        this.limitSupplier = limitSupplier;
    }

    @Override
    public int getLimit() {
        return limitSupplier.get();
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this).append("limit", limitSupplier.get()).build();
    }
}
