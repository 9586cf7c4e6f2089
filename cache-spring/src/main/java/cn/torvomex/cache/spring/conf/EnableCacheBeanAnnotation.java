package cn.torvomex.cache.spring.conf;

import cn.torvomex.cache.spring.field.BeanAnnotationBeanPostProcessor;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/**
 * 开启缓存内容字段注解自动注入
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Import(BeanAnnotationBeanPostProcessor.class)
public @interface EnableCacheBeanAnnotation {

}
