/*
 * Event carrying a page's code and name, both public fields set once by the constructor.
 */
package cn.calnovo.karaoke.box.model.event;

public class EventPageOpen {
    public String pageCode;
    public String pageName;

    public EventPageOpen(String pageCode, String pageName) {
        this.pageCode = pageCode;
        this.pageName = pageName;
    }
}
