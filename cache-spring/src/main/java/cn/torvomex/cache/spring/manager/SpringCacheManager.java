/*
 * Keeps caches by name and place holders by layer and area in two concurrent maps. getOrCreate
 * builds a cache once per policy name, registering the policy in the factory first, and later
 * calls with that name get the same instance.
 */
package cn.torvomex.cache.spring.manager;

import cn.torvomex.cache.annotation.CacheConstant;
import cn.torvomex.cache.core.Cache;
import cn.torvomex.cache.core.PlaceHolder;
import cn.torvomex.cache.core.action.CacheLayerFactory;
import cn.torvomex.cache.core.cache.DefaultHashCache;
import cn.torvomex.cache.core.cache.DefaultListCache;
import cn.torvomex.cache.core.cache.DefaultSetCache;
import cn.torvomex.cache.core.cache.DefaultSimpleCache;
import cn.torvomex.cache.core.model.CachePolicy;
import cn.torvomex.cache.spring.CacheManager;

import java.util.concurrent.ConcurrentHashMap;

public class SpringCacheManager implements CacheManager {

    private final ConcurrentHashMap<String, Cache<?, ?>> caches = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, PlaceHolder> holders = new ConcurrentHashMap<>(1);

    @SuppressWarnings("unchecked")
    @Override
    public <K, V> Cache<K, V> getCache(String name) {
        // Returns null for an unknown name; the cast is unchecked, so wrong K or V types show up
        // only when the cache is used.
        return (Cache<K, V>) caches.get(name);
    }

    @Override
    public void addCache(Cache<?, ?> cache) {
        // A cache with a name already present replaces the old one.
        caches.put(cache.name(), cache);
    }

    @Override
    public PlaceHolder loadHolder(CacheLayerFactory factory, String layer, String area) {
        // One holder per "layer-area" key, e.g. layer "L1" and area "order" share "L1-order"; the
        // factory builds it only on first request.
        return holders.computeIfAbsent(
                layer + "-" + area, k -> factory.buildHolder(layer, area)
        );
    }

    @SuppressWarnings("unchecked")
    @Override
    public Cache<?, ?> getOrCreate(CacheLayerFactory factory, CachePolicy policy, Class<?> key, Class<?> object) {
        // Keyed by policy name, so a second call with the same name returns the first cache and
        // ignores its factory and classes.
        return caches.computeIfAbsent(policy.name(), k -> {
            // The cache finds its policy in the factory by name.
            factory.addPolicy(policy);
            // Any type other than list, set or map falls through to the simple cache, the only one
            // that takes the object class.
            if (CacheConstant.CACHE_LIST.equals(policy.getType())) {
                return new DefaultListCache<>(factory, policy.getLayer(), key, policy.getObject(), policy.getFeature());
            } else if (CacheConstant.CACHE_SET.equals(policy.getType())) {
                return new DefaultSetCache<>(factory, policy.getLayer(), key, policy.getObject(), policy.getFeature());
            } else if (CacheConstant.CACHE_MAP.equals(policy.getType())) {
                return new DefaultHashCache<>(factory, policy.getLayer(), key, policy.getObject(), policy.getFeature());
            } else {
                return new DefaultSimpleCache<>(factory, policy.getLayer(), key, policy.getObject(), object, policy.getFeature());
            }
        });
    }
}
