/*
 * Holds per-cache settings and derives values from them: the class a cache is typed by, a display
 * name and per-layer durations. duration(String) parses one time string and repeats it in an array
 * sized to the layer array, so layers must be set first. findDuration then picks a layer's entry
 * by its position.
 */
package cn.torvomex.cache.core.model;

import cn.torvomex.cache.annotation.CacheConstant;
import cn.torvomex.cache.core.util.DurationConverter;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;

/**
 * 缓存策略
 */
@Data
public class CachePolicy {

    /**
     * 缓存DO对象
     */
    private Class<?> object;

    /**
     * 缓存KEY类型
     */
    private Class<?> keyClass;

    /**
     * 缓存类型
     */
    private String type;

    /**
     * 特征
     */
    private String feature;

    /**
     * 持续时间。持续时间分别对应每个缓存层
     */
    private long[] duration;

    /**
     * 时间单位
     */
    private TimeUnit timeUnit;

    /**
     * 层级
     */
    private String[] layer;

    /**
     * 条目限制
     */
    private Long limit;

    /**
     * 是否缓存空值
     */
    private boolean cacheNull = false;

    /**
     * 空值过期时长
     */
    private Long nullExpire;

    public <T> Class<T> object() {
        return (Class<T>) object;
    }

    /**
     * Map, List or Set for the matching collection type constant; any other type, null included,
     * falls back to the cached object class.
     */
    public Class<?> typeClass() {
        if (CacheConstant.CACHE_MAP.equals(type)) {
            return Map.class;
        }
        if (CacheConstant.CACHE_LIST.equals(type)) {
            return List.class;
        }

        if (CacheConstant.CACHE_SET.equals(type)) {
            return Set.class;
        }

        return object;
    }

    /**
     * A blank type becomes CACHE_SIMPLE and a blank feature adds nothing; layers {a, b} appear as
     * [a, b], and unset layers appear as null.
     */
    public String name() {
        return object.getName()
                + "-"
                + (StringUtils.isBlank(type) ? CacheConstant.CACHE_SIMPLE : type)
                + "-"
                + Arrays.toString(layer)
                + (StringUtils.isBlank(feature) ? "" : "-" + feature);
    }

    /**
     * 设置持续时间
     *
     * @param time 持续时间
     */
    public void duration(String time) {
        if (StringUtils.isBlank(time)) {
            return;
        }
        Duration duration = DurationConverter.of(time);
        int size = 1;
        if (layer != null) {
            size = layer.length;
        }
        // Every layer gets the same value; with no layers the array has one entry, which
        // findDuration returns for any layer name.
        this.duration = new long[size];
        for (int index = 0; index < size; index++) {
            this.duration[index] = duration.getDuration();
        }
        timeUnit = duration.getUnit();
    }

    public Long findDuration(String layer) {
        if (duration == null) {
            return null;
        }

        if (duration.length == 1) {
            return duration[0];
        }

        // Position in layer matches position in duration, so with layers {a, b} asking for b
        // returns duration[1]; an unknown name returns null.
        int index = 0;
        for (String name : this.layer) {
            if (name.equals(layer)) {
                return duration[index];
            }
            index++;
            if (index >= this.layer.length) {
                break;
            }
        }
        return null;
    }
}
