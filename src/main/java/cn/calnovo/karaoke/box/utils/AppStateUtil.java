package cn.calnovo.karaoke.box.utils;

import cn.calnovo.karaoke.box.voice.speech.DskSkillHelper;

/**
 * States of the app that other parts consult.
 */
public class AppStateUtil {
    private static final AppStateUtil INSTANCE = new AppStateUtil();

    private AppStateUtil() {
    }

    public static AppStateUtil getInstance() {
        return INSTANCE;
    }

    /**
     * The assistant is not to be woken while the app has paused its listening (during a
     * recording).
     */
    public boolean isAiSpeechDisabled() {
        return DskSkillHelper.Companion.getInstance().isListeningPaused();
    }
}
