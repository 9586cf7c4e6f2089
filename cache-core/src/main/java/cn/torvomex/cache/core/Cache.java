package cn.torvomex.cache.core;

import cn.torvomex.cache.core.server.CacheObjectLoader;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

import reactor.core.publisher.Mono;

/**
 * cache definition
 *
 * @param <K> redis key
 * @param <V> return value
 */
public interface Cache<K, V> extends Cloneable {

    /**
     * 如果是代理对象，则返回被代理的真实对象
     *
     * @return 被代理的真实对象
     */
    default Cache<K, V> actual() {
        // By default a cache is its own real object; only a wrapping implementation has a
        // different object to return here.
        return this;
    }

    /**
     * 缓存的名称
     *
     * @return 名称
     */
    String name();

    /**
     * Get with a cache
     *
     * @param key    缓存的键
     * @param loader 读取对象的加载器
     * @return mono value with the async object
     */
    Mono<V> get(K key, CacheObjectLoader<K, V> loader);

    /**
     * Get with a cache
     *
     * @param key 缓存的键
     * @return mono value with the async object
     */
    default Mono<V> get(K key) {
        // Passes a null loader, so a miss is not filled from a data source by this call.
        return get(key, null);
    }

    /**
     * Put the value with the default expire
     *
     * @param key   缓存key
     * @param value 缓存值
     * @return mono value with the async object
     */
    default Mono<Boolean> put(K key, V value) {
        // Null duration and unit leave the expiry to the implementation's default.
        return put(key, value, null, null);
    }

    /**
     * Put the value with the default expire
     *
     * @param key      缓存key
     * @param value    缓存值
     * @param duration 超时时间
     * @param timeUnit 超时时间单位
     * @return mono value with the async object
     */
    Mono<Boolean> put(K key, V value, Long duration, TimeUnit timeUnit);

    /**
     * Delete an object for the key
     *
     * @param key 缓存key
     * @return the delete count
     */
    Mono<Long> delete(K key);

    /**
     * Delete some objects for the key collection
     *
     * @param keys keys
     * @return the delete count
     */
    Mono<Long> delete(Collection<K> keys);

}
