/*
 * Runs a list of layer actions one after another for writes and deletes. Each action receives this
 * chain so it can continue it, and the shared index field records which action runs next. A chain
 * instance therefore moves forward only once through its list; a call made after the last action
 * gives an empty result.
 */
package cn.torvomex.cache.core.action;

import cn.torvomex.cache.core.CacheAction;
import cn.torvomex.cache.core.server.CacheExchange;

import java.util.List;

import reactor.core.publisher.Mono;

/**
 * 默认的处理链，按层的顺序执行写入和删除动作
 */
public class DefaultCacheActionChain implements CacheActionChain {

    /**
     * 下一个执行的动作
     */
    protected int index = 0;

    /**
     * 各层的动作
     */
    protected final List<CacheAction<?, ?>> actions;

    public DefaultCacheActionChain(List<CacheAction<?, ?>> actions) {
        this.actions = actions;
    }

    @Override
    public <K, V> Mono<Void> cache(CacheExchange<K, V> exchange) {
        // defer reads and advances the index when the result is subscribed to, not when cache() is
        // called.
        return Mono.defer(() -> {
            if (index < actions.size()) {
                CacheAction<K, V> action = getAction(index++);
                return action.cache(exchange, this);
            }
            return Mono.empty();
        });
    }

    @Override
    public boolean last() {
        // With two actions, this becomes true once the second action has been taken and the index
        // is 2.
        return index >= actions.size();
    }

    /**
     * 拿到指定位置的动作
     *
     * @param pos 位置
     * @return 动作
     */
    protected <K, V> CacheAction<K, V> getAction(int pos) {
        // Unchecked cast: the list holds actions with wildcard types, and the caller's K and V are
        // trusted.
        return (CacheAction<K, V>) actions.get(pos);
    }
}
