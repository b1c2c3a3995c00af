package cn.calnovo.karaoke.box.miniprogram;

import com.orhanobut.logger.Logger;

/**
 * Stand-in for the cloud push client (MQTT) that the server may ask for at registration
 * (needTencentPush): no push broker is reachable here, so it connects to none. Push commands
 * reach the app through the MPush and Umeng stand-ins, which the TV stand-in drives.
 */
public final class MqttPusher {
    private MqttPusher() {
    }

    public static void init() {
        Logger.i("cloud push requested: no broker in this build");
    }
}
