/*
 * Parses each JSON push message delivered to the box and turns it into local actions: EventBus
 * events, service starts, key injections, preference writes and heart-rate routing. handlePush is
 * the single entry point. It filters by target device and message id, reads the numeric "fun" code
 * and lets FunctionInterceptor veto it, then branches on that code; the code-14 branch switches
 * again on a "model" string. parseMarquee and parseAmbience normalize the loosely shaped marquee
 * and ambience payloads with firstNonEmpty and firstNonNull. The recent message-id window and the
 * last top-play time live on the instance, so dedupe and throttling hold only while callers reuse
 * the same dispatcher, and an acknowledgement goes to BoxApi when the payload asks for one and the
 * branch ends with break.
 */
package cn.calnovo.karaoke.box.push;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import cn.calnovo.karaoke.box.api.BoxApi;
import cn.calnovo.karaoke.box.base.AppSettings;
import cn.calnovo.karaoke.box.storage.PreferenceStore;
import cn.calnovo.karaoke.box.consts.Preference;
import cn.calnovo.karaoke.box.function.FunctionInterceptor;
import cn.calnovo.karaoke.box.function.PageNavigator;
import cn.calnovo.karaoke.box.model.event.EventAddPlayList;
import cn.calnovo.karaoke.box.model.event.EventAmbience;
import cn.calnovo.karaoke.box.model.event.EventAmbienceClose;
import cn.calnovo.karaoke.box.model.event.EventDialog;
import cn.calnovo.karaoke.box.model.event.EventFullPlayerQrHide;
import cn.calnovo.karaoke.box.model.event.EventKeyFunction;
import cn.calnovo.karaoke.box.model.event.EventMarquee;
import cn.calnovo.karaoke.box.model.event.EventOrderSong;
import cn.calnovo.karaoke.box.model.event.EventPageOpen;
import cn.calnovo.karaoke.box.model.event.EventPayStatus;
import cn.calnovo.karaoke.box.model.event.EventRecorder;
import cn.calnovo.karaoke.box.model.event.EventToggleStar;
import cn.calnovo.karaoke.box.model.event.EventUserOffline;
import cn.calnovo.karaoke.box.model.response.MusicListInfoBean;
import cn.calnovo.karaoke.box.open.R;
import cn.calnovo.karaoke.box.player.core.SongListPlayQueue;
import cn.calnovo.karaoke.box.player.core.LoopPlayQueue;
import cn.calnovo.karaoke.box.player.core.NormalPlayQueue;
import cn.calnovo.karaoke.box.player.core.PlayerManager;
import cn.calnovo.karaoke.box.miniprogram.BeatInfoParser;
import cn.calnovo.karaoke.box.miniprogram.MiniProgramHeartRatePushPayload;
import cn.calnovo.karaoke.box.service.MainService;
import cn.calnovo.karaoke.box.singdancerap.HeartRateFeatures;
import cn.calnovo.karaoke.box.singdancerap.HeartRateManager;
import cn.calnovo.karaoke.box.singdancerap.MiniProgramHeartRateRouteResult;
import cn.calnovo.karaoke.box.track.TrackManager;
import cn.calnovo.karaoke.box.utils.AmbienceManager;
import cn.calnovo.karaoke.box.utils.DeviceInfo;
import cn.calnovo.karaoke.box.utils.EventPoster;
import cn.calnovo.karaoke.box.utils.KeySender;
import cn.calnovo.karaoke.box.utils.TimeUtils;
import cn.calnovo.karaoke.box.utils.UserInfoManager;
import cn.calnovo.track.TrackType;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calnovo.sdk.view.danmu.DanmuBean;

import java.util.LinkedHashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 推送指令分发器，将推送结果分发处理
 */
public class PushDispatcher {

    /** 已处理的消息ID缓存，用于去重 */
    private Map<String, Boolean> processedMessageIds = new LinkedHashMap<>();

    /**
     * Wall-clock time in milliseconds of the last accepted top-play push (fun 21); it starts at 0,
     * so the first such push is never throttled.
     */
    private long lastTopPlayTime;

