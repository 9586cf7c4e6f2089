/*
 * Runs a GET through the cache layers in order and, once every layer has been passed, falls back
 * to the exchange's loader. Each action receives this chain and calls cache again to move on, and
 * the shared index advances by one on each step. Penetration handling runs only on the first call,
 * before any layer is tried.
 */
package cn.torvomex.cache.core.action;

import cn.torvomex.cache.core.CacheAction;
import cn.torvomex.cache.core.exception.CacheExchangeException;
import cn.torvomex.cache.core.server.CacheExchange;
import cn.torvomex.cache.core.server.CacheGetExchange;
import cn.torvomex.cache.core.support.PenetrateLoader;
import cn.torvomex.cache.penetration.PenetrateCache;
import cn.torvomex.cache.penetration.model.PenetrateLockWrapper;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.publisher.Mono;

/**
 * GET操作的处理链，各层都未命中时通过加载器读取数据
 */
public class CacheActionGetChain extends DefaultCacheActionChain {

    private static final Logger log = LoggerFactory.getLogger(CacheActionGetChain.class);

    private final PenetrateLoader penetration;

    /**
     * 构造
     *
     * @param actions          执行动作的指令
     * @param penetrationCache 防穿透缓存
     */
    public CacheActionGetChain(List<CacheAction<?, ?>> actions, PenetrateCache penetrationCache) {
        super(actions);
        this.penetration = new PenetrateLoader(penetrationCache);
    }

    /**
     * 检查并转发链中的下一个动作过程
     *
     * @param exchange 动作过程
     * @param <K>      key的类型
     * @param <V>      value的类型
     * @return result
     */
    @Override
    public <K, V> Mono<Void> cache(CacheExchange<K, V> exchange) {
        // Only a CacheGetExchange carries the loader and response this chain needs, so any other
        // exchange fails the returned Mono instead of throwing.
        if (!(exchange instanceof CacheGetExchange)) {
            log.error("读取缓存内容失败，缓存交换对象是：{}，不是有效的：{}", exchange.getClass(), CacheGetExchange.class);
            return Mono.error(new CacheExchangeException(exchange.getClass()));
        }

        // 类型转换
        CacheGetExchange<K, V> getExchange = (CacheGetExchange<K, V>) exchange;

        // 防穿透动作，在defer之外执行
        if (index == 0 && penetration.getPenetration().enabled()) {
            // A non-null Mono ends the GET here without touching any layer, while null lets the
            // layer walk continue.
            Mono<Void> result = penetration.prePenetrate(getExchange);
            if (null != result) {
                return result;
            }
        }

        // Deferring moves the index read and increment to subscription time, so each step is
        // picked only when the previous action subscribes to it.
        return Mono.defer(() -> {
            if (index < actions.size()) {
                CacheAction<K, V> action = getAction(index++);
                return action.cache(exchange, this);
            } else {
                // 取数据
                return loadCache(getExchange);
            }
        });
    }

    /**
     * 从数据源读取数据
     *
     * @param exchange 查询交换对象
     * @param <K>      键对象类型
     * @param <V>      值对象类型
     * @return result
     */
    private <K, V> Mono<Void> loadCache(CacheGetExchange<K, V> exchange) {
        // With no loader, the GET fails with the throwable already stored in the response.
        if (exchange.getLoader() == null) {
            return Mono.error(exchange.getResponse().getThrowable());
        }

        // 防穿透锁的包装对象
        PenetrateLockWrapper<V> locker = new PenetrateLockWrapper<>();

        // 后处理
        return penetration.load(exchange, locker);
    }

}
