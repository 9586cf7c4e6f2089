/*
 * Lettuce codec for one key class and one value class. String keys are written as raw UTF-8, while
 * all other keys and every value go through the default JSON serializer, and decoding chooses the
 * serializer from the configured key class. equals and hashCode are derived from the two classes,
 * so the fresh codec that each run creates compares equal to earlier ones built for the same
 * classes.
 */
package cn.torvomex.cache.redis.codec;

import cn.torvomex.cache.core.model.CacheSerializer;

import io.lettuce.core.codec.RedisCodec;

import java.nio.ByteBuffer;

import lombok.EqualsAndHashCode;

/**
 * @description: 缓存层的redis编解码：String键为UTF-8文本，其他键和所有的值为JSON（数字即其十进制文本）
 */
@EqualsAndHashCode
public class LayerRedisCodec<K, V> implements RedisCodec<K, V> {

    private final Class<?> keyClass;

    private final Class<?> valueClass;

    public LayerRedisCodec(Class<?> keyClass, Class<?> valueClass) {
        this.keyClass = keyClass;
        this.valueClass = valueClass;
    }

    @Override
    public K decodeKey(ByteBuffer bytes) {
        if (String.class.equals(keyClass)) {
            return CacheSerializer.UTF8.decode(bytes, keyClass);
        }
        return CacheSerializer.DEFAULT.decode(bytes, keyClass);
    }

    @Override
    public V decodeValue(ByteBuffer bytes) {
        return CacheSerializer.DEFAULT.decode(bytes, valueClass);
    }

    @Override
    public ByteBuffer encodeKey(K key) {
        if (key instanceof String) {
            return CacheSerializer.UTF8.encode(key);
        }
        return CacheSerializer.DEFAULT.encode(key);
    }

    @Override
    public ByteBuffer encodeValue(V value) {
        return CacheSerializer.DEFAULT.encode(value);
    }
}
