/*
 * Stores a set under each key and passes its whole-set get and put to the base cache with the
 * set-specific actions.
 */
package cn.torvomex.cache.core.cache;

import cn.torvomex.cache.annotation.ACTION;
import cn.torvomex.cache.annotation.CacheConstant;
import cn.torvomex.cache.core.SetCache;
import cn.torvomex.cache.core.action.CacheLayerFactory;
import cn.torvomex.cache.core.server.CacheObjectLoader;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import reactor.core.publisher.Mono;

/**
 * 集合形式的缓存
 */
public class DefaultSetCache<K, V> extends BaseDefaultCache<K, Set<V>> implements SetCache<K, V> {

    public DefaultSetCache(CacheLayerFactory factory, String[] layers, Class<?> keyClass, Class<?> target, String feature) {
        // The target class is passed both as the target and as the serialize class.
        super(factory, layers, keyClass, target, target, CacheConstant.CACHE_SET, feature);
    }

    @Override
    public String type() {
        return CacheConstant.CACHE_SET;
    }

    @Override
    public Mono<Set<V>> get(K key, CacheObjectLoader<K, Set<V>> loader) {
        // The loader supplies the set when the layers do not return one.
        return get(key, ACTION.GETSET, loader);
    }

    @Override
    public Mono<Boolean> put(K key, Set<V> value, Long duration, TimeUnit timeUnit) {
        return put(key, value, ACTION.PUTSET, duration, timeUnit);
    }
}
