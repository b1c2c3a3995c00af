/*
 * Bean carrying one url string through a getter and setter.
 */
package cn.calnovo.karaoke.box.model.net;

public class CampaignBean {
    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
