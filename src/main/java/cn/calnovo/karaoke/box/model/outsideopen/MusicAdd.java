package cn.calnovo.karaoke.box.model.outsideopen;

/**
 * Launch request "musicAdd": the song list (id) to order, with its title.
 */
public class MusicAdd {
    private String id;
    private String title;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
