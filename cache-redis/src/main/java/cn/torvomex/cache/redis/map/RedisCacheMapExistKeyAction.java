/*
 * Checks whether a field exists in the Redis hash at the request key. It takes the field name from
 * the exchange, runs HEXISTS, and answers KEY_EXIST or KEY_MISS through the response, tagged with
 * the processor name.
 */
package cn.torvomex.cache.redis.map;

import cn.torvomex.cache.annotation.ACTION;
import cn.torvomex.cache.annotation.CacheConstant;
import cn.torvomex.cache.core.server.CacheExchange;
import cn.torvomex.cache.core.server.CacheValueExchange;
import cn.torvomex.cache.redis.RedisLayerProcessor;

import io.lettuce.core.api.reactive.RedisHashReactiveCommands;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.publisher.Mono;

public class RedisCacheMapExistKeyAction<K,H,V> extends AbstractRedisMapCacheAction<K,H,V> {

    private final static Logger log = LoggerFactory.getLogger(RedisCacheMapExistKeyAction.class);

    public RedisCacheMapExistKeyAction(RedisLayerProcessor processor, String area) {
        super(ACTION.HASMAPKEY,processor, area);
    }

    @Override
    protected Mono<Void> doCommand(RedisHashReactiveCommands<K,V> commands, CacheExchange<K, Map<H, V>> exchange) {
        H key;
        // The field name is the request value for a CacheValueExchange. Otherwise it is the extend
        // entry "hk".
        if (exchange instanceof CacheValueExchange){
            key=(H)(exchange.getRequest().getValue());
        }else {
            key = (H)exchange.getExtend().get(CacheConstant.EXTEND_HASH_HK);
        }
        // The raw type lets an H field go through commands typed on K. For that reason the reply
        // comes back untyped and is cast to Boolean before the exist-or-miss choice.
        return ((RedisHashReactiveCommands) commands).hexists(exchange.getRequest().getKey(), key)
                .flatMap(b -> exchange.getResponse().success(((Boolean) b) ? CacheConstant.KEY_EXIST : CacheConstant.KEY_MISS, processor().name()));
    }
}
