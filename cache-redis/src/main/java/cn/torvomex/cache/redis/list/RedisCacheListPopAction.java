/*
 * Removes one element from a list for the POP action and announces the change to other nodes.
 */
package cn.torvomex.cache.redis.list;

import cn.torvomex.cache.annotation.ACTION;
import cn.torvomex.cache.annotation.CacheConstant;
import cn.torvomex.cache.core.server.CacheExchange;
import cn.torvomex.cache.redis.BaseRedisCacheAction;
import cn.torvomex.cache.redis.RedisLayerProcessor;

import io.lettuce.core.api.reactive.RedisListReactiveCommands;

import java.util.Collections;
import java.util.List;

import reactor.core.publisher.Mono;

/**
 * @description: 从列表的一端取出一个值，没有方向时从右侧；结果是单个值的列表
 */
public class RedisCacheListPopAction<K, V> extends BaseRedisCacheAction<K, List<V>, RedisListReactiveCommands<K, V>> {

    public RedisCacheListPopAction(RedisLayerProcessor processor, String area) {
        super(ACTION.POP, processor, area);
    }

    @Override
    protected Mono<Void> doAction(CacheExchange<K, List<V>> exchange) {
        K key = exchange.getRequest().getKey();
        // The direction comes from the exchange's extend map. If the entry is absent the pop is
        // from the right, and any value other than LIST_RIGHT, including an unknown one, pops from
        // the left.
        Object direction = exchange.getExtend().getOrDefault(CacheConstant.EXTEND_LIST_DIRECTION, CacheConstant.LIST_RIGHT);
        Mono<V> popped = CacheConstant.LIST_RIGHT.equals(direction) ? commands().rpop(key) : commands().lpop(key);
        // A missing key makes the pop empty, which becomes the not-exist error and publishes
        // nothing. Otherwise the value is returned as a one-element list so the response keeps the
        // list type.
        return popped.switchIfEmpty(notExist(exchange))
                .flatMap(v -> {
                    pub(exchange);
                    return exchange.getResponse().success(Collections.singletonList(v), processor().name());
                });
    }
}
