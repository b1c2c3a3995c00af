package cn.calnovo.karaoke.box.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's clock: the start time of this run, and the current time corrected by the server time
 * that the config request reports.
 */
public class TimeUtils {
    private static final TimeUtils INSTANCE = new TimeUtils();
    private long startTime;
    private volatile long serverOffset;

    private TimeUtils() {
    }

    public static TimeUtils getInstance() {
        return INSTANCE;
    }

    /**
     * Marks the start of this run; App.onCreate calls it.
     */
    public void start() {
        startTime = System.currentTimeMillis();
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * Takes the server's current time (ms); later getCurrentTime calls follow it. Zero (no value) is
     * ignored.
     */
    public void setCurrentTime(long serverTime) {
        if (serverTime > 0) {
            serverOffset = serverTime - System.currentTimeMillis();
        }
    }

    public long getCurrentTime() {
        return System.currentTimeMillis() + serverOffset;
    }

    public String formatTime(long time, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
    }

    /**
     * The current time in the pattern.
     */
    public String format(String pattern) {
        return formatTime(getCurrentTime(), pattern);
    }
}
