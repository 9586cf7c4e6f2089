package cn.torvomex.cache.penetration;

import cn.torvomex.cache.penetration.model.PenetrateLockWrapper;

import java.util.concurrent.TimeUnit;

/**
 * 缓存穿透防护
 *
 */
public interface PenetrateCache {

    /**
     * get time out
     *
     * @return return time out
     */
    Long timeout();

    /**
     * get cache duration
     *
     * @return return duration
     */
    long duration();


    /**
     * is enabled
     *
     * @return true is enabled
     */
    default boolean enabled() {
        // Implementations without their own switch are always treated as enabled.
        return true;
    }

    /**
     * return cache name
     *
     * @return return cache name
     */
    default String name() {
        // Fixed name returned when an implementation does not supply its own.
        return "penetration";
    }

    /**
     * 注册不可能存在的Key
     *
     * @param key   缓存key
     * @param clazz 实体类名，避免和真实缓存重复
     */
    <K> void put(K key, Class<?> clazz);

    /**
     * 注册不可能存在的Key
     *
     * @param key      缓存key
     * @param clazz    实体类名，避免和真实缓存重复
     * @param duration 缓存时间
     * @param timeUnit 缓存时间单位
     */
    <K> void put(K key, Class<?> clazz, Long duration, TimeUnit timeUnit);

    /**
     * 检测key是否存在
     *
     * @param key 缓存key
     * @return 存在返回true
     */
    <K> boolean exist(K key);

    /**
     * 获取数据锁
     *
     * @param key     缓存key
     * @param wrapper 返回的锁对象
     */
    <K, V> void getLocker(K key, PenetrateLockWrapper<V> wrapper);

    /**
     * 释放锁
     *
     * @param locker 锁包装对象
     */
    <V> void releaseLocker(PenetrateLockWrapper<V> locker);


}
