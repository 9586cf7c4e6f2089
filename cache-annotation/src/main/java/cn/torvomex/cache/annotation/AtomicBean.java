package cn.torvomex.cache.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The cache instance form from Field
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface AtomicBean {


    /**
     * Which Adapter layer to use
     *  1. {@value CacheConstant#LAYER_REDIS}
     *  2. {@value CacheConstant#LAYER_CAFFEINE}
     *
     * @return String  Adapter layer to use
     */
    String value() default CacheConstant.LAYER_REDIS;

    /**
     * The specified bean
     *
     * @return String
     */
    String area() default CacheConstant.AREA_DEFAULT;
}
