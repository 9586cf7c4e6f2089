package cn.torvomex.cache.caffeine.hash;

import cn.torvomex.cache.annotation.ACTION;
import cn.torvomex.cache.annotation.CacheConstant;
import cn.torvomex.cache.caffeine.BaseCaffeineCacheAction;
import cn.torvomex.cache.caffeine.CaffeineLayerProcessor;
import cn.torvomex.cache.caffeine.model.CaffeineWrapper;
import cn.torvomex.cache.core.server.CacheExchange;

import com.github.benmanes.caffeine.cache.AsyncCache;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

import reactor.core.publisher.Mono;

/**
 * Adds a hash entry to the map cached under the request key, and creates the cache entry when it
 * is absent.
 */
public class CaffeineCacheMapAddAction<K, H, V> extends BaseCaffeineCacheAction<K, Map<H, V>> {

    public CaffeineCacheMapAddAction(CaffeineLayerProcessor processor, String area) {
        super(ACTION.ADDMAPKEY, processor, area);
    }

    @Override
    protected Mono<Void> doAction(CacheExchange<K, Map<H, V>> exchange) {
        AsyncCache<K, CaffeineWrapper> cache = processor().getCache(exchange.getPolicy(), area);
        CompletableFuture<CaffeineWrapper> future = cache.getIfPresent(exchange.getRequest().getKey());
        // When nothing is cached yet, the whole request map becomes the cached value, so all of
        // its entries are stored, not only the first. A concurrent add that cached its map first
        // wins, and this one adds to that map below.
        if (null == future) {
            future = cache.asMap().putIfAbsent(exchange.getRequest().getKey(), CompletableFuture.completedFuture(new CaffeineWrapper(exchange.getRequest().getValue())));
            if (null == future) {
                return exchange.getResponse().success(CacheConstant.SUCCEED, processor().name());
            }
        }
        // Only the first entry of the request map is added to the cached map
        Map.Entry<H, V> entry = exchange.getRequest().getValue().entrySet().iterator().next();
        // If the key is already cached, an empty request map makes next() throw
        // NoSuchElementException.
        H hk = entry.getKey();
        V hv = entry.getValue();
        // The cached map is changed in place once its future completes, and nothing is put back
        // into the cache. This requires the cached map to be mutable.
        return Mono.fromFuture(future)
                .flatMap(m -> {
                    Map<H, V> map = m.value();
                    map.put(hk, hv);
                    return Mono.just(CacheConstant.SUCCEED);
                })
                .flatMap(r -> exchange.getResponse().success(r, processor().name()));

    }

}
