package cn.torvomex.cache.core.atomic;

import cn.torvomex.cache.core.PlaceHolder;
import cn.torvomex.cache.core.action.LayerProcessor;

/**
 * base place holder support
 */
public abstract class BasePlaceHolder<P extends LayerProcessor> implements PlaceHolder {

    /**
     * 层处理器
     */
    private final P processor;

    /**
     * 层的域
     */
    private final String area;

    /**
     * 初始化坑位管理器
     *
     * @param processor 层处理器
     * @param area      范围的定义
     */
    public BasePlaceHolder(P processor, String area) {
        // Processor and area are fixed for the placeholder's lifetime; subclasses read them
        // through the accessors below, with no null check.
        this.processor = processor;
        this.area = area;
    }

    /**
     * 拿到处理器
     *
     * @return 处理器
     */
    protected P processor() {
        return processor;
    }

    /**
     * 拿到域
     *
     * @return 获取层定义的域
     */
    protected String area() {
        return this.area;
    }

}
