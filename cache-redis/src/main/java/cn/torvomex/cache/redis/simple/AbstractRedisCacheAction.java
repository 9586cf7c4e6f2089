/*
 * Forms the base for cache actions that run Redis string commands reactively. doAction takes the
 * command set from the inherited commands() method and passes it, with the exchange, to the
 * subclass's doCommand, whose Mono is returned unchanged. The action, processor and area go
 * straight to the base class.
 */
package cn.torvomex.cache.redis.simple;

import cn.torvomex.cache.annotation.ACTION;
import cn.torvomex.cache.core.server.CacheExchange;
import cn.torvomex.cache.redis.BaseRedisCacheAction;
import cn.torvomex.cache.redis.RedisLayerProcessor;

import io.lettuce.core.api.reactive.RedisStringReactiveCommands;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.publisher.Mono;

/**
 * @description: Redis缓存操作
 */
public abstract class AbstractRedisCacheAction<K, V> extends BaseRedisCacheAction<K, V, RedisStringReactiveCommands<K, V>> {

    private static final Logger log = LoggerFactory.getLogger(AbstractRedisCacheAction.class);


    /**
     * Package-private, so only subclasses in this package can create actions.
     */
    AbstractRedisCacheAction(final ACTION action, final RedisLayerProcessor processor, final String area) {
        super(action, processor, area);
    }

    /**
     * commands() is called again on every doAction, so each call works with whatever command set
     * the base class gives at that moment.
     */
    public Mono<Void> doAction(CacheExchange<K, V> exchange) {
        return doCommand(commands(), exchange);
    }

    /**
     * 执行具体的缓存命令
     *
     * @param command  redis字符串命令
     * @param exchange 缓存交换对象
     * @return 具体的缓存操作
     */
    protected abstract Mono<Void> doCommand(RedisStringReactiveCommands<K, V> command, CacheExchange<K, V> exchange);


}
