package cn.torvomex.cache.penetration;

import cn.torvomex.cache.penetration.model.PenetrateLockWrapper;

/**
 * 穿透缓存
 */
public interface PenetrateCache {

    /**
     * 获取阻塞超时时间
     *
     * @return java.lang.Long
     **/
    Long timeout();

    /**
     * 获取默认的缓存失效时间
     *
     * @return long
     **/
    long expire();


    /**
     * 是否启用穿透缓存, 默认启用
     *
     * @return boolean
     **/
    default boolean enabled() {
        // Every cache is enabled unless an implementation overrides this.
        return true;
    }

    /**
     * 名称
     *
     * @return java.lang.String
     **/
    default String name() {
        return "penetration";
    }

    /**
     * 新增缓存
     *
     * @param key    缓存key
     * @param t      待缓存数据, 允许为空
     * @param expire 过期时间
     * @return void
     **/
    <K> void put(final K key, final Object t, final Long expire);

    /**
     * 使用默认的过期时间
     *
     * @param key 缓存key
     * @return void
     **/
    default <K> void put(final K key) {
        // Stores a null value under the key with the default expire(), so the key gets an entry
        // even when there is no data. Callers need isNull to tell such a placeholder from real
        // data.
        put(key, null, expire());
    }

    /**
     * 使用指定的过期时间, 缓存数据为空
     *
     * @param key    缓存key
     * @param expire 过期时间
     * @return void
     **/
    default <K> void put(final K key, final Long expire) {
        // Same as put(key), but the caller sets the expiry. The stored value is always null.
        put(key, null, expire);
    }

    /**
     * 获取缓存
     *
     * @param key 缓存key
     * @return java.lang.Object
     **/
    <K> Object get(final K key);

    /**
     * 判断数据是否为空
     *
     * @param o 判断目标
     * @return boolean
     **/
    boolean isNull(final Object o);

    /**
     * 获取锁
     *
     * @param key     锁的key
     * @param wrapper 锁包装
     * @return void
     **/
    <K> void getLocker(final K key, PenetrateLockWrapper wrapper);

    /**
     * 释放锁
     *
     * @param locker 锁
     * @return void
     **/
    void releaseLocker(PenetrateLockWrapper locker);

}
