package cn.torvomex.cache.spring;

import cn.torvomex.cache.core.Cache;
import cn.torvomex.cache.core.PlaceHolder;
import cn.torvomex.cache.core.action.CacheLayerFactory;
import cn.torvomex.cache.core.model.CachePolicy;

/**
 * spring 缓存管理器
 */
public interface CacheManager {

    /**
     * 获取Cache
     *
     * @param name 缓存名称
     */
    <K, V> Cache<K, V> getCache(String name);

    /**
     * 获取Cache
     *
     * @param factory 缓存层构造器
     * @param policy 缓存策略
     * @return Cache 缓存
     */
    Cache<?, ?> getOrCreate(CacheLayerFactory factory, CachePolicy policy, Class<?> key, Class<?> object);

    /**
     * 加载占位器
     *
     * @param factory 缓存层构造器
     * @param layer   缓存层描述
     * @param area    分区
     */
    PlaceHolder loadHolder(CacheLayerFactory factory, String layer, String area);

    /**
     * 缓存添加
     *
     * @param cache cache缓存
     */
    void addCache(Cache<?, ?> cache);

}
