package cn.calnovo.karaoke.box.voice.model;

/**
 * Voice page turn on the list shown: with seasons, page is the page to go to; without, a positive
 * page turns forward and any other value back.
 */
public class TurnPageBean {
    public boolean seasons;
    public int page;

    public TurnPageBean(boolean seasons, int page) {
        this.seasons = seasons;
        this.page = page;
    }
}
