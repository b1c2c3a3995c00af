/*
 * Decides when to show a payment dialog to users who are not both logged in and VIP, using a
 * server-supplied schedule and a trigger counter. A caller first stores the config with setConfig.
 * recordTrigger raises the counter when the schedule, user and network checks pass. tryShowPopup
 * shows the dialog once the counter reaches the configured limit and resets the counter after a
 * successful show. isWithinSchedule combines the weekday, activity-period and daily-window checks
 * and returns false while no config is set.
 */
package cn.calnovo.karaoke.box.payment;

import android.os.Build;
import android.text.TextUtils;

import com.orhanobut.logger.Logger;

import cn.calnovo.karaoke.box.activity.base.BaseActivity;
import cn.calnovo.karaoke.box.api.callback.ErrorReportingCallBack;
import cn.calnovo.karaoke.box.base.AppSettings;
import cn.calnovo.karaoke.box.dialog.contenter.impl.PaymentPopupContenter;
import cn.calnovo.karaoke.box.model.net.PaymentPopupConfigBean;
import cn.calnovo.karaoke.box.track.TrackManager;
import cn.calnovo.karaoke.box.utils.UserInfoManager;
import cn.calnovo.track.TrackType;

import com.calnovo.sdk.util.NetworkUtil;
import com.calnovo.ui.dialog.UniversalDialog;

import io.reactivex.disposables.Disposable;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import me.jessyan.autosize.utils.AutoSizeUtils;

public class PaymentPopupManager {
    /**
     * Being volatile, together with the double-checked lock in getInstance, lets other threads see
     * a fully built instance.
     */
    private static volatile PaymentPopupManager instance;
    private PaymentPopupConfigBean.Data config;
    /**
     * Counts the triggers recorded since the last shown popup; it is read and written without
     * synchronization.
     */
    private int triggerCount; // 用户触发的次数

    private PaymentPopupManager() {
    }

    public static PaymentPopupManager getInstance() {
        if (instance == null) {
            synchronized (PaymentPopupManager.class) {
                if (instance == null) {
                    instance = new PaymentPopupManager();
                }
            }
        }
        return instance;
    }

    /**
     * 触发次数上限
     */
    private int getTriggerLimit() {
        // With no config, or with triggerTimes zero or negative, the limit is Integer.MAX_VALUE,
        // which the counter in practice never reaches, so no popup appears.
        if (config != null && config.getTriggerTimes() > 0) {
            return config.getTriggerTimes();
        }
        return Integer.MAX_VALUE;
    }


    /**
     * 检查当前日期是否在活动有效期内
     */
    private boolean isWithinActivityPeriod(Calendar now, Date beginTime, Date endTime) {
        // No bounds at all means no period limit, but a single bound is treated as misconfigured
        // and blocks the popup.
        if (beginTime == null && endTime == null) {
            return true;
        }

        if (beginTime == null || endTime == null) {
            Logger.d("PaymentPopupManager: invalid popup activity time range - " + beginTime + " ~ " + endTime);
            return false;
        }

        Date currentDate = now.getTime();
        // Both ends are inclusive: a current time equal to beginTime or endTime counts as inside.
        return !currentDate.before(beginTime) && !currentDate.after(endTime);
    }

    /**
     * 检查时间是否在允许的范围内
     */
    private boolean isWithinTimeRange(Calendar now, String startTimeStr, String endTimeStr) {
        // A blank bound means no daily window, while an unparsable one blocks the popup.
        if (TextUtils.isEmpty(startTimeStr) || TextUtils.isEmpty(endTimeStr)) {
            return true;
        }

        int startMinutes = parseTimeToMinutes(startTimeStr);
        int endMinutes = parseTimeToMinutes(endTimeStr);

        if (startMinutes < 0 || endMinutes < 0) {
            Logger.d("PaymentPopupManager: invalid popup time range - " + startTimeStr + " ~ " + endTimeStr);
            return false;
        }

        // Minutes since midnight with seconds ignored, e.g. 14:30 gives 870.
        int currentMinutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);

