/*
 * Handles a plain GET by passing the exchange straight to doGet from the base action, with no
 * extra logic of its own.
 */
package cn.torvomex.cache.caffeine.simple;

import cn.torvomex.cache.annotation.ACTION;
import cn.torvomex.cache.caffeine.BaseCaffeineCacheAction;
import cn.torvomex.cache.caffeine.CaffeineLayerProcessor;
import cn.torvomex.cache.core.server.CacheExchange;

import reactor.core.publisher.Mono;

public class CaffeineCacheGetAction<K, V> extends BaseCaffeineCacheAction<K, V> {
	public CaffeineCacheGetAction(final CaffeineLayerProcessor processor, final String area) {
		super(ACTION.GET, processor, area);
	}

	@Override
	protected Mono<Void> doAction(final CacheExchange<K, V> exchange) {
		return doGet(exchange);
	}
}
