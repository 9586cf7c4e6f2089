package cn.torvomex.cache.core;

import reactor.core.publisher.Mono;

/**
 * 计数器
 */
public interface Counter {

    /**
     * 使用原子操作，在原始值的基础上+1，返回新的值
     *
     * @param key key
     * @param <K> key的类型
     * @return result
     */
    <K> Mono<Long> next(K key);

    /**
     * 使用原子操作，在原始值的基础上-1，返回新的值
     *
     * @param key key
     * @param <K> key的类型
     * @return result
     */
    <K> Mono<Long> prev(K key);

    /**
     * 使用原子操作，在原始值的基础上增加指定的值，返回新的值
     *
     * @param key   key
     * @param value 指定的值
     * @param <K>   key的类型
     * @return new value
     */
    <K> Mono<Long> add(K key, long value);

    /**
     * 使用原子操作，在原始值的基础上减少指定的值，返回新的值
     *
     * @param key   key
     * @param value 指定的值
     * @param <K>   key类型
     * @return new value
     */
    <K> Mono<Long> sub(K key, long value);

    /**
     * 使用原子操作，在原始值的基础上变动指定的值，返回新的值
     *
     * @param key   key
     * @param value 指定的值
     * @param <K>   key的类型
     * @return new value
     */
    <K> Mono<Double> delta(K key, float value);

}
