/*
 * Builds analytics events for the box, hands them to the Track library, and serves as that
 * library's upload hook. The trackEvent, track, trackMusic, trackSong, trackVodMedia, trackOrder
 * and trackWithTag paths all end in pushEvent. pushEvent stamps each event with the device, time,
 * user, session, source, app version and channel before calling Track.push. Batches come back
 * through trackEventListCallback, which posts them to the collect-logs API. A self-rescheduling
 * heartbeat runs from startHeartBeat until destroy2, and trackDot events go to AppSettings instead
 * of Track.
 */
package cn.calnovo.karaoke.box.track;

import android.text.TextUtils;

import cn.calnovo.karaoke.box.api.BoxApi;
import cn.calnovo.karaoke.box.base.AppSettings;
import cn.calnovo.karaoke.box.model.net.KaraokeTrackResult;
import cn.calnovo.karaoke.box.model.net.UserBean;
import cn.calnovo.karaoke.box.model.response.MusicListInfoBean;
import cn.calnovo.karaoke.box.player.core.PlayerManager;
import cn.calnovo.karaoke.box.utils.DeviceInfo;
import cn.calnovo.karaoke.box.utils.TimeUtils;
import cn.calnovo.karaoke.box.utils.UserInfoManager;
import cn.calnovo.track.Track;
import cn.calnovo.track.TrackEvent;
import cn.calnovo.track.TrackReportResult;
import cn.calnovo.track.TrackType;
import cn.calnovo.track.intercept.TrackIntercept;

import com.calnovo.sdk.util.DelayedTask;
import com.calnovo.sdk.util.StringUtils;

import com.orhanobut.logger.Logger;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import retrofit2.Response;

public class TrackManager implements TrackIntercept {
    private static volatile TrackManager instance;
    private String sessionId = "";
    private String source = "";

    private TrackManager() {
        // The session id is made once per instance, and the instance is a process-wide singleton,
        // so every event from one process run carries the same id.
        sessionId = UUID.randomUUID().toString();
        // Once this is registered on the first getInstance, Track calls trackEventListCallback on
        // this object to upload its batches.
        Track.getInstance().setTrackIntercept(this);
    }

    public static TrackManager getInstance() {
        if (instance == null) {
            synchronized (TrackManager.class) {
                if (instance == null) {
                    instance = new TrackManager();
                }
            }
        }
        return instance;
    }

    /**
     * tag may be null. sourceId is sent as its decimal string, and the param values follow the
     * fixed fields in order.
     */
    private void pushEvent(String tag, TrackType event, int sourceId, String... param) {
        String deviceId = DeviceInfo.getInstance().getDeviceId();
        long time = TimeUtils.getInstance().getCurrentTime();
        // Events are dropped without a trace when the type is null, the device id is empty, or the
        // current time is not above 1483200000000.
        if (null == event || 1483200000000L > time || StringUtils.isEmpty(deviceId)) {//参数信息不足则过滤
            return;
        }

        String userId = null;
        String userExpire = null;
        int userType = -1;
        UserBean user = UserInfoManager.getInstance().getUser();
        // With no user, or a user whose uuid is empty, the user id is empty, the expiry is "0" and
        // the user type stays -1.
        if (user == null || TextUtils.isEmpty(user.uuid)) {
            userId = "";
            userExpire = "0";
        } else {
            userId = user.uuid;
            userExpire = String.valueOf(user.expireTime);
            // The mapping is inverted: vipStatus 0 gives type 2, vipStatus 1 gives type 1, and any
            // other value gives 0. For example, vipStatus 5 is sent as type 0.
            switch (user.vipStatus) {
                case 0:
                    userType = 2;
                    break;
                case 1:
                    userType = 1;
                    break;
                default:
                    userType = 0;
            }
        }
        // source is whatever setSource last stored and is empty until then. The constant 1 sits
        // between it and the session id in the argument order.
        Track.getInstance().push(event, time, deviceId, tag, source, 1, sessionId.toString(),
                String.valueOf(sourceId), DeviceInfo.getInstance().getAppVersion(),
                userId, userType, userExpire, DeviceInfo.getInstance().getChannel(),
                param);
    }

    public void trackDot(TrackDot trackDot, LinkedHashMap<TrackConst, Object> hashMap) {
        // These dots skip pushEvent and its filters, and AppSettings handles them. hashMap may be
        // null, as the login and logout dots pass it.
        AppSettings.getInstance().onTrackEvent(trackDot, hashMap);
    }

