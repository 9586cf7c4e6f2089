/*
 * Deletes several keys with one DEL for the DELETE action and replies with the number of keys
 * removed.
 */
package cn.torvomex.cache.redis.simple;

import cn.torvomex.cache.annotation.ACTION;
import cn.torvomex.cache.core.server.CacheExchange;
import cn.torvomex.cache.redis.RedisLayerProcessor;

import io.lettuce.core.api.reactive.RedisKeyReactiveCommands;
import io.lettuce.core.api.reactive.RedisStringReactiveCommands;

import java.util.Collection;

import reactor.core.publisher.Mono;

/**
 * @description: 删除多个key，返回删除的个数
 */
public class RedisCacheDeleteAction<K, V> extends AbstractRedisCacheAction<Collection<K>, V> {

    public RedisCacheDeleteAction(RedisLayerProcessor processor, String area) {
        super(ACTION.DELETE, processor, area);
    }

    @Override
    protected Mono<Void> doCommand(RedisStringReactiveCommands<Collection<K>, V> command, CacheExchange<Collection<K>, V> exchange) {
        // The request key is the collection of keys, and the raw call lets DEL take them as
        // separate keys. The change is published even when the count is 0, and the message names
        // every requested key.
        Object[] keys = exchange.getRequest().getKey().toArray();
        Mono<Long> deleted = ((RedisKeyReactiveCommands) command).del(keys);
        return deleted
                .flatMap(count -> {
                    pub(exchange);
                    return exchange.getResponse().success(count, processor().name());
                });
    }
}
