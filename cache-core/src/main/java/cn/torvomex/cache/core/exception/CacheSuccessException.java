/*
 * Reports a cache hit as an exception: OK result, the layer name and the text "success".
 */
package cn.torvomex.cache.core.exception;

import cn.torvomex.cache.annotation.CacheConstant;

/**
 * 缓存命中
 */
public class CacheSuccessException extends CacheException {

    public CacheSuccessException(String layerName) {
        super(layerName, CacheConstant.RESULT.OK, "success");
    }
}
