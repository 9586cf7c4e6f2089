package cn.torvomex.cache.core;

import cn.torvomex.cache.core.action.CacheActionChain;
import cn.torvomex.cache.core.server.CacheExchange;

import reactor.core.publisher.Mono;

/**
 * 缓存延时处理动作
 *
 * @param <K> key的类型
 * @param <V> value的类型
 */
@FunctionalInterface
public interface CachePostponeProcessor<K, V> {

    /**
     * 实际的延时处理操作
     *
     * @param mono     数据流的对象
     * @param exchange 延时对象的交换队形
     * @param actions  后续延时处理的链条
     * @return processor result
     */
    Mono<Void> perform(Mono<Void> mono, CacheExchange<K, V> exchange, CacheActionChain actions);

}
