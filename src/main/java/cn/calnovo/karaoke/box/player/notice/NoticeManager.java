package cn.calnovo.karaoke.box.player.notice;

import android.content.Context;
import android.text.TextUtils;

import cn.calnovo.karaoke.box.model.event.EventPlayNotice;
import cn.calnovo.karaoke.box.model.response.MusicListInfoBean.MusicInfo;
import cn.calnovo.karaoke.box.open.R;
import cn.calnovo.karaoke.box.player.advise.PlayModel;
import cn.calnovo.karaoke.box.player.core.PlayerManager;
import cn.calnovo.karaoke.box.utils.EventPoster;

/**
 * The texts of the now-playing notice (current song, and what plays next under the play model),
 * and the refresh that asks the player screen to redraw it (EventPlayNotice).
 */
public class NoticeManager {

    private static NoticeManager instance;

    private boolean released;

    public static synchronized NoticeManager getInstance() {
        if (instance == null) {
            instance = new NoticeManager();
        }
        return instance;
    }

    public void refresh() {
        released = false;
        EventPoster.postEvent(new EventPlayNotice());
    }

    public void onPlayPrepared() {
        refresh();
    }

    /**
     * After a release the texts stay empty until the next refresh.
     */
    public void release() {
        released = true;
    }

    public String getCurrentSongText(Context context) {
        return released ? "" : songText(PlayerManager.getInstance().getCurrentMusicInfo());
    }

    public String getNextSongText(Context context, PlayModel model) {
        if (released || context == null) {
            return "";
        }
        if (model == PlayModel.SINGLE) {
            return context.getString(R.string.videoplay_controllay_playonlyone);
        }
        String next = songText(PlayerManager.getInstance().getNextInfo());
        return TextUtils.isEmpty(next) ? "" : context.getString(R.string.music_nextplay, next);
    }

    private static String songText(MusicInfo info) {
        if (info == null || TextUtils.isEmpty(info.getNameNorm())) {
            return "";
        }
        String singer = info.getActorsName();
        return TextUtils.isEmpty(singer) ? info.getNameNorm() : info.getNameNorm() + " - " + singer;
    }
}
