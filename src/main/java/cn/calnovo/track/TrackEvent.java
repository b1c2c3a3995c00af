/*
 * Builds the record that Track.push queues and a TrackIntercept uploads: the constructor copies
 * the common fields, turns the type into its name and pads or cuts the extra values to the type's
 * valueCount. The rest of the class is read-only getters, as no setters exist.
 */
package cn.calnovo.track;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One tracked event as it is sent to the collector. values holds exactly as many entries as
 * the event type takes (TrackType.valueCount): missing ones are "", extra ones are dropped.
 */
public class TrackEvent {
    private String event;
    private long time;
    private String deviceId;
    private String tag;
    private String source;
    private int version;
    private String sessionId;
    private String sourceId;
    private String appVersion;
    private String userId;
    private int userType;
    private String userExpire;
    private String channel;
    private List<String> values;

    /**
     * Leaves every field null or zero, and nothing in this class fills them afterwards.
     */
    public TrackEvent() {
    }

    public TrackEvent(TrackType type, long time, String deviceId, String tag, String source, int version,
                      String sessionId, String sourceId, String appVersion, String userId, int userType,
                      String userExpire, String channel, String... params) {
        // type must not be null; Track.push returns early on a null type before building an event.
        this.event = type.getName();
        this.time = time;
        this.deviceId = deviceId;
        this.tag = tag;
        this.source = source;
        this.version = version;
        this.sessionId = sessionId;
        this.sourceId = sourceId;
        this.appVersion = appVersion;
        this.userId = userId;
        this.userType = userType;
        this.userExpire = userExpire;
        this.channel = channel;
        // Null params count as none. With valueCount 3, params ("a", null) give ["a", "", ""];
        // with valueCount 1, ("a", "b") give ["a"].
        List<String> given = params == null ? new ArrayList<String>() : Arrays.asList(params);
        this.values = new ArrayList<>(type.valueCount);
        for (int i = 0; i < type.valueCount; i++) {
            String value = i < given.size() ? given.get(i) : null;
            this.values.add(value == null ? "" : value);
        }
    }

    public String getEvent() {
        return event;
    }

    public long getTime() {
        return time;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getTag() {
        return tag;
    }

    public String getSource() {
        return source;
    }

    public int getVersion() {
        return version;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getSourceId() {
        return sourceId;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getUserId() {
        return userId;
    }

    public int getUserType() {
        return userType;
    }

    public String getUserExpire() {
        return userExpire;
    }

    public String getChannel() {
        return channel;
    }

    /**
     * Returns the stored ArrayList itself, so a caller that changes it changes the event.
     */
    public List<String> getValues() {
        return values;
    }

    @Override
    public String toString() {
        // Prints only the name, time, sourceId and values, leaving out the device, user and
        // channel fields.
        return "TrackEvent{" +
                "event='" + event + '\'' +
                ", time=" + time +
                ", sourceId='" + sourceId + '\'' +
                ", values=" + values +
                '}';
    }
}
