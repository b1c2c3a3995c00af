/*
 * Decides when the ambience playlist may start and tracks the user's choice of it. The settings
 * live in PreferenceStore and the timing lives in static fields. A ten-minute cooldown counts from
 * lastPlayTime. When the cooldown ends, checkTask, posted on the main-thread handler, asks for
 * confirmation by posting EventAmbienceConfirm. lastConfirmTime blocks further requests until
 * resetConfirm clears it, which saveAmbienceRank always does. Queue switching goes through
 * PlayerManager, and EventAmbienceClose is posted sticky when ambience stops so that later
 * subscribers still receive it.
 */
package cn.calnovo.karaoke.box.utils;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import cn.calnovo.karaoke.box.consts.Preference;
import cn.calnovo.karaoke.box.model.event.EventAmbienceClose;
import cn.calnovo.karaoke.box.model.event.EventAmbienceConfirm;
import cn.calnovo.karaoke.box.model.event.EventOpenSongListPage;
import cn.calnovo.karaoke.box.player.core.SongListPlayQueue;
import cn.calnovo.karaoke.box.player.core.LoopPlayQueue;
import cn.calnovo.karaoke.box.player.core.NormalPlayQueue;
import cn.calnovo.karaoke.box.player.core.PlayerManager;
import cn.calnovo.karaoke.box.storage.PreferenceStore;

import com.calnovo.epg.model.target.TargetUrlOpen;

import org.greenrobot.eventbus.EventBus;

/**
 * 氛围管理器 - 核心业务逻辑类
 *
 * 负责管理氛围音乐的生命周期，包括：
 * - 定时检测和触发播放
 * - 用户确认交互
 * - 播放状态管理
 */
public class AmbienceManager {

    /** 冷却时间：10分钟转换为毫秒 */
    private static final long COOLDOWN = 10 * 60 * 1000;

