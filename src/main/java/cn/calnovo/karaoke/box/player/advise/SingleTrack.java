package cn.calnovo.karaoke.box.player.advise;

/**
 * A single-channel audio track: the left or the right channel of a song with both voices on one
 * stereo track.
 */
public enum SingleTrack {
    LEFT,
    RIGHT
}
