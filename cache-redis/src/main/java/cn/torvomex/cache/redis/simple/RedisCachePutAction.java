/*
 * Writes one value for the PUT action, applies the expiry and publishes the change.
 */
package cn.torvomex.cache.redis.simple;

import cn.torvomex.cache.annotation.ACTION;
import cn.torvomex.cache.annotation.CacheConstant;
import cn.torvomex.cache.core.server.CacheExchange;
import cn.torvomex.cache.redis.RedisLayerProcessor;
import cn.torvomex.cache.redis.model.RedisConstant;

import io.lettuce.core.api.reactive.RedisStringReactiveCommands;

import reactor.core.publisher.Mono;

/**
 * @description: 写入一个值
 */
public class RedisCachePutAction<K, V> extends AbstractRedisCacheAction<K, V> {

    public RedisCachePutAction(RedisLayerProcessor processor, String area) {
        super(ACTION.PUT, processor, area);
    }

    @Override
    protected Mono<Void> doCommand(RedisStringReactiveCommands<K, V> command, CacheExchange<K, V> exchange) {
        // SET replies with a status string, and comparing it with RedisConstant.SUCCESS gives the
        // boolean that expire passes through. The response reports SUCCEED or FAILURE from that
        // boolean, and the change is published in both cases after the expiry is set.
        return command.set(exchange.getRequest().getKey(), exchange.getRequest().getValue())
                .flatMap(r -> expire(command, exchange, RedisConstant.SUCCESS.equals(r)))
                .flatMap(r -> {
                    pub(exchange);
                    return exchange.getResponse().success(r ? CacheConstant.SUCCEED : CacheConstant.FAILURE, processor().name());
                });
    }
}
