/*
 * Before each bean initializes, finds its fields annotated with @CacheBean or @AtomicBean and
 * assigns them objects from the CacheManager bean. For @CacheBean the field's interface and
 * generics become a CachePolicy, and the manager returns or builds the matching cache. For
 * @AtomicBean the manager loads a place holder. Both go through one CacheLayerFactory per area,
 * built lazily and then reused. setBeanFactory must run before any bean is processed, and Spring
 * calls it first for BeanFactoryAware beans.
 */
package cn.torvomex.cache.spring.field;

import cn.torvomex.cache.annotation.AtomicBean;
import cn.torvomex.cache.annotation.CacheBean;
import cn.torvomex.cache.annotation.CacheConstant;
import cn.torvomex.cache.core.Cache;
import cn.torvomex.cache.core.HashCache;
import cn.torvomex.cache.core.ListCache;
import cn.torvomex.cache.core.SetCache;
import cn.torvomex.cache.core.action.CacheLayerFactory;
import cn.torvomex.cache.core.action.LayerProcessor;
import cn.torvomex.cache.core.model.CachePolicy;
import cn.torvomex.cache.penetration.PenetrateCache;
import cn.torvomex.cache.spring.CacheManager;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.core.ResolvableType;
import org.springframework.util.ClassUtils;
import org.springframework.util.ReflectionUtils;

/**
 * 缓存字段注入：@CacheBean 字段注入缓存，@AtomicBean 字段注入占位器；每个域一个缓存层工厂
 */
public class BeanAnnotationBeanPostProcessor implements BeanPostProcessor, BeanFactoryAware {

    private BeanFactory beanFactory;

    /**
     * 域 -> 缓存层工厂
     */
    private final Map<String, CacheLayerFactory> factories = new ConcurrentHashMap<>(1);

    @Override
    public void setBeanFactory(@Nonnull BeanFactory beanFactory) throws BeansException {
        this.beanFactory = beanFactory;
    }

    @Override
    public Object postProcessBeforeInitialization(@Nonnull Object bean, @Nonnull String beanName) throws BeansException {
        // getUserClass maps a CGLIB proxy class back to the declared class, whose fields carry the
        // annotations. doWithFields also walks up through superclasses.
        ReflectionUtils.doWithFields(ClassUtils.getUserClass(bean), field -> inject(bean, field),
                field -> field.isAnnotationPresent(CacheBean.class) || field.isAnnotationPresent(AtomicBean.class));
        return bean;
    }

    private void inject(Object bean, Field field) {
        // The manager is looked up for each field, so it is resolved only when a bean that needs
        // it appears.
        CacheManager manager = beanFactory.getBean(CacheManager.class);
        Object value;
        CacheBean cacheBean = field.getAnnotation(CacheBean.class);
        if (null != cacheBean) {
            Class<?> fieldType = field.getType();
            // The checks run in order and the first match wins, so a ListCache field resolves to
            // ListCache. Any type that matches none of the three falls back to Cache.
            Class<?> api = HashCache.class.isAssignableFrom(fieldType) ? HashCache.class
                    : ListCache.class.isAssignableFrom(fieldType) ? ListCache.class
                    : SetCache.class.isAssignableFrom(fieldType) ? SetCache.class : Cache.class;
            // as(api) maps the field's declared type onto the chosen interface, so the generics
            // are read in that interface's own parameter positions.
            ResolvableType generics = ResolvableType.forField(field).as(api);
            Class<?> keyClass = generics.resolveGeneric(0);
            // HashCache has a field-name parameter in the middle, as in HashCache<String, String,
            // Integer>, so its value type is at index 2. For the other interfaces it is at index
            // 1.
            Class<?> valueClass = generics.resolveGeneric(api == HashCache.class ? 2 : 1);
            CachePolicy policy = policy(cacheBean, api, keyClass, valueClass);
            value = manager.getOrCreate(factory(cacheBean.area()), policy, keyClass, valueClass);
        } else {
            // The field filter ensures one of the two annotations is present, so this branch
            // always finds @AtomicBean.
            AtomicBean atomicBean = field.getAnnotation(AtomicBean.class);
            // The annotation's value selects the layer, as @AtomicBean(LAYER_CAFFEINE) does in the
            // starter test, and the area is passed both to the factory and to the holder.
            value = manager.loadHolder(factory(atomicBean.area()), atomicBean.value(), atomicBean.area());
        }
        // Opens non-public fields, such as the package-private fields in the starter test, before
        // the value is set.
        ReflectionUtils.makeAccessible(field);
        ReflectionUtils.setField(field, bean, value);
    }

    /**
     * 由注解构造缓存策略：未定义的类型取自字段的类型，未定义的对象取自值的类型，没有过期时间即不过期
     */
    static CachePolicy policy(CacheBean cacheBean, Class<?> api, Class<?> keyClass, Class<?> valueClass) {
        CachePolicy policy = new CachePolicy();
        policy.setLayer(cacheBean.layer());
        policy.setType(CacheConstant.isUndefined(cacheBean.type()) ? type(api) : cacheBean.type());
        policy.setObject(CacheConstant.isUndefined(cacheBean.object()) ? valueClass : cacheBean.object());
        policy.setKeyClass(keyClass);
        // An undefined feature or limit becomes null rather than the sentinel value.
        policy.setFeature(CacheConstant.isUndefined(cacheBean.feature()) ? null : cacheBean.feature());
        policy.setTimeUnit(cacheBean.timeUnit());
        // An empty expire array means no expiry. The starter test's {10, 60} with Caffeine and
        // Redis leaves a Redis TTL above 50, so the values follow the layer order.
        policy.setDuration(cacheBean.expire().length == 0 ? null : cacheBean.expire());
        policy.setLimit(CacheConstant.isUndefined(cacheBean.limit()) ? null : cacheBean.limit());
        policy.setCacheNull(cacheBean.nullable());
        policy.setNullExpire(cacheBean.nullExpire());
        return policy;
    }

    /**
     * Maps the resolved interface to the policy type name, and a plain Cache maps to the simple
     * type.
     */
    private static String type(Class<?> api) {
        if (api == HashCache.class) {
            return CacheConstant.CACHE_MAP;
        }
        if (api == ListCache.class) {
            return CacheConstant.CACHE_LIST;
        }
        return api == SetCache.class ? CacheConstant.CACHE_SET : CacheConstant.CACHE_SIMPLE;
    }

    private CacheLayerFactory factory(String area) {
        // The factory gets every LayerProcessor bean in Spring's order, plus the penetration
        // cache, and is created only on an area's first use.
        return factories.computeIfAbsent(area, a -> new CacheLayerFactory(a, beanFactory.getBean(PenetrateCache.class),
                beanFactory.getBeanProvider(LayerProcessor.class).orderedStream().toArray(LayerProcessor[]::new)));
    }
}
