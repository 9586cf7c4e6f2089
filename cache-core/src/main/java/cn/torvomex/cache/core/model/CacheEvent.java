package cn.torvomex.cache.core.model;

import cn.torvomex.cache.annotation.ACTION;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 缓存事件：一次缓存动作的结果
 */
@Data
@AllArgsConstructor
public class CacheEvent {

    /**
     * 缓存名称
     */
    private String name;

    /**
     * 缓存层
     */
    private String layer;

    /**
     * 动作
     */
    private ACTION action;

    /**
     * 是否成功（命中）
     */
    private boolean success;

    /**
     * 耗时，毫秒
     */
    private long used;
}
