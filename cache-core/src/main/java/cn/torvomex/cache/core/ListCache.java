package cn.torvomex.cache.core;

import java.util.List;

import reactor.core.publisher.Mono;

/**
 * 列表形式的缓存
 * 增加了队列类型的操作
 *
 * @param <K> key
 * @param <V> return value class
 */
public interface ListCache<K, V> extends Cache<K, List<V>> {

    /**
     * 从缓存队列的右侧读取一个对象
     *
     * @param key 缓存key
     * @return mono value with the async object
     */
    Mono<V> rpop(K key);

    /**
     * 从缓存的队列右侧读取一个对象
     *
     * @param key 缓存key
     * @return mono value with the async object
     */
    default Mono<V> pop(K key) {
        // Pop takes from the right while push adds on the left, so push a, push b, then pop
        // returns a, in first-in first-out order.
        return rpop(key);
    }

    /**
     * 从缓存的队列左侧读取一个对象
     *
     * @param key 缓存key
     * @return mono value with the async object
     */
    Mono<V> lpop(K key);

    /**
     * 从队列的左侧推入一批对象
     * values各个元素的顺序是revert(包括在内部多次调用push的结果)
     *
     * @param key    缓存key
     * @param values 写入的值
     * @return mono value with the async object
     */
    Mono<Boolean> lpush(K key, List<V> values);

    /**
     * 从队列的左侧推入一个对象
     *
     * @param key   缓存key
     * @param value 写入的值
     * @return mono value with the async object
     */
    Mono<Boolean> lpush(K key, V value);

    /**
     * 从队列的右侧推入一批对象
     * values各个元素的顺序正向写入缓存
     *
     * @param key    缓存key
     * @param values 写入的值
     * @return mono value with the async object
     */
    Mono<Boolean> rpush(K key, List<V> values);

    /**
     * 从队列的右侧推入一个对象
     *
     * @param key   缓存key
     * @param value 写入的值
     * @return mono value with the async object
     */
    Mono<Boolean> rpush(K key, V value);

    /**
     * 从队列的左侧推入一个对象
     *
     * @param key   缓存key
     * @param value 写入的值
     * @return mono value with the async object
     */
    default Mono<Boolean> push(K key, V value) {
        // Single push goes to the left; with pop taking from the right, the list works as a queue.
        return lpush(key, value);
    }

    /**
     * 从队列的左侧推入一批对象
     *
     * @param key   缓存key
     * @param value 写入的值
     * @return mono value with the async object
     */
    default Mono<Boolean> push(K key, List<V> value) {
        // Batch push follows the lpush rule, so the batch lands reversed: pushing [a, b, c] leaves
        // c at the head.
        return lpush(key, value);
    }

}
