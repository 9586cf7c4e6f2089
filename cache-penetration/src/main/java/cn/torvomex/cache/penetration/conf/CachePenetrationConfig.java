/*
 * Holds the on/off switch, the default entry lifetime in milliseconds and the penetration timeout.
 */
package cn.torvomex.cache.penetration.conf;

import lombok.Data;

/**
 * 缓存穿透配置
 */
@Data
public class CachePenetrationConfig {
    private boolean enabled = true;
    private long duration = 60000L;
    private long penetrateTimeout =5;
}
