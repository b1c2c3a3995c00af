package cn.calnovo.karaoke.box.searchinput.presenter;

import cn.calnovo.karaoke.box.model.response.MusicListInfoBean;
import cn.calnovo.karaoke.box.mvp.RequestView;

import java.util.List;

/**
 * The song search page and the singer page's in-page search.
 */
public interface SearchView extends RequestView {

    /**
     * pageCount is the number of pages of the result, totalCount the number of songs found.
     */
    void onCountChanged(int pageCount, int totalCount);

    /** One page of songs, to be appended. */
    void onSongsLoaded(List<MusicListInfoBean.MusicInfo> songs);
}
