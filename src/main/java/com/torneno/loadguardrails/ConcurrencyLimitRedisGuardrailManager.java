/*
 * Enforces a concurrency limit shared by every process that uses the same Redis key. It keeps
 * admitted request IDs in a sorted set, scored with the Redis server's clock in seconds. request
 * generates a random UUID, runs the allocation script atomically on the server and wraps the
 * outcome in a PendingRequest. Closing an admitted request runs the removal script for that UUID.
 * Entries that are never closed are purged only when the set is full, once they are older than
 * requestTimeoutSeconds.
 */
package com.torneno.loadguardrails;

import com.torneno.redisson.RedissonClientManager;

import java.time.Instant;
import java.util.Arrays;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.redisson.Redisson;
import org.redisson.api.RScript;
import org.redisson.client.codec.StringCodec;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Concurrent request limit by REDIS resource. This is concurrently process-safe. Straightforward implementation that uses a
 * sorted-set data structure with request IDs as keys and the timestamp the request was recorded at as a score. 
 *
 */
public class ConcurrencyLimitRedisGuardrailManager implements GuardrailManager {

    private static final Logger LOG = LoggerFactory.getLogger(ConcurrencyLimitRedisGuardrailManager.class);

    private static final String RESULT_SUCCESS = "SUCCESS";

    /**
     * Adds a request to the REDIS resource-specific sorted set if there is room. Otherwise removes expired requests
     * from the set and tries again. Returns "SUCCESS" if this request was added, "FAILURE" otherwise.
     */
    private static final String LUA_SCRIPT_TO_ALLOCATE_REQUEST = "" +
            "local requestsSetKey = KEYS[1] " +
            "local requestId = ARGV[1] " +
            "local maxAllowedRequests = tonumber(ARGV[2]) " +
            "local requestTimeoutSeconds = tonumber(ARGV[3]) " +
            "local currentTime = tonumber(redis.call('TIME')[1]) " +
            "local isInitialized = redis.call('EXISTS', requestsSetKey) " +
            "if isInitialized == 0 then " +
                "redis.call('ZADD', requestsSetKey, currentTime, requestId) " +
                "return 'SUCCESS' " +
            "end " +
            "local count = redis.call('ZCARD', requestsSetKey) " +
            "if count < maxAllowedRequests then " +
                "redis.call('ZADD', requestsSetKey, currentTime, requestId) " +
                "return 'SUCCESS' " +
            "end " +
            "local oldestValidRequestTime = currentTime - requestTimeoutSeconds " +
            "redis.call('ZREMRANGEBYSCORE', requestsSetKey, 0, oldestValidRequestTime - 1) " +
            "count = redis.call('ZCARD', requestsSetKey) " +
            "if count < maxAllowedRequests then " +
                "redis.call('ZADD', requestsSetKey, currentTime, requestId) " +
                "return 'SUCCESS' " +
            "else " +
                "return 'FAILURE' " +
            "end ";

    /** Removes request with given request ID from sorted set */
    private static final String LUA_SCRIPT_TO_REMOVE_REQUEST = "" +
            "local requestsSetKey = KEYS[1] " +
            "local requestId = ARGV[1] " +
            "return redis.call('ZREM', requestsSetKey, requestId) ";

    private final Supplier<Instant> instantGenerator;
    /**
     * Age in seconds after which a still-held entry may be purged to make room.
     */
    private final int requestTimeoutSeconds;
    private final ConcurrencyLimit concurrencyLimit;
    private final String requestTrackingKey;

    /**
     * Fetched lazily on first use through redisson(), not in the constructor.
     */
    private Redisson redisson = null;

    public ConcurrencyLimitRedisGuardrailManager(Supplier<Instant> instantGenerator,
            int requestTimeoutSeconds,
            ConcurrencyLimit concurrencyLimit,
            String requestTrackingKey) {

        this.instantGenerator = instantGenerator;
        this.requestTimeoutSeconds = requestTimeoutSeconds;
        this.concurrencyLimit = concurrencyLimit;
        this.requestTrackingKey = requestTrackingKey;
        if (LOG.isInfoEnabled()) {
            // Logs the key, the limit's own toString and the timeout. For a supplier-backed limit
            // this evaluates the suppliers at construction time.
            LOG.info("Configured " + this);
        }
    }

    /** Uses {@link RedissonClientManager} to get Redisson */
    private Redisson redisson() {
        if (redisson == null) {
            // The client is cast to the concrete Redisson class and kept for the lifetime of this
            // manager.
            redisson = (Redisson) RedissonClientManager.getInstance().getClient();
        }
        return redisson;
    }

    @Override
    public PendingRequest request(String requestTypeLogName) {
        Redisson redisson = redisson();

        // A random UUID gives each request a distinct sorted-set member, so two requests in the
        // same second do not share one. The same value is later passed to ZREM.
        String requestId = UUID.randomUUID().toString();

        // The script runs atomically in Redis, so the count check and ZADD cannot interleave with
        // other processes. A missing key admits the first request without checking the limit. When
        // the set is full, the script removes members scored below currentTime -
        // requestTimeoutSeconds: at server time 1000 with a 60 s timeout, scores up to 939 go and
        // 940 stays. It then recounts. The reply string is compared to "SUCCESS".
        boolean success = RESULT_SUCCESS.equals(redisson.getScript(StringCodec.INSTANCE).eval(
                RScript.Mode.READ_WRITE,
                LUA_SCRIPT_TO_ALLOCATE_REQUEST,
                RScript.ReturnType.VALUE,
                Arrays.asList(requestTrackingKey),
                requestId,
                concurrencyLimit.getLimit(),
                requestTimeoutSeconds));

        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("ConcurrencyLimitRedisGuardrailManager request for %s " + (!success ? "was" : "was not") + " rejected. "
                    + "Request tracking key = %s, request ID = %s", requestTypeLogName, requestTrackingKey, requestId));
        }

        // Rejected requests get the same consumer, but PendingRequest skips it for them, so only
        // admitted UUIDs are removed.
        return new PendingRequest<>(requestId, !success, ON_CLOSE_CONSUMER, requestTypeLogName, instantGenerator);
    }

    /** When called, removes this request from the requests sorted set */
    private final Consumer<String> ON_CLOSE_CONSUMER = new Consumer<String>() {
        @Override
        public void accept(String requestId) {
            Redisson redisson = redisson();

            // ZREM replies with the number of members removed, 0 or 1 for a single ID, returned as
            // a Long through ReturnType.INTEGER.
            long numRemoved = (Long)redisson.getScript(StringCodec.INSTANCE).eval(
                    RScript.Mode.READ_WRITE,
                    LUA_SCRIPT_TO_REMOVE_REQUEST,
                    RScript.ReturnType.INTEGER,
                    Arrays.asList(requestTrackingKey),
                    requestId);

            if (numRemoved == 1) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("[%s] Removed request: %s", requestTrackingKey, requestId));
                }
            } else {
                // Reached when the UUID was no longer in the set, for example after being purged
                // as older than the timeout, or after the key was deleted.
                LOG.warn(String.format("[%s] Removed %s requests with id = %s", requestTrackingKey, numRemoved, requestId));
            }
        }
    };

    @Override
    public String toString() {
        return new ToStringBuilder(this)
        .append("requestTrackingKey", requestTrackingKey)
        .append("concurrencyLimit", concurrencyLimit)
        .append("requestTimeoutSeconds", requestTimeoutSeconds)
        .build();
    }
}
