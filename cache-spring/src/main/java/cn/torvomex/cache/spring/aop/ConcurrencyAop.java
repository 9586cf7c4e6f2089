/*
 * Wraps every method annotated with ConcurrencyApi on a RestController and limits how many of its
 * calls run at once. processApi builds a key from the controller's base route, the method's
 * mapping path and HTTP methods, and the optional SpEL value, in that order. It then asks the
 * shared PlaceHolder to place the key up to the annotation's threshold and blocks for the answer.
 * A refused place throws the configured error; otherwise the call proceeds, and the key is
 * released afterwards.
 */
package cn.torvomex.cache.spring.aop;

import cn.torvomex.cache.annotation.AtomicBean;
import cn.torvomex.cache.core.PlaceHolder;
import cn.torvomex.cache.spring.annotation.ConcurrencyApi;
import cn.torvomex.cache.spring.exception.ConcurrencyException;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.DefaultParameterNameDiscoverer;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.expression.Expression;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 接口并发限流方面拦截器
 */
@Aspect
public class ConcurrencyAop {

    private static final Logger log = LoggerFactory.getLogger(ConcurrencyAop.class);

    /**
     * Not assigned anywhere in this class, so it must be set before the first intercepted call
     * reaches processApi.
     */
    @AtomicBean
    private PlaceHolder holder;
    /**
     * Joins several paths or HTTP methods into one key segment, e.g. {"/a","/b"} becomes "/a,/b".
     */
    private static final String SPLITTER = ",";

    @Pointcut("@annotation(cn.torvomex.cache.spring.annotation.ConcurrencyApi)")
    void apiPointcut() {
    }

    /**
     * 拦截器封装器
     */
    static class AopWrapper {
        RequestMapping mapping;
        ConcurrencyApi annotation;
        String method;
        String uri;
        /**
         * Filled by the callback given to holder.place for this one call; each call gets its own
         * wrapper.
         */
        Long count;
    }

    /**
     * 获取当前控制器的根路由
     *
     * @param clazz 控制器class
     * @return 控制器的根路由
     */
    String findControllerBaseUrl(Class<?> clazz) {
        RequestMapping requestMapping = clazz.getAnnotation(RequestMapping.class);
        if (null != requestMapping) {
            // Uses value first and falls back to path when value joins to a blank string; a
            // controller without RequestMapping gives "".
            String url = StringUtils.join(requestMapping.value(), SPLITTER);
            if (StringUtils.isBlank(url)) {
                url = StringUtils.join(requestMapping.path(), SPLITTER);
            }
            return url;
        }
        return "";
    }

    /**
     * 加载请求路由
     *
     * @param method 拦截方法
     */
    AopWrapper loadConcurrency(Method method) {
        // Only a RequestMapping placed directly on the method is found here; composed mapping
        // annotations are handled in the loop below.
        RequestMapping requestMapping = method.getDeclaredAnnotation(RequestMapping.class);
        String[] path = null;
        if (null == requestMapping) {
            // 查找被@RequestMapping元注解的组合注解（如@GetMapping）
            Annotation[] annotations = method.getDeclaredAnnotations();
            for (Annotation annotation : annotations) {
                if (!(annotation instanceof ConcurrencyApi)) {
                    // Looks for RequestMapping as a meta-annotation, so a composed annotation such
                    // as GetMapping supplies both the path and, through mapping, the HTTP methods.
                    RequestMapping mapping = annotation.annotationType().getAnnotation(RequestMapping.class);
                    if (mapping != null) {
                        Map<String, Object> attributes = AnnotationUtils.getAnnotationAttributes(annotation);
                        // For composed annotations value is read before path, while a direct
                        // RequestMapping reads path first.
                        path = (String[]) attributes.get("value");
                        if (path.length == 0) {
                            path = (String[]) attributes.get("path");
                        }
                        // The meta-annotation becomes the mapping, so requestMapping.method()
                        // below gives the method it fixes, e.g. GET.
                        requestMapping = mapping;
                        break;
                    }
                }
            }
        } else {
            path = requestMapping.path();
            if (path.length == 0) {
                path = requestMapping.value();
            }
        }
        if (null == requestMapping) {
            log.debug("注解：{} 的所作函数：{} 没有被注解为：{}，放弃处理！", ConcurrencyApi.class, method, RequestMapping.class);
            return null;
        }
        String apiMethod = StringUtils.join(requestMapping.method(), SPLITTER);
        String apiUri = StringUtils.join(path, SPLITTER);
        ConcurrencyApi annotation = method.getAnnotation(ConcurrencyApi.class);
        AopWrapper wrapper = new AopWrapper();
        wrapper.mapping = requestMapping;
        wrapper.method = apiMethod;
        wrapper.uri = apiUri;
        wrapper.annotation = annotation;
        return wrapper;
    }

