package cn.calnovo.karaoke.box.model.event;

import cn.calnovo.karaoke.box.service.MainService;

/**
 * The network state changed; dynamicUrl is set when a new server address was fetched.
 */
public class EventNetwork {
    public MainService.NetworkInfoExt networkInfo;
    public boolean dynamicUrl;

    public EventNetwork(MainService.NetworkInfoExt networkInfo) {
        this.networkInfo = networkInfo;
    }

    @Override
    public String toString() {
        return "EventNetwork{" +
                "networkInfo=" + networkInfo +
                ", dynamicUrl=" + dynamicUrl +
                '}';
    }
}
