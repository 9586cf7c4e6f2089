/*
 * Marks a controller method whose concurrent calls ConcurrencyAop limits to threshold per key,
 * throwing error when the limit is hit.
 */
package cn.torvomex.cache.spring.annotation;

import cn.torvomex.cache.spring.exception.ConcurrencyException;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 接口并发注解处理器
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ConcurrencyApi {

    /**
     * 接口函数受特征函数的spel表达式值的并发限制
     *
     * @return spel表达式
     */
    String value() default "";

    /**
     * When not blank, this is put in front of the key with a colon, as in "shop:concurrency:...".
     */
    String prefix() default "";

    /**
     * 默认限流为单个
     *
     * @return 并发阈值
     */
    long threshold() default 1;

    /**
     * 超出并发后的异常返回
     *
     * @return 异常
     */
    Class<? extends Throwable> error() default ConcurrencyException.class;

    /**
     * Logged at warn level as an SLF4J pattern on rejection, with the SpEL value as its one
     * argument.
     */
    String message() default "";

    /**
     * 加锁的超时失效
     *
     * @return 失效时长，单位为ms
     */
    long timeout() default 100;

}
