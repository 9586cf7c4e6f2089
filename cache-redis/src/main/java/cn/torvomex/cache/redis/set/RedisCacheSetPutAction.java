/*
 * Replaces the set under a key for the PUTSET action through the shared replace helper.
 */
package cn.torvomex.cache.redis.set;

import cn.torvomex.cache.annotation.ACTION;
import cn.torvomex.cache.core.server.CacheExchange;
import cn.torvomex.cache.redis.BaseRedisCacheAction;
import cn.torvomex.cache.redis.RedisLayerProcessor;

import io.lettuce.core.api.reactive.RedisSetReactiveCommands;

import java.util.Set;

import reactor.core.publisher.Mono;

/**
 * @description: 用新的集合替换key下的集合；空集合只删除key
 */
public class RedisCacheSetPutAction<K, V> extends BaseRedisCacheAction<K, Set<V>, RedisSetReactiveCommands<K, V>> {

    public RedisCacheSetPutAction(RedisLayerProcessor processor, String area) {
        super(ACTION.PUTSET, processor, area);
    }

    @Override
    protected Mono<Void> doAction(CacheExchange<K, Set<V>> exchange) {
        Set<V> values = exchange.getRequest().getValue();
        // SADD writes all members in one call after the delete. The value is a Set, so it carries
        // no duplicates, and an empty set only deletes the key.
        return replace(exchange, values.isEmpty(), () -> commands().sadd(exchange.getRequest().getKey(), (V[]) values.toArray()));
    }
}
