/*
 * Reads a whole hash for the GETMAP action.
 */
package cn.torvomex.cache.redis.map;

import cn.torvomex.cache.annotation.ACTION;
import cn.torvomex.cache.core.server.CacheExchange;
import cn.torvomex.cache.redis.RedisLayerProcessor;

import io.lettuce.core.KeyValue;
import io.lettuce.core.api.reactive.RedisHashReactiveCommands;

import java.util.HashMap;
import java.util.Map;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * @description: 读取整个hash，空hash即key不存在
 */
public class RedisCacheMapGetAction<K, H, V> extends AbstractRedisMapCacheAction<K, H, V> {

    public RedisCacheMapGetAction(RedisLayerProcessor processor, String area) {
        super(ACTION.GETMAP, processor, area);
    }

    @Override
    protected Mono<Void> doCommand(RedisHashReactiveCommands<K, V> commands, CacheExchange<K, Map<H, V>> exchange) {
        // HGETALL emits one KeyValue per field. The raw call lets the fields come back as H,
        // although the codec decodes them with the policy's key class.
        Flux<KeyValue<H, V>> entries = ((RedisHashReactiveCommands) commands).hgetall(exchange.getRequest().getKey());
        // The entries are gathered into a HashMap. An empty map means the key is missing, since
        // Redis keeps no empty hashes, and it becomes the not-exist error.
        return entries.collect(HashMap<H, V>::new, (map, kv) -> map.put(kv.getKey(), kv.getValue()))
                .filter(map -> !map.isEmpty())
                .switchIfEmpty(notExist(exchange))
                .flatMap(map -> exchange.getResponse().success(map, processor().name()));
    }
}
