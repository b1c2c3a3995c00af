/*
 * Marker event with no fields; its class alone is the signal.
 */
package cn.calnovo.karaoke.box.model.event;

public class EventAmbienceClosed {
}
