package cn.torvomex.cache.core.model;

import java.util.concurrent.TimeUnit;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 持续时间
 */
@Data
@AllArgsConstructor
public class Duration {

    /**
     * 时长
     */
    private long duration;

    /**
     * 时间单位
     */
    private TimeUnit unit;
}
