/*
 * Checks how the CPU-load-based concurrency limit picks between an unconstrained limit of 10 and a
 * constrained limit of 2, using a threshold supplier of 50 and an OperatingSystemMXBean proxy that
 * reports a fixed load.
 */
package com.torneno.loadguardrails;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.management.OperatingSystemMXBean;

import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;

class CpuLoadBasedConcurrencyLimitTest {

    private static final int UNCONSTRAINED = 10;
    private static final int CONSTRAINED = 2;

    private static int limitWith(OperatingSystemMXBean osBean) {
        return new CpuLoadBasedConcurrencyLimit(() -> 50, () -> UNCONSTRAINED, () -> CONSTRAINED, osBean).getLimit();
    }

    /**
     * The proxy answers getCpuLoad with the given load and any other method with null.
     */
    private static OperatingSystemMXBean beanWithLoad(double load) {
        return (OperatingSystemMXBean) Proxy.newProxyInstance(
                OperatingSystemMXBean.class.getClassLoader(),
                new Class<?>[] {OperatingSystemMXBean.class},
                (proxy, method, args) -> method.getName().equals("getCpuLoad") ? load : null);
    }

    @Test
    void loadBelowTheThresholdIsUnconstrainedAndAtItConstrained() {
        assertEquals(UNCONSTRAINED, limitWith(beanWithLoad(0.49)));
        // A load of 0.49 stays below the threshold of 50, while 0.5 meets it, so reaching the
        // threshold exactly already constrains.
        assertEquals(CONSTRAINED, limitWith(beanWithLoad(0.5)));
    }

    @Test
    void missingBeanIsConstrainedAndUnavailableLoadUnconstrained() {
        // With no bean at all the limit falls back to constrained, yet a load of -1.0 leaves it
        // unconstrained.
        assertEquals(CONSTRAINED, limitWith(null));
        assertEquals(UNCONSTRAINED, limitWith(beanWithLoad(-1.0)));
    }
}
