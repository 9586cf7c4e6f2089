/*
 * Stores the request's whole set under its key through the base write. The write wraps the set
 * with the put's duration, else the policy's duration for this layer, else no expiry, then answers
 * success.
 */
package cn.torvomex.cache.caffeine.set;

import cn.torvomex.cache.annotation.ACTION;
import cn.torvomex.cache.caffeine.BaseCaffeineCacheAction;
import cn.torvomex.cache.caffeine.CaffeineLayerProcessor;
import cn.torvomex.cache.core.server.CacheExchange;

import java.util.Set;

import reactor.core.publisher.Mono;

/**
 * Stores the whole set under the cache key.
 */
public class CaffeineCacheSetPutAction<K, V> extends BaseCaffeineCacheAction<K, Set<V>> {

    public CaffeineCacheSetPutAction(CaffeineLayerProcessor processor, String area) {
        super(ACTION.PUTSET, processor, area);
    }

    @Override
    protected Mono<Void> doAction(CacheExchange<K, Set<V>> exchange) {
        return doPut(exchange);
    }
}
