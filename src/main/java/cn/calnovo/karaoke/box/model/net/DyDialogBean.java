package cn.calnovo.karaoke.box.model.net;

/**
 * A dynamic pay dialog: content is the page URL, showTime in seconds, popTimed says when it pops.
 */
public class DyDialogBean {
    private Integer popTimed;
    private int priority;
    private int showTime;
    private String content;

    public Integer getPopTimed() {
        return popTimed;
    }

    public void setPopTimed(Integer popTimed) {
        this.popTimed = popTimed;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getShowTime() {
        return showTime;
    }

    public void setShowTime(int showTime) {
        this.showTime = showTime;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
