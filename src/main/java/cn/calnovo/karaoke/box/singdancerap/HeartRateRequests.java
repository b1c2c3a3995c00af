package cn.calnovo.karaoke.box.singdancerap;

/**
 * Reactive streams that signal readiness overall or for one device id.
 */
public interface HeartRateRequests {
    io.reactivex.Observable<kotlin.Unit> observeReady();

    io.reactivex.Observable<kotlin.Unit> observeDevice(String deviceId);
}
