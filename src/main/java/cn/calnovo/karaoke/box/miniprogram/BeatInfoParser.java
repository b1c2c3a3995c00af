package cn.calnovo.karaoke.box.miniprogram;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * Reads the heart-rate push target ({"bpm": N, "userUuid": "..."}) sent by the mini program. The
 * target may arrive as a JSON object or as a JSON string.
 */
public final class BeatInfoParser {

    private BeatInfoParser() {
    }

    /**
     * Returns null when the target is missing, not JSON, or carries no integer bpm. The bpm is
     * passed on unchecked: -1, 0 and the valid range are told apart by the caller.
     */
    public static MiniProgramHeartRatePushPayload parse(Object target) {
        try {
            JSONObject json = target instanceof JSONObject ? (JSONObject) target
                    : target instanceof String ? JSON.parseObject((String) target) : null;
            Integer bpm = json == null ? null : json.getInteger("bpm");
            if (bpm == null) {
                return null;
            }
            return new MiniProgramHeartRatePushPayload(bpm, json.getString("userUuid"));
        } catch (RuntimeException e) {
            return null;
        }
    }
}
