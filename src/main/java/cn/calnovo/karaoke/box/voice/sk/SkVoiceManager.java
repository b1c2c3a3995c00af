/*
 * Parses a voice result string as a JSON array of VoiceResultBean and, based on the first entry
 * only, posts at most one EventBus event. A song or singer intent posts the whole string, a page
 * intent posts a TurnPageBean, and a select intent posts a MediaSeasonsBean. One eagerly created
 * instance serves every caller and keeps no state between calls. Malformed JSON, an empty array or
 * a missing intent posts nothing.
 */
package cn.calnovo.karaoke.box.voice.sk;

import com.alibaba.fastjson.JSON;
import com.orhanobut.logger.Logger;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

import cn.calnovo.karaoke.box.model.event.EventActorSearch;
import cn.calnovo.karaoke.box.model.event.EventVoiceSearch;
import cn.calnovo.karaoke.box.voice.model.MediaSeasonsBean;
import cn.calnovo.karaoke.box.voice.model.TurnPageBean;
import cn.calnovo.karaoke.box.voice.model.VoiceResultBean;

/**
 * Turns a voice result (a JSON array of VoiceResultBean, from the assistant's broadcast or the
 * skVoice launch) into the events the screens handle: a song or singer search, a page turn or an
 * item to order. The first entry decides.
 */
public class SkVoiceManager {
    private static final SkVoiceManager INSTANCE = new SkVoiceManager();

    private SkVoiceManager() {
    }

    public static SkVoiceManager getInstance() {
        return INSTANCE;
    }

    public void handle(String voiceResult) {
        List<VoiceResultBean> results;
        try {
            // A string that does not parse is logged and dropped, and no event is posted.
            results = JSON.parseArray(voiceResult, VoiceResultBean.class);
        } catch (Exception e) {
            Logger.d(e.toString());
            return;
        }
        if (results == null || results.isEmpty() || results.get(0).getIntent() == null) {
            return;
        }
        VoiceResultBean result = results.get(0);
        // A missing params value becomes an empty string, so the equals and isNumber calls below
        // cannot fail on null.
        String params = result.getParams() == null ? "" : result.getParams().trim();
        switch (result.getIntent()) {
            case "song":
                // The event carries the original full string, not just params.
                EventBus.getDefault().post(new EventVoiceSearch(voiceResult));
                break;
            case "singer":
                EventBus.getDefault().post(new EventActorSearch(voiceResult));
                break;
            case "page":
                if ("next".equals(params)) {
                    // Relative turns set seasons to false: +1 for next and -1 for previous.
                    EventBus.getDefault().post(new TurnPageBean(false, 1));
                } else if ("previous".equals(params)) {
                    EventBus.getDefault().post(new TurnPageBean(false, -1));
                } else if (isNumber(params)) {
                    // An absolute page number sets seasons to true; for example, "3" gives
                    // TurnPageBean(true, 3).
                    EventBus.getDefault().post(new TurnPageBean(true, Integer.parseInt(params)));
                }
                break;
            case "select":
                // Positions count from 1; the lists ignore one beyond their end.
                if (isNumber(params) && Integer.parseInt(params) > 0) {
                    EventBus.getDefault().post(new MediaSeasonsBean(Integer.parseInt(params), result.isTopPlay()));
                }
                break;
            // Intents other than these four are only logged.
            default:
                Logger.d("voice: unknown intent " + result.getIntent());
        }
    }

    private static boolean isNumber(String value) {
        // Only 1 to 6 ASCII digits match, with no sign, so "-2", "" and "1234567" are rejected,
        // and parseInt can never overflow (at most 999999).
        return value.matches("\\d{1,6}");
    }
}
