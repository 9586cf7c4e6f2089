/*
 * Holds the key, the value, the expiry and the class details for one cache call; Lombok adds
 * getters and setters.
 */
package cn.torvomex.cache.core.model;

import java.util.concurrent.TimeUnit;

import lombok.Data;

/**
 * 缓存请求对象
 */
@Data
public class CacheRequest<K, V> {

    /**
     * 缓存的键
     */
    private K key;

    /**
     * 写入的值
     */
    private V value;

    /**
     * 键的类型
     */
    private Class<?> keyClass;

    /**
     * 值的序列化类型
     */
    private Class<?> valueClass;

    /**
     * 超时时长
     */
    private Long duration;

    /**
     * 超时时间单位
     */
    private TimeUnit timeUnit;

    public CacheRequest(K key, Class<?> valueClass) {
        // A read request has no value.
        this(key, null, valueClass);
    }

    public CacheRequest(K key, V value, Class<?> valueClass) {
        this.key = key;
        this.value = value;
        this.valueClass = valueClass;
        // keyClass is the runtime class of the key, so a String key gives String.class and a null
        // key gives null.
        this.keyClass = null == key ? null : key.getClass();
    }
}
