package cn.calnovo.karaoke.box.model.net;

import cn.calnovo.karaoke.box.model.lang.ItemChooseBean;

import java.util.List;

/**
 * The CDN and push channels the device may choose from, with the selected one marked.
 */
public class ConfigCDNPushBean {
    private List<CdnBean> cdn;
    private List<PushBean> push;

    public List<CdnBean> getCdn() {
        return cdn;
    }

    public void setCdn(List<CdnBean> cdn) {
        this.cdn = cdn;
    }

    public List<PushBean> getPush() {
        return push;
    }

    public void setPush(List<PushBean> push) {
        this.push = push;
    }

    public static class CdnBean extends ItemChooseBean {
    }

    public static class PushBean extends ItemChooseBean {
    }
}
