/*
 * Answers the whole set stored under the request key in this layer by delegating to the base read.
 * The set comes back as it was put, and a key with no entry fails with CacheNotExistException.
 */
package cn.torvomex.cache.caffeine.set;

import cn.torvomex.cache.annotation.ACTION;
import cn.torvomex.cache.caffeine.BaseCaffeineCacheAction;
import cn.torvomex.cache.caffeine.CaffeineLayerProcessor;
import cn.torvomex.cache.core.server.CacheExchange;

import java.util.Set;

import reactor.core.publisher.Mono;

/**
 * Reads the whole set under the cache key.
 */
public class CaffeineCacheSetGetAction<K, V> extends BaseCaffeineCacheAction<K, Set<V>> {

    public CaffeineCacheSetGetAction(CaffeineLayerProcessor processor, String area) {
        super(ACTION.GETSET, processor, area);
    }

    @Override
    protected Mono<Void> doAction(CacheExchange<K, Set<V>> exchange) {
        return doGet(exchange);
    }
}
