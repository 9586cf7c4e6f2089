package cn.torvomex.cache.core.action;

import cn.torvomex.cache.core.server.CacheExchange;

import reactor.core.publisher.Mono;

/**
 * the layer caches must be invoke in order
 */
public interface CacheActionChain {

    /**
     * 检查并转发链中的下一个动作过程
     *
     * @param exchange 动作过程
     * @param <K>      key的类型
     * @param <V>      value的类型
     * @return result
     */
    <K, V> Mono<Void> cache(CacheExchange<K, V> exchange);

    /**
     * 判断是否是最后一个
     *
     * @return 是否是最后一个
     */
    boolean last();

}
