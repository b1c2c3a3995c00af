package cn.calnovo.karaoke.box.home;

import com.calnovo.epg.model.BackColorStyle;
import com.calnovo.epg.model.EpgPage;

import java.util.List;

/**
 * What HomePresenter tells the home screen: the frame (background, top tabs) and each tab's page
 * as they load or fail.
 */
public interface EpgCallback {
    /** The frame answered (from cache or network). */
    void onPagesLoaded();

    /** A background image url or, when there is none, a colour style for the home screen. */
    void onBackgroundChanged(String backgroundImage, BackColorStyle backColorStyle);

    /** The top tabs of the frame. */
    void onEpgPagesLoaded(List<? extends EpgPage> pages);

    /** The frame request failed. */
    void onPagesLoadFailed();

    /** A tab's page content arrived. */
    void onPageUpdated(EpgPage page);

    /** A tab's page failed to load; the argument is its screen id. */
    void onMessage(String screenId);
}
