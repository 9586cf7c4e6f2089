/*
 * Builds a commons-pool2 pool configuration from a layer's optional pool settings.
 */
package cn.torvomex.cache.redis.util;

import cn.torvomex.cache.core.conf.CacheLayerConfig;

import java.time.Duration;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

/**
 * @description: redis工具
 */
public class RedisUtil {

    private RedisUtil() {
    }

    /**
     * 连接池配置，没有配置时用默认值
     *
     * @param config 域的配置
     * @param <T>    连接对象
     * @return 连接池配置
     */
    public static <T> GenericObjectPoolConfig<T> buildPoolConfig(CacheLayerConfig config) {
        GenericObjectPoolConfig<T> poolConfig = new GenericObjectPoolConfig<>();
        // With no config or no pool section, the library's defaults are returned unchanged.
        if (null == config || null == config.getPool()) {
            return poolConfig;
        }
        CacheLayerConfig.Pool pool = config.getPool();
        // Each setting is copied only when it is present, so an unset field keeps its default.
        // maxActive maps to maxTotal, and maxWait is read as milliseconds, so 2000 becomes a
        // two-second wait.
        if (null != pool.getMinIdle()) {
            poolConfig.setMinIdle(pool.getMinIdle());
        }
        if (null != pool.getMaxIdle()) {
            poolConfig.setMaxIdle(pool.getMaxIdle());
        }
        if (null != pool.getMaxActive()) {
            poolConfig.setMaxTotal(pool.getMaxActive());
        }
        if (null != pool.getMaxWait()) {
            poolConfig.setMaxWait(Duration.ofMillis(pool.getMaxWait()));
        }
        return poolConfig;
    }
}
