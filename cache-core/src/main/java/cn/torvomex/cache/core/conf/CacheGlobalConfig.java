package cn.torvomex.cache.core.conf;

import cn.torvomex.cache.penetration.conf.CachePenetrationConfig;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * 全局配置
 * **/
@EqualsAndHashCode
@ToString
public class CacheGlobalConfig {

    /**
     * 监控打印时间
     * **/
    @Getter
    @Setter
    private Long cacheMonitorInterval;
    /**
     * 防穿透
     * **/
    @Getter
    @Setter
    private CachePenetrationConfig penetrationConfig;

}
