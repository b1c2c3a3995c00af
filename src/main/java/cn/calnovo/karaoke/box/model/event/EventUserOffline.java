package cn.calnovo.karaoke.box.model.event;

/**
 * Marker event with no fields. Only its type carries meaning.
 */
public class EventUserOffline {
}
