/*
 * Chooses between two concurrency limits by comparing the process's recent CPU load, as a
 * percentage, to a threshold. All three numbers are read from suppliers on each call.
 */
package com.torneno.loadguardrails;

import com.sun.management.OperatingSystemMXBean;

import java.util.function.Supplier;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CpuLoadBasedConcurrencyLimit implements ConcurrencyLimit {
    private static final Logger LOG = LoggerFactory.getLogger(CpuLoadBasedConcurrencyLimit.class);

    private final Supplier<Integer> cpuLoadThresholdPercentageSupplier;
    private final Supplier<Integer> unconstrainedMaxConcurrentLimitSupplier;
    private final Supplier<Integer> constrainedMaxConcurrentLimitSupplier;
    /**
     * May be null, in which case the constrained limit is always used.
     */
    private final OperatingSystemMXBean osBean;

    public CpuLoadBasedConcurrencyLimit(
            Supplier<Integer> cpuLoadThresholdPercentageSupplier,
            Supplier<Integer> unconstrainedMaxConcurrentLimitSupplier,
            Supplier<Integer> constrainedMaxConcurrentLimitSupplier,
            OperatingSystemMXBean osBean) {
        this.cpuLoadThresholdPercentageSupplier = cpuLoadThresholdPercentageSupplier;
        this.unconstrainedMaxConcurrentLimitSupplier = unconstrainedMaxConcurrentLimitSupplier;
        this.constrainedMaxConcurrentLimitSupplier = constrainedMaxConcurrentLimitSupplier;
        this.osBean = osBean;
    }

    @Override
    public int getLimit() {
        // Example: getCpuLoad 0.72 gives 72.0, so with a threshold of 80 the unconstrained limit
        // is returned; 0.85 gives 85.0 and the constrained one. A load equal to the threshold
        // counts as constrained. A negative getCpuLoad, meaning load is unavailable, falls below
        // any non-negative threshold.
        boolean isWebServerLoadLessThanThreshold =
                osBean != null
                        && getWebServerLoadPercent() < cpuLoadThresholdPercentageSupplier.get();
        // Logs whether the unconstrained limit was chosen, not the limit itself.
        LOG.debug("Using CpuLoadBasedConcurrencyLimit unconstrained limit: {}",
                isWebServerLoadLessThanThreshold);
        return isWebServerLoadLessThanThreshold ? unconstrainedMaxConcurrentLimitSupplier.get()
                                                : constrainedMaxConcurrentLimitSupplier.get();
    }

    private Double getWebServerLoadPercent() {
        return osBean.getCpuLoad() * 100;
    }

    @Override
    public String toString() {
        // Calls each supplier, so the printed values are those at the moment of formatting.
        return new ToStringBuilder(this)
                .append("cpuLoadThresholdPercentage", cpuLoadThresholdPercentageSupplier.get())
                .append("unconstrainedMaxConcurrentLimit", unconstrainedMaxConcurrentLimitSupplier.get())
                .append("constrainedMaxConcurrentLimit", constrainedMaxConcurrentLimitSupplier.get())
                .build();
    }
}
