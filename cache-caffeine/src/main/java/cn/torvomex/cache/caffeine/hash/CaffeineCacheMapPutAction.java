/*
 * Handles PUTMAP by passing the exchange unchanged to doPut from BaseCaffeineCacheAction, so the
 * map value is written the same way as other puts of that base class, with no checks of its own.
 */
package cn.torvomex.cache.caffeine.hash;

import cn.torvomex.cache.annotation.ACTION;
import cn.torvomex.cache.caffeine.BaseCaffeineCacheAction;
import cn.torvomex.cache.caffeine.CaffeineLayerProcessor;
import cn.torvomex.cache.core.server.CacheExchange;

import java.util.Map;

import reactor.core.publisher.Mono;

public class CaffeineCacheMapPutAction<K, H, V> extends BaseCaffeineCacheAction<K, Map<H, V>> {


    public CaffeineCacheMapPutAction(CaffeineLayerProcessor processor, String area) {
        super(ACTION.PUTMAP, processor, area);
    }

    @Override
    protected Mono<Void> doAction(CacheExchange<K, Map<H, V>> exchange) {
        return doPut(exchange);
    }

}
