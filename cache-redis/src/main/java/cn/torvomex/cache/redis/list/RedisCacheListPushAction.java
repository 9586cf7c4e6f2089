/*
 * Adds a batch of values to an existing list for the PUSH action. RPUSHX and LPUSHX add nothing
 * when the key is missing, and that result is turned into the not-exist error.
 */
package cn.torvomex.cache.redis.list;

import cn.torvomex.cache.annotation.ACTION;
import cn.torvomex.cache.annotation.CacheConstant;
import cn.torvomex.cache.core.server.CacheExchange;
import cn.torvomex.cache.redis.BaseRedisCacheAction;
import cn.torvomex.cache.redis.RedisLayerProcessor;

import io.lettuce.core.api.reactive.RedisListReactiveCommands;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import reactor.core.publisher.Mono;

/**
 * @description: 推入已存在的列表：right 按请求的顺序追加到尾部，其他方向把整批按请求的顺序放到头部
 */
public class RedisCacheListPushAction<K, V> extends BaseRedisCacheAction<K, List<V>, RedisListReactiveCommands<K, V>> {

    public RedisCacheListPushAction(RedisLayerProcessor processor, String area) {
        super(ACTION.PUSH, processor, area);
    }

    @Override
    protected Mono<Void> doAction(CacheExchange<K, List<V>> exchange) {
        K key = exchange.getRequest().getKey();
        // A copy, so the reversal below does not reorder the request's list.
        List<V> values = new ArrayList<>(exchange.getRequest().getValue());
        Mono<Long> pushed;
        // Unlike pop, an absent direction takes the left path here; only an explicit LIST_RIGHT
        // appends at the tail.
        if (CacheConstant.LIST_RIGHT.equals(exchange.getExtend().get(CacheConstant.EXTEND_LIST_DIRECTION))) {
            pushed = commands().rpushx(key, (V[]) values.toArray());
        } else {
            // LPUSH puts each value in front of the one before, so the batch goes in reversed
            Collections.reverse(values);
            // Example: [a, b, c] is reversed to [c, b, a], and LPUSHX then leaves the list
            // starting with a, b, c.
            pushed = commands().lpushx(key, (V[]) values.toArray());
        }
        // Both commands return the list length after the push. 0 means the key did not exist,
        // since an existing list is never empty, so it becomes the not-exist error and nothing is
        // published.
        return pushed.filter(size -> size > 0)
                .switchIfEmpty(notExist(exchange))
                .flatMap(size -> {
                    pub(exchange);
                    return exchange.getResponse().success(CacheConstant.SUCCEED, processor().name());
                });
    }
}
