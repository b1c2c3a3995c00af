/*
 * Fills the choice list from the CDN config stored as JSON in preferences, through loadItems, and
 * reads back the source of whichever row the adapter has selected.
 */
package cn.calnovo.karaoke.box.dialog.contenter.impl;

import cn.calnovo.karaoke.box.consts.Preference;
import cn.calnovo.karaoke.box.dialog.contenter.impl.choose.ChooseDialog;
import cn.calnovo.karaoke.box.model.net.ConfigCDNPushBean;
import cn.calnovo.karaoke.box.storage.PreferenceStore;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

/**
 * Choice list of CDN (video play channel) sources, parsed from the JSON kept in preferences under CDN_PUSH_INFO.
 */
public class CdnContenter extends ChooseDialog<ConfigCDNPushBean.CdnBean>{

    public CdnContenter(String title) {
        super(title);
    }

    @Override
    protected List<ConfigCDNPushBean.CdnBean> loadItems() {
        String pushInfo = PreferenceStore.getInstance().getString(Preference.CDN_PUSH_INFO, "");
        ConfigCDNPushBean configCDNPushBean = JSON.parseObject(pushInfo, ConfigCDNPushBean.class);
        // A null parse result, as fastjson gives for the empty default, yields an empty list
        // instead of a failure.
        if (configCDNPushBean == null) return new ArrayList<>();
        return configCDNPushBean.getCdn();
    }

    public String getSelectedSource(){
        int i = getAdapter().getSelectedPosition();
        // A negative position means no row is selected, so the caller gets null rather than a
        // source.
        if(i<0) return null;
        ConfigCDNPushBean.CdnBean item = (ConfigCDNPushBean.CdnBean) getAdapter().getItem(i);
        return item.getSource();
    }
}
