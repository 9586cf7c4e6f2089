/*
 * Builds, for one area, the chains of cache actions that read, write and delete values across
 * named cache layers, and keeps the cache policies registered for that area. Each chain is built
 * by asking the processor of each named layer for an action, in the order the layers array gives,
 * so the first layer listed runs first. Policies are stored under their own name() and found by
 * building a probe policy from the lookup fields and using the probe's name() as the key. Any
 * layer name without a processor fails with CacheConfigException.
 */
package cn.torvomex.cache.core.action;

import cn.torvomex.cache.annotation.ACTION;
import cn.torvomex.cache.core.CacheAction;
import cn.torvomex.cache.core.PlaceHolder;
import cn.torvomex.cache.core.exception.CacheConfigException;
import cn.torvomex.cache.core.model.CachePolicy;
import cn.torvomex.cache.penetration.PenetrateCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 一个域的缓存层工厂：按层的顺序为每层构造动作，组成处理链
 */
public class CacheLayerFactory {

    /**
     * 域
     */
    private final String area;

    /**
     * 防穿透缓存
     */
    private final PenetrateCache penetrateCache;

    /**
     * 层名称 -> 层处理器
     */
    private final Map<String, LayerProcessor> processors = new ConcurrentHashMap<>(2);

    /**
     * 策略名称 -> 缓存策略
     */
    private final Map<String, CachePolicy> policies = new ConcurrentHashMap<>();

    /**
     * Processors are keyed by their name(), so a later processor with the same name replaces an
     * earlier one; with no processors, any chain for a non-empty layers array throws.
     */
    public CacheLayerFactory(String area, PenetrateCache penetrateCache, LayerProcessor... processors) {
        this.area = area;
        this.penetrateCache = penetrateCache;
        for (LayerProcessor processor : processors) {
            this.processors.put(processor.name(), processor);
        }
    }

    public String getArea() {
        return area;
    }

    /**
     * 登记缓存策略，缓存按策略名称找到它
     *
     * @param policy 缓存策略
     */
    public void addPolicy(CachePolicy policy) {
        // A second policy with the same name replaces the first.
        policies.put(policy.name(), policy);
    }

    /**
     * 查找缓存策略，没有登记的返回null
     *
     * @param layers        层
     * @param target        缓存对象
     * @param container     缓存类型
     * @param containerItem 特征
     * @return 缓存策略
     */
    public CachePolicy findPolicy(String[] layers, Class<?> target, String container, String containerItem) {
        // Only object, type, layer and feature are set on the probe, so a lookup hits only when a
        // registered policy's name() equals the probe's name() built from these four fields.
        CachePolicy probe = new CachePolicy();
        probe.setObject(target);
        probe.setType(container);
        probe.setLayer(layers);
        probe.setFeature(containerItem);
        return policies.get(probe.name());
    }

    /**
     * 读取的处理链
     *
     * @param action 动作
     * @param layers 层
     * @return 处理链
     */
    public CacheActionGetChain buildGetChain(ACTION action, String[] layers) {
        // Read chains also get the penetration cache, which write and delete chains do not.
        return new CacheActionGetChain(actions(action, layers), penetrateCache);
    }

    /**
     * 写入和删除的处理链，动作为null时链为空
     *
     * @param action 动作
     * @param layers 层
     * @return 处理链
     */
    public CacheActionChain buildDefaultChain(ACTION action, String[] layers) {
        // This check runs before actions(), so layers is not read when the action is null.
        if (null == action) {
            return new DefaultCacheActionChain(Collections.emptyList());
        }
        return new DefaultCacheActionChain(actions(action, layers));
    }

    /**
     * 层的占位器
     *
     * @param layer 层
     * @param area  域
     * @return 占位器
     */
    public PlaceHolder buildHolder(String layer, String area) {
        return processor(layer).placeHolder(area);
    }

    /**
     * Gives one action per layer in array order; an empty array gives an empty list, and an
     * unknown layer throws before any chain exists.
     */
    private List<CacheAction<?, ?>> actions(ACTION action, String[] layers) {
        List<CacheAction<?, ?>> actions = new ArrayList<>(layers.length);
        for (String layer : layers) {
            actions.add(processor(layer).action(action, area));
        }
        return actions;
    }

    /**
     * Fails at chain-build time instead of returning a chain with a missing step.
     */
    private LayerProcessor processor(String layer) {
        LayerProcessor processor = processors.get(layer);
        if (null == processor) {
            throw new CacheConfigException("unknown cache layer: " + layer);
        }
        return processor;
    }
}
