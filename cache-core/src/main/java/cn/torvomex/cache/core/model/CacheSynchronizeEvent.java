package cn.torvomex.cache.core.model;

import cn.torvomex.cache.annotation.ACTION;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 缓存同步事件：DELETE 删除本地缓存，其他动作写入 value
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CacheSynchronizeEvent {

    /**
     * 动作
     */
    private ACTION action;

    /**
     * 域
     */
    private String area;

    /**
     * 缓存策略
     */
    private CachePolicy policy;

    /**
     * 缓存的键
     */
    private Object key;

    /**
     * 缓存的值
     */
    private Object value;
}
