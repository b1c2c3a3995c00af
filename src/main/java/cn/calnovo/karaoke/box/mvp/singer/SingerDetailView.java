package cn.calnovo.karaoke.box.mvp.singer;

import cn.calnovo.karaoke.box.model.net.SingerDetailBean;
import cn.calnovo.karaoke.box.mvp.RequestView;

import java.util.List;

public interface SingerDetailView extends RequestView {

    /**
     * current is the number of singers in the page just loaded, total the number loaded so far.
     */
    void onCountLoaded(int current, int total);

    /** Receives one page of singers, to be appended. */
    void showSingers(List<SingerDetailBean.SingerBean> singers);
}
