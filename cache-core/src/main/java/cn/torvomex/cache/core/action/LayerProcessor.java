package cn.torvomex.cache.core.action;

import cn.torvomex.cache.annotation.ACTION;
import cn.torvomex.cache.annotation.CacheConstant;
import cn.torvomex.cache.core.CacheAction;
import cn.torvomex.cache.core.PlaceHolder;
import cn.torvomex.cache.core.event.CacheEventPublisher;
import cn.torvomex.cache.core.exception.CacheConfigException;
import cn.torvomex.cache.core.sync.CacheSynchronizePublisher;

import org.apache.commons.lang3.StringUtils;

/**
 * the group of cache layer operations
 */
public interface LayerProcessor {

    /**
     * 名称，从类的名称中获取
     *
     * @return 名称
     */
    default String name() {
        // The name comes from the simple class name, e.g. RedisLayerProcessor gives "redis".
        String fullName = this.getClass().getSimpleName();
        String baseName = LayerProcessor.class.getSimpleName();
        if (fullName.endsWith(baseName)) {
            return StringUtils.uncapitalize(StringUtils.substringBefore(fullName, baseName));
        } else {
            // A class whose simple name does not end in LayerProcessor is a configuration error;
            // the exception carries the uncapitalized simple name.
            throw new CacheConfigException(StringUtils.uncapitalize(fullName));
        }
    }

    /**
     * 事件发布器
     *
     * @return 发布器
     */
    CacheEventPublisher eventPublisher();

    /**
     * 同步发布器
     *
     * @return 发布器
     */
    CacheSynchronizePublisher synchronizePublisher();

    /**
     * 依据动作的类型，获取动作的对象
     *
     * @param type 动作类型
     * @param area 域
     * @return 动作对象
     */
    CacheAction<?, ?> action(ACTION type, String area);

    /**
     * 依据动作的类型，获取动作的对象, area为default
     *
     * @param type 动作类型
     * @return 动作对象
     */
    default CacheAction<?, ?> action(ACTION type) {
        return action(type, CacheConstant.AREA_DEFAULT);
    }

    /**
     * 拿到占据坑位
     *
     * @param namespace 命名空间
     * @return 坑位管理器
     */
    PlaceHolder placeHolder(String namespace);
}
