/*
 * Cache request keyed by a collection, whose key class comes from its first element.
 */
package cn.torvomex.cache.core.model;

import java.util.Collection;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * 集合缓存请求对象
 */
@ToString
@EqualsAndHashCode(callSuper = true)
public class CacheCollectionRequest<K, V> extends CacheRequest<Collection<K>, V> {

    public CacheCollectionRequest(Collection<K> key, Class<?> methodClass) {
        super(key, methodClass);
        // An empty collection throws NoSuchElementException here; a null first element throws
        // NullPointerException.
        setKeyClass(key.iterator().next().getClass());
    }
}
