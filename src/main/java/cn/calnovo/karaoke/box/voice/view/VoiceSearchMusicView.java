package cn.calnovo.karaoke.box.voice.view;

import android.content.Context;
import android.os.Bundle;

import com.alibaba.fastjson.JSON;
import com.calnovo.sdk.util.StringUtils;
import com.orhanobut.logger.Logger;

import java.util.List;

import cn.calnovo.karaoke.box.activity.base.BaseActivity;
import cn.calnovo.karaoke.box.fragment.MusicSearchFragment;
import cn.calnovo.karaoke.box.voice.model.VoiceResultBean;

/**
 * Shows the songs for a voice search that the current screen did not take: the search screen,
 * opened with the spoken words as its keywords.
 */
public class VoiceSearchMusicView {
    private final Context context;

    public VoiceSearchMusicView(Context context) {
        this.context = context;
    }

    public void search(String words) {
        List<VoiceResultBean> results;
        try {
            results = JSON.parseArray(words, VoiceResultBean.class);
        } catch (Exception e) {
            Logger.d(e.toString());
            return;
        }
        if (results == null || results.isEmpty() || StringUtils.isEmpty(results.get(0).getParams())
                || !(context instanceof BaseActivity)) {
            return;
        }
        Bundle args = new Bundle();
        args.putString("MESSAGE_NS", results.get(0).getParams().trim());
        ((BaseActivity<?>) context).openPageWithBundle(MusicSearchFragment.class, args);
    }
}
