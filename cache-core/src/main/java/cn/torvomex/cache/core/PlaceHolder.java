package cn.torvomex.cache.core;

import java.util.function.Consumer;

import reactor.core.publisher.Mono;

/**
 * the place holder operation
 */
public interface PlaceHolder {

    /**
     * 占位控制,缺省步长为1
     * 同域内基于key共享计数阀值
     *
     * @param key         标识
     * @param threshold   阀值
     * @param timeout     超时时间,单位秒
     * @param onException 超过阀值时的回调函数
     * @param <K>         下标key的类型
     * @return result
     */
    <K> Mono<Boolean> place(K key, Long threshold, Long timeout, Consumer<Long> onException);

    /**
     * 占位控制,缺省步长为1，阀值也为1
     * 同域内基于key共享占位
     *
     * @param key         标识
     * @param timeout     超时时间,单位秒
     * @param onException 超过阀值时的回调函数
     * @param <K>         下标key的类型
     * @return result
     */
    default <K> Mono<Boolean> place(K key, Long timeout, Consumer<Long> onException) {
        // A threshold of 1 makes the key an exclusive slot within the area until it is released or
        // times out.
        return place(key, 1L, timeout, onException);
    }

    /**
     * 占位控制,缺省步长为1
     * 同域内基于key共享计数阀值
     *
     * @param key       标识
     * @param threshold 阀值
     * @param timeout   超时时间,单位秒
     * @param <K>       下标key的类型
     * @return result
     */
    default <K> Mono<Boolean> place(K key, Long threshold, Long timeout) {
        // No callback runs when the threshold is exceeded; the caller only sees the returned
        // Boolean.
        return place(key, threshold, timeout, null);
    }

    /**
     * 释放占位
     *
     * @param key       标识
     * @param <K>       下标key的类型
     * @return result
     */
    <K> Mono<Boolean> release(K key);

}
