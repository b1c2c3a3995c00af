/*
 * Single-method callback that tells BusyState whether something is currently active.
 */
package cn.calnovo.karaoke.box.busy;

public interface ActiveChecker {
    boolean isActive();
}
