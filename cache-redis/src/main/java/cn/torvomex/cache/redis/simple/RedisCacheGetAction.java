/*
 * Reads one value for the GET action.
 */
package cn.torvomex.cache.redis.simple;

import cn.torvomex.cache.annotation.ACTION;
import cn.torvomex.cache.core.server.CacheExchange;
import cn.torvomex.cache.redis.RedisLayerProcessor;

import io.lettuce.core.api.reactive.RedisStringReactiveCommands;

import reactor.core.publisher.Mono;

/**
 * @description: 读取一个值
 */
public class RedisCacheGetAction<K, V> extends AbstractRedisCacheAction<K, V> {

    public RedisCacheGetAction(RedisLayerProcessor processor, String area) {
        super(ACTION.GET, processor, area);
    }

    @Override
    protected Mono<Void> doCommand(RedisStringReactiveCommands<K, V> command, CacheExchange<K, V> exchange) {
        // For a missing key GET completes empty, and switchIfEmpty turns that into the not-exist
        // error; a hit goes to the response with this layer's name.
        return command.get(exchange.getRequest().getKey())
                .switchIfEmpty(notExist(exchange))
                .flatMap(v -> exchange.getResponse().success(v, processor().name()));
    }
}