        // A normal window such as 09:00-18:00 (540-1080) includes both ends.
        if (startMinutes <= endMinutes) {
            return !(currentMinutes < startMinutes || currentMinutes > endMinutes);
        } else {
            // When start is after end the window wraps midnight. For 22:00-02:00 (1320-120), 23:00
            // (1380) and 01:00 (60) pass, while 12:00 (720) fails because it is both below 1320
            // and above 120.
            return !(currentMinutes < startMinutes && currentMinutes > endMinutes);
        }
    }

    /**
     * 检查星期是否在允许的日期范围内
     */
    private boolean isWeekDayAllowed(Calendar now, List<Integer> allowedWeekDays) {
        if (allowedWeekDays == null || allowedWeekDays.isEmpty()) {
            return true;
        }

        int currentDayOfWeek = now.get(Calendar.DAY_OF_WEEK);
        // Converts Calendar's Sunday=1..Saturday=7 to Monday=1..Sunday=7, so configured weekDays
        // must use that numbering, e.g. Monday (2) becomes 1 and Sunday (1) becomes 7.
        int convertedDayOfWeek = (currentDayOfWeek == Calendar.SUNDAY) ? 7 : currentDayOfWeek - 1;

        return allowedWeekDays.contains(convertedDayOfWeek);
    }

    /**
     * 解析时间字符串为分钟数
     */
    private int parseTimeToMinutes(String timeStr) {
        try {
            // The string needs exactly one colon with numbers on both sides; any failure,
            // including NumberFormatException, yields -1, which callers treat as invalid.
            String[] parts = timeStr.split(":");
            if (parts.length != 2) {
                return -1;
            }

            int hour = Integer.parseInt(parts[0]);
            int minute = Integer.parseInt(parts[1]);

            if (hour < 0 || hour > 23 || minute < 0 || minute > 59) {
                return -1;
            }

            // For example, "08:05" becomes 485.
            return hour * 60 + minute;
        } catch (Exception e) {
            Logger.d("PaymentPopupManager: parse time failed - " + timeStr);
            return -1;
        }
    }

    /**
     * 设置触发次数
     */
    private void setTriggerCount(int count) {
        this.triggerCount = count;
    }

    /**
     * 在满足触发条件时展示弹窗
     */
    private boolean checkAndShowPopup(BaseActivity activity, PaymentPopupContenter.QrRequester qrRequester, boolean isUserEvent) {
        // The gates run in the same order as in recordTrigger: schedule, then logged-in VIP users,
        // then network. A failing gate leaves the counter untouched.
        if (!isWithinSchedule()) {
            return false;
        }

        boolean loggedIn = UserInfoManager.getInstance().isLoggedIn();
        boolean vip = UserInfoManager.getInstance().isVip();

        if (loggedIn && vip) {
            return false;
        }

        if (!NetworkUtil.isNetworkAvailable(activity)) {
            return false;
        }

        int count = getTriggerCount();

        // User events count themselves before the limit check. tryShowPopup passes false, so it
        // shows the popup only after recordTrigger has raised the counter to the limit; with a
        // limit of 3, three recordTrigger calls let the next tryShowPopup show it.
        if (isUserEvent) {
            count++;
            setTriggerCount(count);
        }

        if (count < getTriggerLimit()) {
            return false;
        }

        boolean shown = showPopupDialog(activity, qrRequester);

        // The counter is reset only when the dialog was actually shown, so a failed show keeps the
        // count for the next attempt.
        if (shown) {
            resetTriggerCount();
        }

        return shown;
    }

    /**
     * 获取配置
     */
    public synchronized PaymentPopupConfigBean.Data getConfig() {
        return config;
    }

    /**
     * 获取触发次数
     */
    public int getTriggerCount() {
        return triggerCount;
    }


    /**
     * 检查当前是否在配置的时间范围内
     */
    public synchronized boolean isWithinSchedule() {
        if (config == null) {
            return false;
        }

        // All three checks share one Calendar snapshot, so they judge the same instant.
        Calendar now = Calendar.getInstance();

        boolean weekDayAllowed = isWeekDayAllowed(now, config.getWeekDays());
        boolean withinActivityPeriod = isWithinActivityPeriod(now, config.getActivityBeginTime(), config.getActivityEndTime());
        boolean withinTimeRange = isWithinTimeRange(now, config.getStartTime(), config.getEndTime());

        return weekDayAllowed && withinActivityPeriod && withinTimeRange;
    }

    /**
     * 记录一次触发
     */
    public void recordTrigger(BaseActivity activity) {
        if (!isWithinSchedule()) {
            return;
        }

        boolean loggedIn = UserInfoManager.getInstance().isLoggedIn();
        boolean vip = UserInfoManager.getInstance().isVip();

        if (loggedIn && vip) {
            return;
        }

        if (!NetworkUtil.isNetworkAvailable(activity)) {
            return;
        }

        setTriggerCount(getTriggerCount() + 1);
    }

    public void resetTriggerCount() {
        setTriggerCount(0);
    }

    /**
     * 设置配置
     */
    public synchronized void setConfig(PaymentPopupConfigBean.Data config) {
        this.config = config;
    }

    /**
     * 尝试展示弹窗
     */
    public boolean tryShowPopup(BaseActivity activity) {
        return checkAndShowPopup(activity, null, false);
    }

    /**
     * 显示付费弹窗
     */
    private boolean showPopupDialog(BaseActivity activity, PaymentPopupContenter.QrRequester qrRequester) {
        // Config is read once into a local, so the dialog and the QR polling use the same config
        // even if setConfig replaces it meanwhile.
        PaymentPopupConfigBean.Data configCopy = getConfig();
        if (configCopy == null || activity == null) {
            return false;
        }

        // isDestroyed exists only from API 17 (JELLY_BEAN_MR1), so older devices rely on
        // isFinishing alone.
        if (activity.isFinishing() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed())) {
            return false;
        }

        try {
            // With no supplied requester, the QR comes from payment polling started through
            // AppSettings with this activity and config. tryShowPopup always takes this path
            // because it passes null.
            PaymentPopupContenter.QrRequester finalQrRequester = qrRequester != null ? qrRequester :
                    new PaymentPopupContenter.QrRequester() {
                        @Override
                        public Disposable requestQr(ErrorReportingCallBack<PaymentPopupContenter.PaymentQrInfo> callBack) {
                            return AppSettings.getInstance().startPaymentPolling(activity, configCopy, callBack);
                        }
                    };

            // Width 1450 and height 640 are AutoSize mm units, converted to pixels for the current
            // screen.
            new UniversalDialog.Builder(activity.getSupportFragmentManager())
                    .setWidth(AutoSizeUtils.mm2px(activity, 1450))
                    .setHeight(AutoSizeUtils.mm2px(activity, 640))
                    .clearPadding()
                    .setDismissEnabled(true)
                    .setMaskDismissable(true)
                    .setContenter(new PaymentPopupContenter(configCopy, finalQrRequester))
                    .build()
                    .showDialog();

            // Exposure is tracked only after showDialog returns without throwing.
            TrackManager.getInstance().trackEvent(TrackType.view_exposure, "hiSing_dialog", "show");
            return true;
        } catch (Exception e) {
            Logger.d("PaymentPopupManager: showPopupDialog failed - " + e.getMessage());
            return false;
        }
    }

}
