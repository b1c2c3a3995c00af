package cn.calnovo.karaoke.box.dialog.base;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The BaseRxDialogs now showing, by tag. A dialog may show unless another one of a stricter level
 * is up: LEVEL_PROHIBIT keeps every other dialog away, LEVEL_FUNCTION keeps prompts away, and
 * LEVEL_PROMPT keeps nothing away.
 */
public final class DialogUtils {
    private static final Map<String, DialogConfig> SHOWING = new LinkedHashMap<>();

    private DialogUtils() {
    }

    public static synchronized void register(String tag, DialogConfig config, BaseRxDialog dialog) {
        if (tag != null && config != null) {
            SHOWING.put(tag, config);
        }
    }

    public static synchronized void unregister(String tag) {
        if (tag != null) {
            SHOWING.remove(tag);
        }
    }

    public static synchronized boolean isAllowed(String tag, RxDialogPriority priority) {
        int level = priority == null ? RxDialogPriority.LEVEL_PROMPT.ordinal() : priority.ordinal();
        for (Map.Entry<String, DialogConfig> entry : SHOWING.entrySet()) {
            if (entry.getKey().equals(tag) || entry.getValue().priority == null) {
                continue;
            }
            if (entry.getValue().priority.ordinal() < level) {
                return false;
            }
        }
        return true;
    }
}
