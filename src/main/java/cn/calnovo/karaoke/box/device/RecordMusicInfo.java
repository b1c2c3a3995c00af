package cn.calnovo.karaoke.box.device;

import cn.calnovo.karaoke.box.player.advise.PlayModel;

/**
 * The song a recording was sung to: its file, play mode and audio track, and where in the song the
 * recording started and stopped (ms).
 */
public class RecordMusicInfo {
    public String filePath;
    public PlayModel playMode;
    public int trackIndex;
    public int position;
    public int stopPosition;

    @Override
    public String toString() {
        return "RecordMusicInfo{filePath=" + filePath + ", playMode=" + playMode + ", trackIndex=" + trackIndex
                + ", position=" + position + ", stopPosition=" + stopPosition + "}";
    }
}
