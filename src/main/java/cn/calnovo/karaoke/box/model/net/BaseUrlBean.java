package cn.calnovo.karaoke.box.model.net;

/**
 * The main server address answered by dns/v2/point.
 */
public class BaseUrlBean {
    private String main;

    public String getMain() {
        return main;
    }

    public void setMain(String main) {
        this.main = main;
    }
}
