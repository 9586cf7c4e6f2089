/*
 * Handles the add-map-key action. It rejects a request whose map is null or empty, writes one
 * field of the map into the hash at the request key with HSET, and runs the base class's expiry
 * step with the HSET reply. It then publishes the exchange and answers success with the
 * processor's name.
 */
package cn.torvomex.cache.redis.map;

import cn.torvomex.cache.annotation.ACTION;
import cn.torvomex.cache.annotation.CacheConstant;
import cn.torvomex.cache.core.exception.InvalidCacheValueException;
import cn.torvomex.cache.core.server.CacheExchange;
import cn.torvomex.cache.redis.RedisLayerProcessor;

import io.lettuce.core.api.reactive.RedisHashReactiveCommands;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.publisher.Mono;

public class RedisCacheMapAddAction<K, H, V> extends AbstractRedisMapCacheAction<K, H, V> {


    private final static Logger log = LoggerFactory.getLogger(RedisCacheMapAddAction.class);

    public RedisCacheMapAddAction(RedisLayerProcessor processor, String area) {
        super(ACTION.ADDMAPKEY, processor, area);
    }

    @Override
    protected Mono<Void> doCommand(RedisHashReactiveCommands<K, V> commands, CacheExchange<K, Map<H, V>> exchange) {
        // Fails before any Redis call, with an exception naming the processor and the request key.
        if (exchange.getRequest().getValue() == null || exchange.getRequest().getValue().isEmpty()) {
            return Mono.error(new InvalidCacheValueException(processor().name(), exchange.getRequest().getKey().toString()));
        }
        return doAddCommand(commands, exchange, exchange.getRequest().getValue());
    }


    private Mono<Void> doAddCommand(RedisHashReactiveCommands<K, V> commands, CacheExchange<K, Map<H, V>> exchange, Map<H, V> map) {
        // Only the first entry the map's iterator yields is written; for an unordered map which
        // entry that is depends on the map.
        Map.Entry<H, V> entry = map.entrySet().iterator().next();
        H hk = entry.getKey();
        V hv = entry.getValue();
        // 哈希字段类型与key类型不同,使用原始类型调用
        Mono<Boolean> result = ((RedisHashReactiveCommands) commands).hset(exchange.getRequest().getKey(), hk, hv);
        // The response is built only after expire's Mono emits; if that Mono completes empty, pub
        // and the success response are skipped.
        return result.flatMap(r -> expire(commands, exchange, r))
                .flatMap(r -> {
                    // Publishing happens after the field is written and before the caller gets its
                    // response.
                    pub(exchange);
                    // HSET gives false when it overwrote an existing field, which is a success too.
                    return exchange.getResponse().success(CacheConstant.SUCCEED, processor().name());
                });
    }
}
