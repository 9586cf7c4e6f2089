/*
 * Stores a single value under the request key through the base write. The write applies the put's
 * duration, else the policy's duration for this layer, else no expiry, and answers success.
 */
package cn.torvomex.cache.caffeine.simple;

import cn.torvomex.cache.annotation.ACTION;
import cn.torvomex.cache.caffeine.BaseCaffeineCacheAction;
import cn.torvomex.cache.caffeine.CaffeineLayerProcessor;
import cn.torvomex.cache.core.server.CacheExchange;

import reactor.core.publisher.Mono;

/**
 * Stores one value under the cache key.
 */
public class CaffeineCachePutAction<K, V> extends BaseCaffeineCacheAction<K, V> {

    public CaffeineCachePutAction(CaffeineLayerProcessor processor, String area) {
        super(ACTION.PUT, processor, area);
    }

    @Override
    protected Mono<Void> doAction(CacheExchange<K, V> exchange) {
        return doPut(exchange);
    }
}
