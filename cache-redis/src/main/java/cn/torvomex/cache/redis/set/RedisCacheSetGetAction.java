/*
 * Reads a whole set for the GETSET action.
 */
package cn.torvomex.cache.redis.set;

import cn.torvomex.cache.annotation.ACTION;
import cn.torvomex.cache.core.server.CacheExchange;
import cn.torvomex.cache.redis.BaseRedisCacheAction;
import cn.torvomex.cache.redis.RedisLayerProcessor;

import io.lettuce.core.api.reactive.RedisSetReactiveCommands;

import java.util.HashSet;
import java.util.Set;

import reactor.core.publisher.Mono;

/**
 * @description: 读取整个集合，空集合即key不存在
 */
public class RedisCacheSetGetAction<K, V> extends BaseRedisCacheAction<K, Set<V>, RedisSetReactiveCommands<K, V>> {

    public RedisCacheSetGetAction(RedisLayerProcessor processor, String area) {
        super(ACTION.GETSET, processor, area);
    }

    @Override
    protected Mono<Void> doAction(CacheExchange<K, Set<V>> exchange) {
        // SMEMBERS streams the members into a HashSet. A missing key gives an empty set, which is
        // treated as not existing because Redis keeps no empty sets.
        return commands().smembers(exchange.getRequest().getKey())
                .collect(HashSet<V>::new, Set::add)
                .filter(set -> !set.isEmpty())
                .switchIfEmpty(notExist(exchange))
                .flatMap(set -> exchange.getResponse().success(set, processor().name()));
    }
}
