/*
 * Handles the delete-map-key action. It requires a value exchange whose request value is a
 * collection of hash field names. HDEL removes those fields from the hash at the request key, then
 * the exchange is published and the response carries HDEL's count.
 */
package cn.torvomex.cache.redis.map;

import cn.torvomex.cache.annotation.ACTION;
import cn.torvomex.cache.core.exception.CacheExchangeException;
import cn.torvomex.cache.core.server.CacheExchange;
import cn.torvomex.cache.core.server.CacheValueExchange;
import cn.torvomex.cache.core.util.TypeUtil;
import cn.torvomex.cache.redis.RedisLayerProcessor;

import io.lettuce.core.api.reactive.RedisHashReactiveCommands;

import java.util.Collection;
import java.util.Map;

import reactor.core.publisher.Mono;

public class RedisCacheMapDelKeyAction<K,H,V> extends AbstractRedisMapCacheAction<K,H, V>  {


    public RedisCacheMapDelKeyAction(RedisLayerProcessor processor,String area) {
        super(ACTION.DELMAPKEY,processor,area);
    }

    @Override
    protected Mono<Void> doCommand(RedisHashReactiveCommands<K, V> commands, CacheExchange<K, Map<H, V>> exchange) {
        // Any other exchange type fails through response.failure before Redis is touched.
        if (!(exchange instanceof CacheValueExchange)) {
            return Mono.error(exchange.getResponse().failure(processor().name(),new CacheExchangeException(exchange.getClass())));
        }
        CacheValueExchange<K,H> valueExchange=(CacheValueExchange<K,H>)exchange;
        Collection<H> collection=(Collection<H>)valueExchange.getRequest().getValue();
        // The collection becomes an array for HDEL's varargs; the raw-type call lets field type H
        // pass where K is declared.
        H[] hks = (H[]) TypeUtil.collection2Array(collection);
        return ((RedisHashReactiveCommands) commands).hdel(exchange.getRequest().getKey(),hks).flatMap(l -> {
            pub(exchange);
            // l counts only fields that existed; deleting a and b when only a exists gives 1.
            return exchange.getResponse().success(l, processor().name());
        });
    }
}
