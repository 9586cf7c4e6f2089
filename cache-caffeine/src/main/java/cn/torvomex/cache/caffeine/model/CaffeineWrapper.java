/*
 * Wraps a cached value, copying lists, maps and sets into concurrent collections so they can be
 * changed in place by several callers.
 */
package cn.torvomex.cache.caffeine.model;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import lombok.Data;

/**
 * 存储内容的包装
 */
@Data
public class CaffeineWrapper {

	private Object value;
	private Class<?> valueClass;
	private Long duration;
	private TimeUnit timeUnit;

	public <T> T value() {
		return (T) value;
	}

	public CaffeineWrapper(final Object value) {
		if (value instanceof List) {
			this.value = new CopyOnWriteArrayList((List) value);
		} else if (value instanceof Map) {
			this.value = new ConcurrentHashMap((Map) value);
		} else if (value instanceof Set) {
			// ConcurrentSkipListSet orders its elements, so set elements must be mutually
			// comparable.
			this.value = new ConcurrentSkipListSet((Set) value);
		} else {
			this.value = value;
		}

		// Records the class of the value passed in, not of its concurrent copy. A null value fails
		// here.
		valueClass = value.getClass();
	}
}
