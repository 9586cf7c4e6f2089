/*
 * Reads a whole Redis list for the GETLIST action.
 */
package cn.torvomex.cache.redis.list;

import cn.torvomex.cache.annotation.ACTION;
import cn.torvomex.cache.annotation.CacheConstant;
import cn.torvomex.cache.core.server.CacheExchange;
import cn.torvomex.cache.redis.BaseRedisCacheAction;
import cn.torvomex.cache.redis.RedisLayerProcessor;

import io.lettuce.core.api.reactive.RedisListReactiveCommands;

import java.util.List;

import reactor.core.publisher.Mono;

/**
 * @description: 读取整个列表，空列表即key不存在
 */
public class RedisCacheListGetAction<K, V> extends BaseRedisCacheAction<K, List<V>, RedisListReactiveCommands<K, V>> {

    public RedisCacheListGetAction(RedisLayerProcessor processor, String area) {
        super(ACTION.GETLIST, processor, area);
    }

    @Override
    protected Mono<Void> doAction(CacheExchange<K, List<V>> exchange) {
        // LRANGE reads from the start position to the stop position defined in CacheConstant.
        // Redis keeps no empty lists, so an empty result means the key is missing and is turned
        // into the not-exist error.
        return commands().lrange(exchange.getRequest().getKey(), CacheConstant.POS_START, CacheConstant.POS_STOP)
                .collectList()
                .filter(list -> !list.isEmpty())
                .switchIfEmpty(notExist(exchange))
                .flatMap(list -> exchange.getResponse().success(list, processor().name()));
    }
}
