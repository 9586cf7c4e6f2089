package cn.torvomex.cache.core;

import cn.torvomex.cache.core.action.CacheActionChain;
import cn.torvomex.cache.core.server.CacheExchange;

import reactor.core.publisher.Mono;

/**
 * 一个缓存层的动作
 *
 * @param <K> key的类型
 * @param <V> value的类型
 */
public interface CacheAction<K, V> {

    /**
     * 执行本层的动作，并按动作的延时阶段交给链中的下一层
     *
     * @param exchange 交换对象
     * @param chain    动作链
     * @return result
     */
    Mono<Void> cache(CacheExchange<K, V> exchange, CacheActionChain chain);

}
