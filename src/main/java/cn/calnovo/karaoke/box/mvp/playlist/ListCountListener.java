package cn.calnovo.karaoke.box.mvp.playlist;

import cn.calnovo.karaoke.box.mvp.RequestView;

/**
 * A view of a local song list (the ordered queue): told the number of songs after each reload,
 * before the list is redrawn and onRequestSuccess follows.
 */
public interface ListCountListener extends RequestView {

    void onCountChanged(int count);
}