    /** 主线程Handler，用于执行定时任务 */
    private static final android.os.Handler mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());

    /** 时间戳：上次播放时间 */
    private static long lastPlayTime = 0;

    /** 最后一次确认请求的时间戳（volatile确保多线程可见性） */
    private static volatile long lastConfirmTime = 0;

    /**
     * 定时检测任务
     *
     * 检测氛围是否需要播放，
     * 如果符合播放条件且不在冷却时间内，则请求用户确认
     */
    private static final Runnable checkTask = new Runnable() {
        // When ambience is inactive the task returns without rescheduling, so checking stays off
        // until refreshSchedule or rescheduleCheck posts it again.
        @Override
        public void run() {
            // 检查氛围是否启用
            if (!isAmbienceActive()) return;
            // 检查是否在冷却时间内
            if (isWithinCooldown()) {
                // The cooldown is still running, for example after resetTimer, so the task is
                // posted again for the time that remains.
                rescheduleCheck();
                return;
            }
            // 请求用户确认
            requestConfirm();
        }
    };

    /**
     * 重新安排检测
     */
    static void rescheduleCheck() {
        scheduleCheck();
    }

    /**
     * 取消定时检测
     */
    private static void cancelCheck() {
        // Removes every pending post of checkTask from mainHandler; the delayed runnable from
        // openRankPageDelayed goes through its own handler and is not affected.
        mainHandler.removeCallbacks(checkTask);
    }

    /**
     * 停止氛围播放，切换到循环播放队列
     */
    public static void stopAmbience() {
        // saveSelection(0, null) removes the type, rank id and name keys, resets the confirmation
        // flag and cancels the check, so isAmbienceActive is false afterwards.
        saveSelection(0, null);
        SongListPlayQueue.getInstance().stop();
        EventBus.getDefault().postSticky(new EventAmbienceClose());
        PlayerManager.getInstance().switchDispatcher(LoopPlayQueue.getInstance(), true, false);
        PlayerManager.getInstance().replayCurrentModel();
    }

    /**
     * Switches playback to NormalPlayQueue and clears the saved ambience settings on the way, so
     * callers that need those settings afterwards must read them first, as recordPlay does.
     */
    public static void playAmbience() {
        if (!isAmbienceActive()) return;
        saveSelection(0, null);
        SongListPlayQueue.getInstance().stop();
        EventBus.getDefault().postSticky(new EventAmbienceClose());
        PlayerManager.getInstance().switchDispatcher(NormalPlayQueue.getInstance(), true, false);
    }

    /**
     * 记录播放时间
     *
     * 开始新的10分钟冷却周期
     */
    public static void recordPlay() {
        if (!isAmbienceActive()) return;

        // Starts a new cooldown; with COOLDOWN at 600000 ms, a scheduled check fires no sooner
        // than ten minutes from now.
        lastPlayTime = System.currentTimeMillis();
        cancelCheck();
        // The settings are read before playAmbience because it erases them, and saveAmbienceRank
        // writes them back afterwards. The type is nonzero there, so the check is not cancelled a
        // second time, and the confirmation flag ends up reset.
        int type = getAmbienceType();
        String id = getRankId();
        String name = getRankName();
        playAmbience();
        saveAmbienceRank(type, id, name);
    }

    /**
     * 计算距离下次检测的剩余时间
     *
     * @return 剩余时间（毫秒），可能为负数
     */
    private static long remainingTime() {
        // Example: a play four minutes ago gives 600000 - 240000 = 360000 ms left; once ten
        // minutes have passed the value is zero or below.
        return COOLDOWN - (System.currentTimeMillis() - lastPlayTime);
    }

    public static String getRankId() {
        return PreferenceStore.getInstance().getString(Preference.AMBIENCE_RANK_ID,"");
    }
    public static String getRankName() {
        return PreferenceStore.getInstance().getString(Preference.AMBIENCE_RANK_NAME,"");
    }

    public static int getAmbienceType() {
        // The type is stored as a string with "0" as the default; a missing or non-numeric value
        // yields 0, which isAmbienceActive treats as off.
        String ac = PreferenceStore.getInstance().getString(Preference.AMBIENCE_TYPE,"0");
        try {
            int value = Integer.parseInt(ac);
            return value;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * 检查氛围是否激活
     *
     * 氛围激活需要满足三个条件：
     * 1. 总开关isEnabled()为true
     * 2. 氛围类型不为0
     * 3. 已设置排行榜ID
     *
     * @return 氛围是否激活
     */
    public static boolean isAmbienceActive() {
        return isEnabled() && getAmbienceType()!=0 && !TextUtils.isEmpty(getRankId());
    }


    /**
     * 检查是否在冷却时间内
     *
     * @return 是否在冷却时间内
     */
    private static boolean isWithinCooldown() {
        // The test is strictly less than, so at exactly 600000 ms elapsed the cooldown is over.
        // Because lastPlayTime starts at 0, the cooldown counts as over until something records a
        // play.
        return System.currentTimeMillis() - lastPlayTime < COOLDOWN;
    }


    /**
     * 检查氛围总开关是否启用
     *
     * @return 是否启用
     */
    public static boolean isEnabled() {
        return true;
    }

    /**
     * 重置播放计时器
     *
     * 将lastPlayTime设置为当前时间，开始新的冷却周期，
     * 并取消当前的定时检测任务
     */
    public static void resetTimer() {
        // Only cancels; nothing re-arms checkTask here, so a later refreshSchedule or
        // rescheduleCheck is needed for a check to fire when the new cooldown ends.
        lastPlayTime = System.currentTimeMillis();
        cancelCheck();
    }

    /**
     * 启动或重启氛围的定时检测
     *
     * - 如果氛围未激活，取消检测
     * - 如果在冷却时间内，重新安排检测
     * - 如果不在冷却时间，取消检测并请求确认
     */
    public static void refreshSchedule() {
        if (!isAmbienceActive()) {
            cancelCheck();
            return;
        }
        if (isWithinCooldown()) {
            // scheduleCheck posts checkTask for the remaining time, replacing any earlier post.
            scheduleCheck();
        } else {
            cancelCheck();
            requestConfirm();
        }
    }

    /**
     * Only after the cooldown, and only if NormalPlayQueue has no playlist, is the ambience queue
     * resumed; the boolean from resume is ignored here.
     */
    public static void resumeIfPaused() {
        if (!isAmbienceActive()) return;
        if (isWithinCooldown()) return;
        if (!NormalPlayQueue.getInstance().hasPlayList())
            SongListPlayQueue.getInstance().resume();
    }

    public static void openCurrentRank() {
        openRankPage(getRankName());
    }
    /**
     * 打开排行榜页面
     *
     * @param name 排行榜名称
     */
    public static void openRankPage(String name) {
        String id = getRankId();
        if (TextUtils.isEmpty(id)) return;
        // The sticky close event is dropped so that the song list page opened next is not met by a
        // stale close.
        EventBus.getDefault().removeStickyEvent(EventAmbienceClose.class);
        TargetUrlOpen tt = new TargetUrlOpen();
        tt.setNs("songAlbum");
        tt.setType("single3");
        tt.setId(id);
        tt.setGroupType("single3");
        // The namespace and both type strings are fixed; only the rank id changes. A null or empty
        // name is sent as an empty string, and the final true is passed through as given.
        EventBus.getDefault().post(new EventOpenSongListPage(tt,TextUtils.isEmpty(name)?"":name,true));
    }

    /**
     * 请求用户确认
     */
    public static void requestConfirm() {
        // A nonzero value means a confirmation is already outstanding; no new one is posted until
        // resetConfirm or saveAmbienceRank clears it.
        if (lastConfirmTime != 0) return;
        // SongListPlayQueue.resume() is called here, and its result counts as well. When it returns
        // true, no confirmation is requested.
        if (!isAmbienceActive() || NormalPlayQueue.getInstance().hasPlayList() || SongListPlayQueue.getInstance().resume()) return;
        // The pending check is cancelled before the event is posted so that checkTask does not ask
        // again while the user is deciding.
        cancelCheck();
        lastConfirmTime = System.currentTimeMillis();
        EventBus.getDefault().post(new EventAmbienceConfirm());

    }

    /**
     * 重置确认状态，允许再次请求确认
     */
    public static void resetConfirm() {
        lastConfirmTime = 0;
    }

    /**
     * A null name leaves any saved rank name untouched when type is nonzero.
     */
    public static void saveSelection(int type, String id) {
        saveAmbienceRank(type,id,null);
    }

    /**
     * 保存选择到PreferenceStore
     *
     * 将氛围配置保存到偏好设置，重置确认状态，
     * 类型为0时取消当前的定时检测
     */
    public static void saveAmbienceRank(int type,String id,String name) {
        // Type 0 clears all three keys regardless of id and name.
        if (type == 0) {
            PreferenceStore.getInstance().remove(Preference.AMBIENCE_TYPE);
            PreferenceStore.getInstance().remove(Preference.AMBIENCE_RANK_ID);
            PreferenceStore.getInstance().remove(Preference.AMBIENCE_RANK_NAME);
        }else {
            PreferenceStore.getInstance().putString(Preference.AMBIENCE_TYPE, String.valueOf(type));
            if (TextUtils.isEmpty(id)) {
                PreferenceStore.getInstance().remove(Preference.AMBIENCE_RANK_ID);
            }else{
                PreferenceStore.getInstance().putString(Preference.AMBIENCE_RANK_ID, id);
            }

            // A null name keeps the stored name, while an empty one removes it.
            if (name != null) {
                if (!TextUtils.isEmpty(name)) {
                    PreferenceStore.getInstance().putString(Preference.AMBIENCE_RANK_NAME, name);
                } else {
                    PreferenceStore.getInstance().remove(Preference.AMBIENCE_RANK_NAME);
                }
            }
        }
        // Resetting here lets the next check post a fresh confirmation for the new selection. Only
        // type 0 also cancels the check, and a nonzero type does not schedule one.
        resetConfirm();
        if(type == 0)
            cancelCheck();
    }

    private static void scheduleCheck() {
        // The remaining time is read before cancelling. Any earlier post is removed so that at
        // most one checkTask is queued, and a zero or negative remainder posts it at once.
        long remaining = remainingTime();
        cancelCheck();
        if (remaining <= 0) {
            mainHandler.post(checkTask);
        } else {
            mainHandler.postDelayed(checkTask, remaining);
        }
    }

    /**
     * 打开排行榜页面（延迟执行版本）
     *
     * @param name 排行榜名称
     */
    public static void openRankPageDelayed(String name) {
        // Does nothing while NormalPlayQueue has a playlist.
        if (NormalPlayQueue.getInstance().hasPlayList()) return;
        // Opening the page counts as a play for the cooldown and cancels the pending check.
        lastPlayTime = System.currentTimeMillis();
        cancelCheck();
        EventBus.getDefault().removeStickyEvent(EventAmbienceClose.class);
        // A plain post reaches current subscribers without leaving a sticky copy behind, since the
        // sticky one was just removed.
        EventBus.getDefault().post(new EventAmbienceClose());
        String n = TextUtils.isEmpty(name)?"":name;
        // The 250 ms delay runs on a separate handler, so cancelCheck cannot cancel it.
        // openRankPage then reads the rank id at that moment and does nothing if it is empty.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            openRankPage(n);
        }, 250L);
    }
}
