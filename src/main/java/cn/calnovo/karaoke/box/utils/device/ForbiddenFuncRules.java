/*
 * Holds the pushed list of disabled features, loaded lazily from the JSON under
 * Preference.FORBIDDEN_FUC and written back by every setForbiddenList. Each isXAllowed check is
 * the inverse of the ControlForbiddenRules checks: a feature is allowed unless its constant bean
 * is in the list. A missing or cleared list therefore allows everything. Matching goes through
 * List.contains and so through ForbiddenBean's equals.
 */
package cn.calnovo.karaoke.box.utils.device;

import android.os.Build;

import cn.calnovo.karaoke.box.storage.PreferenceStore;
import cn.calnovo.karaoke.box.consts.Preference;
import cn.calnovo.karaoke.box.model.net.ForbiddenBean;

import com.alibaba.fastjson.JSON;

import java.util.List;

/**
 * 推送禁用的功能
 */
public class ForbiddenFuncRules {
    private static final ForbiddenFuncRules INSTANCE = new ForbiddenFuncRules();

    public static ForbiddenFuncRules getInstance() {
        return INSTANCE;
    }


    /**
     * Null means nothing is stored yet; getForbiddenList keeps reading preferences again until a
     * value exists.
     */
    private List<ForbiddenBean> forbiddenList;
    public static final ForbiddenBean originalSingingBean = new ForbiddenBean("0003", "原唱", "0");
    public static final ForbiddenBean repeatSingingBean = new ForbiddenBean("0002", "重唱", "0");
    public static final ForbiddenBean cutSongBean = new ForbiddenBean("0005", "切歌", "0");
    public static final ForbiddenBean pauseBean = new ForbiddenBean("0004", "暂停", "0");
    public static final ForbiddenBean orderedBean = new ForbiddenBean("0006", "已点", "0");
    public static final ForbiddenBean songStationBean = new ForbiddenBean("0007", "点歌台", "0");
    public static final ForbiddenBean loopBean = new ForbiddenBean("0001", "循环", "0");

    public static final ForbiddenBean recordShareBean = new ForbiddenBean("0008", "录音分享", "0");
    public static final ForbiddenBean effectBean = new ForbiddenBean("0009", "音效", "0");
    public static final ForbiddenBean ultraHdBean = new ForbiddenBean("0010", "超清", "0");

    /**
     * These codes form the 00xx series, kept apart from the 10xx codes used by the lock rules.
     */
    public static final ForbiddenBean kSongBean = new ForbiddenBean("0011", "天籁K歌", "0");

    public List<ForbiddenBean> getForbiddenList() {

        if (forbiddenList == null) {
            String localJson = PreferenceStore.getInstance().getString(Preference.FORBIDDEN_FUC, null);
            if (localJson != null) {
                forbiddenList = JSON.parseArray(localJson, ForbiddenBean.class);
            }
        }
        return forbiddenList;
    }

    /**
     * Null deletes the key so later loads also see no restrictions; any other list is stored as
     * JSON.
     */
    public void setForbiddenList(List<ForbiddenBean> forbiddenList) {
        this.forbiddenList = forbiddenList;
        if (forbiddenList==null){
            PreferenceStore.getInstance().remove(Preference.FORBIDDEN_FUC);
        } else {
            PreferenceStore.getInstance().putString(Preference.FORBIDDEN_FUC,JSON.toJSONString(forbiddenList));
        }
    }

    /**
     * true 可以超清
     */
    public boolean isUltraHdAllowed() {
        List<ForbiddenBean> list = getForbiddenList();
        // Unlike the other checks this also needs API level 23 or higher, so older systems never
        // allow ultra HD, even with no list at all.
        return (list == null || !list.contains(ultraHdBean)) && Build.VERSION.SDK_INT>=23;
    }


    /**
     * 默认true可以使用音效
     */
    public boolean isEffectAllowed() {
        List<ForbiddenBean> list = getForbiddenList();
        // Every check below follows this default-allow pattern: only the presence of the matching
        // bean turns the feature off.
        return list == null || !list.contains(effectBean);
    }

    /**
     * 默认true可以使用天籁K歌
     */
    public boolean isKSongAllowed() {
        List<ForbiddenBean> list = getForbiddenList();
        return list == null || !list.contains(kSongBean);
    }


    /**
     * true 可以重唱
     */
    public boolean isRepeatAllowed() {
        List<ForbiddenBean> list = getForbiddenList();
        return list == null || !list.contains(repeatSingingBean);
    }

    public boolean isOrderedAllowed() {
        List<ForbiddenBean> list = getForbiddenList();
        return list == null || !list.contains(orderedBean);
    }

    public boolean isCutSongAllowed() {
        List<ForbiddenBean> list = getForbiddenList();
        return list == null || !list.contains(cutSongBean);
    }

    public boolean isPauseAllowed() {
        List<ForbiddenBean> list = getForbiddenList();
        return list == null || !list.contains(pauseBean);
    }

    public boolean isSongStationAllowed() {
        List<ForbiddenBean> list = getForbiddenList();
        return list == null || !list.contains(songStationBean);
    }

    public boolean isRecordShareAllowed() {
        List<ForbiddenBean> list = getForbiddenList();
        return list == null || !list.contains(recordShareBean);
    }

    public boolean isLoopAllowed() {
        List<ForbiddenBean> list = getForbiddenList();
        return list == null || !list.contains(loopBean);
    }

    public boolean isOriginalAllowed() {
        List<ForbiddenBean> list = getForbiddenList();
        return list == null || !list.contains(originalSingingBean);
    }

}
