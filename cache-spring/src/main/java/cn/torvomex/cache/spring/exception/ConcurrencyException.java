/*
 * Checked Throwable thrown by ConcurrencyAop when a call is rejected.
 */
package cn.torvomex.cache.spring.exception;

/**
 * 并发异常
 */
public class ConcurrencyException extends Throwable {

    private static final long serialVersionUID = -5781489972114640573L;

}
