package cn.calnovo.karaoke.box.model.event;

/**
 * Opens a page, by class or by page code; extra "VOICE_FLAG" marks a voice request.
 */
public class EventPage {
    public String pageCode;
    public Class clazz;
    public String extra;

    public EventPage(String pageCode) {
        this.pageCode = pageCode;
    }

    public EventPage(String pageCode, String extra) {
        this.pageCode = pageCode;
        this.extra = extra;
    }

    public EventPage(Class clazz) {
        this.clazz = clazz;
    }
}
