/*
 * Holds the reactive commands of the connection borrowed for one action run.
 * BaseRedisCacheAction.run sets it and commands() reads it.
 */
package cn.torvomex.cache.redis.context;

import cn.torvomex.cache.core.context.CacheContext;

/**
 * @description: 一次redis动作的上下文，持有借来的连接的命令
 */
public class RedisCacheContext<C> extends CacheContext {

    private final C commands;

    public RedisCacheContext(C commands) {
        this.commands = commands;
    }

    public C getCommands() {
        return commands;
    }
}
