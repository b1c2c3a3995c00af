package cn.calnovo.karaoke.box.mvp.musiclist;

import java.util.List;

import cn.calnovo.karaoke.box.model.net.OttPicBean;
import cn.calnovo.karaoke.box.model.response.MusicListInfoBean;
import cn.calnovo.karaoke.box.mvp.RequestView;

/**
 * A screen that shows one paged song list: the list's pictures (first page only), its total
 * count and each page of songs, in that order, between onRequestPrepared and onRequestSuccess.
 */
public interface MusicListView extends RequestView {

    void onPicInfo(OttPicBean picBean);

    void onCountChanged(int count);

    void onDataLoaded(List<MusicListInfoBean.MusicInfo> data);
}
