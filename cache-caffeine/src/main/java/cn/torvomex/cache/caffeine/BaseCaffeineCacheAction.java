package cn.torvomex.cache.caffeine;

import cn.torvomex.cache.annotation.ACTION;
import cn.torvomex.cache.annotation.CacheConstant;
import cn.torvomex.cache.caffeine.model.CaffeineWrapper;
import cn.torvomex.cache.core.action.AbstractCacheAction;
import cn.torvomex.cache.core.exception.CacheNotExistException;
import cn.torvomex.cache.core.model.Duration;
import cn.torvomex.cache.core.server.CacheExchange;

import com.github.benmanes.caffeine.cache.AsyncCache;

import java.util.concurrent.CompletableFuture;

import reactor.core.publisher.Mono;

/**
 * Base of the caffeine actions: reads and writes the wrapped value of one key in the area's cache.
 */
public abstract class BaseCaffeineCacheAction<K, V> extends AbstractCacheAction<K, V, CaffeineLayerProcessor> {

    protected BaseCaffeineCacheAction(ACTION action, CaffeineLayerProcessor processor, String area) {
        super(action, processor, area);
    }

    /**
     * Reads the wrapper of the request key; a missing key fails with CacheNotExistException.
     */
    protected Mono<CaffeineWrapper> fromKey(CacheExchange<K, V> exchange) {
        AsyncCache<K, CaffeineWrapper> cache = processor().getCache(exchange.getPolicy(), area);
        K key = exchange.getRequest().getKey();
        CompletableFuture<CaffeineWrapper> future = cache.getIfPresent(key);
        if (null == future) {
            return Mono.error(new CacheNotExistException(processor().name(), key));
        }
        return Mono.fromFuture(future);
    }

    /**
     * Answers the cached value of the request key.
     */
    protected Mono<Void> doGet(CacheExchange<K, V> exchange) {
        return fromKey(exchange).flatMap(w -> exchange.getResponse().success(w.value(), processor().name()));
    }

    /**
     * Stores the request value for the duration given to put, else for this layer's duration of
     * the policy, else for ever.
     */
    protected Mono<Void> doPut(CacheExchange<K, V> exchange) {
        CaffeineWrapper wrapper = new CaffeineWrapper(exchange.getRequest().getValue());
        Duration expiry = expiry(exchange);
        if (null != expiry) {
            wrapper.setDuration(expiry.getDuration());
            wrapper.setTimeUnit(expiry.getUnit());
        }
        AsyncCache<K, CaffeineWrapper> cache = processor().getCache(exchange.getPolicy(), area);
        cache.put(exchange.getRequest().getKey(), CompletableFuture.completedFuture(wrapper));
        return exchange.getResponse().success(CacheConstant.SUCCEED, processor().name());
    }

    /**
     * The list direction of the request, left when none is given.
     */
    protected String checkDirection(CacheExchange<K, V> exchange) {
        Object direction = exchange.getExtend().getOrDefault(CacheConstant.EXTEND_LIST_DIRECTION, CacheConstant.LIST_LEFT);
        return CacheConstant.LIST_RIGHT.equals(direction) ? CacheConstant.LIST_RIGHT : CacheConstant.LIST_LEFT;
    }
}
