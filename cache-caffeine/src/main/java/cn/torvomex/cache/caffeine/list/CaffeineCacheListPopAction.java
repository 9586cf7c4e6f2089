/*
 * Pops one element from the cached list for the request key and replies with it as a one-item
 * list. The list comes from fromKey in the base action. An empty list replies with a not-exist
 * failure.
 */
package cn.torvomex.cache.caffeine.list;

import cn.torvomex.cache.annotation.ACTION;
import cn.torvomex.cache.annotation.CacheConstant;
import cn.torvomex.cache.caffeine.BaseCaffeineCacheAction;
import cn.torvomex.cache.caffeine.CaffeineLayerProcessor;
import cn.torvomex.cache.caffeine.model.CaffeineWrapper;
import cn.torvomex.cache.core.exception.CacheNotExistException;
import cn.torvomex.cache.core.server.CacheExchange;

import com.github.benmanes.caffeine.cache.AsyncCache;

import java.util.ArrayList;
import java.util.List;

import reactor.core.publisher.Mono;

public class CaffeineCacheListPopAction<K, V> extends BaseCaffeineCacheAction<K, List<V>> {
	public CaffeineCacheListPopAction(final CaffeineLayerProcessor processor, final String area) {
		super(ACTION.GETLIST, processor, area);
	}

	@Override
	protected Mono<Void> doAction(final CacheExchange<K, List<V>> exchange) {
		// With no direction in the request extensions, the pop takes from the right. Any other
		// value takes from the head.
		String direction = (String) exchange.getExtend().getOrDefault(CacheConstant.EXTEND_LIST_DIRECTION, CacheConstant.LIST_RIGHT);
		return fromKey(exchange).flatMap(r -> {
			List<V> list = r.value();
			V value;
			// The check and the removal hold the list's lock, so concurrent pops and pushes of one
			// key do not interleave.
			synchronized (list) {
				// Failing here avoids a remove on an empty list, which would throw. The empty
				// entry is not invalidated on this path.
				if (list.isEmpty()) {
					return Mono.error(exchange.getResponse().failure(processor().name(), new CacheNotExistException(processor().name(), exchange.getRequest().getKey())));
				}

				if (CacheConstant.LIST_RIGHT.equals(direction)) {
					// For [a, b, c], a right pop returns c and leaves [a, b].
					value = list.remove(list.size() - 1);
				} else {
					value = list.remove(0);
				}

				// the last element was taken, so drop the now empty entry
				if (list.isEmpty()) {
					AsyncCache<K, CaffeineWrapper> cache = processor().getCache(exchange.getPolicy(), area);
					cache.synchronous().invalidate(exchange.getRequest().getKey());
				}
			}
			// The response value type is a list, so the single element is sent as a one-element
			// list.
			List<V> v = new ArrayList<>(1);
			v.add(value);
			return exchange.getResponse().success(v, processor().name());
		});
	}
}
