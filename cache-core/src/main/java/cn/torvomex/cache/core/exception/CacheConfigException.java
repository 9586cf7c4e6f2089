/*
 * Error thrown for bad cache setup, such as an unknown layer or a duration that cannot be read; it
 * has no layer and an UNKNOWN result.
 */
package cn.torvomex.cache.core.exception;

import cn.torvomex.cache.annotation.CacheConstant;

/**
 * 缓存配置异常
 */
public class CacheConfigException extends CacheException {

    private static final long serialVersionUID = 4861279042177314852L;

    public CacheConfigException(String message) {
        // No layer applies to a setup error, so null is passed.
        super(null, CacheConstant.RESULT.UNKNOWN, message);
    }
}
