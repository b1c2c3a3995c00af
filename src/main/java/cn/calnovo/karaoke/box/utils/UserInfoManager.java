/*
 * Keeps the current user as one cached UserBean, backed by its JSON under USER_INFO in
 * PreferenceStore and loaded lazily by getUser. updateUser and logout both end in setUser. setUser
 * compares the previous uuid with the new one to bump a change counter, clear the heart-rate
 * preference on sign-out and post EventUserInfo(21) when the user changed. It also emits login and
 * logout dots, persists or removes the stored JSON, and notifies AppSettings. setUser and getUser
 * lock the instance, while the other readers use the field directly.
 */
package cn.calnovo.karaoke.box.utils;

import android.text.TextUtils;

import cn.calnovo.karaoke.box.base.AppSettings;
import cn.calnovo.karaoke.box.storage.PreferenceStore;
import cn.calnovo.karaoke.box.consts.Preference;
import cn.calnovo.karaoke.box.model.event.EventUserInfo;
import cn.calnovo.karaoke.box.model.net.UserBean;
import cn.calnovo.karaoke.box.track.TrackDot;
import cn.calnovo.karaoke.box.track.TrackManager;

import com.alibaba.fastjson.JSON;

import com.orhanobut.logger.Logger;

import java.util.concurrent.atomic.AtomicLong;

import org.greenrobot.eventbus.EventBus;

public class UserInfoManager {
    private static UserInfoManager instance;

    private UserBean userBean;
    private final AtomicLong changeCount = new AtomicLong();

    /**
     * Reads the uuid without caching it. The in-memory bean wins; otherwise the stored JSON is
     * parsed. Nothing stored, or a parse failure, gives null.
     */
    private String loadUuid() {
        if (userBean != null) {
            return userBean.uuid;
        }
        String userStr = PreferenceStore.getInstance().getString(Preference.USER_INFO, null);
        if (userStr == null) {
            return null;
        }
        try {
            UserBean userBean = JSON.parseObject(userStr, UserBean.class);
            return userBean != null ? userBean.uuid : null;
        } catch (Exception e) {
            Logger.e(e.toString());
            return null;
        }
    }

    public static synchronized UserInfoManager getInstance() {
        if (instance == null) {
            synchronized (UserInfoManager.class) {
                if (instance == null) {
                    instance = new UserInfoManager();
                }
            }
        }
        return instance;
    }

