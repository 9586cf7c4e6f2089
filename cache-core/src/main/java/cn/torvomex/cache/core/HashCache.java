package cn.torvomex.cache.core;

import java.util.Collection;
import java.util.Map;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * hash类型的缓存
 * 增加了hash类型的操作
 *
 * @param <K> key
 * @param <H> hash key
 * @param <V> return value
 */
public interface HashCache<K, H, V> extends Cache<K, Map<H, V>> {

    /**
     * 判断字段是否存在
     *
     * @param key  key
     * @param hKey hash key
     * @return result
     */
    Mono<Boolean> exist(K key, H hKey);

    /**
     * 删除一个缓存MAP中的多个字段
     *
     * @param key   key
     * @param hKeys keys
     * @return delete sum
     */
    Mono<Long> remove(K key, Collection<H> hKeys);

    /**
     * 删除一个缓存MAP中的一个字段
     *
     * @param key  key
     * @param hKey key
     * @return delete sum
     */
    Mono<Long> remove(K key, H hKey);

    /**
     * 读取一个KEY下多个字段的值
     *
     * @param key   key
     * @param hKeys keys
     * @return values
     */
    Flux<V> get(K key, Collection<H> hKeys);

    /**
     * 读取一个KEY下的一个字段值
     *
     * @param key  key
     * @param hkey hash key
     * @return value
     */
    Mono<V> get(K key, H hkey);

    /**
     * 依据给定的键值增加缓存数据
     *
     * @param key  key
     * @param hkey hash key
     * @param data data
     * @return result with true or false
     */
    Mono<Boolean> add(K key, H hkey, V data);

}
