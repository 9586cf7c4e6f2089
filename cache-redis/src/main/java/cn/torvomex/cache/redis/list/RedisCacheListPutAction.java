/*
 * Replaces the list under a key for the PUTLIST action through the shared replace helper.
 */
package cn.torvomex.cache.redis.list;

import cn.torvomex.cache.annotation.ACTION;
import cn.torvomex.cache.core.server.CacheExchange;
import cn.torvomex.cache.redis.BaseRedisCacheAction;
import cn.torvomex.cache.redis.RedisLayerProcessor;

import io.lettuce.core.api.reactive.RedisListReactiveCommands;

import java.util.List;

import reactor.core.publisher.Mono;

/**
 * @description: 用新的列表替换key下的列表；redis不存空列表，空列表只删除key
 */
public class RedisCacheListPutAction<K, V> extends BaseRedisCacheAction<K, List<V>, RedisListReactiveCommands<K, V>> {

    public RedisCacheListPutAction(RedisLayerProcessor processor, String area) {
        super(ACTION.PUTLIST, processor, area);
    }

    @Override
    protected Mono<Void> doAction(CacheExchange<K, List<V>> exchange) {
        List<V> values = exchange.getRequest().getValue();
        // RPUSH keeps the request's order in the new list. It runs only for a non-empty list and
        // only after the old key is deleted, so none of the previous elements remain.
        return replace(exchange, values.isEmpty(), () -> commands().rpush(exchange.getRequest().getKey(), (V[]) values.toArray()));
    }
}
