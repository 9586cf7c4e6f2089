/*
 * Answers the whole map stored under the request key in this layer by delegating to the base read.
 * The map comes back as it was put, and a key with no entry fails with CacheNotExistException.
 */
package cn.torvomex.cache.caffeine.hash;

import cn.torvomex.cache.annotation.ACTION;
import cn.torvomex.cache.caffeine.BaseCaffeineCacheAction;
import cn.torvomex.cache.caffeine.CaffeineLayerProcessor;
import cn.torvomex.cache.core.server.CacheExchange;

import java.util.Map;

import reactor.core.publisher.Mono;

/**
 * Reads the whole map under the cache key.
 */
public class CaffeineCacheMapGetAction<K, H, V> extends BaseCaffeineCacheAction<K, Map<H, V>> {

    public CaffeineCacheMapGetAction(CaffeineLayerProcessor processor, String area) {
        super(ACTION.GETMAP, processor, area);
    }

    @Override
    protected Mono<Void> doAction(CacheExchange<K, Map<H, V>> exchange) {
        return doGet(exchange);
    }
}
