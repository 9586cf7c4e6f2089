/*
 * Accumulates hit and miss counts and timings for one cache and derives rates from them. success
 * and failure each add one call and its time to the totals and to min and max. The rate methods
 * divide those totals and return 0 when the divisor is zero. Throughput uses the window from tick
 * to end, or to now while end is unset.
 */
package cn.torvomex.cache.core.monitor;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class CacheStat {

    private String cacheName;

    /**
     * 开始时间。默认从对象创建开始记录起。
     */
    private Long tick = System.currentTimeMillis();

    /**
     * 结束时间
     */
    private Long end;

    /**
     * 命中数
     */
    private long success = 0;

    /**
     * 总数
     */
    private long total = 0;

    /**
     * 缓存失败数
     */
    private long failure = 0;

    /**
     * 平均耗时
     */
    private double average = 0d;

    /**
     * 命中耗时
     */
    private double averageSuccess = 0d;

    /**
     * 未命中耗时
     */
    private double averageFailure = 0d;

    /**
     * 总耗时
     */
    private double usedTotal = 0d;

    /**
     * 总命中耗时
     */
    private double usedSuccess = 0d;

    /**
     * 总未命中耗时
     */
    private double usedFailure = 0d;

    /**
     * 最小耗时
     */
    private long min = Long.MAX_VALUE;

    /**
     * 最大耗时
     */
    private long max = Long.MIN_VALUE;

    /**
     * min and max start at sentinel extremes, so before anything is recorded both format 0 instead
     * of the sentinel.
     */
    public String max(String format) {
        if (max == Long.MIN_VALUE) {
            return String.format(format, 0);
        }

        return String.format(format, max);
    }

    public String min(String format) {
        if (min == Long.MAX_VALUE) {
            return String.format(format, 0);
        }
        return String.format(format, min);
    }

    public void success(long used) {
        total += 1;
        success += 1;

        usedTotal += used;
        usedSuccess += used;

        min = Math.min(min, used);
        max = Math.max(max, used);
    }

    public void failure(long used) {
        total += 1;
        failure += 1;

        usedTotal += used;
        usedFailure += used;

        min = Math.min(min, used);
        max = Math.max(max, used);
    }

    public double qps() {
        return tps(total);
    }

    public double hitRate() {
        if (total == 0L) {
            return 0d;
        }

        // Multiplying by 1d forces floating division: 3 hits out of 4 calls gives 0.75, not 0.
        return 1d * success / total;
    }

    public double average() {
        if (total == 0L) {
            return 0d;
        }
        return usedTotal / total;
    }

    public double successAverage() {
        if (success == 0L) {
            return 0d;
        }
        return usedSuccess / success;
    }

    public double failureAverage() {
        if (failure == 0) {
            return 0d;
        }
        return usedFailure / failure;
    }

    /**
     * Calls per second over the elapsed window: 500 calls over 2000 ms gives 250.0, and a
     * zero-length window gives 0.
     */
    double tps(long count) {
        long t = used();
        if (t == 0L) {
            return 0d;
        }
        return 1000d * count / t;
    }

    /**
     * 消耗时间
     *
     * @return 时间毫秒数
     */
    private long used() {
        // Without an end time the window is still open and runs to the current clock.
        long t;
        if (end == null) {
            t = System.currentTimeMillis();
        } else {
            t = end;
        }

        return t - tick;
    }
}
