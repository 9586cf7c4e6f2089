/*
 * Builds one node's cache stack on a local Redis, and two instances stand in for two nodes in
 * RedisSyncTest. The processors share one event publisher, and there is one penetration cache with
 * its default config.
 */
package cn.torvomex.cache.redis;

import cn.torvomex.cache.caffeine.CaffeineLayerProcessor;
import cn.torvomex.cache.core.action.CacheLayerFactory;
import cn.torvomex.cache.core.conf.CacheLayerConfig;
import cn.torvomex.cache.core.event.CacheEventPublisherImpl;
import cn.torvomex.cache.core.model.CachePolicy;
import cn.torvomex.cache.core.sync.CacheSynchronizePublisherImpl;
import cn.torvomex.cache.penetration.caffeine.PenetrateCaffeineCache;
import cn.torvomex.cache.penetration.conf.CachePenetrationConfig;
import cn.torvomex.cache.redis.pool.RedisPool;

import java.util.concurrent.TimeUnit;

/**
 * One node as the program joins it: a pool with the areas default (db 0) and other (db 1), both
 * layers on one sync publisher, and a factory per area.
 */
class RedisStack {

    final RedisPool pool = new RedisPool();
    final CacheSynchronizePublisherImpl sync = new CacheSynchronizePublisherImpl();
    final CacheEventPublisherImpl events = new CacheEventPublisherImpl();
    final RedisLayerProcessor redis = new RedisLayerProcessor(events, sync, pool);
    final CaffeineLayerProcessor caffeine = new CaffeineLayerProcessor(events, sync);
    final PenetrateCaffeineCache penetration = new PenetrateCaffeineCache(new CachePenetrationConfig());

    RedisStack() {
        // Each area client receives redis::listen as its callback, and db 0 and db 1 are chosen by
        // the URI.
        pool.buildAreaClient("default", config("redis://127.0.0.1:6379/0"), redis::listen);
        pool.buildAreaClient("other", config("redis://127.0.0.1:6379/1"), redis::listen);
    }

    /**
     * The URIs are passed as varargs, so one area can be given several.
     */
    static CacheLayerConfig config(String... uri) {
        CacheLayerConfig config = new CacheLayerConfig();
        config.setUri(uri);
        return config;
    }

    /**
     * Passing null as type gives a simple cache. The key class is always String, and durations are
     * read in seconds.
     */
    static CachePolicy policy(Class<?> object, String type, String... layers) {
        CachePolicy policy = new CachePolicy();
        policy.setObject(object);
        policy.setKeyClass(String.class);
        policy.setType(type);
        policy.setLayer(layers);
        policy.setTimeUnit(TimeUnit.SECONDS);
        return policy;
    }

    CacheLayerFactory factory(String area, CachePolicy policy) {
        // Each call builds a new factory over the shared penetration cache, the Caffeine processor
        // and the Redis processor in that order, then registers the single policy on it.
        CacheLayerFactory factory = new CacheLayerFactory(area, penetration, caffeine, redis);
        factory.addPolicy(policy);
        return factory;
    }
}