    /**
     * Compares against the cached bean before setUser overwrites it. Past the first three checks,
     * both beans are non-null. Passing back the same object, as logout does, always compares equal
     * here.
     */
    private boolean isUserChanged(UserBean userBean) {
        //现在没登录，从来也没登录
        if (userBean == null && this.userBean == null) {
            return false;
        }
        //从来没登录过，第一次登录
        if (userBean != null && this.userBean == null) {
            return true;
        }
        //没登录，确实修改了
        if (userBean == null && this.userBean != null) {
            return true;
        }
        if (null != this.userBean) {
            //中间状态包括 用户登录切换，userID变更了
            //之前没有userID，现在有了
            if (this.userBean.uuid == null && userBean.uuid != null) {
                return true;
            }

            //确实改变了用户
            if (this.userBean.uuid != null && !this.userBean.uuid.equals(userBean.uuid)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Synchronized with getUser: a request thread's getUser between the cleared field and the
     * removed stored entry would read the old user back (a forced offline left the user signed in).
     */
    private synchronized void setUser(UserBean userBean, String oldUuid) {
        // The second clause catches logout, which nulls the uuid on the cached bean itself and
        // passes that same object. isUserChanged then sees equal uuids, so oldUuid is compared
        // instead. For example, oldUuid "a" with the same bean now holding null gives true.
        final boolean userChanged = isUserChanged(userBean)
                || (userBean != null && userBean == this.userBean && !TextUtils.equals(oldUuid, userBean.uuid));
        String uuid = null;
        if (userBean != null) {
            uuid = userBean.uuid;
        }
        //去变更之前的登录登出状态，看是不是真的
        final boolean hasOldUser = !TextUtils.isEmpty(oldUuid);
        final boolean hasNewUser = !TextUtils.isEmpty(uuid);
        //对比是否做了变更，
        boolean changed = !(hasOldUser == hasNewUser) || hasOldUser && !TextUtils.equals(oldUuid, uuid);
        this.userBean = userBean;
        if (changed) {
            // The counter rises on each real sign-in, sign-out or switch, so a caller holding an
            // earlier getChangeCount value can tell that the user changed.
            changeCount.incrementAndGet();

            if (hasOldUser && !hasNewUser) {
                //清空心率特性缓存
                PreferenceStore.getInstance().putString(Preference.HEART_RATE_FEATURE_ENABLED, "false");
            }
        }
        if (userChanged) {
            EventBus.getDefault().post(new EventUserInfo(21));
        }
        //track 登出，登录
        trackLoginChange(oldUuid, uuid);
        // After logout the bean remains with a null uuid, so it is stored again as JSON rather
        // than removed. Only a null bean removes the entry.
        if (this.userBean == null) {
            PreferenceStore.getInstance().remove(Preference.USER_INFO);
        } else {
            PreferenceStore.getInstance().putString(Preference.USER_INFO, JSON.toJSONString(this.userBean));
        }
        AppSettings.getInstance().onUserChanged();
    }


    /**
     * Emits action_login when a uuid appears and action_logout when it goes. When one non-empty
     * uuid replaces another, it emits logout followed by login.
     */
    private void trackLoginChange(String oldUuid, String uuid) {
        final boolean hasOldUser = !TextUtils.isEmpty(oldUuid);
        final boolean hasNewUser = !TextUtils.isEmpty(uuid);
        //track 登出，登录
        if (!hasOldUser && hasNewUser) {//oldUUid是空
            TrackManager.getInstance().trackDot(TrackDot.action_login, null);
        } else if (hasOldUser && !hasNewUser) {
            TrackManager.getInstance().trackDot(TrackDot.action_logout, null);
        } else if (hasOldUser && !TextUtils.equals(oldUuid, uuid)) {
            TrackManager.getInstance().trackDot(TrackDot.action_logout, null);
            TrackManager.getInstance().trackDot(TrackDot.action_login, null);
        }
    }

    public long getChangeCount() {
        return changeCount.get();
    }

    public synchronized UserBean getUser() {
        // Loads from preferences only while the cache is empty. If nothing is stored, it re-reads
        // on each call until a user is set.
        if (userBean == null) {
            String userStr = PreferenceStore.getInstance().getString(Preference.USER_INFO, null);
            if (userStr != null) {
                userBean = JSON.parseObject(userStr, UserBean.class);
            }
        }
        return userBean;
    }

    public boolean isLoggedIn() {
        if (userBean == null) {
            userBean = getUser();
        }
        // Signed in means a bean with a non-empty uuid. A bean kept after logout has a null uuid
        // and reads as signed out.
        return userBean != null && !TextUtils.isEmpty(userBean.uuid);
    }

    /** The name MainActivity calls isLoggedIn by. */
    public boolean isLogin() {
        return isLoggedIn();
    }

    public boolean isVip() {
        try {
            if (userBean == null) {
                userBean = getUser();
            }
            // Only vipStatus 1 counts as VIP; any error is logged and gives false.
            return userBean != null && userBean.vipStatus == 1;
        } catch (Exception e) {
            Logger.e(e.toString());
        }
        return false;
    }

    public void logout() {
        if (userBean == null) {
            userBean = getUser();
        }
        // Does nothing without a user or a uuid. Otherwise it nulls the uuid on the cached bean in
        // place, keeping the other fields, and passes the old uuid to setUser.
        if (userBean != null && !TextUtils.isEmpty(userBean.uuid)) {
            String oldUuid = userBean.uuid;
            userBean.uuid = null;
            setUser(userBean, oldUuid);
        }
    }

    /** The name MainPageDelegate calls logout by. */
    public void clearUser() {
        logout();
    }

    public void updateUser(UserBean userBean) {
        String oldUuid = loadUuid();
        setUser(userBean, oldUuid);
    }
}
