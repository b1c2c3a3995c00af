package cn.calnovo.karaoke.box.searchinput.songlist;

import java.util.List;

import cn.calnovo.karaoke.box.model.net.SongListBean;
import cn.calnovo.karaoke.box.mvp.RequestView;

/**
 * The screen of the user's collected song lists (favorite/mediaList), filled page by page.
 */
public interface SongListView extends RequestView {

    /**
     * page is the page just received, count the number of song lists received up to it.
     */
    void onCountChanged(int page, int count);

    void onSongListsLoaded(List<SongListBean.SongListResult> songListResults);
}
