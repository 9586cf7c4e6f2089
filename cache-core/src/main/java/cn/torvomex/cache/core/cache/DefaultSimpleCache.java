/*
 * Plain key-value cache that adds nothing but its type name to the base cache.
 */
package cn.torvomex.cache.core.cache;

import cn.torvomex.cache.annotation.CacheConstant;
import cn.torvomex.cache.core.action.CacheLayerFactory;

/**
 * 简单的 K-V 缓存
 */
public class DefaultSimpleCache<K, V> extends BaseDefaultCache<K, V> {

    public DefaultSimpleCache(CacheLayerFactory factory, String[] layers, Class<?> keyClass, Class<?> target, Class<?> serializeClass, String feature) {
        // Unlike the collection caches, the serialize class here is given separately from the
        // target.
        super(factory, layers, keyClass, target, serializeClass, CacheConstant.CACHE_SIMPLE, feature);
    }

    @Override
    public String type() {
        return CacheConstant.CACHE_SIMPLE;
    }
}
