/*
 * Answers the whole list stored under the request key in this layer by delegating to the base
 * read. The list comes back as it was put, and a key with no entry fails with
 * CacheNotExistException.
 */
package cn.torvomex.cache.caffeine.list;

import cn.torvomex.cache.annotation.ACTION;
import cn.torvomex.cache.caffeine.BaseCaffeineCacheAction;
import cn.torvomex.cache.caffeine.CaffeineLayerProcessor;
import cn.torvomex.cache.core.server.CacheExchange;

import java.util.List;

import reactor.core.publisher.Mono;

/**
 * Reads the whole list under the cache key.
 */
public class CaffeineCacheListGetAction<K, V> extends BaseCaffeineCacheAction<K, List<V>> {

    public CaffeineCacheListGetAction(CaffeineLayerProcessor processor, String area) {
        super(ACTION.GETLIST, processor, area);
    }

    @Override
    protected Mono<Void> doAction(CacheExchange<K, List<V>> exchange) {
        return doGet(exchange);
    }
}
