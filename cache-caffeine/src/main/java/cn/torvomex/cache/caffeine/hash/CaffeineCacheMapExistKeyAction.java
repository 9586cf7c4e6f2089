/*
 * Tells whether one hash key is present in the map cached under the request key, answering
 * KEY_EXIST or KEY_MISS. The hash key is a single value here, unlike the collections the delete
 * and get-keys actions read, and the cached map is only read, never changed.
 */
package cn.torvomex.cache.caffeine.hash;

import cn.torvomex.cache.annotation.ACTION;
import cn.torvomex.cache.annotation.CacheConstant;
import cn.torvomex.cache.caffeine.CaffeineLayerProcessor;
import cn.torvomex.cache.core.server.CacheExchange;
import cn.torvomex.cache.core.server.CacheValueExchange;

import java.util.Map;

import reactor.core.publisher.Mono;

public class CaffeineCacheMapExistKeyAction<K, H, V> extends AbstractCaffeineMapCacheAction<K, H, V> {


    public CaffeineCacheMapExistKeyAction(CaffeineLayerProcessor processor, String area) {
        super(ACTION.HASMAPKEY, processor, area);
    }

    @Override
    protected Mono<Void> doAction(CacheExchange<K, Map<H, V>> exchange) {
        // The hash key comes from the request value or, failing that, from the "hk" extension
        H key;
        if (exchange instanceof CacheValueExchange) {
            key = (H) exchange.getRequest().getValue();
        } else {
            key = (H) exchange.getExtend().get(CacheConstant.EXTEND_HASH_HK);
        }
        return fromKey(exchange).flatMap(m -> {
            Map<H, V> map = m.value();
            // containsKey is used rather than a value check, so a key stored with a null value
            // still counts as present where the map allows nulls.
            return exchange.getResponse().success(map.containsKey(key) ? CacheConstant.KEY_EXIST : CacheConstant.KEY_MISS, processor().name());
        });
    }

}
