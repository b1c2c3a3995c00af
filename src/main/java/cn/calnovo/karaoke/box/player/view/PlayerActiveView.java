package cn.calnovo.karaoke.box.player.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The player overlay (control bar, progress, QR codes, recommendations, danmu) over the video.
 */
public class PlayerActiveView extends PlayerActiveViewBase {
    public PlayerActiveView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Danmu shows while the song plays and hides while it is paused. */
    public void setPlayerDanmuVisible(boolean visible) {
        if (danmuView != null) {
            danmuView.setVisibility(visible ? VISIBLE : GONE);
        }
    }
}