    public void destroy2() {
        // The heartbeat is cancelled before Track is destroyed, so no further beat is pushed into
        // it.
        heartBeatTimer.cancel();
        Track.getInstance().destroy();
    }

    public String getCurrentSerialNo() {
        MusicListInfoBean.MusicInfo musicInfo = PlayerManager.getInstance().getCurrentMusicInfo();
        return null == musicInfo ? null : musicInfo.getSerialNo();
    }

    public String getSessionId() {
        return sessionId.toString();
    }

    public void trackVodMedia(int param, MusicListInfoBean.MusicInfo musicInfo, int time, int duration) {//播放数据上报
        if (null == musicInfo) return;
        // param becomes the source id, and time and duration follow the serial number as strings.
        // A null musicInfo reports nothing.
        pushEvent(null, TrackType.media_vod2, param, musicInfo.getSerialNo(), String.valueOf(time), String.valueOf(duration));
    }

    public void trackMusic(TrackType event, int source, MusicListInfoBean.MusicInfo musicInfo) {
        // A null event, a null item or an empty serial number reports nothing. The two-argument
        // overload uses source id 1.
        if (null == musicInfo || TextUtils.isEmpty(musicInfo.getSerialNo()) || null == event) return;
        pushEvent(null, event, source, musicInfo.getSerialNo());
    }

    public void trackMusic(TrackType event, MusicListInfoBean.MusicInfo musicInfo) {
        trackMusic(event, 1, musicInfo);
    }
    //-------------------------发送心跳------------------------------------------------------------

    private DelayedTask heartBeatTimer = new DelayedTask(10 * 60 * 1000) {//发送心跳

        @Override
        public void run() {
            trackEvent(TrackType.heart_beat, String.valueOf(TimeUtils.getInstance().getCurrentTime()));
            start(false);
        }

    };

    public void setSource(String source) {
        // Null or empty values are ignored, so the last non-empty source stays on every later
        // event.
        if (StringUtils.isNotEmpty(source)) {
            this.source = source;
        }
    }

    public void startCycleReport2() {
        Track.getInstance().startCycleReport();
    }

    public void startHeartBeat() {
        this.heartBeatTimer.start(true);
    }

    public void trackEvent(TrackType event, String... param) {
        trackWithTag(null, event, param);
    }

    // The names MainActivity and RecorderDialogController call trackEvent and trackMusic by.
    public void track(TrackType event, String... param) {
        trackEvent(event, param);
    }

    public void trackSong(TrackType event, MusicListInfoBean.MusicInfo musicInfo) {
        trackMusic(event, musicInfo);
    }

    /**
     * An order: from (1 remote, 2 WeChat) is the source id; the serial number, the order type
     * (1 normal, 2 top) and the place it was ordered from are the values.
     */
    public void trackOrder(int from, MusicListInfoBean.MusicInfo musicInfo, int type, int place) {
        if (null == musicInfo || TextUtils.isEmpty(musicInfo.getSerialNo())) return;
        pushEvent(null, TrackType.media_vod, from, musicInfo.getSerialNo(), String.valueOf(type), String.valueOf(place));
    }

    /** Reports the events still held at once (on exit), without waiting for the next cycle. */
    public void flush() {
        Track.getInstance().flush();
    }

    public void trackWithTag(String tag, TrackType event, String... param) {
        // The source id is always 1 on this path, and therefore on every trackEvent and track
        // call.
        pushEvent(tag, event, 1, param);
    }

    public void onExit() {
        AppSettings.getInstance().onAppExit();
    }

    @Override
    public TrackReportResult trackEventListCallback(List<TrackEvent> list) {
        Logger.i("数据上报--trackEventList->：" + list);
        if (null == list || list.isEmpty()) {
            return null;
        }
        try {
            Response<KaraokeTrackResult> response = BoxApi.getInstance().getApiService().collectLogs(list).execute();
            KaraokeTrackResult responseBean = response.body();
            if (null == responseBean || null == responseBean.getData()) {
                return null;
            }
            KaraokeTrackResult.DataBean dataBean = responseBean.getData();
            Logger.i("数据上报--response-Bean->：" + dataBean);
            return new TrackReportResult(dataBean.getUploadCount(), dataBean.getTimeGap(), dataBean.isClean());
        } catch (Exception e) {
            Logger.i("数据上报--e->：" + e);
            return null;
        }
    }

}