    /**
     * 检查是否为重复消息（通过 messageId 判断）
     *
     * @param messageId 消息ID
     * @return true 表示重复消息，已经处理过
     */
    private boolean isDuplicateMessage(String messageId) {
        // A null id cannot be tracked, so the message is treated as new and nothing is recorded.
        if (messageId == null) {
            return false; // 无 messageId 不做去重
        }
        // The stored value is always true, so this is effectively a containment check; a repeat is
        // reported without refreshing its position in the insertion order.
        if (processedMessageIds.get(messageId) != null && processedMessageIds.get(messageId)) {
            return true;
        }
        // Keeps the window at 100 ids: LinkedHashMap iterates in insertion order, so the first
        // entry is the oldest. Example: with ids m1..m100 stored, a new m101 evicts m1, and a
        // later resend of m1 is accepted again.
        if (processedMessageIds.size() >= 100) {
            String firstMessageId = processedMessageIds.entrySet().iterator().next().getKey();
            processedMessageIds.remove(firstMessageId);
        }
        // The id is recorded as soon as it is seen, before any handling, so a message that later
        // fails to parse or is intercepted still counts as processed and a resend is dropped.
        processedMessageIds.put(messageId, true);

        return false;
    }

    /**
     * Expects a non-null id; handlePush only calls it after a TextUtils.isEmpty check.
     */
    private boolean isCurrentDevice(String targetDeviceId) {
        return targetDeviceId.equals(DeviceInfo.getInstance().getDeviceId());
    }

    /**
     * Returns true after posting the notice event when the current user may not use the feature;
     * the danmu, marquee and ambience branches then break without acting.
     */
    private boolean sendRestrictedNotice() {
        if (AppSettings.getInstance().isRestrictedMode() && !UserInfoManager.getInstance().isLoggedIn()) {
            EventBus.getDefault().post(new EventKeyFunction(58));
            return true;
        }
        return false;
    }

