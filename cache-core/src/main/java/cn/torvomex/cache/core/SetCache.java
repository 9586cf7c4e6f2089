package cn.torvomex.cache.core;

import java.util.Set;

/**
 * set形式的缓存
 *
 * @param <K> key
 * @param <V> return value class
 */
public interface SetCache<K, V> extends Cache<K, Set<V>> {
}
