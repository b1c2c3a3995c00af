package cn.calnovo.karaoke.box.model.outsideopen;

/**
 * The "data" of a launch request: the page to open and its title.
 */
public class BaseOpenPage {
    private String pageCode;
    private String title;

    public String getPageCode() {
        return pageCode;
    }

    public void setPageCode(String pageCode) {
        this.pageCode = pageCode;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
