package com.calnovo.epg.model.target;

/**
 * Opens a web page in the app's browser page.
 */
public class TargetWebOpen {
    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
