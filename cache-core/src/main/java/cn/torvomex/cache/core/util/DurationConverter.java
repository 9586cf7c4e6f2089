/*
 * Turns text such as "30s" into a length and a TimeUnit, and fails with CacheConfigException on
 * anything else.
 */
package cn.torvomex.cache.core.util;

import cn.torvomex.cache.core.exception.CacheConfigException;
import cn.torvomex.cache.core.model.Duration;

import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 持续时间转换：数字加单位，如 500ms、30s、5m、2h、1d
 */
public class DurationConverter {

    /**
     * One or more digits, then ms, s, m, h or d, with optional spaces around and between them.
     */
    private static final Pattern PATTERN = Pattern.compile("^\\s*(\\d+)\\s*(ms|s|m|h|d)\\s*$");

    private DurationConverter() {
    }

    /**
     * 解析持续时间
     *
     * @param time 持续时间的文本
     * @return 持续时间
     */
    public static Duration of(String time) {
        // Lowercasing lets "30S" match, and null becomes empty text so it fails the match.
        Matcher matcher = PATTERN.matcher(time == null ? "" : time.toLowerCase());
        if (!matcher.matches()) {
            throw new CacheConfigException("invalid duration: " + time);
        }
        // Digits beyond the long range make parseLong throw NumberFormatException.
        long value = Long.parseLong(matcher.group(1));
        // Example: " 5 M " lowercases to " 5 m ", matching 5 and "m", so the result is 5 MINUTES.
        switch (matcher.group(2)) {
            case "ms":
                return new Duration(value, TimeUnit.MILLISECONDS);
            case "s":
                return new Duration(value, TimeUnit.SECONDS);
            case "m":
                return new Duration(value, TimeUnit.MINUTES);
            case "h":
                return new Duration(value, TimeUnit.HOURS);
            // Only "d" can reach this branch, because the pattern allows no other unit.
            default:
                return new Duration(value, TimeUnit.DAYS);
        }
    }
}
