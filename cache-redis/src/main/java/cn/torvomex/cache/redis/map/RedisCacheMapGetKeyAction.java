/*
 * Reads selected fields of a hash for the GETMAPKEY action; the field names come from the
 * exchange's extend map under EXTEND_HASH_HK.
 */
package cn.torvomex.cache.redis.map;

import cn.torvomex.cache.annotation.ACTION;
import cn.torvomex.cache.annotation.CacheConstant;
import cn.torvomex.cache.core.server.CacheExchange;
import cn.torvomex.cache.redis.RedisLayerProcessor;

import io.lettuce.core.KeyValue;
import io.lettuce.core.Value;
import io.lettuce.core.api.reactive.RedisHashReactiveCommands;

import java.util.Collection;
import java.util.Map;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * @description: 读取hash中多个字段的值，只返回存在的字段
 */
public class RedisCacheMapGetKeyAction<K, H, V> extends AbstractRedisMapCacheAction<K, H, V> {

    public RedisCacheMapGetKeyAction(RedisLayerProcessor processor, String area) {
        super(ACTION.GETMAPKEY, processor, area);
    }

    @Override
    protected Mono<Void> doCommand(RedisHashReactiveCommands<K, V> commands, CacheExchange<K, Map<H, V>> exchange) {
        Collection<H> fields = (Collection<H>) exchange.getExtend().get(CacheConstant.EXTEND_HASH_HK);
        Flux<KeyValue<H, V>> values = ((RedisHashReactiveCommands) commands).hmget(exchange.getRequest().getKey(), fields.toArray());
        // HMGET returns one entry per requested field, with no value for absent fields. Those
        // entries are dropped and only the values are kept, so the reply is a list that may be
        // empty and is never the not-exist error. Example: for fields [a, b, c] where only b is
        // stored, the reply is [value of b].
        return values.filter(Value::hasValue)
                .map(Value::getValue)
                .collectList()
                .flatMap(list -> exchange.getResponse().success(list, processor().name()));
    }
}
