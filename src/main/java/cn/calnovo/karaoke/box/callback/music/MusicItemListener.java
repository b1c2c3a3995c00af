/*
 * Callbacks for a song row; onItemClick passes the row's song, its position and the clicked view.
 */
package cn.calnovo.karaoke.box.callback.music;

import android.view.View;

import cn.calnovo.karaoke.box.model.response.MusicListInfoBean;

/**
 * Callbacks of a song row.
 */
public interface MusicItemListener {

    interface OnItemClickListener {
        void onItemClick(MusicListInfoBean.MusicInfo musicInfo, int position, View view);
    }
}
