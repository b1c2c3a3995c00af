package cn.calnovo.karaoke.box.singdancerap;

/**
 * Reactive streams that signal readiness overall or for one device id.
 */
public interface HeartRateRequests {
    io.reactivex.p<kotlin.m> observeReady();

    io.reactivex.p<kotlin.m> observeDevice(String deviceId);
}
