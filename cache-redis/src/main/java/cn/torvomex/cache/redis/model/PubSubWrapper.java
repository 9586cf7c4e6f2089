package cn.torvomex.cache.redis.model;

import cn.torvomex.cache.core.model.CachePolicy;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;

import java.util.List;

/**
 * @description: 发布订阅包装类
 */
public class PubSubWrapper {
    /**
     * 唯一标识
     */
    private String uuid;
    /**
     * key的类类型
     */
    private Class<?> keyClass;
    /**
     * 修改/删除key
     */
    private List<?> keys;
    /**
     * value类类型
     */
    private Class<?> valueClass;
    /**
     * 一致性策略
     */
    private CachePolicy policy;
    /**
     * 作用域
     */
    private String area;

    @Override
    public String toString() {
        // Writes every field as JSON with a fresh Gson instance on each call; Gson leaves out null
        // fields by default. Gson writes no Class of itself, so a class is written as its name.
        return new GsonBuilder().registerTypeHierarchyAdapter(Class.class,
                (JsonSerializer<Class<?>>) (c, type, context) -> new JsonPrimitive(c.getName())).create().toJson(this);
    }

    public String getUuid() {
        return this.uuid;
    }

    public Class<?> getKeyClass() {
        return this.keyClass;
    }

    public List<?> getKeys() {
        return this.keys;
    }

    public Class<?> getValueClass() {
        return this.valueClass;
    }

    public CachePolicy getPolicy() {
        return this.policy;
    }

    public String getArea() {
        return this.area;
    }

    public void setUuid(final String uuid) {
        this.uuid = uuid;
    }

    public void setKeyClass(final Class<?> keyClass) {
        this.keyClass = keyClass;
    }

    /**
     * The list is kept by reference, not copied, so later changes to the caller's list show up
     * here.
     */
    public void setKeys(final List<?> keys) {
        this.keys = keys;
    }

    public void setValueClass(final Class<?> valueClass) {
        this.valueClass = valueClass;
    }

    public void setPolicy(final CachePolicy policy) {
        this.policy = policy;
    }

    public void setArea(final String area) {
        this.area = area;
    }
}
