/*
 * Checks at startup that @ConcurrencyApi is used only where request handling can honour it. For
 * each bean, the user class (proxy subclasses unwrapped) is scanned; classes declaring no
 * annotated method are skipped. A class that does declare one must be a @RestController, and each
 * annotated method must carry @RequestMapping directly or through a composed annotation. The first
 * broken rule throws. Spring calls setApplicationContext before afterPropertiesSet, so the stored
 * context is ready when the scan reads it. Nothing is registered or kept; the class only
 * validates.
 */
package cn.torvomex.cache.spring.handler;

import cn.torvomex.cache.spring.annotation.ConcurrencyApi;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Arrays;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.stereotype.Component;
import org.springframework.util.ClassUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * <p> 接口限流 <p>
 */
@Component
public class ConcurrencyApiHandler implements ApplicationContextAware, InitializingBean {

    private static final Logger log = LoggerFactory.getLogger(ConcurrencyApiHandler.class);
    /**
     * Set by setApplicationContext; afterPropertiesSet depends on it being non-null.
     */
    private ApplicationContext applicationContext;

    @Override
    public void afterPropertiesSet() throws Exception {
        // These checks run at startup so a misplaced annotation stops context creation instead of
        // surfacing on a request.
        // 注解了RestController+ConcurrencyApi的接口为API控制器；代理的bean取其原始类
        for (String beanName : applicationContext.getBeanDefinitionNames()) {
            // Passing false asks for the type without initialising FactoryBeans just to learn it;
            // the result can be null when the type cannot be determined.
            Class<?> beanType = applicationContext.getType(beanName, false);
            // A null type falls back to Object, which declares no annotated method and is skipped
            // next; getUserClass unwraps CGLIB subclasses so the developer's own annotations are
            // the ones read.
            Class<?> apiClass = null == beanType ? Object.class : ClassUtils.getUserClass(beanType);
            if (Arrays.stream(apiClass.getDeclaredMethods()).noneMatch(m -> m.isAnnotationPresent(ConcurrencyApi.class))) {
                continue;
            }
            // 获取注解RestController实体
            RestController controller = apiClass.getAnnotation(RestController.class);
            if (null == controller) {
                log.warn("{} 注解仅用于@RestController注解的接口类", ConcurrencyApi.class);
                // Throwing here fails this bean's initialisation and so the application start.
                throw new Exception(ConcurrencyApi.class + "仅用于被@RestController注解的类");
            }
            // Only methods declared on this class are checked, not inherited ones.
            Method[] methods = apiClass.getDeclaredMethods();
            for (Method method : methods) {
                ConcurrencyApi api = method.getAnnotation(ConcurrencyApi.class);
                // 注解了ConcurrencyApi注解的接口函数为API接口
                if (null != api) {
                    // A direct mapping passes at once; the meta-annotation search runs only as a
                    // fallback.
                    RequestMapping mapping = method.getDeclaredAnnotation(RequestMapping.class);
                    // 函数上没有直接注解时，查找组合注解
                    if (null == mapping) {
                        // findAnnotation also follows meta-annotations, so @GetMapping and similar
                        // composed annotations pass this check.
                        Annotation annotation = AnnotationUtils.findAnnotation(method, RequestMapping.class);
                        if (null == annotation) {
                            log.warn("{} 注解必须配合@RequestMapping注解的接口函数", ConcurrencyApi.class);
                            throw new Exception(ConcurrencyApi.class + "必须配合@RequestMapping注解的接口方法");
                        }
                    }
                }
            }
        }
    }

    @Override
    public void setApplicationContext(@Nonnull ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

}
