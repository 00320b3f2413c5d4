package com.torneno.redisson;

import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;

/**
 * Holds the one Redisson client that the Redis guardrail managers share. The client connects to a
 * single Redis server whose address is read from the system property {@code redis.address}.
 */
public class RedissonClientManager {

    private static final RedissonClientManager INSTANCE = new RedissonClientManager();

    /**
     * Created lazily on first use.
     */
    private RedissonClient client = null;

    private RedissonClientManager() {
    }

    public static RedissonClientManager getInstance() {
        return INSTANCE;
    }

    public synchronized RedissonClient getClient() {
        if (client == null) {
            Config config = new Config();
            config.useSingleServer().setAddress(System.getProperty("redis.address", "redis://127.0.0.1:6379"));
            client = Redisson.create(config);
        }
        return client;
    }
}
