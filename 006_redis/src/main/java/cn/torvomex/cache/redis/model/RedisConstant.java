package cn.torvomex.cache.redis.model;

/**
 * @description: Redis常量
 */
public class RedisConstant {

    /**
     * redis成功返回响应码
     */
    public static final String SUCCESS = "OK";

}
