/*
 * Keeps the pushed lock rules as one shared list of ForbiddenBean entries. The list is loaded
 * lazily from the JSON stored under Preference.CONTROL_FUC and written back whenever
 * setForbiddenList replaces it. Each check asks whether one of the fixed constant beans is in the
 * list through List.contains, so matching rests on ForbiddenBean's equals. A null list, whether
 * never pushed or cleared, makes every check report false.
 */
package cn.calnovo.karaoke.box.utils.device;

import cn.calnovo.karaoke.box.storage.PreferenceStore;
import cn.calnovo.karaoke.box.consts.Preference;
import cn.calnovo.karaoke.box.model.net.ForbiddenBean;

import com.alibaba.fastjson.JSON;

import java.util.List;

/**
 * 推送封锁的管控功能
 */
public class ControlForbiddenRules {
    private static final ControlForbiddenRules INSTANCE = new ControlForbiddenRules();

    public static ControlForbiddenRules getInstance() {
        return INSTANCE;
    }

    private List<ForbiddenBean> forbiddenList;
    public static final ForbiddenBean qrCodeForbidden = new ForbiddenBean("1001", "二维码", "0");

    public static final ForbiddenBean songListLockA = new ForbiddenBean("1003", "歌单锁定", "0");
    public static final ForbiddenBean songListLockB = new ForbiddenBean("1004", "歌单锁定", "0");
    public static final ForbiddenBean songListLockC = new ForbiddenBean("1005", "歌单锁定", "0");

    public List<ForbiddenBean> getForbiddenList() {
        // While nothing is stored the field stays null, so every call reads preferences again
        // until a list is saved.
        if (forbiddenList == null) {
            String localJson = PreferenceStore.getInstance().getString(Preference.CONTROL_FUC,null);
            if (localJson != null) {
                forbiddenList = JSON.parseArray(localJson, ForbiddenBean.class);
            }
        }
        return forbiddenList;
    }

    public boolean isSongListLockedA() {
        List<ForbiddenBean> list = getForbiddenList();
        // The same null-safe contains test is used for variants B and C and for the QR code rule
        // below.
        return list != null && list.contains(songListLockA);
    }

    public boolean isSongListLockedC() {
        List<ForbiddenBean> list = getForbiddenList();
        return list != null && list.contains(songListLockC);
    }

    public boolean isSongListLockedB() {
        List<ForbiddenBean> list = getForbiddenList();
        return list != null && list.contains(songListLockB);
    }

    /**
     * Keeps memory and storage in step: null removes the key, so a later cold start also sees no
     * rules, and any other list is stored as JSON.
     */
    public void setForbiddenList(List<ForbiddenBean> forbiddenList) {
        this.forbiddenList = forbiddenList;
        if (forbiddenList==null){
            PreferenceStore.getInstance().remove(Preference.CONTROL_FUC);
        } else {
            PreferenceStore.getInstance().putString(Preference.CONTROL_FUC,JSON.toJSONString(forbiddenList));
        }
    }

    /**
     * 无需二维码绑定
     */
    public boolean isQrCodeForbidden() {
        List<ForbiddenBean> list = getForbiddenList();
        return list != null && list.contains(qrCodeForbidden);
    }



}
