/*
 * Event carrying the id of one song list in a public field.
 */
package cn.calnovo.karaoke.box.model.event;

public class EventSongListRemove {
    public String songListId;

    public EventSongListRemove(String songListId) {
        this.songListId = songListId;
    }
}
