/*
 * Checks reactively whether a field exists in a Redis hash. The hash key comes from the request
 * key and the field from the request's "hk" attachment, and the Redis boolean reply is wrapped as
 * a successful result tagged with the processor's name.
 */
package cn.torvomex.cache.redis.map;

import cn.torvomex.cache.annotation.ACTION;
import cn.torvomex.cache.core.model.CacheResult;
import cn.torvomex.cache.core.server.CacheExchange;
import cn.torvomex.cache.redis.RedisCacheLayerProcessor;

import io.lettuce.core.api.reactive.RedisHashReactiveCommands;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.publisher.Mono;

/**
 * Checks whether a field exists in a cached redis hash.
 */
public class RedisCacheMapExistAction<K, H, V> extends AbstractRedisMapCacheAction<K, H, V, Boolean> {

    private static final Logger log = LoggerFactory.getLogger(RedisCacheMapExistAction.class);

    public RedisCacheMapExistAction(RedisCacheLayerProcessor processor, String area) {
        super(ACTION.HASMAPKEY, processor, area);
    }

    @Override
    protected Mono<CacheResult<Boolean>> doCommand(RedisHashReactiveCommands<K, V> commands,
                                                   CacheExchange<K, Map<H, V>, Boolean> exchange) {
        // The field is cast to H without a check.
        H key = (H) exchange.getRequest().getAttachment("hk");
        // The map step runs only when hexists emits a value, so an empty Mono stays empty.
        return commands.hexists(exchange.getRequest().getKey(), key)
                .map(b -> CacheResult.success(this.processor().name(), b));
    }
}
