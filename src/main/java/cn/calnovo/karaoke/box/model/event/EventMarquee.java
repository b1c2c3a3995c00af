/*
 * Event carrying the public-screen scrolling text and how to display it. The getters turn the raw
 * fields into display values: a null or empty content or color gets a default, the duration
 * becomes milliseconds, 0 loops becomes the unlimited repeat limit, and the text scales by the
 * fontSize tier.
 */
package cn.calnovo.karaoke.box.model.event;

/**
 * <p>
 * 公屏事件
 */
public class EventMarquee {
    public static final long DEFAULT_DURATION = 15;
    public static final String DEFAULT_FONT_COLOR = "#d91440";
    public static final int DEFAULT_LOOP_COUNT = -1;
    public static final int DEFAULT_FONT_SIZE = 1;
    /**
     * 公屏文案
     */
    private String content;
    /**
     * 播放时长 单位：秒
     */
    private long duration = DEFAULT_DURATION;
    /**
     * 播放次数，-1为无限循环
     */
    private int loopCount = DEFAULT_LOOP_COUNT;
    /**
     * 字体大小
     */
    private int fontSize = DEFAULT_FONT_SIZE;
    /**
     * 字体颜色，#D91440
     */
    private String fontColor = DEFAULT_FONT_COLOR;
    private boolean isLoop = true;

    public EventMarquee() {
    }

    /**
     * Sets the text, duration and loop count; font size, font color and isLoop keep their
     * defaults.
     */
    public EventMarquee(String feed, long mDuration, int mLoopCount) {
        this();
        this.content = feed;
        this.duration = mDuration;
        this.loopCount = mLoopCount;
    }

    public String getContent() {
        return content == null ? "" : content;
    }

    public long getDuration() {
        return duration;
    }

    /**
     * A negative duration gives -1, and 0 gives the 15-second default, 15000. Values under 1000
     * are treated as seconds (20 gives 20000); larger values are taken as milliseconds (5000 stays
     * 5000).
     */
    public long getDurationMillis() {
        if (duration < 0) {
            return -1L;
        }
        if (duration == 0) {
            return DEFAULT_DURATION * 1000;
        }
        return duration < 1000 ? duration * 1000 : duration;
    }

    public String getFontColor() {
        return fontColor == null || fontColor.length() == 0 ? DEFAULT_FONT_COLOR : fontColor;
    }

    public int getFontSize() {
        return fontSize;
    }

    public boolean getIsLoop() {
        return isLoop;
    }

    public int getLoopCount() {
        return loopCount;
    }

    /**
     * A loop count of 0 maps to -1, the same value used for endless looping; other counts pass
     * through, for example 3 stays 3.
     */
    public int getMarqueeRepeatLimit() {
        return loopCount == 0 ? -1 : loopCount;
    }

    /**
     * 根据fontSize设置不同的字体大小
     *
     * @param raw : 原始大小
     * @return 调整后的字体大小
     */
    public float getTextSize(float raw) {
        // A size of 0 or less is returned unscaled.
        if (raw <= 0) {
            return raw;
        }
        float result;
        // fontSize 0 or below shrinks to 85%, 1 keeps the raw size, and 2 or above grows to 130%;
        // for example, raw 20 with fontSize 2 gives 26.
        if (fontSize <= 0) {
            result = raw * 0.85f;
        } else if (fontSize < 2) {
            result = raw;
        } else {
            result = raw * 1.3f;
        }
        return result;
    }

    public boolean isLoop() {
        return isLoop;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setFontColor(String fontColor) {
        this.fontColor = fontColor;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public void setIsLoop(boolean isLoop) {
        this.isLoop = isLoop;
    }

    public void setLoopCount(int loopCount) {
        this.loopCount = loopCount;
    }
}
