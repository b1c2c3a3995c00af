/*
 * Event whose five values are fixed by the constructor and exposed only through getters, so a
 * receiver reads exactly what the sender built.
 */
package cn.calnovo.karaoke.box.model.event;

/**
 * Shows or hides a web dialog; showTime is in milliseconds, null when it stays.
 */
public class EventWebDialog {
    private int priority;
    private boolean show;
    /**
     * A boxed Long rather than a long, so assigning getShowTime() to a primitive long throws when
     * it is null; check for null before unboxing.
     */
    private Long showTime;
    private String tag;
    private String url;

    public EventWebDialog(int priority, boolean show, Long showTime, String tag, String url) {
        this.priority = priority;
        this.show = show;
        this.showTime = showTime;
        this.tag = tag;
        this.url = url;
    }

    public int getPriority() {
        return priority;
    }

    public boolean getShow() {
        return show;
    }

    public Long getShowTime() {
        return showTime;
    }

    public String getTag() {
        return tag;
    }

    public String getUrl() {
        return url;
    }
}
