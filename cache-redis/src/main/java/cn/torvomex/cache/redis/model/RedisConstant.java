package cn.torvomex.cache.redis.model;

/**
 * @description: Redis常量
 */
public class RedisConstant {

    /**
     * redis成功返回响应码
     */
    public static final String SUCCESS = "OK";

    /**
     * 缓存同步的频道前缀，后接域
     */
    public static final String SYNC_CHANNEL = "layer-cache:sync:";

}
