/*
 * Chooser of CDN push targets: loadItems parses the stored JSON config into PushBean items for the
 * ChooseDialog base, and getSelectedSource maps the adapter's selected position back to that
 * item's source string.
 */
package cn.calnovo.karaoke.box.dialog.contenter.impl;

import cn.calnovo.karaoke.box.consts.Preference;
import cn.calnovo.karaoke.box.dialog.contenter.impl.choose.ChooseDialog;
import cn.calnovo.karaoke.box.model.net.ConfigCDNPushBean;
import cn.calnovo.karaoke.box.storage.PreferenceStore;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

public class CdnPushContenter extends ChooseDialog<ConfigCDNPushBean.PushBean>{

    public CdnPushContenter(String title) {
        super(title);
    }

    @Override
    protected List<ConfigCDNPushBean.PushBean> loadItems() {
        String pushInfo = PreferenceStore.getInstance().getString(Preference.CDN_PUSH_INFO, "");
        ConfigCDNPushBean configCDNPushBean = JSON.parseObject(pushInfo, ConfigCDNPushBean.class);
        // A null parse result becomes an empty list, so the chooser has nothing to show.
        if (configCDNPushBean == null) return new ArrayList<>();
        return configCDNPushBean.getPush();
    }

    public String getSelectedSource(){
        int i = getAdapter().getSelectedPosition();
        // A negative position means nothing is selected, so null is returned.
        if(i<0) return null;
        ConfigCDNPushBean.PushBean item = (ConfigCDNPushBean.PushBean) getAdapter().getItem(i);
        return item.getSource();
    }
}