    /**
     * Processes one raw push string synchronously on the caller's thread. Any exception thrown
     * along the way, such as a missing "target" object in a branch that dereferences it, is caught
     * at the bottom and only logged, which also skips the acknowledgement.
     */
    public void handlePush(Context context, String data) {
        try {
            JSONObject json = JSON.parseObject(data);

            String targetDeviceId = json.getString("deviceId");
            String messageId = json.getString("messageId");
            // Read once as a raw Object because the heart-rate branch passes it to BeatInfoParser
            // untyped, while other branches re-read it as a string or an object.
            Object target = json.get("target");
            // Boxed so that a missing "ack" field stays null and counts as no acknowledgement.
            Boolean ack = json.getBoolean("ack");
            // Filtering only applies when both fields are present; a message lacking either one is
            // handled on every device and never deduplicated.
            if (!TextUtils.isEmpty(targetDeviceId) && !TextUtils.isEmpty(messageId)) {
                // Short-circuit order matters: the id is only recorded for messages addressed to
                // this device, so another box's messages never fill this device's dedupe window.
                if (!isCurrentDevice(targetDeviceId) || isDuplicateMessage(messageId)) {
                    // 指定了推送到目标设备，且不是当前设备 或 推送重复了，就直接略过
                    return;
                }
            }

            Integer pushFunction = json.getInteger("fun");
            Log.d("pushFunction:", pushFunction + "");
            // Without a function code there is nothing to dispatch and no acknowledgement is sent.
            if (pushFunction == null) {
                return;
            }

            // 处理推送前先进行拦截判断
            if (FunctionInterceptor.getInstance().intercept(context, pushFunction, data)) {
                return;
            }

            // Cases that end with break reach the acknowledgement block; the paths that return
            // instead (interceptor veto, a null target object in 14, control function 0) skip it.
            switch (pushFunction) {
                // Configuration and upgrade pushes share one path: MainService is started with the
                // same action and extra, so both trigger the same refresh.
                case 0://配置
                case 2://升级
                    Intent service = new Intent(context, MainService.class);
                    service.setAction("ACTION_GET_CONFIGER");
                    service.putExtra("ACTION_GET_CONFIGER_TYPE", "ACTION_UPDATE_APPLICATION");
                    context.startService(service);
                    break;

                // Codes 3 and 10 are accepted with no local action, but they still reach the
                // acknowledgement and do not fall through to the default toast.
                case 3:
                    break;
                case 4: {
                    // The song to order arrives as a JSON string inside target.jumpuri.params and
                    // is parsed a second time into MusicInfo; the event is flagged with
                    // setWechat(true) before posting.
                    JSONObject jumpuri = json.getJSONObject("target").getJSONObject("jumpuri");
                    String music_info = jumpuri.getString("params");
                    MusicListInfoBean.MusicInfo musicInfo = JSON.parseObject(music_info, MusicListInfoBean.MusicInfo.class);
                    EventOrderSong event = new EventOrderSong(musicInfo);
                    event.setWechat(true);
                    EventBus.getDefault().post(event);
                    break;
                }

                case 5: {
                    EventBus.getDefault().post(new EventKeyFunction(10));
                }
                break;
                case 6:
                    // The key event is posted only while something is playing, so this request is
                    // ignored on an idle player.
                    if (PlayerManager.getInstance().isPlaying()) {
                        EventBus.getDefault().post(new EventKeyFunction(2));
                    }
                    break;
                case 7:
                    EventBus.getDefault().post(new EventKeyFunction(5));
                    break;
                case 8: {
                    EventBus.getDefault().post(new EventKeyFunction(1));
                }
                break;
                case 9: {
                    // Refreshes the user through MainService and then posts a pay-status event, so
                    // listeners are notified while the user reload started by the service may
                    // still be running.
                    Intent getUserIntent = new Intent(context, MainService.class);
                    getUserIntent.setAction("ACTION_GETUSER");
                    context.startService(getUserIntent);

                    EventBus.getDefault().post(new EventPayStatus(1));
                }
                break;
                case 10: {
                    break;
                }
                case 11: {
                    Intent getUserIntent = new Intent(context, MainService.class);
                    getUserIntent.setAction("ACTION_GETUSER");
                    context.startService(getUserIntent);
                    break;
                }
                case 12: {
                    NormalPlayQueue queue = NormalPlayQueue.getInstance();
                    // Here "target" is read as a plain serial-number string, not an object; an
                    // unknown serial yields null and nothing changes.
                    MusicListInfoBean.MusicInfo song = queue.findBySerialNo(json.getString("target"));
                    if (song != null) {
                        // Updates the queue for this serial, shows a toast built from the
                        // normalized song name and records a set-top tracking event; all three run
                        // only when the song was found.
                        queue.onSerialNoPlayed(song.getSerialNo());
                        EventPoster.showToastResIdWithText(R.string.song_priority_update, song.getNameNorm());
                        TrackManager.getInstance().trackEvent(TrackType.song_settop, song.getSerialNo());
                    }
                }
                break;
                case 13: {
                    // Removal is keyed by the serial-number string in "target".
                    NormalPlayQueue.getInstance().remove(json.getString("target"));
                }
                break;
                case 14: {
                    // For code 14 the target must be an object carrying a "model" field; when it
                    // is absent the method returns at once and no acknowledgement is sent.
                    JSONObject json_push = json.getJSONObject("target");
                    if (json_push == null)
                        return;
                    // String switch: a missing "model" gives null, which throws
                    // NullPointerException in Java and is caught by the outer handler; an unknown
                    // model does nothing.
                    switch (json_push.getString("model")) {
                        case "danmu":
                            if (sendRestrictedNotice()) {
                                break;
                            }
                            // 弹幕
                            DanmuBean danmuBean = JSON.parseObject(json_push.getString("danmu"), DanmuBean.class);
                            // The "danmu" field is itself a JSON string parsed into DanmuBean; it
                            // is null when the field is absent, and then nothing is posted.
                            if (danmuBean != null) {
                                EventBus.getDefault().post(danmuBean);
                            }
                            break;
                        case "marquee":
                            if (sendRestrictedNotice()) {
                                break;
                            }
                            // 走马灯
                            EventMarquee eventMarquee = parseMarquee(json_push);
                            if (eventMarquee != null) {
                                EventBus.getDefault().post(eventMarquee);
                            }
                            break;
                        case "ambience":
                            // 氛围灯
                            if (!AmbienceManager.isEnabled() || sendRestrictedNotice()) {
                                break;
                            }
                            EventAmbience eventAmbience = parseAmbience(json_push);
                            if (eventAmbience == null) {
                                break;
                            }
                            // Type 0 means close: the saved selection is cleared, the song-list
                            // queue stops, a sticky close event is posted so subscribers that
                            // register later still receive it, and playback moves to another
                            // queue.
                            if (eventAmbience.getType() == 0) {
                                AmbienceManager.saveSelection(0, null);
                                SongListPlayQueue.getInstance().stop();
                                EventBus.getDefault().postSticky(new EventAmbienceClose());
                                // Playback switches to the normal queue when it has a play list,
                                // otherwise to the loop queue; the two boolean flags are passed as
                                // given.
                                PlayerManager.getInstance().switchDispatcher(
                                        NormalPlayQueue.getInstance().hasPlayList() ? NormalPlayQueue.getInstance() : LoopPlayQueue.getInstance(),
                                        true,
                                        false
                                );
                            } else {
                                // Any non-zero type requires VIP; non-VIP users get a notice event
                                // and nothing is saved. For VIP users the type, rank id and rank
                                // name are stored first, then openRankPageDelayed is called with
                                // the rank name.
                                if (!UserInfoManager.getInstance().isVip()) {
                                    EventBus.getDefault().post(new EventKeyFunction(59));
                                } else {
                                    AmbienceManager.saveAmbienceRank(eventAmbience.getType(), eventAmbience.getRankId(), eventAmbience.getRankName());
                                    AmbienceManager.openRankPageDelayed(eventAmbience.getRankName());
                                }
                            }
                            break;
                        case "control":
                            // -1 marks that there is no key to inject; functions that act without
                            // a key leave it unchanged.
                            int keyCode = -1;
                            // fastjson's getIntValue yields 0 for a missing "function", so a
                            // control push without one takes the case 0 branch.
                            switch (json_push.getIntValue("function")) {
                                // Posts its event and returns from handlePush directly, so this
                                // function is never acknowledged even when ack is true.
                                case 0:
                                    EventBus.getDefault().post(new EventKeyFunction(29));
                                    return;
                                case 1:
                                    keyCode = KeyEvent.KEYCODE_DPAD_UP;
                                    break;
                                case 2:
                                    keyCode = KeyEvent.KEYCODE_DPAD_DOWN;
                                    break;
                                case 3:
                                    keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
                                    break;
                                case 4:
                                    keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
                                    break;
                                case 5:
                                    keyCode = KeyEvent.KEYCODE_DPAD_CENTER;
                                    break;
                                case 6:
                                    keyCode = KeyEvent.KEYCODE_BACK;
                                    break;
                                case 7:
                                    keyCode = KeyEvent.KEYCODE_MENU;
                                    break;
                                case 8:
                                    keyCode = KeyEvent.KEYCODE_VOLUME_UP;
                                    break;
                                case 9:
                                    keyCode = KeyEvent.KEYCODE_VOLUME_DOWN;
                                    break;
                                case 10:
                                    // The key code for functions 10 and 11 depends on the platform
                                    // code: platform 3 gets one value and every other platform
                                    // another.
                                    if(DeviceInfo.getInstance().getPlatformCode()==3) {
                                        keyCode = 393;
                                    }else {
                                        keyCode = 136;
                                    }
                                    break;
                                case 11:
                                    if(DeviceInfo.getInstance().getPlatformCode()==3) {
                                        keyCode = 394;
                                    }else {
                                        keyCode = 137;
                                    }
                                    break;
                                // Hides the QR code on the full player and stores today's date in
                                // yyyyMMdd form next to the flag; keyCode stays -1, so no key is
                                // sent.
                                case 31:
                                    PreferenceStore.getInstance().putString(Preference.HIDE_FULL_PLAYER_QR, "1");
                                    PreferenceStore.getInstance().putString(Preference.HIDE_FULL_PLAYER_QR_DATE, TimeUtils.getInstance().format("yyyyMMdd"));
                                    EventBus.getDefault().post(new EventFullPlayerQrHide(EventFullPlayerQrHide.QR_HIDE));
                                    break;
                                // Shows the QR code again, resetting both the flag and its date to
                                // "0".
                                case 32:
                                    PreferenceStore.getInstance().putString(Preference.HIDE_FULL_PLAYER_QR, "0");
                                    PreferenceStore.getInstance().putString(Preference.HIDE_FULL_PLAYER_QR_DATE, "0");
                                    EventBus.getDefault().post(new EventFullPlayerQrHide(EventFullPlayerQrHide.QR_SHOW));
                                    break;
                            }
                            if (keyCode != -1) {
                                // PageNavigator gets the first chance to handle the key; a real
                                // key event is injected only when it returns false.
                                if (!PageNavigator.getInstance().navigateTo(context, keyCode)) {
                                    KeySender.getInstance().sendKeyEvent(keyCode);
                                }
                            }
                            break;
                        case "recorder":
                            // Functions 1 and 2 map to dialog events and 3 to 6 to recorder
                            // events; any other value leaves this null and nothing is posted.
                            Object recorderEvent = null;
                            switch (json_push.getIntValue("function")) {
                                case 1:
                                    recorderEvent = new EventDialog(1);
                                    break;
                                case 2:
                                    recorderEvent = new EventDialog(4);
                                    break;
                                case 3:
                                    recorderEvent = new EventRecorder(4);
                                    break;
                                case 4:
                                    recorderEvent = new EventRecorder(1);
                                    break;
                                case 5:
                                    recorderEvent = new EventRecorder(2);
                                    break;
                                case 6:
                                    recorderEvent = new EventRecorder(3);
                                    break;
                            }
                            if (recorderEvent != null) {
                                EventBus.getDefault().post(recorderEvent);
                            }
                            break;
                        case "musicControl": {
                            // Translates the pushed function number into the key-function code
                            // posted below; values with no mapping leave -1 and post nothing.
                            int switchTo = -1;
                            switch (json_push.getIntValue("function")) {
                                case 1:
                                    switchTo=3;
                                    break;
                                case 2:
                                    switchTo=4;
                                    break;
                                case 3:
                                    switchTo=2;
                                    break;
                                case 4:
                                    switchTo=27;
                                    break;
                                case 5:
                                    switchTo=28;
                                    break;
                                case 6:
                                    switchTo=5;
                                    break;
                                case 7:
                                    switchTo=1;
                                    break;
                                case 8:
                                    switchTo=10;
                                    break;
                                case 9:
                                    switchTo=39;
                                    break;
                                case 10:
                                    switchTo=34;
                                    break;
                                case 11:
                                    switchTo=33;
                                    break;
                                case 12:
                                    switchTo=8;
                                    break;
                                case 13:
                                    switchTo=40;
                                    break;
                                case 14:
                                    switchTo=41;
                                    break;
                                // Toggles the star for whatever PlayerManager reports as the
                                // current song; switchTo stays -1, so no extra key-function event
                                // follows. Function 25 likewise posts its own event directly.
                                case 15:
                                    //收藏
                                    MusicListInfoBean.MusicInfo musicInfo = PlayerManager.getInstance().getCurrentMusicInfo();
                                    EventBus.getDefault().post(new EventToggleStar(musicInfo));
                                    break;
                                case 25:
                                    EventBus.getDefault().post(new EventKeyFunction(55));
                                    break;
                            }
                            // Every mapped value is positive, so this check only excludes the
                            // unmapped -1.
                            if (switchTo > 0) {
                                EventBus.getDefault().post(new EventKeyFunction(switchTo));
                            }
                        }
                        break;
                        // Same params-in-jumpuri layout as fun 4, but read from the code-14 target
                        // object, and the result toggles the star instead of ordering the song.
                        case "musicStarToggle":
                            JSONObject jumpuri = json_push.getJSONObject("jumpuri");
                            String music_info = jumpuri.getString("params");
                            MusicListInfoBean.MusicInfo musicInfo = JSON.parseObject(music_info, MusicListInfoBean.MusicInfo.class);
                            EventBus.getDefault().post(new EventToggleStar(musicInfo));
                            break;
                    }
                }
                break;
                case 16:
                    EventBus.getDefault().post(new EventKeyFunction(38));
                    break;
                case 18:// 强制下线
                    EventBus.getDefault().post(new EventUserOffline());
                    break;
                case 21:// 置顶播放
                    // Throttles top-play to one per 3000 ms. Example: a push accepted at t=10000
                    // sets lastTopPlayTime; one at 12000 is dropped (2000 < 3000); one at 13500 is
                    // accepted. A dropped push still reaches the acknowledgement.
                    if (System.currentTimeMillis() - lastTopPlayTime < 3000) {
                        break;
                    }
                    String music_info1 = json.getJSONObject("target").getJSONObject("jumpuri").getString("params");
                    MusicListInfoBean.MusicInfo musicInfo1 = JSON.parseObject(music_info1, MusicListInfoBean.MusicInfo.class);
                    EventOrderSong event1 = new EventOrderSong(EventOrderSong.OrderType.TOP_PLAY, musicInfo1);
                    event1.setWechat(true);
                    EventBus.getDefault().post(event1);
                    // The timestamp is set only after the event is posted, so a push that throws
                    // while parsing does not start the throttle window.
                    lastTopPlayTime = System.currentTimeMillis();
                    break;
                // Page code and name are passed through unchecked; either may be null when absent.
                case 23: { // 打开页面
                    JSONObject jumpuri = json.getJSONObject("target");
                    String pageCode = jumpuri.getString("pageCode");
                    String pageName = jumpuri.getString("pageName");
                    EventBus.getDefault().post(new EventPageOpen(pageCode, pageName));
                    break;
                }
                // Passes ns, id and userUuid straight from the target object, with missing fields
                // becoming null; the final argument is always 1 on this path.
                case 24: { // 添加播放列表
                    JSONObject jumpuri = json.getJSONObject("target");
                    String ns = jumpuri.getString("ns");
                    String id = jumpuri.getString("id");
                    String userUuid = jumpuri.getString("userUuid");
                    EventBus.getDefault().post(new EventAddPlayList(ns, id, userUuid, 1));
                    break;
                }
                case 26: // 心率
                    // Devices without heart-rate support drop these pushes but still acknowledge
                    // them.
                    if (!HeartRateFeatures.isHeartRateSupported()) {
                        break;
                    }
                    // BeatInfoParser receives the raw target whatever its JSON type; a null result
                    // means the payload was unusable, and only the target's type name is logged.
                    MiniProgramHeartRatePushPayload payload = BeatInfoParser.parse(target);
                    if (payload == null) {
                        Log.w("HeartRatePush", "event=invalid_push, targetType=" + (target == null ? "null" : target.getClass().getSimpleName()));
                        break;
                    }
                    // A bpm of -1 is treated as a manual disconnect: the manager is reset and no
                    // routing happens.
                    if (payload.getBpm() == -1) {
                        HeartRateManager.getOrCreate(context).reset();
                        Log.i("HeartRatePush", "event=manual_disconnect");
                        break;
                    }
                    String pushedUserUuid = payload.getUserUuid();
                    boolean hasPushedUserUuid = !TextUtils.isEmpty(pushedUserUuid);
                    // When the push carries no user uuid, the uuid stored from an earlier push is
                    // reused; the pushed value, possibly empty, is still passed separately so the
                    // manager receives both.
                    String reportingUserUuid = hasPushedUserUuid
                            ? pushedUserUuid
                            : PreferenceStore.getInstance().getString(Preference.HEART_RATE_MINI_PROGRAM_USER_UUID, "");
                    MiniProgramHeartRateRouteResult routeResult = HeartRateManager
                            .getOrCreate(context)
                            .routeMiniProgramHeartRate(payload.getBpm(), reportingUserUuid, pushedUserUuid);
                    // When routing reports the reading as filtered by BLE, handling stops before
                    // the uuid is stored, so such a push never changes the remembered identity.
                    if (routeResult == MiniProgramHeartRateRouteResult.FILTERED_BY_BLE) {
                        break;
                    }
                    // Stored before the REJECTED check, so a pushed uuid is remembered even when
                    // its bpm is rejected.
                    if (hasPushedUserUuid) {
                        PreferenceStore.getInstance().putString(Preference.HEART_RATE_MINI_PROGRAM_USER_UUID, pushedUserUuid);
                    }
                    // Example: no pushed uuid but "u1" stored gives "reused"; no pushed uuid and
                    // nothing stored gives "missing".
                    String uuidState = hasPushedUserUuid
                            ? "provided"
                            : (TextUtils.isEmpty(reportingUserUuid) ? "missing" : "reused");
                    if (routeResult == MiniProgramHeartRateRouteResult.REJECTED) {
                        Log.w("HeartRatePush", "event=invalid_bpm, bpm=" + payload.getBpm());
                        break;
                    }
                    // After a BLE disconnect the reading is accepted and a toast is shown, then
                    // logging continues as for any accepted reading.
                    if (routeResult == MiniProgramHeartRateRouteResult.ACCEPTED_AFTER_BLE_DISCONNECT) {
                        EventPoster.showToastResId(R.string.heart_rate_ble_disconnected_use_mini_program);
                    }
                    // A bpm of 0 is logged as a connection attempt; otherwise an identity update
                    // or a reading without a uuid is logged, and a reused uuid logs nothing.
                    if (payload.getBpm() == 0) {
                        Log.i("HeartRatePush", "event=connection_attempt, uuidState=" + uuidState);
                    } else if (hasPushedUserUuid) {
                        Log.i("HeartRatePush", "event=identity_updated, bpm=" + payload.getBpm());
                    } else if (TextUtils.isEmpty(reportingUserUuid)) {
                        Log.w("HeartRatePush", "event=accepted_without_uuid, bpm=" + payload.getBpm());
                    }
                    break;
                // Unknown function codes show a toast asking for an update; they are still
                // acknowledged when requested.
                default:
                    EventPoster.showToastResId(R.string.notice_need_update_to_use);
                    break;
            }
            // Only an explicit true sends a receipt; a missing or false flag skips it. The call is
            // asynchronous, and its callbacks change no state.
            if (Boolean.TRUE == ack) { // 需要给后台接口回执
                // The receipt carries the function code, the target re-read as a string (an object
                // target is sent as its JSON text) and the message id, which is null when the push
                // had none.
                BoxApi.getInstance().acknowledgePush(pushFunction, json.getString("target"), messageId).enqueue(new Callback<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        response.toString();
                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        call.toString();
                    }
                });
            }
        } catch (Exception e) {
            com.orhanobut.logger.Logger.d(e.toString());
        }
    }

    /**
     * Builds a marquee event from a push whose "marquee" field may be an object, a JSON string, a
     * plain text string or absent; it returns null only when parsing fails or binds nothing.
     */
    private EventMarquee parseMarquee(JSONObject push) {
        try {
            // An embedded object wins; getString below would give its JSON text, but root is
            // already set, so that value is ignored.
            JSONObject root = push.get("marquee") instanceof JSONObject ? push.getJSONObject("marquee") : null;
            String legacyMarquee = push.getString("marquee");
            if (root == null && !TextUtils.isEmpty(legacyMarquee)) {
                // A string that looks like JSON is parsed as the root; any other non-empty string
                // becomes the content. Example: "marquee":"Hello" gives root {"content":"Hello"}.
                if (legacyMarquee.trim().startsWith("{")) {
                    root = JSON.parseObject(legacyMarquee);
                } else {
                    root = new JSONObject();
                    root.put("content", legacyMarquee);
                }
            }
            // With no usable marquee field, the push object itself is read, so flat payloads with
            // content at the top level also work.
            if (root == null) {
                root = push;
            }

            JSONObject data = root.getJSONObject("data");
            // The whole root is bound first; a nested "data" object, when it binds, replaces that
            // result entirely rather than merging with it field by field.
            EventMarquee marquee = JSON.parseObject(root.toJSONString(), EventMarquee.class);
            if (data != null) {
                EventMarquee parsedData = JSON.parseObject(data.toJSONString(), EventMarquee.class);
                if (parsedData != null) {
                    marquee = parsedData;
                }
            }
            if (marquee == null) {
                return null;
            }

            // Fills empty content from alternative keys, checking data before root; when none is
            // set the content becomes "".
            if (TextUtils.isEmpty(marquee.getContent())) {
                marquee.setContent(firstNonEmpty(
                        data == null ? "" : data.getString("content"),
                        data == null ? "" : data.getString("text"),
                        data == null ? "" : data.getString("title"),
                        data == null ? "" : data.getString("notice"),
                        root.getString("text"),
                        root.getString("title"),
                        root.getString("notice")
                ));
            }

            // Each option is taken from the first present key, checking every data key before any
            // root key. Example: data without a duration but root.duration=5000 gives 5000, while
            // data.showTime=3000 beats root.duration. Options found nowhere keep the value bound
            // from JSON.
            Long duration = firstNonNull(
                    data == null ? null : data.getLong("duration"),
                    data == null ? null : data.getLong("showTime"),
                    data == null ? null : data.getLong("displayTime"),
                    data == null ? null : data.getLong("showDuration"),
                    root.getLong("duration"),
                    root.getLong("showTime"),
                    root.getLong("displayTime"),
                    root.getLong("showDuration")
            );
            if (duration != null) {
                marquee.setDuration(duration);
            }

            Integer fontSize = firstNonNull(
                    data == null ? null : data.getInteger("fontSize"),
                    root.getInteger("fontSize")
            );
            if (fontSize != null) {
                marquee.setFontSize(fontSize);
            }

            String fontColor = firstNonEmpty(
                    data == null ? "" : data.getString("fontColor"),
                    root.getString("fontColor")
            );
            if (!TextUtils.isEmpty(fontColor)) {
                marquee.setFontColor(fontColor);
            }

            Boolean loop = firstNonNull(
                    data == null ? null : data.getBoolean("isLoop"),
                    root.getBoolean("isLoop")
            );
            if (loop != null) {
                marquee.setIsLoop(loop);
            }

            // Loop count accepts four key names; "loop" is read as an integer here, while isLoop
            // above is the boolean flag.
            Integer loopCount = firstNonNull(
                    data == null ? null : data.getInteger("loopCount"),
                    data == null ? null : data.getInteger("repeatCount"),
                    data == null ? null : data.getInteger("count"),
                    data == null ? null : data.getInteger("loop"),
                    root.getInteger("loopCount"),
                    root.getInteger("repeatCount"),
                    root.getInteger("count"),
                    root.getInteger("loop")
            );
            if (loopCount != null) {
                marquee.setLoopCount(loopCount);
            }

            return marquee;
        } catch (Exception e) {
            com.orhanobut.logger.Logger.d("parseMarquee error: " + e.toString());
            return null;
        }
    }

    /**
     * Builds an ambience event; unlike parseMarquee, it returns null only after an exception and
     * otherwise falls back to an empty event.
     */
    private EventAmbience parseAmbience(JSONObject push) {
        try {
            JSONObject root = push.get("ambience") instanceof JSONObject ? push.getJSONObject("ambience") : null;
            String legacyAmbience = push.getString("ambience");
            // Only a JSON-looking string is parsed; a plain string is ignored, and the push object
            // itself becomes the root.
            if (root == null && !TextUtils.isEmpty(legacyAmbience) && legacyAmbience.trim().startsWith("{")) {
                root = JSON.parseObject(legacyAmbience);
            }
            if (root == null) {
                root = push;
            }

            JSONObject data = root.getJSONObject("data");
            EventAmbience ambience = JSON.parseObject(root.toJSONString(), EventAmbience.class);
            if (data != null) {
                EventAmbience parsedData = JSON.parseObject(data.toJSONString(), EventAmbience.class);
                if (parsedData != null) {
                    ambience = parsedData;
                }
            }
            // Guarantees a non-null result, so the caller sees null only after an exception.
            if (ambience == null) {
                ambience = new EventAmbience();
            }

            // The type is overridden only when present, data first; rank id and rank name are
            // always overwritten and become "" when neither level supplies them.
            Integer type = firstNonNull(
                    data == null ? null : data.getInteger("type"),
                    root.getInteger("type")
            );
            if (type != null) {
                ambience.setType(type);
            }
            ambience.setRankId(firstNonEmpty(
                    data == null ? "" : data.getString("rankId"),
                    root.getString("rankId")
            ));
            ambience.setRankName(firstNonEmpty(
                    data == null ? "" : data.getString("rankName"),
                    root.getString("rankName")
            ));
            return ambience;
        } catch (Exception e) {
            com.orhanobut.logger.Logger.d("parseAmbience error: " + e.toString());
            return null;
        }
    }

    /**
     * Returns the first value that is neither null nor empty, or "" when all are; it never returns
     * null, so results can be set without null checks.
     */
    private String firstNonEmpty(String... values) {
        if (values == null) {
            return "";
        }
        for (String value : values) {
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        }
        return "";
    }

    /**
     * Generic counterpart that returns the first non-null value, or null when all are null; the
     * calls mix boxed Long, Integer and Boolean lookups.
     */
    private <T> T firstNonNull(T... values) {
        if (values == null) {
            return null;
        }
        for (T value : values) {
            if (value != null) {
                return value;
            }
        }
        return null;
    }

}
