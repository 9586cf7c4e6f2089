/*
 * Stores a list under each key and adds push and pop at either end. Push and pop go through the
 * base cache's put and get with PUSH or POP. The end to use is sent in an extend map under
 * EXTEND_LIST_DIRECTION. Whole-list get and put use the list-specific actions.
 */
package cn.torvomex.cache.core.cache;

import cn.torvomex.cache.annotation.ACTION;
import cn.torvomex.cache.annotation.CacheConstant;
import cn.torvomex.cache.core.ListCache;
import cn.torvomex.cache.core.action.CacheLayerFactory;
import cn.torvomex.cache.core.server.CacheObjectLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import reactor.core.publisher.Mono;

/**
 * 列表形式的缓存
 */
public class DefaultListCache<K, V> extends BaseDefaultCache<K, List<V>> implements ListCache<K, V> {

    public DefaultListCache(CacheLayerFactory factory, String[] layers, Class<?> keyClass, Class<?> target, String feature) {
        // The target class is passed both as the target and as the serialize class.
        super(factory, layers, keyClass, target, target, CacheConstant.CACHE_LIST, feature);
    }

    @Override
    public String type() {
        return CacheConstant.CACHE_LIST;
    }

    @Override
    public Mono<List<V>> get(K key, CacheObjectLoader<K, List<V>> loader) {
        return get(key, ACTION.GETLIST, loader);
    }

    @Override
    public Mono<Boolean> put(K key, List<V> value, Long duration, TimeUnit timeUnit) {
        return put(key, value, ACTION.PUTLIST, duration, timeUnit);
    }

    @Override
    public Mono<V> rpop(K key) {
        return pop(key, CacheConstant.LIST_RIGHT);
    }

    @Override
    public Mono<V> lpop(K key) {
        return pop(key, CacheConstant.LIST_LEFT);
    }

    @Override
    public Mono<Boolean> lpush(K key, List<V> values) {
        // 逐个推入左侧的效果：整批倒序后放到表头
        List<V> reversed = new ArrayList<>(values);
        // For values [a, b, c] the batch is pushed as [c, b, a], so the list then starts c, b, a,
        // as after pushing a, then b, then c.
        Collections.reverse(reversed);
        return push(key, reversed, CacheConstant.LIST_LEFT);
    }

    @Override
    public Mono<Boolean> lpush(K key, V value) {
        return push(key, Collections.singletonList(value), CacheConstant.LIST_LEFT);
    }

    @Override
    public Mono<Boolean> rpush(K key, List<V> values) {
        return push(key, values, CacheConstant.LIST_RIGHT);
    }

    @Override
    public Mono<Boolean> rpush(K key, V value) {
        return push(key, Collections.singletonList(value), CacheConstant.LIST_RIGHT);
    }

    private Mono<V> pop(K key, String direction) {
        // A pop returns a list from the layers; only its first element is given back.
        return get(key, ACTION.POP, direction(direction), null).map(list -> list.get(0));
    }

    private Mono<Boolean> push(K key, List<V> values, String direction) {
        // Writes go to this cache's policy layers with no duration or time unit.
        return put(key, values, direction(direction), ACTION.PUSH, this.policy.getLayer(), null, null);
    }

    private Map<String, Object> direction(String direction) {
        // Builds a one-entry map holding the end to use.
        return Collections.singletonMap(CacheConstant.EXTEND_LIST_DIRECTION, direction);
    }
}
