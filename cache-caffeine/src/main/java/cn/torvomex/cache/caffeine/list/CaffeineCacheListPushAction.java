package cn.torvomex.cache.caffeine.list;

import cn.torvomex.cache.annotation.ACTION;
import cn.torvomex.cache.annotation.CacheConstant;
import cn.torvomex.cache.caffeine.BaseCaffeineCacheAction;
import cn.torvomex.cache.caffeine.CaffeineLayerProcessor;
import cn.torvomex.cache.core.server.CacheExchange;

import java.util.Collection;
import java.util.List;

import reactor.core.publisher.Mono;

public class CaffeineCacheListPushAction<K, V> extends BaseCaffeineCacheAction<K, List<V>> {
	public CaffeineCacheListPushAction(final CaffeineLayerProcessor processor, final String area) {
		super(ACTION.PUTLIST, processor, area);
	}

	@Override
	protected Mono<Void> doAction(final CacheExchange<K, List<V>> exchange) {
		String direction = checkDirection(exchange);

		return fromKey(exchange).flatMap(r -> {
			List<V> list = r.value();
			// Any direction other than "right" inserts the whole batch at the head in request
			// order, so pushing [a, b] onto [c] gives [a, b, c]. The list's lock keeps concurrent
			// pushes and pops of one key apart.
			synchronized (list) {
				if (CacheConstant.LIST_RIGHT.equals(direction)) {
					// This changes the wrapped list in place, and no put back into the cache follows.
					list.addAll((Collection<V>) exchange.getRequest().getValue());
				} else {
					list.addAll(0, (Collection<V>) exchange.getRequest().getValue());
				}
			}

			return exchange.getResponse().success(CacheConstant.SUCCEED, processor().name());
		});

	}

}
