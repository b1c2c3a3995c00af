/*
 * Bean filled through setters, with a getter and setter for each of its six fields. targetType is
 * a plain string that picks which of the three target objects applies, but nothing in the bean
 * links them. A target that was never set stays null.
 */
package cn.calnovo.karaoke.box.model.net;

import com.calnovo.epg.model.target.TargetPageOpen;
import com.calnovo.epg.model.target.TargetUrlOpen;
import com.calnovo.epg.model.target.TargetWebOpen;

/**
 * The action a page asks for when it opens: a notice to show and a page to open, by targetType
 * ("webOpen", "urlOpen" or "pageOpen").
 */
public class ActionActive {
    private String notice;
    /**
     * A String, not an enum, so an unexpected value from the server passes through unchecked and
     * the reader must handle it.
     */
    private String targetType;
    private String title;
    /**
     * Each target field starts null; check the one targetType names for null before using it.
     */
    private TargetWebOpen webOpen;
    private TargetUrlOpen urlOpen;
    private TargetPageOpen pageOpen;

    public String getNotice() {
        return notice;
    }

    public void setNotice(String notice) {
        this.notice = notice;
    }

    public String getTargetType() {
        return targetType;
    }

    public void setTargetType(String targetType) {
        this.targetType = targetType;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public TargetWebOpen getWebOpen() {
        return webOpen;
    }

    public void setWebOpen(TargetWebOpen webOpen) {
        this.webOpen = webOpen;
    }

    public TargetUrlOpen getUrlOpen() {
        return urlOpen;
    }

    public void setUrlOpen(TargetUrlOpen urlOpen) {
        this.urlOpen = urlOpen;
    }

    public TargetPageOpen getPageOpen() {
        return pageOpen;
    }

    public void setPageOpen(TargetPageOpen pageOpen) {
        this.pageOpen = pageOpen;
    }
}
