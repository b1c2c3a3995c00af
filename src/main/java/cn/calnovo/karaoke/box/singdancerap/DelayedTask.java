/*
 * Delays and remaining time are in milliseconds; the callback is a Kotlin Function0.
 */
package cn.calnovo.karaoke.box.singdancerap;

/**
 * 可取消的延迟任务句柄。
 */
public interface DelayedTask {

    void cancel();

    long getRemainingMillis();

    void schedule(long delayMillis, kotlin.jvm.functions.Function0<kotlin.Unit> action);
}
