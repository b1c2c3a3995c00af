package cn.calnovo.karaoke.box.miniprogram;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calnovo.sdk.util.StringUtils;

/**
 * Tells a push for this app (a JSON command with a "fun" code) from any other push text.
 */
public final class PushFilter {
    private PushFilter() {
    }

    public static boolean accept(String custom) {
        if (StringUtils.isEmpty(custom)) {
            return false;
        }
        try {
            JSONObject json = JSON.parseObject(custom);
            return json != null && json.getInteger("fun") != null;
        } catch (Exception e) {
            return false;
        }
    }
}
