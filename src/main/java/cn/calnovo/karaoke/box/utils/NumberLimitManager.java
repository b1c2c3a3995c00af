/*
 * Tracks a play quota that the server config can switch on. setNumberLimit supplies the settings
 * and saves them to preferences as JSON, and the constructor restores them. count holds the songs
 * recorded since the last setNumberLimit, and serialNos holds the distinct serial numbers seen,
 * which type 2 also seeds from the server's currentSerialNo list. recordSerialNo spends quota,
 * while getRemaining and canAddSerialNo read it. VIP status is checked only in getRemaining.
 */
package cn.calnovo.karaoke.box.utils;

import cn.calnovo.karaoke.box.api.BoxApi;
import cn.calnovo.karaoke.box.storage.PreferenceStore;
import cn.calnovo.karaoke.box.consts.Preference;
import cn.calnovo.karaoke.box.model.net.ConfigBean;

import com.alibaba.fastjson.JSON;
import com.calnovo.sdk.util.StringUtils;

import java.util.Arrays;
import java.util.HashSet;

/**
 * <p>================================================</p>
 * 描述：套餐次数
 * type 1：按总次数减已用次数计算；type 2：按去重后的歌曲编号数量计算
 * <p>================================================</p>
 */
public class NumberLimitManager {

    public static synchronized NumberLimitManager getInstance() {
        if (instance == null) {
            synchronized (UserInfoManager.class) {
                if (instance == null) {
                    instance = new NumberLimitManager();
                }
            }
        }
        return instance;
    }

    private static NumberLimitManager instance;
    private int count;
    //去重歌曲编号合集
    private HashSet<String> serialNos = new HashSet<>();

    private NumberLimitManager() {
        // With no saved data numberLimit stays null, so isOpen is false until setNumberLimit is
        // called.
        String jsonString = PreferenceStore.getInstance().getString(Preference.NUMBER_LIMIT_DATA, "");
        if (StringUtils.isNotEmpty(jsonString)) {
            numberLimit = JSON.parseObject(jsonString, ConfigBean.NumberLimit.class);
        }

    }

    public void recordSerialNo(String serialNo) {
        if (!isOpen()) {
            return;
        }
        switch (numberLimit.type) {
            case 1:
                // Type 1 stops once count has used up what total minus current leaves. For
                // example, total 10, current 7 and count 3 returns without recording.
                if (numberLimit.total - numberLimit.current <= count) {
                    return;
                }
                count++;
                serialNos.add(serialNo);
                BoxApi.getInstance().reportMusicRecord(serialNo);//后台记录
                break;
            case 2:
                // Type 2 lets an already recorded serial through even at the limit, so replays
                // cost nothing. With total 2 and {A, B}, A is counted and reported again but C is
                // refused.
                if (numberLimit.total <= serialNos.size() && !serialNos.contains(serialNo)) {
                    return;
                }
                count++;
                serialNos.add(serialNo);
                BoxApi.getInstance().reportMusicRecord(serialNo);//后台记录
                break;
        }

    }

    public int getRemaining() {
        if (UserInfoManager.getInstance().isVip() || !isOpen()) {
            return Integer.MAX_VALUE;
        }
        // Checked before the type switch, so either type reports 0 when the server count already
        // exceeds the total.
        if (numberLimit.current > numberLimit.total) {
            return 0;
        }
        switch (numberLimit.type) {
            case 1:
                // For example, total 10, current 4 and count 2 give 4.
                return numberLimit.total - numberLimit.current - count;
            case 2:
                return numberLimit.total - serialNos.size();
            default:
                return Integer.MAX_VALUE;

        }
    }

    public int getTotal() {
        return numberLimit == null?0:numberLimit.total;
    }

    public boolean containsSerialNo(String serialNo) {
        return serialNos.contains(serialNo);
    }

    public boolean canAddSerialNo(String serialNo) {
        // Unlike getRemaining, a closed limit gives false here, and VIP status is not consulted.
        if (!isOpen()) {
            return false;
        }
        switch (numberLimit.type) {
            case 1:
                return numberLimit.total - numberLimit.current - count > 0;
            case 2:
                return numberLimit.total > serialNos.size() || serialNos.contains(serialNo);
            default:
                return true;
        }
    }

    // The names MainActivity calls the members above by.
    public boolean isEnabled() {
        return isOpen();
    }

    public boolean isFree(String serialNo) {
        return containsSerialNo(serialNo);
    }

    public boolean canOrder(String serialNo) {
        return canAddSerialNo(serialNo);
    }

    public int getLimit() {
        return getTotal();
    }

    public void addOrdered(String serialNo) {
        recordSerialNo(serialNo);
    }

    public boolean isOpen() {
        return numberLimit != null && numberLimit.isOpen;
    }

    public void setNumberLimit(ConfigBean.NumberLimit numberLimit) {
        // A null limit closes it but leaves the stored JSON in place, so a new instance restores
        // the old limit.
        this.numberLimit = numberLimit;
        if (numberLimit != null) {
            count=0;
            PreferenceStore.getInstance().putString(Preference.NUMBER_LIMIT_DATA, JSON.toJSONString(numberLimit));
            // The set is not cleared first, so a list such as A,B is merged into any serials
            // already held.
            if (numberLimit.type == 2 && StringUtils.isNotEmpty(numberLimit.currentSerialNo)) {
                serialNos.addAll(Arrays.asList(numberLimit.currentSerialNo.split(",")));
            }
        }

    }

    private ConfigBean.NumberLimit numberLimit;
}
