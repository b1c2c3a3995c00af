/*
 * Holds four resource ids for one control-bar button, all given together in the constructor; of
 * the four, only the title can be replaced later.
 */
package cn.calnovo.karaoke.box.model.lang;

/**
 * One button of the player control bar: background and title resources, normal and selected.
 */
public class PlayerControlBean {
    private int bg;
    private int bgSelected;
    private int title;
    private int titleSelected;

    public PlayerControlBean(int bg, int bgSelected, int title, int titleSelected) {
        this.bg = bg;
        this.bgSelected = bgSelected;
        this.title = title;
        this.titleSelected = titleSelected;
    }

    public int getBg() {
        return bg;
    }

    public int getBgSelected() {
        return bgSelected;
    }

    public int getTitle() {
        return title;
    }

    /**
     * The only setter here: bg, bgSelected and titleSelected keep their constructed values, so a
     * new title leaves the selected-state title unchanged.
     */
    public void setTitle(int title) {
        this.title = title;
    }

    public int getTitleSelected() {
        return titleSelected;
    }
}
