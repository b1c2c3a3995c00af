package com.calnovo.epg.model.target;

/**
 * Opens an advertisement: the address of its page.
 */
public class TargetAdOpen {
    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
