/*
 * Limits how many requests may start within a sliding window across every process sharing one
 * Redis list key. The list stores the Redis server time, in seconds, of each admitted request.
 * request runs a script that admits or rejects atomically on the server. It returns a
 * PendingRequest with no ID and no close callback, so a finished request is never removed. Entries
 * leave only when the script trims those that have aged out of the window.
 */
package com.torneno.loadguardrails;

import com.torneno.redisson.RedissonClientManager;

import java.time.Instant;
import java.util.Arrays;
import java.util.function.Supplier;

import org.redisson.Redisson;
import org.redisson.api.RScript;
import org.redisson.client.codec.StringCodec;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Similar to {@link ConcurrencyLimitRedisGuardrailManager}, but throughput limits are enforced via this class. Similar
 * straight forward implementation is used where a REDIS list is updated to set a maximum allowed number of requests to
 * be processed within a given timespan.
 *
 */
public class ThroughputLimitRedisGuardrailManager implements GuardrailManager {

    private static final String RESULT_SUCCESS = "SUCCESS";

    /**
     * Tries to acquire a permit and allocate a new request only if it meets the throughput policy criteria (maximum process
     * count within the defined time period)
     */
    private static final String REQUEST_TO_PROCESS_LUA_SCRIPT = 
            "local REQUEST_LIST_KEY = KEYS[1] " + 
            "local MAX_PROCESS_COUNT = tonumber(ARGV[1]) " + 
            "local DURATION_SECONDS = tonumber(ARGV[2]) " + 
            "local currentTime = tonumber(redis.call('TIME')[1]) " + 
            "local isInitialized = redis.call('EXISTS', REQUEST_LIST_KEY) " + 
            "if isInitialized == 0 then " +  
                "redis.call('LPUSH', REQUEST_LIST_KEY, currentTime) " + 
                "return 'SUCCESS' " + 
            "end " + 
            "local currentProcessCount = redis.call('LLEN', REQUEST_LIST_KEY) " + 
            "if currentProcessCount < MAX_PROCESS_COUNT then " + 
                "redis.call('LPUSH', REQUEST_LIST_KEY, currentTime) " +   
                "return 'SUCCESS' " + 
            "end " + 
            "local processList = redis.call('LRANGE', REQUEST_LIST_KEY, 0, -1) " + 
            "for i = 1, currentProcessCount do " + 
                "local oldestProcessTime = redis.call('RPOP', REQUEST_LIST_KEY) " + 
                "if oldestProcessTime ~= nil and oldestProcessTime + DURATION_SECONDS > currentTime then " + 
                    "redis.call('RPUSH', REQUEST_LIST_KEY, oldestProcessTime) " + 
                    "break " + 
                "end " + 
            "end " + 
            "local updatedProcessCount = redis.call('LLEN', REQUEST_LIST_KEY) " + 
            "if updatedProcessCount < MAX_PROCESS_COUNT then " + 
                "redis.call('LPUSH', REQUEST_LIST_KEY, currentTime) " + 
                "return 'SUCCESS' " + 
            "else " + 
                "return 'FAILURE' " + 
            "end ";

    private final Supplier<Instant> instantGenerator;
    private final Supplier<Integer> throughputCountSupplier;
    private final Supplier<Integer> durationInSecondsSupplier;
    /**
     * The list holds start times newest at the head (LPUSH) and oldest at the tail, and the
     * trimming loop relies on that order.
     */
    private final String requestListKey;

    /**
     * Set on first use by redisson().
     */
    private Redisson _redisson = null;

    private static final Logger LOG = LoggerFactory.getLogger(ThroughputLimitRedisGuardrailManager.class);

    public ThroughputLimitRedisGuardrailManager(Supplier<Instant> instantGenerator,
            Supplier<Integer> throughputCountSupplier,
            Supplier<Integer> durationInSecondsSupplier,
            String requestListKey) {

        this.instantGenerator = instantGenerator;
        this.throughputCountSupplier = throughputCountSupplier;
        this.durationInSecondsSupplier = durationInSecondsSupplier;
        this.requestListKey = requestListKey;
    }

    /** Uses {@link RedissonClientManager} to get Redisson */
    private Redisson redisson() {
        if (_redisson == null) {
            _redisson = (Redisson) RedissonClientManager.getInstance().getClient();
        }
        return _redisson;
    }

    @Override
    public PendingRequest request(String requestTypeLogName) {
        Redisson redisson = redisson();

        // When the list is full, the script pops from the tail and drops each time for which time
        // + duration is not later than now. It pushes the first still-valid time back onto the
        // tail and stops. Example: duration 10, now 100, tail times 85, 89 and 92 give 95 and 99,
        // which are dropped, then 102 > 100, so 92 is kept. The loop runs at most once per
        // element. A missing key admits the first request regardless of the limit.
        boolean success = RESULT_SUCCESS
                .equals(redisson.getScript(StringCodec.INSTANCE).eval(
                        RScript.Mode.READ_WRITE,
                        REQUEST_TO_PROCESS_LUA_SCRIPT,
                        RScript.ReturnType.VALUE,
                        Arrays.asList(requestListKey),
                        throughputCountSupplier.get(),
                        durationInSecondsSupplier.get()));

        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("ThroughputLimitRedisGuardrailManager request for %s " + (!success ? "was" : "was not") + " rejected. "
                    + "Request list key = %s)", requestTypeLogName, requestListKey));
        }

        // With no callback, close only logs the hold time; the window alone frees capacity.
        return new PendingRequest<>(null, !success, null, requestTypeLogName, instantGenerator);
    }
}
