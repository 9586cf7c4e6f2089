package cn.torvomex.cache.penetration.model;

import lombok.Data;

import java.util.concurrent.TimeUnit;

/**
 * 缓存穿透的值
 */
@Data
public class PenetrateValue {

    /**
     * 类实例
     */
    private Class<?> clazz;

    /**
     * 持续时间
     */
    private long duration;

    /**
     * 时间单位
     */
    private TimeUnit timeUnit;
}
