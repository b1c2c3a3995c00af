package cn.calnovo.karaoke.box.function;

import android.content.Context;

import cn.calnovo.karaoke.box.utils.device.ForbiddenFuncRules;

/**
 * Stops a pushed command whose function the server has forbidden on this device
 * (ForbiddenFuncRules): ordering, replay, original/accompaniment, pause and skip.
 */
public class FunctionInterceptor {
    private static final FunctionInterceptor INSTANCE = new FunctionInterceptor();

    private FunctionInterceptor() {
    }

    public static FunctionInterceptor getInstance() {
        return INSTANCE;
    }

    /** True when the push must not be handled. */
    public boolean intercept(Context context, int function, String json) {
        ForbiddenFuncRules rules = ForbiddenFuncRules.getInstance();
        switch (function) {
            case 4:
            case 21:
                return !rules.isSongStationAllowed();
            case 5:
                return !rules.isRepeatAllowed();
            case 6:
                return !rules.isOriginalAllowed();
            case 7:
                return !rules.isPauseAllowed();
            case 8:
                return !rules.isCutSongAllowed();
            default:
                return false;
        }
    }
}
