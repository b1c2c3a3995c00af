/*
 * Keeps views registered under string keys, each with a ViewEntry holding a generated id, ratio,
 * tag and size, so callers can later visit every live view of a key. Views are held through weak
 * references, so registration does not keep them alive; collected ones are purged on each register
 * call.
 */
package com.calnovo.epg.view;

import android.view.View;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ViewRegistry {
    public static class ViewEntry {
        public final float ratio;
        public final String id;
        public final String tag;
        public final int width;
        public final int height;

        public ViewEntry(String id, float ratio, String tag, int width, int height) {
            this.id = id;
            this.ratio = ratio;
            this.tag = tag;
            this.width = width;
            this.height = height;
        }
    }


    // 主字典：按 key 分组，组内以弱引用作为键
    private static final Map<String, Map<WeakReference<View>, ViewEntry>> viewMap = new ConcurrentHashMap<>();

    // 额外的字典：记录 View 对应的 key
    private static final Map<WeakReference<View>, String> viewKeys = Collections.synchronizedMap(new HashMap<>());

    public static void purgeCollected() {
        // 清理主字典中的已回收视图
        for (Map<WeakReference<View>, ViewEntry> viewEntryMap : viewMap.values()) {
            // Empty groups stay in place; only entries whose view is gone are removed.
            viewEntryMap.entrySet().removeIf(entry -> entry.getKey().get() == null);
        }

        // 清理额外字典中的已回收视图
        viewKeys.entrySet().removeIf(entry -> entry.getKey().get() == null);
    }

    public static void forEachView(String key, ViewAction action) {
        Map<WeakReference<View>, ViewEntry> viewEntryMap = viewMap.get(key);
        if (viewEntryMap != null) {
            for (Map.Entry<WeakReference<View>, ViewEntry> entry : viewEntryMap.entrySet()) {
                View view = entry.getKey().get();
                ViewEntry viewEntry = entry.getValue();
                // Collected views and views without a context are skipped; an unknown key visits
                // nothing.
                if (view != null && view.getContext() != null) {
                    action.accept(view, viewEntry);
                }
            }
        }
    }


    public interface ViewAction {
        void accept(View view, ViewEntry viewEntry);
    }

    public static String  register(View view, String key, float ratio, String tag, int width, int height) {
        purgeCollected();
        // 生成唯一id
        String id = UUID.randomUUID().toString();
        // The random UUID becomes the entry's id and is also returned.
        ViewEntry entry = new ViewEntry(id, ratio, tag, width, height);
        Map<WeakReference<View>, ViewEntry> viewEntryMap;
        if (viewMap.containsKey(key)) {
            viewEntryMap = viewMap.get(key);
        } else {
            // Each new group is a synchronized map held in the concurrent outer map.
            viewEntryMap = Collections.synchronizedMap(new HashMap<>());
            viewMap.put(key, viewEntryMap);
        }
        // WeakReference keys compare by identity, so registering the same view again adds a second
        // entry instead of replacing the first.
        viewEntryMap.put(new WeakReference<>(view), entry);
        // 添加到额外的字典中
        viewKeys.put(new WeakReference<>(view), key);
        return id;
    }

}
