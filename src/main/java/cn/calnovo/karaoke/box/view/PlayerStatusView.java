/*
 * Shows four text labels in a row, each filled from a string resource: the track, the play state,
 * the play mode and a favourite marker. refreshTrack and setPlayerStauts take their state from the
 * caller. refreshPlayMode and refreshCollect read it from the PlayerManager singleton, so they
 * must be called again whenever the manager's mode or current song changes.
 */
package cn.calnovo.karaoke.box.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.calnovo.karaoke.box.model.response.MusicListInfoBean;
import cn.calnovo.karaoke.box.open.R;
import cn.calnovo.karaoke.box.player.advise.PlayModel;
import cn.calnovo.karaoke.box.player.advise.PlayTrack;
import cn.calnovo.karaoke.box.player.core.PlayerManager;

/**
 * Small player status panel over the pages: original/accompaniment, playing/paused, play mode
 * and whether the song is a favourite.
 */
public class PlayerStatusView extends LinearLayout {
    private final TextView trackView;
    private final TextView playView;
    private final TextView modeView;
    private final TextView collectView;

    public PlayerStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // The order of these calls fixes the left-to-right order of the labels.
        trackView = addText();
        playView = addText();
        modeView = addText();
        collectView = addText();
    }

    private TextView addText() {
        TextView view = new TextView(getContext());
        view.setTextColor(0xFFFFFFFF);
        view.setPadding(12, 6, 12, 6);
        addView(view);
        return view;
    }

    public void refreshTrack(PlayTrack track) {
        // Any track other than ORIGINAL shows the accompaniment text.
        trackView.setText(track == PlayTrack.ORIGINAL ? R.string.videoplay_controllay_yc : R.string.videoplay_controllay_bc);
    }

    public void setPlayerStauts(boolean playing) {
        playView.setText(playing ? R.string.videoplay_controllay_play : R.string.videoplay_controllay_pause);
    }

    public void refreshPlayMode() {
        PlayModel mode = PlayerManager.getInstance().getPlayModel();
        // SINGLE and RECYCLE have their own texts, and every other mode falls to the last one.
        modeView.setText(mode == PlayModel.SINGLE ? R.string.videoplay_controllay_playonlyone
                : mode == PlayModel.RECYCLE ? R.string.videoplay_controllay_play_recycle
                : R.string.videoplay_controllay_playcicle);
    }

    public void refreshCollect() {
        MusicListInfoBean.MusicInfo info = PlayerManager.getInstance().getCurrentMusicInfo();
        // The label is removed with GONE, not INVISIBLE, when no song is current or the song is
        // not a favourite, so the row closes up.
        collectView.setVisibility(info != null && info.isCollected() ? VISIBLE : GONE);
        collectView.setText(R.string.videoplay_controllay_star);
    }

    public boolean getShowStatus() {
        return getVisibility() == VISIBLE;
    }

    public void setShowStatus(boolean show) {
        setVisibility(show ? VISIBLE : GONE);
    }
}
