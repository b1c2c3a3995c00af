/*
 * Single-method interface whose implementors return a boolean from onBackPressed2.
 */
package cn.calnovo.karaoke.box.fragment.base;

public interface BackPressListener {
    boolean onBackPressed2();
}
