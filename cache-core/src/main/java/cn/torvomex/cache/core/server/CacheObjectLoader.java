/*
 * Single-method callback that produces a value for a cache key.
 */
package cn.torvomex.cache.core.server;

@FunctionalInterface
public interface CacheObjectLoader<K, V> {
    /**
     * 根据cache key加载数据
     */
    V load(K key);
}
