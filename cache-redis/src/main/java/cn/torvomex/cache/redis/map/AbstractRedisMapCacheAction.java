/*
 * Base for the hash actions. doAction passes the commands, typed as RedisHashReactiveCommands,
 * together with the exchange to doCommand, which each subclass implements. The field type H
 * differs from the key type K, so subclasses call the commands raw, and Lettuce encodes the fields
 * with the key codec.
 */
package cn.torvomex.cache.redis.map;

import cn.torvomex.cache.annotation.ACTION;
import cn.torvomex.cache.core.server.CacheExchange;
import cn.torvomex.cache.redis.BaseRedisCacheAction;
import cn.torvomex.cache.redis.RedisLayerProcessor;

import io.lettuce.core.api.reactive.RedisHashReactiveCommands;

import java.util.Map;

import reactor.core.publisher.Mono;

/**
 * @description: redis hash 动作的基类；哈希字段走key的编解码
 */
public abstract class AbstractRedisMapCacheAction<K, H, V> extends BaseRedisCacheAction<K, Map<H, V>, RedisHashReactiveCommands<K, V>> {

    AbstractRedisMapCacheAction(ACTION action, RedisLayerProcessor processor, String area) {
        super(action, processor, area);
    }

    @Override
    protected Mono<Void> doAction(CacheExchange<K, Map<H, V>> exchange) {
        return doCommand(commands(), exchange);
    }

    /**
     * 执行具体的hash命令
     *
     * @param commands redis hash 命令
     * @param exchange 缓存交换对象
     * @return result
     */
    protected abstract Mono<Void> doCommand(RedisHashReactiveCommands<K, V> commands, CacheExchange<K, Map<H, V>> exchange);
}
