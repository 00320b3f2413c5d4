/*
 * Runs the Redis-backed concurrency and throughput guardrail managers against a real server, each
 * test on its own random key that is deleted afterwards. The concurrency manager's entries sit in
 * a scored sorted set and the throughput manager's in a list. The tests inspect those structures
 * directly and seed them with timestamps from the server's own clock.
 */
package com.torneno.loadguardrails;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torneno.redisson.RedissonClientManager;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.redisson.api.RList;
import org.redisson.api.RScoredSortedSet;
import org.redisson.api.RScript;
import org.redisson.api.RedissonClient;
import org.redisson.client.codec.StringCodec;

/** Needs a Redis server at the address that RedissonClientManager connects to. */
class RedisGuardrailManagersTest {

    private final RedissonClient redis = RedissonClientManager.getInstance().getClient();
    /**
     * JUnit builds a new instance for each test method, so each test gets a fresh UUID and no test
     * shares a key with another.
     */
    private final String key = "loadguardrails-test:" + UUID.randomUUID();

    @AfterEach
    void deleteKey() {
        redis.getKeys().delete(key);
    }

    private long redisTimeSeconds() {
        // Redis TIME returns seconds and microseconds, and element 1 of Lua's one-based array is
        // the seconds, which StringCodec brings back as a string.
        String seconds = redis.getScript(StringCodec.INSTANCE)
                .eval(RScript.Mode.READ_ONLY, "return redis.call('TIME')[1]", RScript.ReturnType.VALUE);
        return Long.parseLong(seconds);
    }

    @Test
    void concurrencyLimitRejectsWhenFullAndClosingRemovesOnlyAdmittedMembers() throws Exception {
        GuardrailManager manager = new ConcurrencyLimitRedisGuardrailManager(Instant::now, 60, new FixedConcurrencyLimit(() -> 2), key);
        RScoredSortedSet<String> set = redis.getScoredSortedSet(key, StringCodec.INSTANCE);
        PendingRequest first = manager.request("test");
        assertFalse(first.isRejected());
        assertFalse(manager.request("test").isRejected());
        PendingRequest rejected = manager.request("test");
        assertTrue(rejected.isRejected());

        // A rejected request left no member behind, so closing it leaves both admitted members in
        // the set.
        rejected.close();
        assertEquals(2, set.size());
        first.close();
        assertEquals(1, set.size());
    }

    @Test
    void concurrencyLimitPrunesMembersOlderThanTheTimeoutWhenFull() {
        long now = redisTimeSeconds();
        RScoredSortedSet<String> set = redis.getScoredSortedSet(key, StringCodec.INSTANCE);
        // A score 61 s old is past the 60 s timeout, while the second member is brand new.
        set.add(now - 61, "expired");
        set.add(now, "current");
        GuardrailManager manager = new ConcurrencyLimitRedisGuardrailManager(Instant::now, 60, new FixedConcurrencyLimit(() -> 2), key);

        assertFalse(manager.request("test").isRejected());
        assertFalse(set.contains("expired"));
        assertTrue(set.contains("current"));
        // The set already held two members, so the expired one had to be pruned for the new
        // request to fit, leaving current and the new member.
        assertEquals(2, set.size());
    }

    @Test
    void throughputLimitRejectsOnceTheWindowIsFull() {
        GuardrailManager manager = new ThroughputLimitRedisGuardrailManager(Instant::now, () -> 2, () -> 60, key);
        assertFalse(manager.request("test").isRejected());
        assertFalse(manager.request("test").isRejected());
        assertTrue(manager.request("test").isRejected());
    }

    @Test
    void throughputLimitDropsEntriesOlderThanTheWindow() {
        long now = redisTimeSeconds();
        RList<String> list = redis.getList(key, StringCodec.INSTANCE);
        // The newest entry stands at the head, the oldest at the tail.
        list.addAll(List.of(String.valueOf(now), String.valueOf(now - 60)));
        GuardrailManager manager = new ThroughputLimitRedisGuardrailManager(Instant::now, () -> 2, () -> 60, key);

        assertFalse(manager.request("test").isRejected());
        List<String> entries = list.readAll();
        assertEquals(2, entries.size());
        // The entry exactly 60 s old is expected to be dropped and the new entry pushed at the
        // head, which moves the now entry to index 1.
        assertEquals(String.valueOf(now), entries.get(1));
    }
}
