/*
 * Removes a collection of hash keys from the map cached under the request key and answers with the
 * number actually removed. Only value exchanges are accepted; the map is fetched through fromKey
 * and edited in place, and once it ends up empty the whole key is invalidated.
 */
package cn.torvomex.cache.caffeine.hash;

import cn.torvomex.cache.annotation.ACTION;
import cn.torvomex.cache.caffeine.CaffeineLayerProcessor;
import cn.torvomex.cache.caffeine.model.CaffeineWrapper;
import cn.torvomex.cache.core.exception.CacheExchangeException;
import cn.torvomex.cache.core.server.CacheExchange;
import cn.torvomex.cache.core.server.CacheValueExchange;

import com.github.benmanes.caffeine.cache.AsyncCache;

import java.util.Collection;
import java.util.Map;

import reactor.core.publisher.Mono;

public class CaffeineCacheMapDelKeyAction<K, H, V> extends AbstractCaffeineMapCacheAction<K, H, V> {


    public CaffeineCacheMapDelKeyAction(CaffeineLayerProcessor processor, String area) {
        super(ACTION.DELMAPKEY, processor, area);
    }

    @Override
    protected Mono<Void> doAction(CacheExchange<K, Map<H, V>> exchange) {
        // Any other exchange type fails with a CacheExchangeException built from its class.
        if (!(exchange instanceof CacheValueExchange)) {
            return Mono.error(exchange.getResponse().failure(processor().name(), new CacheExchangeException(exchange.getClass())));
        }
        // The request value is read as a collection of hash keys, not as the declared map.
        Collection<H> collection = (Collection<H>) exchange.getRequest().getValue();
        return fromKey(exchange).flatMap(m -> {
            Map<H, V> map = m.value();
            long removed = 0;
            // Example: cached {a=1, b=2} and keys [a, c] remove only a, so removed is 1 and b
            // stays cached; a key listed twice is counted once.
            for (H hk : collection) {
                if (map.containsKey(hk)) {
                    map.remove(hk);
                    removed++;
                }
            }
            // An emptied map is dropped from the cache entirely
            if (map.isEmpty()) {
                AsyncCache<K, CaffeineWrapper> cache = processor().getCache(exchange.getPolicy(), area);
                cache.synchronous().invalidate(exchange.getRequest().getKey());
            }
            // The count is answered even when it is zero, which happens when none of the keys were
            // in the map.
            return exchange.getResponse().success(removed, processor().name());
        });
    }

}
