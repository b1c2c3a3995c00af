package cn.calnovo.karaoke.box.voice.model;

/**
 * Voice "order item N" on the list shown: position counts from 1; topPlay orders it to the top.
 */
public class MediaSeasonsBean {
    public int position;
    public boolean topPlay;

    public MediaSeasonsBean(int position, boolean topPlay) {
        this.position = position;
        this.topPlay = topPlay;
    }
}
