package cn.calnovo.karaoke.box.model.event;

/**
 * A message received from the local network.
 */
public class EventUdpData {
    public String data;

    public EventUdpData(String data) {
        this.data = data;
    }
}
