/*
 * Error for a value a layer cannot accept; it carries that layer and the NULL_VALUE result.
 */
package cn.torvomex.cache.core.exception;

import cn.torvomex.cache.annotation.CacheConstant;

/**
 * 无效的缓存值异常
 */
public class InvalidCacheValueException extends CacheException {

    private static final long serialVersionUID = 1560412698823715330L;

    public InvalidCacheValueException(String layerName, String key) {
        // The key becomes the exception message.
        super(layerName, CacheConstant.RESULT.NULL_VALUE, key);
    }
}
