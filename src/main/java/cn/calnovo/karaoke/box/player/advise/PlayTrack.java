/*
 * Names the two tracks, ORIGINAL and ACCOMPANY, each holding a track index (0 and 1) that
 * getTrackIndex returns to callers.
 */
package cn.calnovo.karaoke.box.player.advise;

import cn.calnovo.karaoke.box.model.response.MusicListInfoBean.MusicInfo;

public enum PlayTrack {

    ORIGINAL(0),
    ACCOMPANY(1);

    int trackIndex;

    PlayTrack(int track) {
        trackIndex = track;
    }

    public void checkIndex(MusicInfo info) {
        checkIndex(info.getOrg()==1);
    }

    public void checkIndex(boolean original) {


        // Sets trackIndex from the constant itself, ORIGINAL to 0 and any other to 1, so the index
        // matches the track it belongs to.
        switch (this) {
            case ORIGINAL:
                this.trackIndex = 0;
                break;
            case ACCOMPANY:
            default:
                this.trackIndex = 1;
                break;
        }
    }

    public int getTrackIndex() {
        return trackIndex;
    }

}
