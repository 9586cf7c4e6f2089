package cn.torvomex.cache.core.support;

import java.nio.ByteBuffer;

/**
 * describe: 对象编码接口
 *
 */
public interface ObjectSerializer {
    /**
     * 序列化常规对象
     */
    <T> ByteBuffer encode(T value);

    /**
     * 反序列化常规对象
     */
    <T> T decode(ByteBuffer bytes, Class<?> classType);

}
