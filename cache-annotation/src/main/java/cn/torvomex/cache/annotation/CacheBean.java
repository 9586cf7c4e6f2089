package cn.torvomex.cache.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.concurrent.TimeUnit;

/**
 * Field Cache Notation
 *
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface CacheBean {

    /**
     * Which Adapter layer to use
     *  1. {@value CacheConstant#LAYER_REDIS}
     *  2. {@value CacheConstant#LAYER_CAFFEINE}
     *
     * @return String  Adapter layer to use
     */
    String[] layer() default {CacheConstant.LAYER_REDIS};

    /**
     * This is the structure type of the cache
     * The default is undefined
     * 1. simple single String, K-V String
     * 2. list List<Object>
     * 3. set Set<Object>
     * 4. hash Map<Object, Object>
     *
     * @return String
     * @see CacheConstant
     */
    String type() default CacheConstant.UNDEFINED_STRING;

    /**
     * The time unit of the expire values
     *
     * @return TimeUnit
     */
    TimeUnit timeUnit() default TimeUnit.SECONDS;

    /**
     * The expire values of the cache
     *
     * @return expire
     */
    long[] expire() default {};

    /**
     * This cache key feature value
     *
     * @return feature
     */
    String feature() default CacheConstant.UNDEFINED_STRING;

    /**
     * <pre>
     * CacheConstant.CacheUndefined.class  => undefined object class
     * </pre>
     *
     * @return Class<?>
     */
    Class<?> object() default CacheConstant.CacheUndefined.class;

    /**
     * The specified bean or layer
     *
     * @return String
     */
    String area() default CacheConstant.AREA_DEFAULT;

    /**
     * LIST and SET and map Type Using Max number range
     */
    long limit() default CacheConstant.UNDEFINED_LONG;

    /**
     * Whether null values are cached
     * default false
     *
     * @return boolean
     */
    boolean nullable() default false;
    /**
     * The expire of a cached null value
     *
     * @return long
     */
    long nullExpire() default Long.MAX_VALUE;
}
