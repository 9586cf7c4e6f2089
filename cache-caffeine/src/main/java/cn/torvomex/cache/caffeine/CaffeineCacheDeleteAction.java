/*
 * Removes every key of the request's collection from this layer's cache for the area and answers
 * how many of those keys held an entry, so a repeated key counts once.
 */
package cn.torvomex.cache.caffeine;

import cn.torvomex.cache.annotation.ACTION;
import cn.torvomex.cache.caffeine.model.CaffeineWrapper;
import cn.torvomex.cache.core.server.CacheExchange;

import com.github.benmanes.caffeine.cache.AsyncCache;

import java.util.Collection;

import reactor.core.publisher.Mono;

/**
 * Removes the request keys and answers how many of them were cached.
 */
public class CaffeineCacheDeleteAction<K, V> extends BaseCaffeineCacheAction<Collection<K>, V> {

    public CaffeineCacheDeleteAction(CaffeineLayerProcessor processor, String area) {
        super(ACTION.DELETE, processor, area);
    }

    @Override
    protected Mono<Void> doAction(CacheExchange<Collection<K>, V> exchange) {
        AsyncCache<K, CaffeineWrapper> cache = processor().getCache(exchange.getPolicy(), area);
        long removed = 0;
        for (K key : exchange.getRequest().getKey()) {
            // Removing through the asMap view returns the previous future, so a non-null result
            // means the key was cached. For example, deleting k, k2 and k3 after k is already gone
            // answers 1.
            if (null != cache.asMap().remove(key)) {
                removed++;
            }
        }
        return exchange.getResponse().success(removed, processor().name());
    }
}
