/*
 * Event asking to open a song list page for the given target and title; the two-argument
 * constructor leaves ambienceMode false.
 */
package cn.calnovo.karaoke.box.model.event;

import com.calnovo.epg.model.target.TargetUrlOpen;

public class EventOpenSongListPage {
    public TargetUrlOpen target;
    public String title;

    public boolean ambienceMode;

    public EventOpenSongListPage(TargetUrlOpen mTarget, String mTitle) {
        target = mTarget;
        title = mTitle;
    }

    public EventOpenSongListPage(TargetUrlOpen mTarget, String mTitle,boolean isAmbienceMode) {
        target = mTarget;
        title = mTitle;
        ambienceMode = isAmbienceMode;
    }
}
