/*
 * Stores the request's whole list under its key through the base write. The write wraps the list
 * with the put's duration, else the policy's duration for this layer, else no expiry, then answers
 * success.
 */
package cn.torvomex.cache.caffeine.list;

import cn.torvomex.cache.annotation.ACTION;
import cn.torvomex.cache.caffeine.BaseCaffeineCacheAction;
import cn.torvomex.cache.caffeine.CaffeineLayerProcessor;
import cn.torvomex.cache.core.server.CacheExchange;

import java.util.List;

import reactor.core.publisher.Mono;

/**
 * Stores the whole list under the cache key.
 */
public class CaffeineCacheListPutAction<K, V> extends BaseCaffeineCacheAction<K, List<V>> {

    public CaffeineCacheListPutAction(CaffeineLayerProcessor processor, String area) {
        super(ACTION.PUTLIST, processor, area);
    }

    @Override
    protected Mono<Void> doAction(CacheExchange<K, List<V>> exchange) {
        return doPut(exchange);
    }
}
