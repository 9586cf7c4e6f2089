/*
 * Returns as a list the values stored under several hash keys of the map cached under the request
 * key. The hash keys come only from the EXTEND_HASH_HK extension, read as a collection, and the
 * cached map is only read.
 */
package cn.torvomex.cache.caffeine.hash;

import cn.torvomex.cache.annotation.ACTION;
import cn.torvomex.cache.annotation.CacheConstant;
import cn.torvomex.cache.caffeine.CaffeineLayerProcessor;
import cn.torvomex.cache.core.server.CacheExchange;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import reactor.core.publisher.Mono;

public class CaffeineCacheMapGetKeyAction<K, H, V> extends AbstractCaffeineMapCacheAction<K, H, V> {


    public CaffeineCacheMapGetKeyAction(CaffeineLayerProcessor processor, String area) {
        super(ACTION.GETMAPKEY, processor, area);
    }

    @Override
    protected Mono<Void> doAction(CacheExchange<K, Map<H, V>> exchange) {
        Collection<H> collection = (Collection<H>) exchange.getExtend().get(CacheConstant.EXTEND_HASH_HK);
        return fromKey(exchange).flatMap(m -> {
            Map<H, V> map = m.value();
            // Sized to the requested keys, but missing ones are skipped, so the list can be
            // shorter and loses alignment: keys [a, x, b] against {a=1, b=2} give [1, 2].
            List<V> value = new ArrayList<>(collection.size());
            for (H hk : collection) {
                if (map.containsKey(hk)) {
                    value.add(map.get(hk));
                }
            }
            return exchange.getResponse().success(value, processor().name());
        });
    }

}