    /**
     * 获取咯表达式值
     *
     * @param method  拦截函数
     * @param wrapper 接口包装器
     * @param args    表达式参数
     * @return 表达式
     */
    Object el(Method method, AopWrapper wrapper, Object[] args) {
        // A blank expression gives "", not null, so the key still gets a trailing colon.
        if (StringUtils.isBlank(wrapper.annotation.value())) {
            return "";
        } else {
            String keyEl = wrapper.annotation.value();
            SpelExpressionParser parser = new SpelExpressionParser();
            Expression expression = parser.parseExpression(keyEl);
            StandardEvaluationContext context = new StandardEvaluationContext();
            DefaultParameterNameDiscoverer discoverer = new DefaultParameterNameDiscoverer();
            // Names can be null when they cannot be discovered; then the expression is not
            // evaluated and "" is returned.
            String[] parameterNames = discoverer.getParameterNames(method);
            if (null != parameterNames && parameterNames.length > 0) {
                for (int i = 0; i < parameterNames.length; i++) {
                    // Each argument is bound by its parameter name at the same position, e.g.
                    // value "#userId" with userId=7 evaluates to 7.
                    context.setVariable(parameterNames[i], args[i]);
                }
                return expression.getValue(context);
            }
        }
        return "";
    }

    /**
     * 请求拦截器,这里会拦截使用@ConcurrencyApi注解的请求,通过占位器对请求的并发量进行限流
     *
     * @param point 形参
     */
    @Around(value = "apiPointcut()")
    public Object processApi(ProceedingJoinPoint point) throws Throwable {
        // 从切面织入点处通过反射机制获取织入点处的方法
        Class<?> targetClass = point.getTarget().getClass();
        // 没有注解RestController的类，放弃处理
        if (!targetClass.isAnnotationPresent(RestController.class)) {
            // Methods outside a RestController run without any limit.
            log.debug("注解：{} 的所作类没有被注解为：{}，放弃处理！", ConcurrencyApi.class, RestController.class);
            return point.proceed();
        }
        // 找到并处理基础映射地址
        String baseUrl = findControllerBaseUrl(targetClass);
        // 获取签名方法
        MethodSignature signature = (MethodSignature) point.getSignature();
        // 获取被拦截的方法
        Method method = signature.getMethod();
        // 加载请求
        AopWrapper wrapper = loadConcurrency(method);
        if (null ==wrapper) {
            log.debug("注解：{} 的所作函数：{} 没有被注解为：{}，放弃处理！", ConcurrencyApi.class, method, RequestMapping.class);
            // Methods with no mapping also run without any limit.
            return point.proceed();
        }
        ConcurrencyApi annotation = wrapper.annotation;

        Object elValue = el(method, wrapper, point.getArgs());

        // With prefix "shop", base "/order", uri "/pay", method POST and value 42 the key is
        // "shop:concurrency:/order/pay:POST:42"; a blank prefix drops the first "shop:".
        String redisKey =
                annotation.prefix()
                        + (StringUtils.isBlank(annotation.prefix()) ? "" : ":")
                        + "concurrency:"
                        + baseUrl
                        + wrapper.uri
                        + ":"
                        + wrapper.method
                        + (elValue == null ? "" : (":" + elValue));
        // block() waits for the holder's answer; threshold caps concurrent placements of the key,
        // and timeout is the lock lifetime in ms.
        Boolean placed = holder.place(redisKey, annotation.threshold(), annotation.timeout(), count -> wrapper.count = count).block();
        try {
            // A null answer is treated like false and rejects the call.
            if (!Boolean.TRUE.equals(placed)) {
                log.warn(annotation.message(), elValue);
                Throwable error;
                try {
                    // The error class needs a no-argument constructor; if it cannot be created,
                    // ConcurrencyException is thrown instead.
                    error = annotation.error().getDeclaredConstructor().newInstance();
                } catch (Exception e) {
                    throw new ConcurrencyException();
                }
                throw error;
            }
            return point.proceed();
        } finally {
            // Runs after proceed returns or throws, and also after a rejection; subscribe() starts
            // the release without waiting for it.
            holder.release(redisKey).subscribe();
        }
    }

}
