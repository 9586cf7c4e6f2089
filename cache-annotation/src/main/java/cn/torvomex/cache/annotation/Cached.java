/*
 * Marks methods with cache settings readable by reflection at runtime: layers, area and type, each
 * defaulting to a CacheConstant value.
 */
package cn.torvomex.cache.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface Cached {

    // An array, so a method may name several layers; the default holds only LAYER_REDIS.
    String[] layer() default CacheConstant.LAYER_REDIS;

    String area() default CacheConstant.AREA_DEFAULT;

    String type() default CacheConstant.CACHE_SIMPLE;
}
