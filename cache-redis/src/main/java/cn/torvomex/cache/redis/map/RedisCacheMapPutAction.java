/*
 * Replaces the hash under a key for the PUTMAP action through replace. The old key is deleted,
 * HSET writes every entry of the map in one call and the expiry is then applied.
 */
package cn.torvomex.cache.redis.map;

import cn.torvomex.cache.annotation.ACTION;
import cn.torvomex.cache.core.server.CacheExchange;
import cn.torvomex.cache.redis.RedisLayerProcessor;

import io.lettuce.core.api.reactive.RedisHashReactiveCommands;

import java.util.Map;

import reactor.core.publisher.Mono;

/**
 * @description: 用新的map替换key下的hash；空map只删除key
 */
public class RedisCacheMapPutAction<K, H, V> extends AbstractRedisMapCacheAction<K, H, V> {

    public RedisCacheMapPutAction(RedisLayerProcessor processor, String area) {
        super(ACTION.PUTMAP, processor, area);
    }

    @Override
    protected Mono<Void> doCommand(RedisHashReactiveCommands<K, V> commands, CacheExchange<K, Map<H, V>> exchange) {
        // An empty map skips HSET, so the key is left deleted.
        Map<H, V> map = exchange.getRequest().getValue();
        // 哈希字段类型与key类型不同,使用原始类型调用
        return replace(exchange, map.isEmpty(), () -> ((RedisHashReactiveCommands) commands).hset(exchange.getRequest().getKey(), map));
    }
}
