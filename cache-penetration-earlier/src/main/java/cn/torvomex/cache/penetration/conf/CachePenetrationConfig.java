package cn.torvomex.cache.penetration.conf;

import lombok.Data;

/**
 * 缓存穿透配置
 */
@Data
public class CachePenetrationConfig {
    /**
     * 缓存穿透是否启用, 默认启用
     */
    private boolean enabled = true;

    /**
     * 缓存穿透缓存过期时间, 默认 60000
     */
    private long expire = 60000;

    /**
     * 缓存穿透中等待超时时间, 默认 5
     */
    private long penetrateTimeout = 5;
}
